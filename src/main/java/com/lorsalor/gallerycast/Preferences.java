/*
 * Settings screen loaded from the preferences XML. It disables the NMI option when that service is
 * unavailable, fills two summaries with the app name, and disables the full-only settings unless
 * the package name ends in ".full". While open it listens to the default shared preferences and
 * sets an OK result whose extras name each forwarded key that changed.
 */
package com.lorsalor.gallerycast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lorsalor.ipc.NmiManager;

import java.util.Arrays;
import java.util.List;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    //Keys reported back in the activity result when they change
    private static List<String> forwardedKeys = Arrays.asList(
            "mediaMetadata", "useNMI", "useFlash",
            "localSearchLocation", "photoHighQuality", "photoSort", "photoThumbnailView", "remoteResolution");

    //preferences only active when the full version is enabled
    private static String[] fullOnlyKeys = {"photoHistogram", "photoHighQuality", "slideShowRandom", "photoSort", "remoteResolution"};

    private Intent resultIntent;


    private boolean isFullVersion() {
        return getPackageName().endsWith(".full");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        addPreferencesFromResource(R.Xml.preferences);
        // Enabled only when NmiManager reports its service available.
        final CheckBoxPreference useNMI = (CheckBoxPreference) findPreference("useNMI");

        useNMI.setEnabled(NmiManager.isServiceAvailable(this));

        final Preference localSearchLocation = findPreference("localSearchLocation");
        // The summary string is formatted with the app name as its argument.
        localSearchLocation.setSummary(getString(R.String.prefLocalSerachLocationSummary, getString(R.String.app_name)));
        final Preference photoHighQuality = findPreference("photoHighQuality");
        photoHighQuality.setSummary(getString(R.String.prefPhotoHighQualitySummary, getString(R.String.app_name)));

        if (isFullVersion()) {
            // In the full version the histogram option follows the mediaMetadata setting;
            // otherwise each full-only key, photoHistogram included, is disabled outright.
            updateHistogramEnabled();
        } else {
            for (String key : fullOnlyKeys) {
                findPreference(key).setEnabled(false);
            }
        }
        // Registered on the application context's default preferences, the same instance that
        // onDestroy unregisters from.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (forwardedKeys.contains(key)) {
            setResultExtra(key, true);
        }
        // Turning mediaMetadata on or off re-evaluates the histogram option at once.
        if (key.equals("mediaMetadata")) {
            updateHistogramEnabled();
        }
    }

    private void updateHistogramEnabled() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final CheckBoxPreference preference = (CheckBoxPreference) findPreference("photoHistogram");
        if (preference != null) {
            // Stays disabled unless this is the full version, and also while mediaMetadata is
            // unset.
            preference.setEnabled(isFullVersion() && prefs.getBoolean("mediaMetadata", false));
        }
    }

    private void setResultExtra(String key, boolean value) {
        // One intent gathers every changed key, so changing photoSort and then useFlash returns
        // both as true extras; setResult is repeated so the latest intent is the result.
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        resultIntent.putExtra(key, value);
        setResult(RESULT_OK, resultIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
