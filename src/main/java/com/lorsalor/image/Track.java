/*
 * Mutable holder of a track's tags, duration and cover art, which parsers such as FlacParser fill
 * in as they read.
 */
package com.lorsalor.image;

import com.lorsalor.j.source.ByteSource;

public interface Track {
    String getTitle();

    String getArtist();

    void setNumber(int number);

    void setCoverArt(ByteSource coverArt);

    void setArtist(String value);

    void setAlbum(String value);

    void setDurationMs(int durationMs);

    void setTitle(String value);

    /**
     * @param value A track maybe followed by '/' and a total.
     */
    void parseTrackNumber(final String value);

    ByteSource getCoverArt();
}
