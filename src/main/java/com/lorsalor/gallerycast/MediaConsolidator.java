/*
 * Runs scanner tasks, each on its own thread, over the default media folders, the media store, the
 * whole external storage, flash volumes, a single folder or an NMI service, all reporting back
 * through the callbacks here. Directory and NMI results are filtered, turned into MediaFiles with
 * their metadata read, and queued in pendingItems. Media store items are queued as they come.
 * Queued items reach the BatchListener at most about once a second while scanning, and again
 * whenever a scanner finishes. activeScanners tracks running tasks, and the progress listener is
 * told to hide progress when the last one ends. A null listener stops every scan.
 */
package com.lorsalor.gallerycast;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.lorsalor.filesystem.CancelableTask;
import com.lorsalor.filesystem.EntryFactory;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.ListScanListener;
import com.lorsalor.image.MediaType;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFileFactory;
import com.lorsalor.ipc.IpcCallback;
import com.lorsalor.ipc.NmiManager;
import com.lorsalor.ipc.NmiProxy;
import com.lorsalor.ipc.NmiServiceConnection;
import com.lorsalor.ipc.SearchEntry;
import com.lorsalor.listener.SearchListener;
import com.lorsalor.storage.StorageVolume;
import com.lorsalor.storage.StorageVolumes;
import com.lorsalor.util.DirectoryScanTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Run local and remote searches and filter to get batches of MediaFiles
 * Files of 50K or less and hidden files are skipped
 */
public class MediaConsolidator implements ListScanListener, MediaScanTask.ScanListener, IpcCallback {

    protected interface ProgressListener extends RenderListener {
        void postHideProgress();
    }

    protected interface BatchListener {
        void onBatch(List<MediaFile> mediaFiles);
    }

    /**
     * Filled by every scanner thread between flushes. Each access locks the list itself, and
     * flushPending hands over its whole content and empties it.
     */
    final private ArrayList<MediaFile> pendingItems = new ArrayList<>();
    /**
     * Tasks started and not yet finished or stopped. The removal in onScanFinished that leaves it
     * empty is what triggers the hide-progress call.
     */
    final private ArrayList<CancelableTask> activeScanners = new ArrayList<>();
    private final ArrayList<MediaType> mediaTypes = new ArrayList<>(2);
    private BatchListener listener;
    private ProgressListener progressListener;
    private final Context context;
    /**
     * Wall-clock deadline in milliseconds before which flushIfDue holds items back. Only
     * updateFlushTime moves it.
     */
    private long nextFlushTime;
    /**
     * Starts true. stopScans clears it so the scan loops stop adding items and flushIfDue stops
     * delivering, and a non-null listener sets it again.
     */
    private boolean scanning = true;

    public MediaConsolidator(Context context) {
        this.context = context;
    }

    /**
     * Passing null cancels every running scanner with force and discards pending items. A new
     * listener only re-enables delivery and starts no scan itself.
     */
    public void setListener(BatchListener listener) {
        this.listener = listener;
        if (listener == null) {
            stopScans(true);
        } else {
            scanning = true;
        }
    }

    public void setProgressListener(final ProgressListener l) {
        progressListener = l;
    }

    public void addMediaType(MediaType media) {
        mediaTypes.add(media);
    }

    /**
     * @return the default directories for media files
     */
    private FileEntry[] getDefaultDirectories() {
        return new FileEntry[]{
                EntryFactory.wrap(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)),
                EntryFactory.wrap(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)),
                EntryFactory.wrap(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES))
        };
    }

    private boolean hasStoragePermission() {
        // Below Android 6.0 the read permission is granted at install, so only newer releases need
        // the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                android.support.v4.content.ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    public void scanLocations() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String searchLocation = prefs.getString("localSearchLocation", "mediaDirs");

        // A value of "none" or a missing permission starts nothing. Any other value not matched
        // below throws.
        if (!"none".equals(searchLocation) && hasStoragePermission()) {

            final CancelableTask task;
            if ("mediaDirs".equals(searchLocation)) {
                task = new DirectoryScanTask(getDefaultDirectories(), null, mediaTypes, true, this);
            } else if ("mediaStore".equals(searchLocation)) {
                task = new MediaScanTask(context, mediaTypes, this);
            } else if ("all".equals(searchLocation)) {
                final FileEntry[] whole = new FileEntry[]{
                        EntryFactory.wrap(Environment.getExternalStorageDirectory())};
                task = new DirectoryScanTask(whole, null, mediaTypes, true, this);
            } else {
                throw new RuntimeException("Unknown location " + searchLocation);
            }
            startScanner(task, searchLocation);
        }
    }

    public void scanFlashDrives() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("useFlash", true) && hasStoragePermission()) {
            try {
                // One scanner thread per volume, named after the volume directory's name. An
                // IOException from the volume listing ends the loop silently.
                for (StorageVolume volume : StorageVolumes.listVolumes()) {
                    final File f = volume.getFile();
                    final FileEntry[] dirs = new FileEntry[]{EntryFactory.wrap(f)};
                    final String path = f.getName();
                    startScanner(new DirectoryScanTask(dirs, null, mediaTypes, true, this), path);
                }
            } catch (IOException e) {
                // Ignored
            }
        }
    }

    public boolean isNmiEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useNMI", true)
                && NmiManager.isServiceAvailable(context);
    }

    /**
     * Lists the media under one folder, whatever the search location.
     */
    public void scanFolder(final FileEntry folder) {
        startScanner(new DirectoryScanTask(new FileEntry[]{folder}, null, mediaTypes, true, this), folder.getName());
    }

    public void scanNmi(final NmiProxy nmiDevice) {
        if (nmiDevice != null && isNmiEnabled()) {
            startScanner(new NmiScanTask(nmiDevice), "NMI");
        }
    }

    /**
     * Builds the roots the user can browse, in this order: the NMI root, each flash volume, then
     * the local roots for the search location. "mediaStore" and "none" add no local entry, and
     * unlike the scans no storage permission is checked here.
     */
    public List<FileEntry> getSearchLocations() {
        ArrayList<FileEntry> directories = new ArrayList<>(5);
        if (isNmiEnabled()) {
            directories.add(SearchEntry.getRoot());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("useFlash", true)) {
            try {
                for (StorageVolume volume : StorageVolumes.listVolumes()) {
                    directories.add(EntryFactory.wrap(volume.getFile()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final String searchLocation = prefs.getString("localSearchLocation", "mediaDirs");
        if ("mediaDirs".equals(searchLocation)) {
            Collections.addAll(directories, getDefaultDirectories());
        } else if ("all".equals(searchLocation)) {
            directories.add(EntryFactory.wrap(Environment.getExternalStorageDirectory()));
        }
        return directories;
    }

    public void rescan(NmiProxy nmi) {
        scanLocations();
        scanFlashDrives();
        scanNmi(nmi);
    }

    public void startScan(NmiProxy nmi) {
        rescan(nmi);
        // A non-null proxy was already scanned by rescan. Otherwise the existing proxy is
        // registered with, and if fetching or registering it throws, a connection is opened, and
        // onConnected registers instead.
        if (nmi == null && isNmiEnabled()) {
            // The NMI scan starts when the service reports it is active: at once when connected
            try {
                NmiManager.getProxy().register(this, true);
            } catch (IOException | RemoteException notConnected) {
                NmiManager.connect(context, this);
            }
        }
    }

    @Override
    public boolean onConnected(NmiProxy proxy, NmiServiceConnection connection) {
        // Registering is what later brings onActive. A RemoteException reports the connection as
        // failed by returning false.
        try {
            proxy.register(this, true);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onActive() {
        try {
            scanNmi(NmiManager.getProxy());
        } catch (IOException e) {
            // Disconnected meanwhile
        }
    }

    @Override
    public void onInactive() {
    }

    private Thread startScanner(final CancelableTask task, final String name) {
        notifyProgress(R.String.scan, 0);
        // The task is listed before its thread starts, so a scanner that finishes at once still
        // finds itself in activeScanners. Every scanner shows progress with size 0, and its thread
        // runs one step below normal priority.
        synchronized (activeScanners) {
            activeScanners.add(task);
        }
        final Thread thread = new Thread(task, "MediaConsolidator-" + name);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
        return thread;
    }

    /**
     * Callback from DirectoryScanTask::onEntries, called on scanner thread
     */
    @Override
    public void onEntries(CancelableTask scanner, FileEntry parent, List<FileEntry> entries) {
        if (entries != null) {
            // Opens a new one-second window if the last one has expired, so the first items of a
            // burst can wait up to a second to form a batch.
            updateFlushTime();
            // Checking scanning for each item lets stopScans halt a scan partway through a list.
            for (int j = 0; j < entries.size() && scanning; j++) {
                FileEntry child = entries.get(j);
                if (!child.isHidden()) {
                    long len = child.getLength();
                    // 50 * 1024 is 51,200 bytes: a 51,200-byte file is skipped and a 51,201-byte
                    // one is kept.
                    if (len > 50 * 1024) {
                        MediaFile mediaFile = MetaFileFactory.createMediaFile(child, context);
                        if (mediaFile != null) {
                            // Read here, on the scanner thread, so the lists sort by and show the
                            // date taken and duration from the start.
                            mediaFile.parseMeta(context, false);
                            synchronized (pendingItems) {
                                pendingItems.add(mediaFile);
                            }
                            flushIfDue();
                        }
                    }
                }
            }
        }
        // NmiScanTask sets finished when its results end or fail, and a null entries list still
        // reaches this check.
        if (scanner.isFinished()) {
            onScanFinished(scanner);
        }
    }

    @Override
    public void onError(CancelableTask scanner, FileEntry parent, IOException e) {
        // The failing scanner is cancelled with force and counted as finished, so its pending
        // items are flushed and progress may end. NmiScanTask passes a null exception here.
        scanner.cancel(true);
        onScanFinished(scanner);
    }

    private void onScanFinished(CancelableTask scanner) {
        final boolean last;
        // Removing and testing for emptiness under one lock means that, when scanners end
        // together, only the call that empties the list sees last as true.
        synchronized (activeScanners) {
            activeScanners.remove(scanner);
            last = activeScanners.isEmpty();
        }
        // Flushes whatever the deadline or the scanning flag, so each finished scanner delivers
        // its remainder, possibly as an empty batch.
        flushPending();
        if (last) {
            notifyDone();
        }
    }

    /**
     * Callback for MediaScanTask.ScanListener on onItemsFound, called on scanner thread
     */
    @Override
    public void onItemsFound(MediaScanTask source, List<MediaFile> items) {
        // A null list marks the end of a MediaScanTask. Items arriving here skip the hidden-file,
        // size and metadata steps of onEntries.
        if (items == null) {
            onScanFinished(source);
        } else {
            updateFlushTime();
            for (int i = 0; i < items.size() && scanning; i++) {
                MediaFile mediaFile = items.get(i);
                if (mediaFile != null) {
                    synchronized (pendingItems) {
                        pendingItems.add(mediaFile);
                    }
                    flushIfDue();
                }
            }
        }
    }

    private void stopScans(boolean force) {
        synchronized (activeScanners) {
            for (CancelableTask task : activeScanners) {
                task.cancel(force);
            }
            // A cancelled DirectoryScanTask never reports its end, so the stopped scanners are
            // forgotten here, or done would never come for the scans started after them.
            activeScanners.clear();
        }
        synchronized (pendingItems) {
            pendingItems.clear();
        }
        scanning = false;
    }

    /**
     * Flush when enough time has expired
     */
    private void flushIfDue() {
        // The time test runs without the lock, and scanning is then read under the pendingItems
        // lock. On this path onBatch runs while that lock is held, so scanner threads adding items
        // wait for it.
        if (nextFlushTime < System.currentTimeMillis()) {
            synchronized (pendingItems) {
                // Skip once scanning has stopped
                if (scanning) {
                    flushPending();
                }
            }
        }
    }

    private void flushPending() {
        final ArrayList<MediaFile> batch;
        synchronized (pendingItems) {
            // Copying and clearing under the lock sends items added during onBatch to the next
            // batch.
            batch = (ArrayList<MediaFile>) pendingItems.clone();
            pendingItems.clear();
        }
        // Read once, so a concurrent setListener(null) cannot null it between the test and the
        // call.
        BatchListener callback = listener;
        if (callback != null) {
            callback.onBatch(batch);
        }
        updateFlushTime();
    }

    private void updateFlushTime() {
        // Only an expired deadline moves: at 10,000 ms with a deadline of 9,500 it becomes 11,000,
        // and calls before 11,000 leave it alone.
        if (nextFlushTime < System.currentTimeMillis()) {
            // Every second
            nextFlushTime = System.currentTimeMillis() + 1000;
        }
    }

    private void notifyProgress(int resId, int size) {
        // progressListener may be null, and then progress and done signals are dropped.
        if (progressListener != null) {
            progressListener.showProgress(resId, size);
        }
    }

    private void notifyDone() {
        if (progressListener != null) {
            progressListener.postHideProgress();
        }
    }

    /**
     * Adapts the NMI search callbacks to the scan listener callbacks
     */
    private class NmiScanTask extends CancelableTask implements SearchListener {
        private final NmiProxy nmiDevice;

        private NmiScanTask(NmiProxy nmiDevice) {
            this.nmiDevice = nmiDevice;
        }

        @Override
        public boolean onEntries(List<? extends FileEntry> entries) {
            // A null list ends the watch, and onEntries treats the scanner as finished.
            if (entries == null) {
                // Marking the task finished first lets the outer onEntries, which checks
                // isFinished after its loop, close this scanner.
                setFinished(true);
            }
            MediaConsolidator.this.onEntries(this, null, (List<FileEntry>) entries);
            return true;
        }

        /**
         * Any single entry delivered here counts as a failure. The task is marked finished and
         * reported through onError with a null exception, and false is returned.
         */
        @Override
        public boolean onEntry(FileEntry entry) {
            // XXX: Thread Safety
            setFinished(true);
            MediaConsolidator.this.onError(this, entry, null);
            return false;
        }

        /**
         * Runs the NMI watch
         */
        @Override
        public void run() {
            try {

                // The base value is 2, with 4 added for photos and 8 for videos: both types give
                // 14, photos only give 6.
                int filter = 2;

                if (mediaTypes.contains(MediaType.PHOTO)) {
                    filter |= 4;
                }
                if (mediaTypes.contains(MediaType.VIDEO)) {
                    filter |= 8;
                }
                nmiDevice.watch(FileEntry.SEPARATOR, null, filter, this);
            } catch (Exception e) {
                // XXX: Thread Safety
                setFinished(true);
                // Any exception from the watch is wrapped in an IOException and reported as an
                // error against a root SearchEntry, which also ends this scanner.
                MediaConsolidator.this.onError(this,
                        new SearchEntry(null, FileEntry.SEPARATOR, 0, 0, (byte) 0), new IOException(e));
            }
        }
    }
}
