/*
 * Shows a dialog listing the cast devices reported by the application's cast controller, and
 * connects to the one the user taps. The dialog registers itself as a device listener while it is
 * being built and unregisters when it is dismissed. Discovery callbacks can arrive on any thread,
 * so each add or remove is moved onto the UI thread before it touches the adapter. The gallery tab
 * that opened the dialog is passed through the fragment arguments and read back under the same
 * "tabFragment" key when a device is tapped.
 */
package com.lorsalor.gallerycast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorsalor.j.image.MediaFile;
import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.util.ViewUtils;

import java.io.IOException;

public class DeviceSelectorDialog extends android.support.v4.app.DialogFragment
        implements AdapterView.OnItemClickListener, CastDeviceManager.DeviceListener {

    private DeviceListAdapter adapter;
    private CastDeviceManager deviceFinder;

    /**
     * The tab is stored with putFragment rather than as a field, so the reference survives when
     * fragment state is saved and restored.
     */
    public static DeviceSelectorDialog newInstance(BaseGalleryFragment tabFragment) {
        Bundle bundle = new Bundle(1);
        tabFragment.getFragmentManager().putFragment(bundle, "tabFragment", tabFragment);
        DeviceSelectorDialog deviceSelectorDialog = new DeviceSelectorDialog();
        deviceSelectorDialog.setArguments(bundle);
        return deviceSelectorDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.Layout.device_selector, null);
        ListView deviceList = (ListView) view.findViewById(R.Id.deviceList);

        builder.setTitle(R.String.selectRemoteDisplay)
                .setIcon(R.Drawable.mr_button_dark)
                .setView(view);
        adapter = new DeviceListAdapter(deviceList);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(this);
        try {
            // addListener runs before start, so if start throws, the dialog still opens and the
            // listener stays registered until dismiss.
            deviceFinder = ((GalleryCastApplication) getActivity().getApplication()).getCastController();
            deviceFinder.addListener(this);
            deviceFinder.start(true);
        } catch (IOException ignored) {
        }
        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps on unavailable entries do nothing, and the dialog stays open.
        MediaProvider info = adapter.getItem(position);
        if (info.isAvailable()) {
            // Don't attempt to connect to the same device if we are already connected
            MediaStream connection = CurrentSource.getCurrentSource();
            if (connection == null
                    || !connection.getDeviceId().equals(info.getDeviceId())) {
                Activity activity = getActivity();
                if (activity!=null) {
                    ServerFragment server = ServerFragment.forActivity(activity);
                    // The tab fragment doubles as the executor's CommandListener. The connect
                    // action is queued first, and then, if the tab has a selected item, casting of
                    // that item starts. IO failures go to the activity as an IoErrorListener.
                    BaseGalleryFragment tabFragment = (BaseGalleryFragment) getFragmentManager().getFragment(getArguments(), "tabFragment");
                    if (server!=null) {
                        try {
                            server.startExecutor((RemoteCommandExecutor.CommandListener) tabFragment)
                                    .enqueue(new ConnectAction(info, server));
                            MediaFile selectedFile = tabFragment.getSelectedItem();
                            if (selectedFile!=null) {
                                tabFragment.startCast(selectedFile);
                            }
                        } catch (IOException e) {
                            ((com.lorsalor.gallerycast.IoErrorListener) activity).onError(e);
                        }
                    }
                }
            }
            // Any tap on an available device closes the dialog, whether or not a connection was
            // started.
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // deviceFinder is still null if onCreateDialog never reached the assignment.
        if (deviceFinder != null) {
            deviceFinder.removeListener(this);
        }

    }

    @Override
    public void onProviderAdded(final MediaProvider info) {
        updateDevice(info, true);
    }

    @Override
    public void onProviderRemoved(final MediaProvider info) {
        updateDevice(info, false);
    }

    /**
     * When called off the main thread, it re-posts itself with the same arguments through
     * runOnUiThread. If the fragment has no activity, the update is dropped.
     */
    private void updateDevice(final MediaProvider info, final boolean add) {
        if (ViewUtils.isOnMainThread()) {
            if (add) {
                adapter.addItem(info);
            } else {
                adapter.removeItem(info);
            }
        } else {
            Activity activity = getActivity();
            if (activity!=null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDevice(info, add);
                    }
                });
            }
        }
    }

}
