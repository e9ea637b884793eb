package com.lorsalor.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

import com.lorsalor.filesystem.FileEntry;
import com.lanmebex.resources.Resources2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Downloads a file and displays progress in the notification bar
 */
public class DownloadTask extends AsyncTask<Void, Integer, IOException> {

    private final Notification notification;
    private final NotificationManager notificationManager;
    private final FileEntry entry;
    private final File destDir;
    private final Context context;
    private Listener listener;
    /**
     * A single fixed id, so concurrent downloads share and overwrite one notification.
     */
    private static final int NOTIFY_ID=512;
    private static final String CHANNEL = "download";

    /**
     * Implemented by any object in an activity wanting to be notified that a download has completed
     */
    public interface Listener {
        void onDownloaded(File downloadFile, FileEntry sourceEntry);
        void onFailed(IOException e, FileEntry sourceEntry);
    }

    public DownloadTask(FileEntry entry, File destDirectory, Context context, int downloadRessource) {
        super();
        this.entry = entry;
        this.context = context;
        this.destDir = destDirectory;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Resources ressources = context.getResources();
        String title = ressources.getString(downloadRessource) + " " + entry.getName();
        // title becomes the ticker text and is shown again in the custom view on start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification shows only on a channel that exists
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    ressources.getString(downloadRessource), NotificationManager.IMPORTANCE_LOW));
            this.notification = new Notification.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker(title).setWhen(System.currentTimeMillis()).build();
        } else {
            this.notification = new Notification(android.R.drawable.stat_sys_download, title,System.currentTimeMillis());
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Intent notifyIntent = new Intent(context, DownloadActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

        // FLAG_NO_CLEAR keeps the notification until onPostExecute cancels it.
        this.notification.flags |= Notification.FLAG_NO_CLEAR;
        this.notification.contentIntent = contentIntent;

        RemoteViews contentView = new RemoteViews(context.getPackageName(), Resources2.LayoutRes.download_notification);

        contentView.setTextViewText(Resources2.IdRes.notificationText, this.notification.tickerText);
        // Max 50 matches progressSteps in doInBackground, so published values stay in 0..50.
        contentView.setProgressBar(Resources2.IdRes.notificationProgress, 50, 0, false);
        this.notification.contentView = contentView;

        this.notificationManager.notify(NOTIFY_ID, this.notification);
    }

    /** {@inheritDoc} */
    @Override
    protected IOException doInBackground(Void... params) {
        File destFile = null;
        long length;
        try {
            // length is taken before the copy and compared with the written file afterward. The
            // copier below reads this channel and closes it.
            final FileChannel source = this.entry.openReadChannel();
            length = source.size();

            final int progressSteps = 50;
            CopyProgressListener progressListener = new CopyProgressListener() {

                @Override
                public long getChunkSize() {
                    // Reports every 1/50 of the file. Files under 50 bytes give chunk 0, which
                    // reports after every transfer. A zero-length file never reaches onProgress,
                    // so the division below never sees length 0.
                    return length/progressSteps;
                }

                @Override
                public boolean onProgress(long totalWritten) {
                    // Example: 1,000,000 bytes with 400,000 written gives 400,000*50/1,000,000 =
                    // 20.
                    int percent = (int) ((totalWritten*progressSteps)/length);
                    publishProgress(percent);
                    return true;
                }
                
            };
            String destName = this.entry.getName();
            // Uses the source name unchanged inside destDir. An existing file is truncated and
            // overwritten.
            destFile = new File(DownloadTask.this.destDir, destName);

            ChannelCopier downloader = new ChannelCopier(source, (new FileOutputStream(destFile)).getChannel(), progressListener);
            downloader.copyAll();
        } catch (IOException e) {
            return e;
        }
        if (destFile !=null) {
            // A stopped or short copy leaves fewer bytes. The partial file is deleted and the
            // download reported as failed.
            if (destFile.length()!=length) {
                destFile.delete();
                return new IOException("File downloaded id not complete");
            }
            // onDownloaded runs on the background thread, while onFailed runs on the UI thread
            // through onPostExecute.
            if (listener!=null)
                listener.onDownloaded(destFile, entry);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Clears the ticker so each progress update does not announce the title again.
        this.notification.tickerText = null;
        this.notification.contentView.setProgressBar(Resources2.IdRes.notificationProgress, 50, values[0], false);
        this.notificationManager.notify(NOTIFY_ID, this.notification);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(IOException result) {
        super.onPostExecute(result);
        // The notification is removed on both success and failure.
        this.notificationManager.cancel(NOTIFY_ID);
        if (result != null && listener!=null)
            listener.onFailed(result, this.entry);
    }
}
