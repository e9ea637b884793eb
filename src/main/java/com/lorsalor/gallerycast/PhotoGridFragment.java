/*
 * Shows a folder's photos as thumbnails in a grid or list next to a zoomable photo viewer and
 * casts the selected photo to the remote stream. Grid check events set the media controller's
 * position; the fragment registers itself as the controller's position listener, and
 * onPositionChanged calls castSelected, syncs the grid's checked item and refreshes the menu. When
 * the layout has a master-detail view the viewer stays beside the thumbnails, split by
 * computeCells; otherwise the viewer is wired up only in immersive mode. Full-screen changes, the
 * slideshow and the options menu all feed back into this selection path.
 */
package com.lorsalor.gallerycast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.lorsalor.choice.ChoiceModeHelper;
import com.lorsalor.choice.ChoiceModeHelper.CheckedChangeListener;
import com.lorsalor.choice.ChoiceModeHelper.ItemClickCallback;
import com.lorsalor.choice.ListViewCompat;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.VirtualEntry;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.JpegFile;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.MetaParser;
import com.lorsalor.j.image.ImagePrintTask;
import com.lorsalor.sort.DateComparator;
import com.lorsalor.sort.DirFirstComparator;
import com.lorsalor.sort.NameComparator;
import com.lorsalor.source.current.SourceChangeEvent;
import com.lorsalor.widget.FullScreenController;
import com.lorsalor.widget.FullScreenController.DisplayMode;
import com.lorsalor.widget.FullScreenController.ModeListener;
import com.lorsalor.thumbnail.TwoLineThumbnailView;
import com.lorsalor.widget.ImageAdapter;
import com.lorsalor.widget.MasterDetailLayout;
import com.lorsalor.widget.MasterDetailLayout.Cell;
import com.lorsalor.widget.MasterDetailLayout.Orientation;
import com.lorsalor.widget.MasterDetailLayout.ViewController;
import com.lorsalor.widget.PhotoViewer;
import com.lorsalor.widget.PhotoViewer.ViewerListener;
import com.lorsalor.widget.PositionListener;
import com.lorsalor.widget.SlideShowTask;
import com.lorsalor.widget.SlideShowTask.SlideShowListener;

import google.com.android.cloudprint.PrintDialogActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PhotoGridFragment extends BaseGalleryFragment
        implements ItemClickCallback, CheckedChangeListener
        , ViewController, ViewerListener
        , PositionListener, ModeListener, SlideShowListener {
    static {
        BaseImage.setPlaceholderDrawable(android.R.drawable.ic_menu_report_image);
    }

    private PhotoViewer photoViewer;

    private FullScreenController fullScreenController;

    /**
     * True only when the inflated layout contains the master-detail view; chooses between a viewer
     * that is always shown and one that is set up and hidden as full-screen mode changes.
     */
    private boolean hasMasterDetail;
    /**
     * Pixel height of the theme's action bar, left at 0 when the attribute does not resolve or
     * there is no master-detail view; it is the viewer's overlay top minimum outside immersive
     * mode.
     */
    private int actionBarHeight;
    private MenuItem rotateLeftItem;
    private MenuItem rotateRightItem;
    private MenuItem cloudPrintItem;
    private MenuItem fullScreenItem;
    /**
     * Non-null while a slideshow is running, so a second start is ignored; cleared only by
     * onSlideShowEnd, not by cancellation.
     */
    private SlideShowTask<MediaFile> slideShowTask;
    /**
     * Created on the first slideshow and reused for later ones.
     */
    private ThreadPoolExecutor slideShowExecutor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        boolean restoredFullScreen = false;
        View rootView = inflater.inflate(R.Layout.photos, container, false);
        setHasOptionsMenu(true);
        // The list id is tried first and the grid id is the fallback, so the layout variant
        // decides the view type; initGrid then picks thumbnail classes by which one was found.
        gridView = (AbsListView)rootView.findViewById(R.Id.mainListView);
        if (gridView == null)
            gridView = (AbsListView)rootView.findViewById(R.Id.mainGridView);
        setupViews(rootView);
        photoViewer = (PhotoViewer) rootView.findViewById(R.Id.mainImage);

        final android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        fullScreenController = new FullScreenController(activity, photoViewer) {
            @Override
            protected void setActionBarVisible(boolean visible) {
                ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
                if (visible)
                    actionBar.show();
                else
                    actionBar.hide();
            }
        };
        fullScreenController.setModeListener(this);
        // Restores the flag written by onSaveInstanceState; it is applied only after the viewer is
        // configured below, because toggling also sets the overlay top.
        if (savedInstanceState != null)
            restoredFullScreen = savedInstanceState.getBoolean("fullScreen", false);
        MasterDetailLayout masterDetail = (MasterDetailLayout) rootView.findViewById(R.Id.mainMasterDetail);
        if (masterDetail != null) {
            hasMasterDetail = true;
            masterDetail.setViewController(this);
            setupPhotoViewer();
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            photoViewer.setOverlayTopMin(actionBarHeight);
        }
        if (restoredFullScreen)
            toggleFullScreen();
        mediaController.setPositionListener(this);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Only FULL is saved as full screen; any other mode restores as normal.
        saveInstanceState.putBoolean("fullScreen", fullScreenController.getMode() == DisplayMode.FULL);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() != null) {
            inflater.inflate(R.Menu.menu_photos, menu);
            MenuItem menuItem = menu.findItem(R.Id.menuCamera);
            PackageManager pkgManager = getActivity().getPackageManager();
            // The camera item is shown when either a back or a front camera is present.
            menuItem.setVisible(pkgManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    || pkgManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
            rotateLeftItem = menu.findItem(R.Id.menuRotateLeft);
            rotateRightItem = menu.findItem(R.Id.menuRotateRight);
            cloudPrintItem = menu.findItem(R.Id.menuCloudPrint);
            fullScreenItem = menu.findItem(R.Id.menuFullScreen);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The items are null until the menu is inflated with a non-null getActivity(), so visibility is only
        // adjusted after that.
        if (rotateLeftItem != null) {
            // The rotate, print and full-screen items appear only while an item is selected.
            boolean isImageSelected = getSelectedItem() != null;
            rotateLeftItem.setVisible(isImageSelected);
            rotateRightItem.setVisible(isImageSelected);
            cloudPrintItem.setVisible(isImageSelected);
            fullScreenItem.setVisible(isImageSelected);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (handled == false) {
            int resId = item.getItemId();
            if (resId == com.lorsalor.gallerycast.R.Id.menuSlideshow) {
                startSlideShow(item);
                refreshMenu();
                handled = true;
            } else if (resId == com.lorsalor.gallerycast.R.Id.menuCamera) {
                Intent cameraApp = new Intent("android.media.action.STILL_IMAGE_CAMERA");
                try {
                    // Request code 2 is matched in onActivityResult to rescan media once the
                    // camera app returns.
                    startActivityForResult(cameraApp, 2);
                } catch (ActivityNotFoundException e) {
                    Log.w("GalleryCast", "GalleryConnect.onOptionsItemSelect() - launch camera", e);
                }
                handled = true;
            } else if (resId == R.Id.menuRotateLeft) {
                rotateCurrent(true);
                handled = true;
            } else if (resId == R.Id.menuRotateRight) {
                rotateCurrent(false);
                handled = true;
            } else if (resId == R.Id.menuFullScreen) {
                fullScreenController.setMode(DisplayMode.FULL);
                handled = true;
            } else if (resId == R.Id.menuCloudPrint) {
                final MediaFile selectedItem = getSelectedItem();
                // On KitKat and later any BaseImage prints through the print task; older versions
                // can only send a JpegFile to the cloud print activity with request code 4. Other
                // items do nothing, though the menu event is still reported as handled.
                if (selectedItem instanceof BaseImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    new PrintTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR
                            , (BaseImage) selectedItem);
                else if (selectedItem instanceof JpegFile){
                    Intent intent = new Intent(getActivity(), PrintDialogActivity.class);
                    intent.setDataAndType(buildShareUri(selectedItem), selectedItem.getFormat());
                    intent.putExtra("title", selectedItem.getName());
                    startActivityForResult(intent, 4);
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        super.onActivityResult(reqCode, resultCode, intent);
        // Rescans whatever the result code is.
        if (reqCode == 2) {
            MediaConsolidator consolidator = getPresenter();
            consolidator.scanLocations();
            consolidator.scanFlashDrives();
        } else if (reqCode == 256 && intent != null) {
            if (intent.getBooleanExtra("photoSort", false)) {
                ListViewCompat.clearChoices(gridView);
                mediaCollection.setComparator(createSortOrder(getActivity()));
                new SelectFirstPhotoTask().run();
            } else if (intent.getBooleanExtra("photoThumbnailView", false)) {
                Activity activity = getActivity();
                FileBrowserFragment.forActivity(activity).reloadThumbnails(activity);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tears down in this order: stop mode callbacks, stop the slideshow, zero the controller's
        // view size, hide the viewer, and drop cached thumbnails if the collection keeps them.
        fullScreenController.setModeListener(null);
        cancelSlideShow();
        mediaController.setViewSize(0, 0);
        hideViewer(photoViewer);
        if (mediaCollection instanceof ThumbnailAdapter)
            ((ThumbnailAdapter)mediaCollection).clearCache();
    }

    protected void applyMetadataPreference() {
        if (photoViewer != null) {
            SharedPreferences prefs = getPreferences();
            // Metadata display is applied only in master-detail layouts.
            if (hasMasterDetail)
                photoViewer.setMediaMetadata(prefs.getBoolean("mediaMetadata", false));
        }
    }

    private void setupPhotoViewer() {
        // Links viewer and controller in both directions and makes this fragment the viewer's
        // listener.
        photoViewer.setVisibility(View.VISIBLE);
        photoViewer.setImageMediator(mediaController);
        mediaController.setViewListener(photoViewer);
        photoViewer.setListener(this);
        applyMetadataPreference();
    }

    @Override
    protected ImageAdapter<MetaFile> createMediaList(final Activity activity) {
        ImageAdapter<MetaFile> thumbAdapter;
        // Honeycomb and later use the widget package adapter; older versions use the
        // ThumbnailAdapter from this package with an extra argument of 15.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            thumbAdapter = new com.lorsalor.widget.ThumbnailAdapter<>(activity, mediaController);
        else
            thumbAdapter = new ThumbnailAdapter<>(activity, mediaController, 15);
        thumbAdapter.setComparator(createSortOrder(activity));
        return thumbAdapter;
    }

    /**
     * Maps the photoSort preference to a comparator that keeps folders first in every case:
     * dateDesc, dateAsc and nameDesc are handled explicitly, and any other value falls back to
     * DIR_FIRST.
     */
    private Comparator<? super MetaFile> createSortOrder(final Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String order = prefs.getString("photoSort"
                , activity.getString(R.String._defaultPhotoSortOrder));
        if ("dateDesc".equals(order))
            return new DirFirstComparator(Collections.reverseOrder(new DateComparator()));
        if ("dateAsc".equals(order))
            return new DirFirstComparator(new DateComparator());
        if ("nameDesc".equals(order))
            return new DirFirstComparator(Collections.reverseOrder(new NameComparator()));
        return DirFirstComparator.DIR_FIRST;
    }

    @Override
    protected void initGrid() {
        // A GridView uses the thumbnail class chosen in the file browser settings; a list always
        // uses two-line thumbnails.
        Class settings = gridView instanceof GridView
                ? FileBrowserFragment.thumbnailViewClass(getActivity()) : TwoLineThumbnailView.class;
        ((com.lorsalor.widget.ThumbnailAdapter)mediaCollection).setViewClasses(settings, TwoLineThumbnailView.class);
        ChoiceModeHelper.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE, gridView, this);
    }

    /**
     * Computes the thumbnail size given the view's width and height and the stored preference.
     * A negative preference encodes intervals (thousands) and increments (remainder).
     */
    private int computeThumbSize(final int width, final int height
            , final String percentSetting) {
        // Throws NumberFormatException for a non-numeric preference. A positive value is a plain
        // percentage: width 1920 at 25 gives 1920 * 25 / 100 = 480.
        int percent = Integer.parseInt(percentSetting);
        if (percent < 0) {
            // With the default -3002, intervals is 3 and increments 2, so a 1920 by 1080 view
            // gives 1920 - 3*1080/2 = 300; at density 2.625, truncated to 2, the floor is 260 and
            // 300 wins. An increments part of 0, such as -3000, throws ArithmeticException.
            int intervals = -percent/1000;
            int increments = -percent % 1000;
            int secondaryWidth = (width - intervals*height/increments);

            // Lower bound of 130 scaled by the truncated screen density.
            int defaultWidth = (int) getResources().getDisplayMetrics().density * 130;
            return Math.max(secondaryWidth, defaultWidth);
        }
        return width * percent / 100;
    }

    @Override
    public Cell[] computeCells(final int width, final int height) {
        // "-3002" applies when landThumbPercent is unset; computeThumbSize explains the encoding.
        int secondaryWidth = computeThumbSize(width, height
                , getPreferences().getString("landThumbPercent", "-3002"));

        // Padding applies on each side of the photo cell only; the thumbnail cell keeps the full
        // height.
        int padding = 2;

        int thumbsVisible = View.VISIBLE;

        // In immersive mode the photo fills the entire view.
        if (fullScreenController.getMode().isImmersive()) {
            thumbsVisible = View.GONE;
            padding = 0;
            secondaryWidth = 0;
        }

        // Primary is Photos
        int primaryWidth = width - secondaryWidth - padding * 2;
        int primaryHeight = height - padding * 2;
        // Thumbnails come first and the photo second. With width 1920, height 1080 and a 300-pixel
        // thumbnail column the photo cell is 1920 - 300 - 4 = 1616 by 1076; in immersive mode it
        // is the full 1920 by 1080 and the thumbnail cell is gone.
        return new Cell[]{new Cell(thumbsVisible, secondaryWidth, height, 1)
                , new Cell(View.VISIBLE, primaryWidth, primaryHeight, 1)};
    }

    @Override
    public Orientation getOrientation() {
        return Orientation.LANDSCAPE;
    }

    @Override
    public void onTouch(MotionEvent event, int mAction) {
        // After a scroll, finger up casts only when the viewer has stopped animating; otherwise
        // onAnimationEnd casts. Any touch stops a running slideshow.
        if (mAction == MotionEvent.ACTION_UP && awaitingScroll
                && !photoViewer.isAnimating()) {
            castSelected();
            awaitingScroll = false;
        }
        cancelSlideShow();
    }

    @Override
    public void onAnimationEnd() {
        castSelected();
    }

    /**
     * Set by onScrolled and cleared once a cast happens, so a finger up casts at most once per
     * scroll.
     */
    private boolean awaitingScroll;

    @Override
    public void onScrolled() {
        awaitingScroll = true;
    }

    @Override
    public boolean onSingleTap() {
        return true;
    }

    private void toggleFullScreen() {
        // Leaving immersive mode restores the action bar gap at the top of the overlay; entering
        // it lets the overlay reach the top edge.
        if (fullScreenController.getMode().isImmersive()) {
            fullScreenController.setMode(DisplayMode.NORMAL);
            photoViewer.setOverlayTopMin(actionBarHeight);
        } else {
            fullScreenController.setMode(DisplayMode.FULL);
            photoViewer.setOverlayTopMin(0);
        }
    }

    @Override
    public void onScaleChanged(float newScale) {
        // Zooming back to 1 toggles full screen, but only while the controller has an active
        // loader.
        if (newScale == 1 && mediaController.getActiveLoader() != null)
            toggleFullScreen();
    }

    @Override
    public List<String[]> getOverlayLines(final MediaFile item, final MetaParser metaParser) {
        ArrayList<String[]> lines = new ArrayList<String[]>();
        // In immersive mode the file name is added as the first overlay line, ahead of the
        // metadata tags.
        if (fullScreenController.isImmersive())
            lines.add(new String[]{item.getName()});
        metaParser.readTags(lines, getActivity());
        return lines;
    }

    @Override
    public void onPositionChanged(final int position) {
        final Activity activity = getActivity();
        // Calls from other threads are reposted to the UI thread and rerun there, since Android
        // views and menus may only be touched on it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPositionChanged(position);
                }
            });
        } else {
            castSelected();
            // Integer.MAX_VALUE means no selection, as set by onChoiceCleared; the grid's checks
            // are cleared and the viewer redrawn.
            if (position == Integer.MAX_VALUE) {
                ListViewCompat.clearChoices(gridView);
                photoViewer.invalidate();
            } else {
                // In multiple choice, checks are cleared only when the new position is not already
                // among them, so moving within a multi-selection keeps it.
                if (ListViewCompat.getChoiceMode(gridView) == AbsListView.CHOICE_MODE_MULTIPLE) {
                    if (!ListViewCompat.getCheckedPositions(gridView).get(position)) {
                        ListViewCompat.clearChoices(gridView);
                    }
                }
                if (ListViewCompat.getCheckedPosition(gridView) != position)
                    ListViewCompat.setItemChecked(gridView, position, true);
                gridHelper.scrollTo(position);
            }
            refreshMenu();
        }
    }

    public boolean handleBackPress() {
        boolean handled;
        // Back is consumed in this order: leave immersive mode, then undo zoom, then move up
        // through a parent entry at index 0; false lets the caller handle back itself.
        if (fullScreenController.isImmersive()) {
            fullScreenController.setMode(DisplayMode.NORMAL);
            handled = true;
        } else if (photoViewer != null && photoViewer.getScale() != 1f) {
            photoViewer.resetZoom(false);
            handled = true;
        } else {
            ImageAdapter<MetaFile> adapter = mediaController.getAdapter();
            if (adapter.getCount() > 0 && VirtualEntry.isParentItem(adapter.getItem(0))) {
                onItemChecked(0, gridView);
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public void onItemChoice(int position, AbsListView parent) {
        // A choice, unlike a check, goes to full screen before moving to the item.
        fullScreenController.setMode(DisplayMode.FULL);
        mediaController.setPosition(position);
    }

    @Override
    public void onItemChecked(int position, AbsListView parent) {
        // Zoom is reset before the position changes, so the new item starts unzoomed.
        if (photoViewer != null)
            photoViewer.resetZoom(true);
        MetaFile item = mediaController.getAdapter().getItem(position);
        // Any non-media entry is treated as a folder: a virtual entry opens its parent, any other
        // entry opens itself in the file browser.
        if (item instanceof MediaFile)
            mediaController.setPosition(position);
        else {
            FileBrowserFragment browser = FileBrowserFragment.forActivity
                    (getActivity());
            FileEntry entry = item.file;
            if (entry instanceof VirtualEntry)
                browser.onFolderSelected(entry.getParent());
            else
                browser.onFolderSelected(entry);
        }
        refreshMenu();
    }

    @Override
    public void onItemUnchecked(int uncheckedPosition, AbsListView listView) {
        refreshMenu();
    }

    @Override
    public void onChoiceCleared(AbsListView listView) {
        // Integer.MAX_VALUE is the no-selection position that onPositionChanged and
        // postHideProgress test for.
        mediaController.setPosition(Integer.MAX_VALUE);
        refreshMenu();
    }

    /**
     * Builds a single thread executor with overwrite blocking queue.
     */
    private ThreadPoolExecutor createSlideShowExecutor(final String threadName) {
        // No core thread, at most one thread that ends after a minute idle, and a fair queue of
        // one; with DiscardOldestPolicy, a new task arriving while one runs and one waits replaces
        // the waiting one.
        final ThreadPoolExecutor pool
                = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES
                , new ArrayBlockingQueue<Runnable>(1, true));
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
        pool.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadName);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
        return pool;
    }

    public void startSlideShow(final MenuItem menuItem) {
        if (slideShowTask == null) {
            slideShowTask
                    = new SlideShowTask<MediaFile>(fullScreenController, gridView
                    , mediaController, this);
            // Before Honeycomb the task runs on AsyncTask's default executor instead of the
            // dedicated one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (slideShowExecutor == null)
                    slideShowExecutor = createSlideShowExecutor("SlideShow");
                slideShowTask.executeOnExecutor(slideShowExecutor);
            } else
                slideShowTask.execute();
        }
    }

    private void cancelSlideShow() {
        // Cancels with interruption; the field stays set until onSlideShowEnd, so a new start is
        // ignored until then.
        if (slideShowTask != null)
            slideShowTask.cancel(true);
    }

    @Override
    public void onModeChanged(final FullScreenController.DisplayMode mode) {
        // The thumbnail grid is hidden in any immersive mode and shown again otherwise.
        gridView.setVisibility(mode.isImmersive() ? View.GONE : View.VISIBLE);
        if (hasMasterDetail) {
            if (mode.isImmersive())
                photoViewer.setOverlayTopMin(0);
            else
                photoViewer.setOverlayTopMin(actionBarHeight);
        } else {
            // Without a master-detail view the viewer is only wired and shown while immersive and
            // is hidden otherwise.
            if (mode.isImmersive())
                setupPhotoViewer();
            else
                hideViewer(photoViewer);
        }
    }

    private void rotateCurrent(boolean isLeft) {
        MediaFile item = getSelectedItem();
        if (!(item instanceof BaseImage))
            return;
        BaseImage image = (BaseImage) item;
        // Rotation changes the image in place; a copy then replaces the adapter entry at the
        // current position, the zoom is reset, the controller refreshed and the result cast again.
        if (isLeft)
            image.rotateLeft();
        else
            image.rotateRight();
        gridView.invalidate();
        mediaController.getAdapter().setItem(mediaController.getPosition(), (MediaFile) image.copy());
        if (photoViewer != null)
            photoViewer.resetZoom(true);
        mediaController.refresh();
        castSelected();
    }

    @Override
    public void onSlideShowEnd() {
        slideShowTask = null;
    }

    @Override
    public void castItem(final MediaFile item) {
        // A null item is ignored, so no scroll is stopped and nothing is cast.
        if (item == null) {
            return;
        }
        awaitingScroll = false;
        mediaController.stopScroll();
        Context context = getActivity();
        // getActivity is null once the fragment is detached, and the cast is then skipped.
        if (context != null)
            runAction(new ExportTask(item, context));
    }

    private MediaFile prepareItem(final MediaFile item, final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only a BaseImage is scaled, and only when the viewer is zoomed, the rotation is not 0
        // or alwaysScale (default true) is on. Anything else is cast as it is.
        if (item instanceof BaseImage && (photoViewer.getScale() != 1f || item.getRotation() != 0
                || prefs.getBoolean("alwaysScale", true)))
            return new ScaledPhotoSource((BaseImage) item, context.getCacheDir());
        return item;
    }

    @Override
    public void onSourceChanged(SourceChangeEvent change) {
        super.onSourceChanged(change);
        // When a new source appears, loaders are reloaded only without master-detail, and the
        // current selection is cast to it.
        if (change.newSource != null) {
            if (!hasMasterDetail)
                mediaController.updateLoaders();
            castSelected();
        }
    }

    @Override
    public void postHideProgress() {
        super.postHideProgress();
        // In master-detail layouts a finished load with nothing selected checks the first photo,
        // on the UI thread.
        if (hasMasterDetail && mediaController.getPosition() == Integer.MAX_VALUE)
            runOnUi(new SelectFirstPhotoTask());
    }

    @Override
    public void onMediaTypes(Map<Integer, List<String>> trackInfo) {
        // Shows an error when the remote end reports no image track type.
        if (!trackInfo.containsKey(MediaStream.Tracks.MEDIA_TYPE_IMAGE)) {
            showRemoteError(R.String.photos);
        }
    }

    /**
     * The item is scaled or kept as it is when the task is built, not when it runs, so the
     * viewer's zoom at cast time decides; execute only hands it to the stream.
     */
    private class ExportTask extends PlayAction {
        private ExportTask(final MediaFile item, Context context) {
            super(prepareItem(item, context));
        }

        @Override
        public boolean execute(MediaStream stream) throws IOException {
            stream.setSource(media);
            return false;
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * Checks the first BaseImage in the adapter, passing over folders and other entries; if there
     * is none, nothing changes.
     */
    private class SelectFirstPhotoTask implements Runnable {
        @Override
        public void run() {
            ImageAdapter<MetaFile> adapter = mediaController.getAdapter();
            for (int i = 0; i < adapter.getCount(); ++i) {
                if (adapter.getItem(i) instanceof BaseImage) {
                    ListViewCompat.setItemChecked(gridView, i, true);
                    onItemChecked(i, gridView);
                    break;
                }
            }
        }
    }

    private class PrintTask extends ImagePrintTask {
        private PrintTask() { super(getActivity(), mediaController); }
        @Override
        protected void onPostExecute(Object result) {
            // A non-null result is taken to be the print error; null means success.
            handleError((Exception) result);
        }

        protected void handleError(final Exception e) {
            if (e != null) {
                IOException ioError;
                // Non-IO errors are wrapped so onError always receives an IOException.
                if (e instanceof IOException)
                    ioError = (IOException) e;
                else
                    ioError = new IOException(e);
                onError(ioError);
            }
        }
    }
}
