/*
 * Parses an image's metadata, optionally attaches a histogram, looks up an address with the
 * platform Geocoder and hands the result to the mediator. Plain JPEG files are parsed from the
 * bytes already in memory, and other types parse their own metadata. Geocoding is skipped once
 * three lookups have failed.
 */
package com.lorsalor.widget.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorsalor.j.image.JpegFile;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaParser;
import com.lorsalor.j.image.PhotoMetaData;
import com.lorsalor.util.AndroidLogger;
import com.lorsalor.util.Job;
import com.lorsalor.widget.ImageMediator;

import java.io.IOException;

/**
 * Handle meta data updates that require Geocoding
 */
public class GeocodeJob extends Job {
    private final byte[] data;
    private final MediaFile image;
    private final ImageMediator host;

    /**
     * The Geocoder and the failure count are static, so one instance and one count are shared by
     * every job; the Geocoder is built from the context of the first job that needs it.
     */
    private static Geocoder geocoder;
    private static int failureCount;

    private static Geocoder getGeocoder(Context context) {
        if(geocoder==null) {
            geocoder = new Geocoder(context);
        }
        return geocoder;
    }

    public GeocodeJob(MediaFile image, byte[] data, ImageMediator host) {
        this.image=image;
        this.data=data;
        this.host=host;
    }

    public void run() {
        Context context=host.getContext();
        MetaParser meta;
        // The exact-class check sends only plain JpegFile instances, not subclasses, to fromBytes.
        if(image.getClass() == JpegFile.class) {
            meta=JpegFile.fromBytes(data, context);
        } else {
            meta = image.parseMeta(context, true);
        }
        if(meta instanceof PhotoMetaData) {
            SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(host.getContext());
            // With this preference on, the raw bytes are also handed to setHistogram.
            if (prefs.getBoolean("photoHistogram", false)) {
                ((PhotoMetaData) meta).setHistogram(data);
            }
        }
        // stop geocoding after repeated failures
        if(meta instanceof PhotoMetaData && failureCount < 3) {
            PhotoMetaData pm=(PhotoMetaData) meta;
            try {
                pm.updateAddress(getGeocoder(context));
            } catch (IOException io) {

                Log.d(AndroidLogger.loggerName, "Geocoding failed");
                failureCount++;
            }
        }
        // The metadata is delivered even when geocoding failed or was skipped.
        host.setLoaderResult(image, meta);
    }
}
