/*
 * Holds the state that must outlive the photo and video screens. That state is the preview widget
 * and its adapter, the consolidator that scans for media, and the checked positions. The fragment
 * is retained, so rotations keep it. setMediaType rebuilds the widget and consolidator for a new
 * media type, and the first screen that sets a progress listener starts the scan. Batches found by
 * the scanner or by downloads are posted to the main thread and appended to the widget's adapter.
 */
package com.lorsalor.gallerycast;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;

import com.lorsalor.filesystem.EntryFactory;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.MediaType;
import com.lorsalor.ipc.NmiManager;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.MetaFileFactory;
import com.lorsalor.thumbnail.CaptionThumbnailView;
import com.lorsalor.thumbnail.SquareThumbnailView;
import com.lorsalor.thumbnail.CenteredSquareThumbnailView;
import com.lorsalor.thumbnail.ThumbnailView;
import com.lorsalor.thumbnail.TwoLineThumbnailView;
import com.lorsalor.util.DownloadTask;
import com.lorsalor.widget.ImageAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Headless, retained fragment that owns what outlives the screens: the shared preview widget with
 * its media list, the checked positions, and the MediaConsolidator scan that fills the list with
 * the media of the type the screen shows.
 */
public class FileBrowserFragment extends android.support.v4.app.Fragment implements MediaConsolidator.BatchListener, DownloadTask.Listener {
    public static final String TAG = "browser";
    private static final String MEDIA_TYPE = "mediaType";

    private PhotoPreviewWidget widget;
    private MediaConsolidator consolidator;
    private SparseBooleanArray selectedItems;
    /**
     * Scanner and download callbacks arrive off the main thread; this handler moves adapter
     * changes onto it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * False until a scan has been started for the current media type; setMediaType resets it.
     */
    private boolean scanned;
    /**
     * When true, each new listener clears the list and scans again instead of keeping the earlier
     * results.
     */
    private boolean fullRefresh;

    public static FileBrowserFragment newInstance(MediaType type) {
        final Bundle args = new Bundle(1);
        args.putString(MEDIA_TYPE, type.name());
        final FileBrowserFragment fragment = new FileBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static FileBrowserFragment forActivity(Activity activity) {
        return activity == null ? null : (FileBrowserFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the widget, list and scan survive an activity being recreated; onCreate
        // runs only once per instance.
        setRetainInstance(true);
        // The type comes from the argument that newInstance stored under its enum name.
        setMediaType(MediaType.valueOf(getArguments().getString(MEDIA_TYPE)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Starts over with a new widget, list and scan for the given type, for a screen about to be
     * shown.
     */
    public void setMediaType(MediaType type) {
        // The widget is null only on the first call from onCreate; later calls tear down the
        // previous widget and consolidator first.
        if (widget != null) {
            release();
        }
        selectedItems = null;
        scanned = false;
        // The application context lets the widget and consolidator outlive any one activity.
        final Context context = getActivity().getApplicationContext();
        widget = new PhotoPreviewWidget(context);
        widget.start();
        consolidator = new MediaConsolidator(context);
        consolidator.addMediaType(type);
        consolidator.setListener(this);
    }

    private void release() {
        // Detaching both listeners first stops callbacks into this fragment or a departed screen.
        consolidator.setListener(null);
        consolidator.setProgressListener(null);
        try {
            // Not being connected to the proxy is ignored; there is nothing to unregister then.
            NmiManager.getProxy().unregister(consolidator);
        } catch (IOException notConnected) {
        }
        widget.destroy();
    }

    public PhotoPreviewWidget getWidget() {
        return widget;
    }

    public MediaConsolidator getConsolidator() {
        return consolidator;
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(SparseBooleanArray selectedItems) {
        this.selectedItems = selectedItems;
    }

    /**
     * A screen listening starts the first scan, or a new one after setFullRefresh(true) asked for
     * the list to be rebuilt.
     */
    public void setListener(MediaConsolidator.ProgressListener listener) {
        consolidator.setProgressListener(listener);
        // A null listener only detaches. Otherwise a scan starts the first time, or every time
        // while fullRefresh is set.
        if (listener != null && (!scanned || fullRefresh)) {
            if (scanned) {
                // Only a repeat scan needs the old results removed; clearList also detaches this
                // listener, so the next line sets it again.
                clearList();
            }
            scanned = true;
            consolidator.setListener(this);
            consolidator.startScan(null);
        }
    }

    public void setFullRefresh(boolean fullRefresh) {
        this.fullRefresh = fullRefresh;
    }

    /**
     * Applies the thumbnail style: the grid's cells are built anew with the chosen view, and load
     * their thumbnails again.
     */
    public void reloadThumbnails(Context context) {
        final ImageAdapter<MetaFile> list = widget.getAdapter();
        // Only a ThumbnailAdapter supports view classes; any other adapter keeps its cells.
        if (list instanceof com.lorsalor.widget.ThumbnailAdapter) {
            ((com.lorsalor.widget.ThumbnailAdapter) list).setViewClasses(thumbnailViewClass(context),
                    TwoLineThumbnailView.class);
        }
    }

    /**
     * The grid cell for the "photoThumbnailView" preference: the picture across the cell's width,
     * fitted into a square, or inset under a two-line caption.
     */
    public static Class<? extends ThumbnailView> thumbnailViewClass(Context context) {
        // The default comes from the _defaultPhotoThumbnailView string resource; any value other
        // than "square" or "caption" falls back to SquareThumbnailView.
        final String style = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("photoThumbnailView", context.getString(R.String._defaultPhotoThumbnailView));
        if ("square".equals(style)) {
            return CenteredSquareThumbnailView.class;
        }
        if ("caption".equals(style)) {
            return CaptionThumbnailView.class;
        }
        return SquareThumbnailView.class;
    }

    /**
     * Lists the media under the given folder in place of the current list.
     */
    public void onFolderSelected(FileEntry folder) {
        // clearList detaches this listener, so it must be attached again before scanFolder or the
        // folder's batches would be lost.
        clearList();
        consolidator.setListener(this);
        consolidator.scanFolder(folder);
    }

    private void clearList() {
        // Detaching first keeps a batch that is still arriving from being added after the clear.
        consolidator.setListener(null);
        // The widget's position goes back to the start together with the emptied list.
        widget.resetPosition();
        final ImageAdapter<MetaFile> list = widget.getAdapter();
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Called on a scanner thread; the list is changed on the main thread.
     */
    @Override
    public void onBatch(final List<MediaFile> mediaFiles) {
        // The widget of the moment: a batch still on its way after a switch of screens goes to the
        // list it was found for.
        final PhotoPreviewWidget target = widget;
        // The adapter is only touched on the main thread; a widget without an adapter drops the
        // batch.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final ImageAdapter<MetaFile> list = target.getAdapter();
                if (list != null) {
                    list.addAll(mediaFiles);
                }
            }
        });
    }

    /**
     * Called on the download thread: an imported copy joins the list.
     */
    @Override
    public void onDownloaded(File downloadFile, FileEntry sourceEntry) {
        // The downloaded file is wrapped as an entry and parsed as media; null means it isn't a
        // supported media file, and then nothing is added.
        final MediaFile copy = MetaFileFactory.createMediaFile(EntryFactory.wrap(downloadFile), widget.getContext());
        if (copy != null) {
            onBatch(Collections.singletonList(copy));
        }
    }

    @Override
    public void onFailed(IOException e, FileEntry sourceEntry) {
        ((IoErrorListener) widget.getContext()).onError(e);
    }
}
