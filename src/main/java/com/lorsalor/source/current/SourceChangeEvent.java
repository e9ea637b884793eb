package com.lorsalor.source.current;

import com.lorsalor.gallerycast.MediaStream;

/**
 * Previous and new sources
 *
 */
public class SourceChangeEvent {
    /**
     * Either field is null when there was no source before or after the change.
     */
    public MediaStream oldSource;
    public MediaStream newSource;
}
