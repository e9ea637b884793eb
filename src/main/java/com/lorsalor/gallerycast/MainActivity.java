/*
 * Creates the headless ServerFragment and FileBrowserFragment once and keeps them across
 * recreation, then shows the photo or video screen in the content area. Tab selection goes through
 * showScreen. That method removes the old screen, resets the browser's media type, then adds the
 * new screen, all committed immediately so the order holds. The chosen tab is saved in the
 * instance state. Volume keys are turned into queued remote commands for the connected stream.
 */
package com.lorsalor.gallerycast;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lorsalor.image.MediaType;
import com.lorsalor.widget.PhotoViewer;

import java.io.IOException;

/**
 * The launcher: hosts the headless FileBrowserFragment and ServerFragment and one of the two
 * screens, photos or videos, chosen with the action bar's tabs. Volume keys adjust a connected
 * device.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements IoErrorListener {
    private static final String SCREEN_TAG = "screen";
    private static final String VIDEO_TAB = "videoTab";

    private boolean showingVideos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These static hooks are set on every create, before any fragment that might read them is
        // added.
        StorageDirItem.setStorageLabel(getString(R.String.internalStorage));
        BaseGalleryFragment.setRemoteManager(new RemoteMenuHandler());
        PhotoViewer.setGestureClass(PhotoViewer.FullOnGestureListener.class, null);
        // The server fragment is added only when none exists, so a recreated activity keeps the
        // one already running.
        if (ServerFragment.forActivity(this) == null) {
            getFragmentManager().beginTransaction().add(new ServerFragment(), ServerFragment.TAG).commit();
        }
        // The saved flag restores the tab; a first launch starts on photos.
        showingVideos = savedInstanceState != null && savedInstanceState.getBoolean(VIDEO_TAB);
        // The browser exists after recreation because it is retained, so the screen is only built
        // on the first create.
        if (FileBrowserFragment.forActivity(this) == null) {
            showScreen(showingVideos);
        }
        final ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Tab 1 is videos and tab 0 photos, in the order they are added below.
                final boolean videos = tab.getPosition() == 1;
                // Ignores selecting the screen already shown; this is also what makes the
                // selections made by addTab below do nothing.
                if (videos != showingVideos) {
                    showScreen(videos);
                }
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
        // Adding a tab with selected true fires onTabSelected, but showingVideos already matches,
        // so no screen is rebuilt.
        bar.addTab(bar.newTab().setText(R.String.photos).setTabListener(tabListener), !showingVideos);
        bar.addTab(bar.newTab().setText(R.String.videos).setTabListener(tabListener), showingVideos);
    }

    /**
     * The browser starts over with the screen's media type, so the two lists never mix.
     */
    private void showScreen(boolean videos) {
        showingVideos = videos;
        final Fragment oldScreen = getFragmentManager().findFragmentById(android.R.id.content);
        if (oldScreen != null) {
            // The old screen lets go of its browser before the browser starts over.
            getFragmentManager().beginTransaction().remove(oldScreen).commitNow();
        }
        final MediaType type = videos ? MediaType.VIDEO : MediaType.PHOTO;
        final FileBrowserFragment browser = FileBrowserFragment.forActivity(this);
        // Only missing when the activity was recreated without it; newInstance starts it already
        // set to the type.
        if (browser == null) {
            getFragmentManager().beginTransaction().add(FileBrowserFragment.newInstance(type),
                    FileBrowserFragment.TAG).commitNow();
        } else {
            browser.setMediaType(type);
        }
        // The photo screen is tagged "photos" so onBackPressed can find it; videos use SCREEN_TAG.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                videos ? new VideoFragment() : new PhotoGridFragment(),
                videos ? SCREEN_TAG : "photos").commitNow();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(VIDEO_TAB, showingVideos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((GalleryCastApplication) getApplication()).getFragmentAdder().setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((GalleryCastApplication) getApplication()).getFragmentAdder().setActivity(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.Menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.Id.menuExit) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        final PhotoGridFragment photos = (PhotoGridFragment) getSupportFragmentManager().findFragmentByTag("photos");
        // The photo grid may consume Back; otherwise the default handling runs.
        if (photos == null || !photos.handleBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * Volume keys step a connected device's volume and show the self-closing volume dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Integer.MIN_VALUE marks a key that isn't a volume key, which then falls through to the
        // default handling.
        final int volume = VolumeDialogFragment.adjustVolumeForKey(keyCode);
        if (volume != Integer.MIN_VALUE) {
            sendVolume(volume);
            ((GalleryCastApplication) getApplication()).getFragmentAdder().addFragment(new AutoDismissDialog(), AutoDismissDialog.TAG);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Queues a volume change: the high bit carries the mute state, the rest the volume.
     */
    public void sendVolume(final int packed) {
        // The command is sent through the screen in the content area, cast to BaseGalleryFragment.
        BaseGalleryFragment.performAction(new RemoteCommandExecutor.Command() {
            @Override
            public int getStatus() {
                return Integer.MIN_VALUE;
            }

            @Override
            public boolean execute(MediaStream stream) throws IOException {
                // For example, a packed value with the high bit set means mute. The stream's mute
                // state is changed only when its own high bit differs, and its volume is left
                // alone.
                final boolean mute = MediaStream.PackedInts.isHighBitSet(packed);
                if (mute != MediaStream.PackedInts.isHighBitSet(stream.getVolume())) {
                    stream.setMute(mute);
                }
                if (!mute) {
                    // When not muting, the low bits are the volume; clearing the high bit leaves
                    // just that value.
                    stream.setVolume(MediaStream.PackedInts.clearHighBit(packed));
                }
                return false;
            }

            @Override
            public boolean supersedes(RemoteCommandExecutor.Command other) {
                // Never replaces another queued command, so every key press is sent in turn.
                return false;
            }

            @Override
            public void onComplete() {
            }

            @Override
            public boolean runsWithoutConnection() {
                // The command is only run while a device is connected.
                return false;
            }
        }, this, (BaseGalleryFragment) getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Override
    public void onError(IOException e) {
        ((GalleryCastApplication) getApplication()).onError(e);
    }
}
