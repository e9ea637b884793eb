/*
 * Walks a Vorbis comment block through a Source cursor and copies the title, artist, album and
 * track number comments into a Track. Each comment's bytes are read from the shared buffer only
 * after ensureAvailable confirms they are there. Each comment ends with a seek to the position its
 * length predicts, so a comment that is skipped still leaves the cursor at the next one. A
 * negative length, a failed skip or a failed seek ends reading, and whatever was stored by then
 * stays.
 */
package com.lorsalor.image;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads a Vorbis comment block, as found in FLAC and Ogg files: a vendor string, a count and
 * "KEY=value" comments, each after a little endian length.
 */
public class VorbisCommentReader {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Reads from the source's position into the track. Comments that do not fit in the source's
     * buffer are skipped.
     */
    public static void readVorbisComments(final Source source, final Track track) throws IOException {
        final ByteBuffer buffer = source.getBuffer();
        if (!source.ensureAvailable(4)) {
            return;
        }
        // The lengths are little endian, and the buffer is read big endian.
        final int vendorLength = Integer.reverseBytes(buffer.getInt());
        // A negative vendor length ends reading before skip is called, so the cursor never steps
        // backwards.
        if (vendorLength < 0 || !source.skip(vendorLength) || !source.ensureAvailable(4)) {
            return;
        }
        final int count = Integer.reverseBytes(buffer.getInt());
        // Stops early when fewer than 4 bytes remain, even if count promises more; a negative
        // count reads nothing.
        for (int i = 0; i < count && source.ensureAvailable(4); i++) {
            final int length = Integer.reverseBytes(buffer.getInt());
            if (length < 0) {
                return;
            }
            // Taken before the bytes are read, so next points just past this comment whether or
            // not it fits.
            final long next = source.position() + length;
            if (source.ensureAvailable(length)) {
                final byte[] bytes = new byte[length];
                buffer.get(bytes);
                final String comment = new String(bytes, UTF8);
                // separator > 0 needs a non-empty key, so a comment without '=' or starting with
                // '=' is ignored.
                final int separator = comment.indexOf('=');
                if (separator > 0) {
                    // Keys match whatever their case, so "title" and "Title" both set the title;
                    // the value keeps its own case.
                    final String key = comment.substring(0, separator).toUpperCase(Locale.US);
                    final String value = comment.substring(separator + 1);
                    if ("TITLE".equals(key)) {
                        track.setTitle(value);
                    } else if ("ARTIST".equals(key)) {
                        track.setArtist(value);
                    } else if ("ALBUM".equals(key)) {
                        track.setAlbum(value);
                    } else if ("TRACKNUMBER".equals(key)) {
                        track.parseTrackNumber(value);
                    }
                }
            }
            if (!source.seek(next)) {
                return;
            }
        }
    }
}
