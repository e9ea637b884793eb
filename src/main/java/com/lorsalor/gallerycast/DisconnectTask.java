/*
 * Clears CurrentSource on an AsyncTask background thread, with no parameters, progress or result.
 */
package com.lorsalor.gallerycast;

import android.os.AsyncTask;

import com.lorsalor.source.current.CurrentSource;

public class DisconnectTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        // This runs on a background thread.
        CurrentSource.setCurrentSource(null);
        return null;
    }
}
