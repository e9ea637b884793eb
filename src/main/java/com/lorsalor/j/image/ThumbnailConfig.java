/*
 * Process-wide settings built by init from the default shared preferences and app resources;
 * getInstance returns null until init has run.
 */
package com.lorsalor.j.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.lorsalor.image.Rational;

public class ThumbnailConfig {
    private static ThumbnailConfig instance;
    private final int maxPixels;
    private final int backgroundColor;

    private Rational maxSize = new Rational(2048, 2048);

    public static void init(final Context context){
        instance = new ThumbnailConfig(context);
    }
    public ThumbnailConfig(final Context context){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is a string in megapixels scaled by 1024*1024, so the default "4" gives
        // 4,194,304. A non-numeric value throws NumberFormatException.
        maxPixels = (Integer.parseInt(preferences.getString("maxMegapixels", "4"))*1024*1024);
        final Resources resources = context.getResources();
        backgroundColor = resources.getColor(android.R.color.primary_text_dark);
    }

    public static ThumbnailConfig getInstance(){
        return instance;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
