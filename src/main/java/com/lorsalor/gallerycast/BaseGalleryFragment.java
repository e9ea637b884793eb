/*
 * Shows media from the activity's FileBrowserFragment in a grid, runs a progress overlay, and
 * sends the selected item to a remote display. setupViews attaches the grid to the adapter held by
 * the browser's preview widget and restores checked items and scroll position. It also registers
 * for source changes and a local "iAmReady" broadcast, and asks the current stream for its media
 * types on a background thread; onDestroyView undoes these registrations. Menu items open
 * preferences, pick or disconnect a remote device, and share, delete or import the selected file.
 * Remote commands go through the ServerFragment's executor, while a static MenuActionHandler
 * shared by every instance updates the remote menu item.
 */
package com.lorsalor.gallerycast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalor.choice.ListViewCompat;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.image.Rational;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.MetaFileFactory;
import com.lorsalor.j.image.RawImage;
import com.lorsalor.ipc.SearchEntry;
import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.source.current.SourceChangeEvent;
import com.lorsalor.source.current.SourceListener;
import com.lorsalor.util.DownloadTask;
import com.lorsalor.util.ListScroller;
import com.lorsalor.util.NetworkAddresses;
import com.lorsalor.util.ViewUtils;
import com.lorsalor.widget.ImageAdapter;
import com.lorsalor.widget.PhotoViewer;
import com.lorsalor.widget.SelectionListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class BaseGalleryFragment extends android.support.v4.app.Fragment implements MediaConsolidator.ProgressListener, MediaStream.TrackInfoListener, RemoteCommandExecutor.CommandListener, SourceListener {
    /**
     * Maps the "remoteResolution" preference label to a resolution and is filled once in the
     * static block; for example "1080p" gives MediaStream.RESOLUTION_1080P in applyResolution.
     */
    private static final HashMap<String, Rational> resolutionsByLabel = new HashMap<>();
    /**
     * Boolean extras from the preferences result: if any one is true, onActivityResult asks the
     * browser for a full refresh and stops checking the rest.
     */
    private static final String[] remoteFlagExtras;
    /**
     * Static, so one handler serves every fragment of this type; the static block starts it as a
     * NoOpCallbacks until setRemoteManager replaces it.
     */
    protected static MenuActionHandler remoteManager;
    /**
     * One reusable Runnable lets postHideProgress hand hideProgress to the UI thread from any
     * thread.
     */
    private final Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            hideProgress();
        }
    };
    /**
     * Runs on the thread pool because requestMediaTypes may do I/O and can throw. Results come back
     * through this fragment as the TrackInfoListener.
     */
    private final Runnable loadStreamTask = new Runnable() {
        @Override
        public void run() {
            try {
                final MediaStream stream = CurrentSource.getCurrentSource();
                if (stream != null) {
                    stream.requestMediaTypes(BaseGalleryFragment.this);
                }
            } catch (IOException e) {
                onError(e);
            }
        }
    };
    /**
     * On the "iAmReady" local broadcast, reapplies the remote menu item state using the intent's
     * "flags" int, or 0 when absent. Registered in setupViews and unregistered in onDestroyView.
     */
    private final BroadcastReceiver readyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            remoteManager.handleMenuItem(getView(), mediaController, remoteMenuItem,
                    intent.getIntExtra("flags", 0));
        }
    };
    protected AbsListView gridView;
    protected TextView progressText;
    protected View progressFrame;
    protected ProgressBar progressBar;
    protected PhotoPreviewWidget mediaController;
    protected MenuItem remoteMenuItem;
    protected Menu optionsMenu;
    protected ImageAdapter<MetaFile> mediaCollection;
    protected ListScroller gridHelper;
    /**
     * Cached on first attach; onError forwards I/O failures to it.
     */
    private GalleryCastApplication application;

    /**
     * Replaces the handler for all instances at once, because the field is static.
     */
    public static void setRemoteManager(MenuActionHandler remoteManager) {
        BaseGalleryFragment.remoteManager = remoteManager;
    }

    /**
     * Subclasses must set gridView before calling this, since ListScroller and the adapter attach
     * to it. The adapter is reused from the browser's widget when one exists, so grid and preview
     * share one data set; otherwise createMediaList builds one and installs it on the widget.
     */
    protected void setupViews(final View view) {
        gridHelper = new ListScroller(gridView);
        progressFrame = view.findViewById(R.Id.mainProgressFrame);
        progressText = (TextView) progressFrame.findViewById(R.Id.mainProgressText);
        progressBar = (ProgressBar) progressFrame.findViewById(R.Id.mainProgress);
        final Activity activity = getActivity();
        final FileBrowserFragment browser = FileBrowserFragment.forActivity(activity);
        mediaController = browser.getWidget();
        if (mediaController.getAdapter() == null) {
            mediaCollection = createMediaList(activity);
            mediaController.setDataSource(mediaCollection);
        } else {
            mediaCollection = mediaController.getAdapter();
        }
        // Read from the browser, where onSaveInstanceState stored the checked positions.
        final SparseBooleanArray selected = browser.getSelectedItems();
        ListViewCompat.setAdapter(gridView, mediaCollection);
        initGrid();
        // Restored only after the adapter is set and initGrid has run, so the positions apply to
        // the configured grid.
        ListViewCompat.restoreCheckedItems(gridView, selected);
        final int selectedPos = mediaController.getPosition();
        // Integer.MAX_VALUE is skipped; any other position is scrolled into view.
        if (selectedPos != Integer.MAX_VALUE) {
            ListScroller.scrollToPosition(selectedPos, gridView);
        }
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).registerReceiver(readyReceiver,
                new IntentFilter("iAmReady"));

        CurrentSource.addListener(this);
        // Media types are requested off the main thread; results return through this fragment as
        // TrackInfoListener, and failures go to onError.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(loadStreamTask);
        // Called with flags 0; onCreateOptionsMenu repeats this once it has found the remote menu
        // item.
        remoteManager.handleMenuItem(getView(), mediaController, remoteMenuItem, 0);
        setExecutorListener(this);
    }

    /**
     * Does nothing when the activity has no ServerFragment; onDestroyView passes null to detach
     * this fragment.
     */
    private void setExecutorListener(RemoteCommandExecutor.CommandListener listener) {
        final ServerFragment server = ServerFragment.forActivity(getActivity());
        if (server != null) {
            server.setExecutorListener(listener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        final FileBrowserFragment browser = FileBrowserFragment.forActivity(getActivity());
        // Stores the grid's checked positions in the browser fragment, which setupViews reads
        // back.
        browser.setSelectedItems(ListViewCompat.getCheckedPositions(gridView));
    }

    protected abstract void initGrid();

    protected MediaConsolidator getPresenter() {
        final FileBrowserFragment browser = FileBrowserFragment.forActivity(getActivity());
        return browser.getConsolidator();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Only the first attach sets the cached application.
        if (application == null) {
            application = (GalleryCastApplication) activity.getApplication();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final FileBrowserFragment browser = FileBrowserFragment.forActivity(getActivity());
        // Registers this fragment as the browser's listener on every resume; onDestroyView clears
        // it again.
        browser.setListener(this);
        browser.setFullRefresh(false);

    }

    @Override
    public void onDestroyView() {
        // Reverses the registrations made by setupViews and onResume; the browser may already be
        // gone, hence the null check.
        super.onDestroyView();
        setExecutorListener(null);
        CurrentSource.removeListener(this);
        final FileBrowserFragment browser = FileBrowserFragment.forActivity(getActivity());
        if (browser != null) {
            browser.setListener(null);
            browser.getWidget().setPositionListener(null);
        }
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(readyReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 256 is the request code onOptionsItemSelected uses when opening Preferences.
        if (requestCode == 256) {
            if (data != null) {
                // Only refresh if something interesting changed
                for (final String p : remoteFlagExtras) {
                    if (data.getBooleanExtra(p, false)) {
                        final FileBrowserFragment browser = FileBrowserFragment.forActivity(getActivity());
                        if (browser != null) {
                            browser.setFullRefresh(true);
                        }
                        break;
                    }
                }
                // A metadata preference change is passed to the fragment tagged "photos", if one
                // exists.
                if (data.getBooleanExtra("mediaMetadata", false)) {
                    final PhotoGridFragment viewer = (PhotoGridFragment) ((android.support.v4.app.FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("photos");
                    if (viewer != null) {
                        viewer.applyMetadataPreference();
                    }
                }
                // A resolution change reapplies the maximum resolution, but only while a stream is
                // connected.
                if (data.getBooleanExtra("remoteResolution", false)) {
                    if (CurrentSource.getCurrentSource() != null) {
                        applyResolution(CurrentSource.getCurrentSource());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Reruns the visibility rules on the menu saved by the last onPrepareOptionsMenu; does nothing
     * before a menu exists.
     */
    protected void refreshMenu() {
        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        remoteMenuItem = menu.findItem(R.Id.menuRemote);
        remoteManager.handleMenuItem(getView(), mediaController, remoteMenuItem, 0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        optionsMenu = menu;
        final MenuItem share = menu.findItem(R.Id.menuShare);
        final MenuItem delete = menu.findItem(R.Id.menuDelete);
        final MenuItem imp = menu.findItem(R.Id.menuImport);
        final MediaFile mediaFile = getSelectedItem();
        final boolean visible = mediaFile != null;
        share.setVisible(visible);
        delete.setVisible(visible);
        if (visible) {
            final FileEntry file = mediaFile.file;
            delete.setEnabled(!file.isVirtual());
            imp.setVisible(!((file instanceof LocalFile)
                    && file.getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())));
            imp.setEnabled(!(mediaFile instanceof RawImage));
        } else {
            imp.setVisible(false);
        }
    }

    /**
     * Search entries share their resolved path parsed as a Uri; local files go through
     * FileProvider with the app's authority, giving the receiving app a content Uri. Any other
     * file type throws RuntimeException, and a failed path resolution shows a toast and returns
     * null.
     */
    protected Uri buildShareUri(final MediaFile mediaFile) {
        final Uri uri;
        if (mediaFile.file instanceof SearchEntry) {
            final SearchEntry remoteEntry = (SearchEntry) mediaFile.file;
            try {
                uri = Uri.parse(remoteEntry.getResolvedPath());
            } catch (final Exception e) {
                showError("Failed to getStreamUrl", e);
                return null;
            }
        } else if (mediaFile.file instanceof LocalFile) {
            uri = FileProvider.getUriForFile(getActivity(), getString(R.String.file_provider_authority), ((LocalFile) mediaFile.file).file);
        } else {
            throw new RuntimeException("Unsupported FileProvider: " + mediaFile.file);
        }
        return uri;
    }

    /**
     * The toast reads prefix, ".\n", then the exception message; for example "Failed to
     * getStreamUrl" with message "timeout" shows "Failed to getStreamUrl.\ntimeout".
     */
    public void showError(String s, Exception e) {
        final String localizedMessage = e.getMessage();
        final StringBuilder builder = new StringBuilder(s);
        builder.append(".\n").append(localizedMessage);
        Toast.makeText(getActivity(), builder, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled by the superclass are left alone. Each id recognised below reports handled
        // even when no file is selected, so the event is consumed.
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            final int itemId = item.getItemId();
            if (itemId == R.Id.menuPreferences) {
                final Intent preferences = new Intent(getActivity(), Preferences.class);
                startActivityForResult(preferences, 256);
                handled = true;
            } else if (itemId == R.Id.menuRemote) {
                final MediaStream stream = CurrentSource.getCurrentSource();
                // With no connected stream, the device selector opens only if Wi-Fi is connected;
                // otherwise the user is offered to disconnect the named device.
                if (stream == null) {
                    // activate the source selector
                    if (checkWifi()) {
                        DeviceSelectorDialog.newInstance(this).show(getFragmentManager(), "remoteDisplay");
                    }
                } else {
                    DisconnectDialog.newInstance(stream.getDeviceName()).show(getFragmentManager(), DisconnectDialog.TAG);
                }
                handled = true;
            } else if (itemId == R.Id.menuShare) {
                final MediaFile mediaFile = getSelectedItem();
                if (mediaFile != null) {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    // The file's description is used as the intent's MIME type.
                    intent.setType(mediaFile.getDescription());
                    if (buildShareUri(mediaFile) != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, buildShareUri(mediaFile));
                        // Grants read access so the chosen app can open the content Uri.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, getText(
                                mediaFile instanceof BaseImage ? R.String.sharePicture : R.String.shareVideo)));
                    }
                }
                handled = true;
            } else if (itemId == R.Id.menuDelete) {
                final ImageAdapter<MetaFile> adapter = mediaController.getAdapter();
                final MediaFile mediaFile = getSelectedItem();
                if (mediaFile != null) {
                    try {
                        // Deletion is done by visiting the file with MetaFileFactory; the adapter
                        // drops the item only if that visit did not throw.
                        mediaFile.accept(MetaFileFactory.getInstance(getActivity()));
                        adapter.removeItem(mediaFile);
                    } catch (final IOException e) {
                        onError(e);
                    }
                }
                handled = true;
            } else if (itemId == R.Id.menuImport) {
                final MediaFile mediaFile = getSelectedItem();
                if (mediaFile != null) {
                    // Images go to the public Pictures directory and anything else to Movies; the
                    // browser fragment receives the DownloadTask's callbacks.
                    final File destDir = Environment.getExternalStoragePublicDirectory(mediaFile instanceof BaseImage ?
                            Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
                    final DownloadTask task = new DownloadTask(mediaFile.file,
                            destDir, getActivity(), R.String.importing);
                    task.setListener(FileBrowserFragment.forActivity(getActivity()));
                    task.execute();
                }
                handled = true;
            }
        }
        return handled;
    }

    protected void hideViewer(final PhotoViewer viewer) {
        // Detaches the widget's view listener even when no viewer is given.
        mediaController.setViewListener((SelectionListener) null);
        if (viewer != null) {
            viewer.setVisibility(View.GONE);
            viewer.setListener(null);
        }
    }

    /**
     * Shows a toast when Wi-Fi is not connected and returns the connection state.
     */
    private boolean checkWifi() {
        final Activity activity = getActivity();
        boolean connected = NetworkAddresses.isWifiConnected(activity);
        if (!connected) {
            Toast.makeText(activity, R.String.remoteRequiresWifi, Toast.LENGTH_LONG).show();
        }
        return connected;
    }

    @Override
    public void showProgress(final int labelId, final int blockCount) {
        progressText.setText(labelId);
        progressBar.setIndeterminate(blockCount == 0);
        progressBar.setMax(blockCount);
        progressBar.setProgress(0);
        progressFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressFrame.setVisibility(View.GONE);
    }

    @Override
    public void onError(final IOException e) {
        application.onError(e);
    }

    @Override
    public void postHideProgress() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(hideProgressTask);
        }
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Posts to the UI thread, or drops the Runnable when the fragment is detached.
     */
    public void runOnUi(final Runnable r) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    protected MediaFile getSelectedItem() {
        final MetaFile entry;
        // Returns null when there is no widget or when the current file is not a MediaFile.
        if (mediaController != null && (entry = mediaController.getCurrentFile()) instanceof MediaFile) {
            return (MediaFile) entry;
        }
        return null;
    }

    public abstract void castItem(final MediaFile mediaFile);

    protected void castSelected() {
        // Casting is ignored unless a stream is connected.
        final MediaStream stream = CurrentSource.getCurrentSource();
        if (stream != null) {
            startCast(getSelectedItem());
        } // else ignore
    }

    protected void startCast(final MediaFile mediaFile) {
        if (mediaFile != null) {
            // Binding is delegated to remoteManager, which does nothing until setRemoteManager
            // installs a real handler.
            remoteManager.bindStream(mediaFile, this, mediaController);
        }
    }

    protected abstract ImageAdapter<MetaFile> createMediaList(Activity activity);

    /**
     * Static so callers with only an activity can queue commands; starts the executor with the
     * listener, then enqueues. Does nothing without a ServerFragment.
     */
    protected static void performAction(RemoteCommandExecutor.Command cmd, Activity activity, RemoteCommandExecutor.CommandListener listener) {
        final ServerFragment server = ServerFragment.forActivity(activity);
        if (server != null) {
            server.startExecutor(listener).enqueue(cmd);
        }
    }

    protected void runAction(RemoteCommandExecutor.Command cmd) {
        performAction(cmd, getActivity(), this);
    }

    @Override
    public void onSourceChanged(SourceChangeEvent sourceChangeEvent) {
        // A null new source is ignored; otherwise the resolution is reapplied and media types are
        // requested again in the background.
        final MediaStream stream = sourceChangeEvent.newSource;
        if (stream != null) {
            applyResolution(stream);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(loadStreamTask);
        }
    }

    public void applyResolution(MediaStream stream) {
        final Activity activity = getActivity();
        if (activity != null) {
            // Falls back to the _defaultRemoteResolution string when unset; a label missing from
            // resolutionsByLabel yields null.
            final String maxResolutionLabel = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("remoteResolution", activity.getString(R.String._defaultRemoteResolution));

            final Rational maxResolution = resolutionsByLabel.get(maxResolutionLabel);
            mediaController.setMaxResolution(maxResolution);
        }
    }

    protected void showRemoteError(final int labelId) {
        // Toasts must be shown on the main thread, so off it the method reposts itself through
        // runOnUi and the second call takes this branch. The message is the
        // remoteMediaNotSupported text, a space, the label, then a period.
        if (ViewUtils.isOnMainThread()) {
            final StringBuilder builder = new StringBuilder(getString(R.String.remoteMediaNotSupported));
            builder.append(' ').append(getString(labelId)).append('.');
            Toast.makeText(getActivity(), builder, Toast.LENGTH_LONG).show();
        } else {
            // trying to show a toast on a background thread
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showRemoteError(labelId);
                }
            });
        }
    }

    static {
        resolutionsByLabel.put("720p", MediaStream.RESOLUTION_720P);
        resolutionsByLabel.put("1080p", MediaStream.RESOLUTION_1080P);
        resolutionsByLabel.put("2160p", MediaStream.RESOLUTION_4K);
        resolutionsByLabel.put("4320p", MediaStream.RESOLUTION_8K);
        // onActivityResult checks these extras to decide on a full refresh.
        remoteFlagExtras = new String[]{"useFlash", "useNMI", "localSearchLocation"};
        remoteManager = new NoOpCallbacks();
    }

    /**
     * Play command bound to one media file. Any other PlayAction counts as superseded, and it
     * runs only with a connection.
     */
    protected abstract class PlayAction implements RemoteCommandExecutor.Command {
        /**
         * The file this command will set as the stream's source.
         */
        protected final MediaFile media;

        protected PlayAction(MediaFile media) {
            this.media = media;
        }

        @Override
        public int getStatus() {
            return R.String.play;
        }

        @Override
        public boolean execute(final MediaStream stream) throws IOException {
            // Sets the stream's source to the bound file and reports success; an IOException
            // propagates to the executor.
            stream.setSource(media);
            return true;
        }

        @Override
        public boolean supersedes(final RemoteCommandExecutor.Command cmd) {
            return cmd instanceof PlayAction;
        }

        @Override
        public boolean runsWithoutConnection() {
            return false;
        }
    }

}
