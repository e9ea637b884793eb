/*
 * Drives playback of gallery media on a cast receiver and exposes it through the MediaStream
 * interface. The constructor builds a GoogleApiClient but does not connect. connect starts it, and
 * ConnectionCallbacks then launches the receiver application, registers remoteMedia for media
 * messages and notifies this object's monitor, which CastRoute.openStream waits on. setSource
 * turns a MediaDetails into a MediaInfo and loads it with a blocking await, or queues it in
 * pendingMedia until the launch finishes. Receiver status updates are mapped through STATE_MAP
 * into playerState, reported to listeners and used to start or pause the PositionMonitor, and a
 * lost session releases everything and clears the current source.
 */
package com.lorsalor.cast;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.lorsalor.gallerycast.ListenerList;
import com.lorsalor.gallerycast.MediaContentProvider;
import com.lorsalor.gallerycast.MediaStream;
import com.lorsalor.gallerycast.PlaybackListener;
import com.lorsalor.gallerycast.PositionMonitor;
import com.lorsalor.gallerycast.R;
import com.lorsalor.gallerycast.ServerFragment;
import com.lorsalor.image.MediaDetails;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.VideoFile;
import com.lorsalor.source.current.CurrentSource;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Media stream played on a remote cast receiver.
 */
public class CastPlayer implements RemoteMediaPlayer.OnMetadataUpdatedListener,
        RemoteMediaPlayer.OnStatusUpdatedListener, MediaStream
{

    private static final String TAG = CastPlayer.class.getSimpleName();
    private final CastRoute device;
    private final GoogleApiClient apiClient;
    /**
     * Delivers status through onStatusUpdated only after attachMediaChannel has registered it on
     * the client.
     */
    private final RemoteMediaPlayer remoteMedia = new RemoteMediaPlayer();
    private final MediaContentProvider uriResolver;
    private final Context context;
    /**
     * Used for state notifications here and also handed to progressTracker.
     */
    private final ListenerList listeners = new ListenerList();
    private final PositionMonitor progressTracker;

    /**
     * Local playback state, always a STATE_MAP value; -1 until a status arrives and again just
     * before each load.
     */
    private int playerState = -1;
    /**
     * Set only after a successful load and cleared when a load fails; setSource compares against
     * it to choose between reloading, resuming and doing nothing.
     */
    private MediaDetails currentMedia;
    /**
     * Runs when the receiver application disconnects, which is handled the same as a lost session.
     */
    private final Cast.Listener statusListener = new Cast.Listener()
    {
        @Override
        public void onApplicationDisconnected(final int statusCode)
        {
            onSessionLost();
        }
    };
    private final ConnectionCallbacks loadCallbacks = new ConnectionCallbacks();
    /**
     * Passed to uriResolver so the receiver gets content and subtitle URIs that point at this
     * device.
     */
    private final InetAddress address;

    public CastPlayer(final CastRoute castRoute, final ServerFragment serverFragment,
            final Inet4Address address)
            throws IOException
    {
        remoteMedia.setOnStatusUpdatedListener(this);
        device = castRoute;
        uriResolver = serverFragment.getServer();
        this.address = address;
        // The application context is kept instead of the activity, so the client and this player
        // hold no reference to the activity.
        context = serverFragment.getActivity().getApplicationContext();
        final Cast.CastOptions.Builder builder = Cast.CastOptions.builder(castRoute
                .getCastDevice(), statusListener);
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, builder.build())
                .addConnectionCallbacks(loadCallbacks)
                .addOnConnectionFailedListener(new ConnectionFailedListener())
                .build();
        progressTracker = new PositionMonitor(this, listeners);
    }

    /**
     * Notifies as well as tearing down, so a thread waiting in CastRoute.openStream wakes at once
     * and finds the client disconnected instead of running out its wait.
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener
    {
        @Override
        public void onConnectionFailed(final ConnectionResult connectionResult)
        {
            onSessionLost();
            synchronized (CastPlayer.this)
            {
                CastPlayer.this.notify();
            }
        }
    }

    /**
     * Without this registration remoteMedia gets no messages from the receiver, so neither status
     * updates nor load results would arrive. It is repeated after each launch and after a
     * suspended connection returns; an IOException is only logged.
     */
    private void attachMediaChannel()
    {
        try
        {
            Cast.CastApi.setMessageReceivedCallbacks(apiClient, remoteMedia.getNamespace(),
                    remoteMedia);
        }
        catch (IOException e)
        {
            Log.e("GalleryCast", "Exception while creating media channel", e);
        }
    }

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks
    {
        /**
         * Media handed to setSource while the client was not connected; only the latest is kept,
         * and it is replayed once after a successful launch.
         */
        private MediaDetails pendingMedia;
        /**
         * Set by onConnectionSuspended, so that the next onConnected only calls attachMediaChannel instead
         * of repeating the launch request.
         */
        private boolean suspended;

        @Override
        public void onConnected(final Bundle dataBundle)
        {
            if (suspended)
            {
                suspended = false;
                attachMediaChannel();
            }
            else
            {
                try
                {
                    // Launches the receiver application named by the app_id string; the result
                    // callback then either attaches the media channel or ends the session.
                    Cast.CastApi.launchApplication(apiClient,
                            context.getString(R.String.app_id), false)
                            .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>()
                            {
                                @Override
                                public void onResult(final Cast.ApplicationConnectionResult result)
                                {
                                    if (result.getStatus().isSuccess())
                                    {
                                        result.getApplicationMetadata();
                                        result.getSessionId();
                                        result.getApplicationStatus();
                                        result.getWasLaunched();
                                        attachMediaChannel();
                                        if (pendingMedia != null)
                                        {
                                            // Replayed on a thread of its own: Play services runs
                                            // this callback on the UI thread, where setSource may
                                            // not wait for the load result.
                                            final MediaDetails media = pendingMedia;
                                            new Thread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    try
                                                    {
                                                        setSource(media);
                                                    }
                                                    catch (IOException e)
                                                    {
                                                        //Ignore
                                                    }
                                                }
                                            }).start();
                                            // Cleared right after the thread starts; the thread
                                            // works on its own reference in media.
                                            pendingMedia = null;
                                        }
                                    }
                                    else
                                    {
                                        onSessionLost();
                                    }
                                    // Runs after success and failure alike, so the wait in
                                    // openStream ends either way.
                                    synchronized (CastPlayer.this)
                                    {
                                        CastPlayer.this.notify();
                                    }
                                }
                            });
                }
                catch (Exception e)
                {
                    // A failure to send the launch request is only logged and sends no notify.
                    Log.e("GalleryCast", "Failed to launch application", e);
                }
            }
        }

        @Override
        public void onConnectionSuspended(final int cause)
        {
            suspended = true;
        }
    }

    @Override
    public int getPlaybackState()
    {
        return playerState;
    }

    @Override
    public void addListener(final PlaybackListener listener)
    {
        listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(final PlaybackListener listener)
    {
        return listeners.removeListener(listener);
    }

    /**
     * Three outcomes are possible: a new load, a play call for the video already loaded and ready,
     * or nothing. Media that is neither a BaseImage nor a VideoFile leaves metadata null and is
     * ignored. Load errors are logged, not thrown, so the IOException in the signature comes only
     * from uriResolver.
     */
    @Override
    public void setSource(final MediaDetails media) throws IOException
    {
        MediaMetadata metadata = null;
        final String contentUri = uriResolver.getResourceUri(media, address, media.getName());
        // Read once, so every check below sees the same state even if a status update changes
        // playerState meanwhile.
        final int state = getPlaybackState();
        if (media instanceof BaseImage)
        {
            metadata = new MediaMetadata(4);
        }
        else if (media instanceof VideoFile)
        {
            // For the current VideoFile while playerState is 2 (receiver state 3 in STATE_MAP),
            // remoteMedia.play is called instead of reloading.
            if (state == 2 && media == currentMedia)
            {
                if (apiClient.isConnected())
                {
                    remoteMedia.play(apiClient);
                }
            }
            else
            {
                metadata = new MediaMetadata(1);
            }
        }
        // Loads new media, or the current media again when playerState is 0. For example, the
        // current VideoFile with playerState 1 gets metadata but fails this check, so nothing is
        // sent; with playerState 0 it is loaded again.
        if (metadata != null && (media != currentMedia || state == 0))
        {
            metadata.putString("com.google.android.gms.cast.metadata.TITLE", MediaUtils.stripExtension(media.getName()));
            MediaInfo.Builder builder =
                    new MediaInfo.Builder(contentUri)
                            .setContentType(media.getFormat())
                            .setStreamType(1)
                            .setMetadata(metadata);

            // Each subtitle becomes a track whose id is its list index, so ids run 0, 1, 2 in the
            // order uriResolver returns them.
            final List<MediaContentProvider.SubtitleTrack> subtitles = uriResolver.getSubtitles
                    (media, address);
            if (!subtitles.isEmpty())
            {
                final List<MediaTrack> list = new ArrayList<MediaTrack>(subtitles.size());
                for (int i = 0; i < subtitles.size(); i++)
                {
                    final MediaContentProvider.SubtitleTrack subtitle = subtitles.get(i);
                    list.add(new MediaTrack.Builder(i, 1)
                            .setName(subtitle.label)
                            .setSubtype(1)
                            .setContentId(subtitle.url)
                            .setLanguage(subtitle.language)
                            .build());
                }
                builder.setMediaTracks(list);
            }

            final int durationMs = media.getDurationMs();
            // A zero or negative duration is left out; after loading, the receiver's reported
            // duration is copied back into the VideoFile.
            if (durationMs > 0)
            {
                builder.setStreamDuration(durationMs);
            }

            final MediaInfo mediaInfo = builder.build();

            try
            {
                // While disconnected nothing is sent: the media waits in pendingMedia and is
                // loaded from its own thread after the next successful launch.
                if (apiClient.isConnected())
                {
                    final MediaStatus mediaStatus = remoteMedia.getMediaStatus();
                    // If the receiver's player state is anything but 1 and its current media has
                    // metadata type 1, that media is stopped, and the stop awaited, before the new
                    // load.
                    if (mediaStatus != null && mediaStatus.getPlayerState() != 1)
                    {
                        final MediaInfo info = remoteMedia.getMediaInfo();
                        if (info != null && info.getMetadata().getMediaType() == 1)
                        {
                            remoteMedia.stop(apiClient).await();
                        }
                    }

                    // Reset so that the first status after this load always differs from
                    // playerState and is reported to listeners.
                    playerState = -1;

                    // Requests autoplay; await blocks this thread until the receiver answers.
                    final RemoteMediaPlayer.MediaChannelResult result =
                            remoteMedia.load(apiClient, mediaInfo, true).await();
                    if (result.getStatus().isSuccess())
                    {
                        Log.d("GalleryCast", "Media loaded successfully");
                        currentMedia = media;
                        // Applies only to a VideoFile with no positive duration, and only when
                        // remoteMedia.getStreamDuration() is positive.
                        if (media.getDurationMs() <= 0 && media instanceof VideoFile &&
                            remoteMedia.getStreamDuration() > 0)
                        {
                            ((VideoFile) media).setDurationMs((int) remoteMedia.getStreamDuration());
                        }

                        // Turns on the first track the receiver reports, which is id 0 when
                        // subtitles were sent, so the first subtitle shows by default.
                        final List<MediaTrack> tracks = remoteMedia.getMediaInfo().getMediaTracks();
                        if (tracks != null && !tracks.isEmpty())
                        {
                            remoteMedia.setActiveMediaTracks(apiClient,
                                    new long[]{tracks.get(0).getId()});
                        }
                    }
                    else
                    {
                        // Cleared so that the next setSource with the same media loads it again
                        // instead of matching currentMedia.
                        currentMedia = null;
                    }
                }
                else
                {
                    loadCallbacks.pendingMedia = media;
                }
            }
            catch (IllegalStateException e)
            {
                Log.e("GalleryCast", "Problem occurred with media during loading", e);
            }
            catch (Exception e)
            {
                Log.e("GalleryCast", "Problem opening media during loading", e);
            }
        }
    }

    @Override
    public void stop()
    {
        // Sent without awaiting the result, and skipped while disconnected; pause below behaves
        // the same way.
        if (apiClient.isConnected())
        {
            remoteMedia.stop(apiClient);
        }
    }

    @Override
    public void pause()
    {
        if (apiClient.isConnected())
        {
            remoteMedia.pause(apiClient);
        }
    }

    @Override
    public void setPosition(final int position)
    {
        // position is in seconds: 90 becomes a seek to 90000 ms. Nothing happens before a media is
        // loaded, and the call blocks until the receiver answers the seek.
        if (remoteMedia.getMediaInfo() == null)
        {
            return;
        }
        if (apiClient.isConnected())
        {
            remoteMedia.seek(apiClient, position * 1000).await();
        }
    }

    public void connect()
    {
        // Returns at once; the outcome arrives through loadCallbacks or ConnectionFailedListener.
        apiClient.connect();
    }

    @Override
    public void release()
    {
        // The receiver application is stopped and the client disconnected only while connected,
        // but the tracker and the URI resolver are released in every case.
        if (apiClient.isConnected())
        {
            Cast.CastApi.stopApplication(apiClient);
            apiClient.disconnect();
        }
        progressTracker.terminate();
        uriResolver.release();
    }

    public boolean isConnected()
    {
        return apiClient.isConnected();
    }

    /**
     * Shared end point for receiver application disconnects, failed connections and failed
     * launches.
     */
    private void onSessionLost()
    {
        release();
        CurrentSource.setCurrentSource(null);
    }

    /**
     * onResult is synchronized because notify must hold the monitor that requestStatus waits on.
     */
    private ResultCallback<RemoteMediaPlayer.MediaChannelResult> resultWaiter =
            new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
    {
        @Override
        public synchronized void onResult(final RemoteMediaPlayer.MediaChannelResult result)
        {
            notify();
        }
    };

    /**
     * Waits up to 5 s for the request callback, then returns the media status whether or not it
     * arrived, so the result may be stale or null. The request is issued while holding
     * resultWaiter's monitor, so an early callback blocks in its synchronized onResult until wait
     * releases it, and its notify is not lost. Interrupts are swallowed.
     */
    private MediaStatus requestStatus()
    {
        synchronized (resultWaiter)
        {
            try
            {
                remoteMedia.requestStatus(apiClient).setResultCallback(resultWaiter);
                resultWaiter.wait(5000);
            }
            catch (InterruptedException e)
            {
            }
            catch (IllegalStateException e)
            {
            }
        }
        return remoteMedia.getMediaStatus();
    }

    @Override
    public int getPosition()
    {
        // getStreamPosition is in milliseconds and is truncated to whole seconds, e.g. 125900
        // becomes 125. A disconnected client or a missing status gives 0.
        if (apiClient.isConnected())
        {
            final MediaStatus status = requestStatus();
            if (status != null)
            {
                return (int) (status.getStreamPosition() / 1000);
            }
        }
        return 0;
    }

    @Override
    public MediaDetails getSource()
    {
        return currentMedia;
    }

    @Override
    public boolean canSetVolume()
    {
        return true;
    }

    @Override
    public boolean canMute()
    {
        return true;
    }

    @Override
    public int[] getVolumeRange()
    {
        // Matches the 0 to 100 scale that getVolumeLevel and setVolume convert to and from.
        return new int[]{0, 100};
    }

    public int getVolumeLevel()
    {
        // The receiver's 0.0 to 1.0 volume is scaled and truncated, e.g. 0.555 gives 55. When
        // disconnected, or when the call throws, 100 is reported.
        if (apiClient.isConnected())
        {
            // Throws if the device has lost the connection
            try
            {
                return (int) (Cast.CastApi.getVolume(apiClient) * 100);
            }
            catch (IllegalStateException e)
            {
                //Ignore
            }
        }
        return 100;
    }

    @Override
    public void setVolume(final int volume) throws IOException
    {
        if (apiClient.isConnected())
        {
            // Scales 0 to 100 back to 0.0 to 1.0, e.g. 40 becomes 0.4.
            Cast.CastApi.setVolume(apiClient, volume * 0.01);
        }
    }

    @Override
    public void setMute(final boolean mute) throws IOException
    {
        if (apiClient.isConnected())
        {
            Cast.CastApi.setMute(apiClient, mute);
        }
    }

    @Override
    public void requestMediaTypes(final TrackInfoListener trackCallback)
    {
    }

    public boolean isMuted()
    {
        // Reports unmuted while disconnected.
        return apiClient.isConnected() ? Cast.CastApi.isMute(apiClient) : false;
    }

    @Override
    public int getVolume()
    {
        // A muted level of 55 comes back as 55 | 0x80000000, a negative int whose low bits still
        // hold 55. While disconnected the plain 100 is returned and mute is not asked.
        int volume = 100;
        if (apiClient.isConnected())
        {
            volume = getVolumeLevel();
            if (isMuted())
            {
                // High bit flags a muted receiver
                volume |= 0x80000000;
            }
        }
        return volume;
    }

    @Override
    public String getDeviceId()
    {
        return device.getDeviceId();
    }

    @Override
    public String getDeviceName()
    {
        return device.getDeviceName();
    }

    /**
     * Runs for each status message. The receiver state is mapped to a local state and listeners
     * hear only real changes. Progress polling runs only while a VideoFile is in local state 1 or
     * 3 and is paused otherwise. A receiver state missing from STATE_MAP reads as 0, the default
     * of SparseIntArray.get.
     */
    @Override
    public void onStatusUpdated()
    {
        final MediaStatus status = remoteMedia.getMediaStatus();
        if (status != null)
        {
            final int state = status.getPlayerState();
            // Receiver state 4 while already at 1 changes nothing, not even progress tracking.
            if (state != 4 || playerState != 1)
            {
                final int newState = STATE_MAP.get(state);
                if (newState != playerState)
                {
                    playerState = newState;
                    Log.d(TAG, "onStatusUpdated(): " + status.getPlayerState());
                    listeners.notifyState(playerState);
                }
                // For a VideoFile, receiver state 2 maps to local 1 and resumes polling, while
                // receiver state 3 maps to local 2 and pauses it.
                if (!(currentMedia instanceof VideoFile) || (playerState != 1 &&
                                                             playerState != 3))
                {
                    progressTracker.pause();
                }
                else
                {
                    progressTracker.resumePolling();
                }
            }
        }
    }

    @Override
    public void onMetadataUpdated()
    {
        Log.d("GalleryCast", "CastPlayer.onMetadataUpdated()");
    }

    // Receiver player state to local playback state
    private static final SparseIntArray STATE_MAP = new SparseIntArray();

    /**
     * Receiver state 4 (buffering) maps to local state 3 (loading).
     */
    static
    {
        STATE_MAP.put(4, 3);
        STATE_MAP.put(3, 2);
        STATE_MAP.put(2, 1);
        STATE_MAP.put(1, 0);
        // Receiver state 0 maps to -1, the same value playerState holds before any status.
        STATE_MAP.put(0, -1);
    }
}
