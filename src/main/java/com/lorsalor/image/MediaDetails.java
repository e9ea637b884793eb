/*
 * Adds dimensions, a format name and a duration to a media item.
 */
package com.lorsalor.image;

public interface MediaDetails extends MediaItem {
    Rational getDimensions();

    String getFormat();

    int getDurationMs();
}
