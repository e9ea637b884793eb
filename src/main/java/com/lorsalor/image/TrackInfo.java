/*
 * Plain Track implementation that stores the values parsers set, including a total parsed from
 * track-number strings, for which the interface has no setter.
 */
package com.lorsalor.image;

import com.lorsalor.j.source.ByteSource;

@SuppressWarnings("WeakerAccess")
public class TrackInfo implements Track {
    private String artist;
    private String album;
    private String title;
    private int number;
    private int durationMs;
    private int total;
    private ByteSource coverArt;

    /**
     * Replaces the cover art only when none is set or the new image is strictly longer, and
     * returns whether it did; a 2000-byte image is ignored when 2000 bytes are already set.
     */
    protected static boolean updateCoverArt(final Track track, final ByteSource image) {
        final boolean changed;
        final ByteSource coverArt = track.getCoverArt();
        if (coverArt != null && coverArt.getLength() >= image.getLength()) {
            changed = false;
        } else {
            track.setCoverArt(image);
            changed = true;
        }
        return changed;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public void setArtist(final String artist) {
        this.artist = artist;
    }

    @Override
    public void setAlbum(final String album) {
        this.album = album;
    }

    @Override
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * @param value A track maybe followed by '/' and a total.
     */
    @Override
    public void parseTrackNumber(final String value) {
        if (value != null) {
            final String[] fields;
            String trimmed = value.trim();
            // A slash at index 0 does not split, so /12 is parsed as a whole and fails.
            if (trimmed.indexOf('/') > 0) {
                fields = trimmed.split("/");
            } else {
                fields = new String[]{trimmed};
            }
            // Split parts are not trimmed before parsing, so 3 / 12 fails on both sides and leaves
            // number and total as they were, while 3/12 sets 3 and 12. Parse failures are ignored.
            if (fields[0].trim().length() > 0) {
                try {
                    setNumber(Integer.parseInt(fields[0]));
                } catch (final NumberFormatException ignored) {
                }
            }
            if (fields.length > 1 && fields[1].trim().length() > 0) {
                try {
                    setTotal(Integer.parseInt(fields[1]));
                } catch (final NumberFormatException ignored) {
                }
            }
        }
    }

    @Override
    public void setNumber(final int number) {
        this.number = number;
    }

    public void setTotal(final int total) {
        this.total = total;
    }

    @Override
    public void setDurationMs(final int durationMs) {
        this.durationMs = durationMs;
    }

    @Override
    public String toString() {
        // The duration is shown in seconds, so 83500 ms prints as 83.5.
        return number + ". " + artist + "-" + title + "-" + album + "-" + (durationMs / 1000f) + (coverArt == null ? "" : coverArt.toString());
    }

    @Override
    public ByteSource getCoverArt() {
        return coverArt;
    }

    @Override
    public void setCoverArt(ByteSource coverArt) {
        this.coverArt = coverArt;
    }
}
