package com.lorsalor.gallerycast;

import java.io.IOException;

/**
 * Callback through which a component passes an IOException on to whatever handles it.
 */
public interface IoErrorListener {
    void onError(IOException e);
}
