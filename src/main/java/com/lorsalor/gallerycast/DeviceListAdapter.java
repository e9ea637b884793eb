/*
 * Binds each MediaProvider in the sorted adapter to a device_item row that shows its name and an
 * icon loaded asynchronously. Rows for unavailable providers are disabled both in the list and as
 * views. Each bind tags the row with a fresh RowLoader. A thumbnail callback only touches the row
 * while that loader is still its tag, so a recycled row never shows a stale icon.
 */
package com.lorsalor.gallerycast;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalor.util.ViewUtils;
import com.lorsalor.widget.SortedArrayAdapter;

import java.io.IOException;

/**
 * The device selector's list: one row per device with its icon and name. Devices that can't be
 * connected are shown disabled.
 */
public class DeviceListAdapter extends SortedArrayAdapter<MediaProvider> {
    /**
     * Icon height asked of the devices, in dp.
     */
    private static final int ICON_DP = 48;

    public DeviceListAdapter(ListView listView) {
        super(listView.getContext());
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the device id's hash, so it stays the same when sorting moves the
        // item; two device ids with equal hashes give equal item ids.
        return getItem(position).getDeviceId().hashCode();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isAvailable();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.Layout.device_item, parent, false);
        final MediaProvider provider = getItem(position);
        // A new loader per bind replaces the row's tag, so any loader still pending from an
        // earlier bind of this row stops matching it.
        final RowLoader loader = new RowLoader(row);
        row.setTag(loader);
        ((TextView) row.findViewById(R.Id.deviceName)).setText(provider.getDeviceName());
        ((ImageView) row.findViewById(R.Id.deviceImage)).setImageDrawable(null);
        row.setEnabled(provider.isAvailable());
        // The requested size is 48 dp converted to pixels for this screen's density.
        provider.loadThumbnail(ViewUtils.dpToPx(ICON_DP, getContext()), loader);
        return row;
    }

    /**
     * Loads one row's icon. A row reused for another device by then drops the icon.
     */
    private static class RowLoader implements MediaProvider.ThumbnailCallback {
        private final View row;

        private RowLoader(View row) {
            this.row = row;
        }

        @Override
        public void onThumbnailLoaded(final Drawable drawable, String id) {
            final Runnable show = new Runnable() {
                @Override
                public void run() {
                    // Identity check against the tag: if the row has since been bound to another
                    // device, this drawable is dropped.
                    if (row.getTag() == RowLoader.this) {
                        ((ImageView) row.findViewById(R.Id.deviceImage)).setImageDrawable(drawable);
                    }
                }
            };
            // The callback may arrive on any thread, but views are only changed on the main
            // thread, directly or through row.post.
            if (ViewUtils.isOnMainThread()) {
                show.run();
            } else {
                row.post(show);
            }
        }

        @Override
        public void onThumbnailError(IOException e) {
        }

        @Override
        public View getView() {
            return row;
        }
    }
}
