/*
 * Lists videos and drives a transport bar (seek bar, position label and play/pause button) for the
 * current cast stream. When the layout has a master-detail container, a PhotoViewer shows the
 * selection beside the list. A tap on an item or a single tap on the viewer casts the selection
 * through runAction when CurrentSource has a stream; otherwise it opens the item in an external
 * player. The fragment listens to the current stream from onCreateView until onDestroyView, and
 * onSourceChanged moves the listener when the source changes. Play, seek and pause are Command
 * objects, and their onComplete hooks update the bar.
 */
package com.lorsalor.gallerycast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsalor.choice.ListViewCompat;
import com.lorsalor.gallerycast.icon.IconDrawable;
import com.lorsalor.gallerycast.icon.PauseIcon;
import com.lorsalor.gallerycast.icon.PlayIcon;
import com.lorsalor.image.MediaDetails;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.MetaFileFactory;
import com.lorsalor.j.image.MetaParser;
import com.lorsalor.j.image.VideoFile;
import com.lorsalor.ipc.SearchEntry;
import com.lorsalor.sort.DirFirstComparator;
import com.lorsalor.source.current.CurrentSource;
import com.lorsalor.source.current.SourceChangeEvent;
import com.lorsalor.util.ViewUtils;
import com.lorsalor.widget.ImageAdapter;
import com.lorsalor.widget.ItemViewAdapter;
import com.lorsalor.widget.MasterDetailLayout;
import com.lorsalor.widget.PhotoViewer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public class VideoFragment extends BaseGalleryFragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener,
        PlaybackListener,
        MasterDetailLayout.ViewController,
        PhotoViewer.ViewerListener {
    private SeekBar seekBar;
    private TextView positionLabel;
    private ViewGroup videoProgressView;
    private ImageView playButton;
    /**
     * True while the user drags the seek bar. During a drag, onPositionChanged drops remote
     * position updates so the thumb does not jump under the user's finger.
     */
    private boolean seeking;

    /**
     * Set only when the layout has a MasterDetailLayout; otherwise it stays null and is still
     * passed to hideViewer in onDestroyView.
     */
    private PhotoViewer photoViewer;

    /**
     * Some layouts have no divider, so every use checks for null.
     */
    private View transportDivider;

    static {
        // Runs once when the class loads and sets the fallback drawable for every VideoFile.
        VideoFile.setFallbackDrawable(R.Drawable.reel_720p);
    }

    /**
     * PauseAction has no state, so a single instance is reused for every pause.
     */
    private final RemoteCommandExecutor.Command pauseAction = new PauseAction();

    /**
     * Kept as a field so onSourceChanged can post the same runnable through runOnUi each time.
     */
    private final Runnable hideVideoProgressTask = new Runnable() {
        @Override
        public void run() {
            hideVideoProgress();
        }
    };

    /**
     * The position uses the same unit as the seek bar's max, which showVideoProgress sets to the
     * duration in seconds.
     */
    public void showPosition(int position) {
        positionLabel.setText(MediaUtils.formatDuration(position));
        seekBar.setProgress(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.Layout.videos, container, false);
        setHasOptionsMenu(true);
        gridView = (AbsListView) rootView.findViewById(R.Id.mainListView);
        setupViews(rootView);
        // Single choice mode lets the grid keep one row highlighted as the selection.
        ListViewCompat.setChoiceMode(gridView, ListView.CHOICE_MODE_SINGLE);
        gridView.setOnItemClickListener(this);
        MasterDetailLayout masterDetailLayout = (MasterDetailLayout) rootView.findViewById(R.Id.mainMasterDetail);
        // Only layouts with a master-detail container get the viewer, and mediaController sends
        // its updates to that viewer.
        if (masterDetailLayout != null) {
            masterDetailLayout.setViewController(this);
            photoViewer = (PhotoViewer) rootView.findViewById(R.Id.mainImage);
            photoViewer.setImageMediator(mediaController);
            photoViewer.setOnGestureListener(photoViewer.new FullOnGestureListener());
            photoViewer.setListener(this);
            mediaController.setViewListener(photoViewer);
        }

        videoProgressView = (ViewGroup) rootView.findViewById(R.Id.mainVideoProgress);
        // The seek bar and position label are looked up inside the progress group, not the root
        // view.
        seekBar = (SeekBar) videoProgressView.findViewById(R.Id.mainSeekBar);
        seekBar.setOnSeekBarChangeListener(this);
        positionLabel = (TextView) videoProgressView.findViewById(R.Id.mainVideoPosition);
        playButton = (ImageView) rootView.findViewById(R.Id.mainVideoButton);
        playButton.setOnClickListener(this);
        transportDivider = rootView.findViewById(R.Id.mainTransportDivider);

        // With no current stream the button shows play. Otherwise the bar is shown for a video
        // source, and this fragment listens to the stream until onDestroyView() removes it.
        MediaStream mediaStream = CurrentSource.getCurrentSource();

        if (mediaStream == null) {
            updatePlayIcon(0);
        } else {
            MediaDetails selectedMedia = mediaStream.getSource();
            if (selectedMedia instanceof VideoFile) {
                showVideoProgress((VideoFile) selectedMedia);
            } else {
                updatePlayIcon(0);
            }
            mediaStream.addListener(this);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.Menu.menu_videos, menu);
        MenuItem cameraItem = menu.findItem(R.Id.menuVideo);
        Activity activity = getActivity();
        if (activity != null) {
            PackageManager pm = activity.getPackageManager();
            // The capture item is visible when the device has either a back or a front camera.
            cameraItem.setVisible(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                    pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = super.onOptionsItemSelected(item);
        if (!success) {
            int id = item.getItemId();
            if (id == R.Id.menuVideo) {
                Intent rmtIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // When no app can capture video, nothing starts, but the item still counts as
                // handled.
                if (rmtIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Request code 3 is matched in onActivityResult to rescan after a
                    // successful capture.
                    startActivityForResult(rmtIntent, 3);
                }
                success = true;
            }
        }
        return success;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MediaStream stream = CurrentSource.getCurrentSource();
        // If onSourceChanged has already moved the listener to a new source, this removes it from
        // that new source.
        if (stream != null) {
            stream.removeListener(this);
        }
        hideViewer(photoViewer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                // A cancelled or failed capture triggers no rescan; success rescans both the
                // stored locations and flash drives.
                if (resultCode == Activity.RESULT_OK) {
                    MediaConsolidator consolidator = getPresenter();
                    consolidator.scanLocations();
                    consolidator.scanFlashDrives();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The controller position is set first, because playOrOpenSelected acts on the selected
        // item.
        mediaController.setPosition(position);
        playOrOpenSelected();
    }
    private void playOrOpenSelected() {

        MediaStream mediaStream = CurrentSource.getCurrentSource();
        // With no stream, the video plays locally in another app; with a stream, it is cast.
        if (mediaStream == null) {
            openExternally(getSelectedItem());
        } else {
            castSelected();
        }
    }

    @Override
    protected void initGrid() {
        //Do nothing
    }

    @Override
    protected ImageAdapter<MetaFile> createMediaList(Activity activity) {
        final ItemViewAdapter<MetaFile> mediaList = new ItemViewAdapter<>(activity, mediaController, true);
        // Directories sort ahead of files.
        mediaList.setComparator(DirFirstComparator.DIR_FIRST);
        return mediaList;
    }

    @Override
	public MasterDetailLayout.Orientation getOrientation() {
		return MasterDetailLayout.Orientation.LANDSCAPE;
	}

	@Override
	public MasterDetailLayout.Cell[] computeCells(int width, int height) {
		// For width 1000 and height 600, listWidth is 498. The list cell is 498x600 and the detail
		// cell is 1000-498-4 = 498 wide by 596 high.
		final int listWidth = width / 2 - 2;
		return new MasterDetailLayout.Cell[] {
			new MasterDetailLayout.Cell (View.VISIBLE, listWidth, height, 1),
			new MasterDetailLayout.Cell (View.VISIBLE, width - listWidth - 4, height - 4, 1)};
	}

    @Override
    public void castItem(MediaFile media) {
        if (media != null) {
            // For a SearchEntry, a null share URI cancels the cast. If the URI host resolves to a
            // loopback address, ImporterDialog is shown instead of casting. An unknown host falls
            // through to PlayAction.
            if (media.file instanceof SearchEntry) {
                Uri uri = buildShareUri(media);
                if (uri == null) {
                    return;
                }
                try {
                    // InetAddress.getByName may do a name lookup, and this runs on the thread that
                    // called castItem.
                    if (InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                        new ImporterDialog().show(getFragmentManager(), ImporterDialog.TAG);
                        return;
                    }
                } catch (UnknownHostException uhe) {
                    //Proceed with share
                }
            }
            runAction(new PlayAction(media));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek is queued before seeking is cleared, so position updates resume only after the
        // new position has been requested.
        runAction(new SeekAction(seekBar.getProgress()));
        seeking = false;
    }

    /**
     * Moves the stream to a position in seek bar units (seconds). It reports that it supersedes
     * any other SeekAction and does not run without a connection.
     */
    private class SeekAction implements RemoteCommandExecutor.Command {

        private final int position;

        private SeekAction(int position) {
            this.position = position;
        }

        @Override
        public int getStatus() {
            return R.String.seek;
        }

        @Override
        public boolean execute(MediaStream mediaStream) throws IOException {
            mediaStream.setPosition(position);
            return false;
        }

        @Override
        public void onComplete() {
            //Do nothing
        }

        @Override
        public boolean supersedes(RemoteCommandExecutor.Command other) {
            return (other instanceof SeekAction);
        }

        @Override
        public boolean runsWithoutConnection() {
            return false;
        }
    }

    private void updatePlayIcon(final int state) {
        // Off the main thread, the method posts itself through runOnUi and runs again there.
        if (ViewUtils.isOnMainThread()) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The icon is 36 dp converted to pixels for the current display.
            int size = ViewUtils.dpToPx(36.0f, activity);
            final IconDrawable playIcon;
            // States 0 and 2 show play and state 1 shows pause. Any other value leaves the current
            // drawable in place.
            switch (state) {
                case 0: //STOPPED
                case 2: //PAUSED
                    playIcon = new PlayIcon(size);
                    break;
                case 1: // PLAYING
                    playIcon = new PauseIcon(size);
                    break;
                default:
                    playIcon = null;
                    break;
            }
            if (playIcon != null) {
                playButton.setImageDrawable(playIcon);
            }
        } else {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    updatePlayIcon(state);
                }
            });
        }
    }

    private void showVideoProgress(MediaFile media) {
        MediaStream mediaStream = CurrentSource.getCurrentSource();
        // With no stream there is no playback state to show, so the bar stays as it is.
        if (mediaStream == null) {
            return;
        }
        seekBar.setProgress(0);
        // For a 125 s video, the seek bar max becomes 125 and the length label shows the formatted
        // 125 seconds. The position label stays blank until the first update.
        int duration = media.getDurationSeconds();
        TextView videoLen = (TextView) videoProgressView.findViewById(R.Id.mainVideoLen);
        seekBar.setMax(duration);
        videoLen.setText(MediaUtils.formatDuration(duration));
        ((TextView) videoProgressView.findViewById(R.Id.mainVideoPosition)).setText("");
        ((TextView) videoProgressView.findViewById(R.Id.mainVideoName)).setText(media.getName());
        videoProgressView.setVisibility(View.VISIBLE);
        if (transportDivider != null) {
            transportDivider.setVisibility(View.VISIBLE);
        }
        updatePlayIcon(mediaStream.getPlaybackState());
    }

    private void hideVideoProgress() {
        videoProgressView.setVisibility(View.GONE);
        if (transportDivider != null) {
            transportDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the stream's source to the media and returns true. Once the action completes, the bar
     * is shown or hidden depending on the media's duration.
     */
    private class PlayAction extends BaseGalleryFragment.PlayAction {

        private PlayAction(MediaFile media) {
            super(media);
        }

        @Override
        public boolean execute(MediaStream mediaStream) throws IOException {
            mediaStream.setSource(media);
            return true;
        }

        @Override
        public void onComplete() {
            // Only media with a positive duration gets the transport bar; anything else hides it.
            if (media.getDurationMs() > 0) {
                showVideoProgress(media);
            } else {
                hideVideoProgress();
            }
        }
    }

    /**
     * Pauses the stream. It reports that it supersedes any other PauseAction and needs a
     * connection.
     */
    private class PauseAction implements RemoteCommandExecutor.Command {

        @Override
        public boolean execute(MediaStream mediaStream) throws IOException {
            mediaStream.pause();
            return false;
        }

        @Override
        public int getStatus() {
            return R.String.pause;
        }

        @Override
        public boolean supersedes(RemoteCommandExecutor.Command other) {
            return other instanceof PauseAction;
        }

        @Override
        public void onComplete() {
            //Do nothing
        }

        @Override
        public boolean runsWithoutConnection() {
            return false;
        }
    }

    @Override
    public void onStateChanged(final int state) {
        // The callback thread is not assumed, so the icon update is posted to the UI thread.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                updatePlayIcon(state);
            }
        });
    }

    @Override
    public void onPositionChanged(int seconds) {
        if (!seeking) {
            // Outside a drag, the runnable built by remoteManager.createTask for this position is
            // posted to the UI thread.
            runOnUi(remoteManager.createTask(seconds, this));
        }
    }

    @Override
    public void onItemChanged(MediaDetails itemChanged) {
        //Ignored, we never modify the current item via the browser
    }

    @Override
    public void onVolumeChanged(int packedVolume) {
        //The volume is not shown here
    }

    @Override
    public void onSourceChanged(SourceChangeEvent event) {
        super.onSourceChanged(event);
        // When the source is cleared, the listener comes off the old stream and the bar is hidden.
        // When a new source arrives, the listener is added to it.
        if (event.newSource == null) {
            event.oldSource.removeListener(this);
            runOnUi(hideVideoProgressTask);
        } else {
            event.newSource.addListener(this);
        }
    }
    @Override
    public void onClick(View view) {
        MediaStream stream = CurrentSource.getCurrentSource();
        // The button does nothing without a stream. While playing (state 1) it pauses; in any
        // other state it casts the selected item.
        if (stream != null) {
            if (stream.getPlaybackState() == 1) {
                runAction(pauseAction);
            } else {
                startCast(getSelectedItem());
            }
        }
    }

    private void openExternally(MediaFile media) {
        if (media == null) {
            return;
        }
        // A null share URI means nothing is launched.
        Intent rmtIntent = new Intent(android.content.Intent.ACTION_VIEW);
        Uri uri = buildShareUri(media);
        if (uri != null) {
            rmtIntent.setDataAndType(uri, MetaFileFactory.getMimeType(media));
            // The receiving app gets read access to the URI. From KitKat on, that access can also
            // be made persistent.
            int intentFlags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intentFlags |= android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            }
            rmtIntent.setFlags(intentFlags);
            try {
                startActivity(rmtIntent);
            } catch (ActivityNotFoundException anf) {
                // When no installed app can view this type, MissingPlayerDialog names the file
                // instead.
                MissingPlayerDialog.newInstance(media.getName()).show(getFragmentManager(), MissingPlayerDialog.TAG);
            }
        }
    }

    @Override
    public void onMediaTypes(Map<Integer, List<String>> tracks) {
        // If the stream reports no video track, an error is shown using the videos string.
        if (!tracks.containsKey(MediaStream.TrackInfoListener.MEDIA_TYPE_VIDEO)) {
            showRemoteError(R.String.videos);
        }
    }

    @Override
    public void onTouch(MotionEvent event, int action) {

    }

    @Override
    public void onAnimationEnd() {

    }

    @Override
    public boolean onSingleTap() {
        // A tap on the viewer plays or opens the selection, the same as an item click, and returns
        // true to consume the tap.
        playOrOpenSelected();
        return true;
    }

    @Override
    public void onScaleChanged(float scale) {

    }

    @Override
    public void onScrolled() {

    }

    @Override
    public List<String[]> getOverlayLines(MediaFile media, MetaParser parser) {
        // Returns no overlay lines, so the viewer draws no text over the video.
        return null;
    }
}
