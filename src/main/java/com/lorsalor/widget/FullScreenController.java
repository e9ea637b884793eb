/*
 * Switches an activity between a normal mode and two immersive display modes, and keeps the
 * window, action bar and viewer background matched to the chosen mode. Each DisplayMode constant
 * says whether it is immersive and which system UI flags it wants. setMode reads both values,
 * updates the window flag, action bar and background, applies the flags on API 11 and above,
 * notifies the listener and then requests a layout. The current mode is held here and starts as
 * NORMAL.
 */
package com.lorsalor.widget;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * This controlles setting full screen mode on applicable Android version
 */
public class FullScreenController {
    public interface ModeListener {
        void onModeChanged(DisplayMode mode);
    }
    /**
     * Each constant overrides both abstract methods, so a new mode must supply its immersive
     * answer and its system UI flags.
     */
    public enum DisplayMode {
        /**
         * The normal UI with action bar
         */
        NORMAL {
            public boolean isImmersive() {
                return false;
            }

            public int getSystemUiFlags() {
                return 0;
            }
        },
        /**
         * The full screen immersive mode
         */
        FULL {
            public boolean isImmersive() {
                return true;
            }

            public int getSystemUiFlags() {
                // On API 19 and above FULL uses immersive mode with the navigation bar hidden;
                // older versions only dim the system bars with the low-profile flag.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                return View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
        },
        /**
         * The UI optimized for slide show
         */
        SLIDESHOW {
            public boolean isImmersive() {
                return true;
            }

            public int getSystemUiFlags() {return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;}
        };
        public abstract boolean isImmersive();
        public abstract int getSystemUiFlags();
    }

    private DisplayMode mode=FullScreenController.DisplayMode.NORMAL;

    /**
     * Only one listener is held; setting another replaces it, and null turns notification off.
     */
    private ModeListener modeListener;
    protected final Activity activity;
    final PhotoViewer viewer;

    public FullScreenController(Activity activity, PhotoViewer viewer) {
        this.activity=activity;
        this.viewer = viewer;
    }

    public void setModeListener(ModeListener modeListener) {
        this.modeListener = modeListener;
    }

    public boolean isImmersive() {
        return mode.isImmersive();
    }

    public DisplayMode getMode() {
        return mode;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setMode(DisplayMode mode) {
        this.mode = mode;
        // Immersive modes add the full-screen window flag, hide the action bar and paint the
        // viewer opaque black; NORMAL reverses all three and uses a fully transparent background.
        if(this.mode.isImmersive()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setActionBarVisible(false);
            viewer.setBackgroundColor(0xff000000);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setActionBarVisible(true);
            viewer.setBackgroundColor(0x00000000);
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            activity.getWindow().getDecorView().setSystemUiVisibility(this.mode.getSystemUiFlags());
        }
        // The listener runs after the window, action bar and flags are updated, so getMode and the
        // window already reflect the new mode when it is called.
        if(modeListener!=null)
            modeListener.onModeChanged(mode);
        activity.getWindow().getDecorView().requestLayout();
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setActionBarVisible(boolean visible) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar=activity.getActionBar();
            if(visible)
                bar.show();
            else
                bar.hide();
        } else
            throw new RuntimeException("Should not happen");
    }


}
