/*
 * Holds an audio track whose tags and cover art are filled in by per-format tag readers that call
 * back into this object's setters. parseMeta runs its work only while the inherited thumbnail
 * field is null, picks a reader by extension, and falls back to a non-empty Folder.jpg beside the
 * file when no cover art was set. NullDecoder.NONE in thumbnail marks the file as parsed with no
 * art found. All instances share one MP4 parser and its handler, so M4A and AAC parsing is
 * serialized under one lock.
 */
package com.lorsalor.j.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.CoverArtExtractor;
import com.lorsalor.image.FlacParser;
import com.lorsalor.image.Id3Scanner;
import com.lorsalor.image.MediaType;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.image.Track;
import com.lorsalor.j.decode.NullDecoder;
import com.lorsalor.j.decode.SourceDecoder;
import com.lorsalor.j.source.ByteSource;
import com.lorsalor.j.source.NamedSource;
import com.lorsalor.mp4.MetadataHandler;
import com.lorsalor.mp4.Mp4Parser;
import com.lorsalor.filesystem.FilePaths;
import com.lorsalor.util.AndroidLogger;

import java.io.IOException;

/**
 * A file from the filesystem
 *
 */
public class AudioFile extends MediaFile implements Track {

    private int bitrate = -1;
    private int durationMs;
    private int trackNumber;
    private String title;
    private String album;
    private String artist;
    private int trackTotal;
    private static ResourceImage fallbackImage;
    private static int placeholderDrawable = -1;
    /**
     * Shared by every instance. parseMeta holds it as a monitor while it binds the handler to the
     * current track and runs mp4Parser, because that parser's tree is built from this single
     * handler.
     */
    private static MetadataHandler lock = new MetadataHandler();
    private static Mp4Parser mp4Parser = new Mp4Parser(MetadataHandler.createTree(lock));

    public AudioFile(final FileEntry file) {
        super(file);
    }

    /**
     * Every audio file gets the same static decoder here, used by getThumbnailOrFallback when
     * decoding yields no bitmap.
     */
    @Override
    public Thumbnailer getFallbackDecoder() {
        return fallbackImage;
    }

    @Override
    public MediaType getType() {
        return MediaType.AUDIO;
    }

    @Override
    public String getFormat() {
        return MediaUtils.getMimeType(file.getName());
    }

    /**
     * Searches the parent directory's entries for Folder.jpg. A match of zero length counts as no
     * art, so null comes back for both a missing and an empty file.
     */
    private FileEntry findFolderArt() throws IOException {
        FileEntry[] list = file.getParent().list();
        int index = FilePaths.indexOfName(list, "Folder.jpg", false);

        return (index >= 0 && list[index].getLength() > 0) ? list[index] : null;
    }

    @Override
    public MetaParser parseMeta(Context context, boolean wantRows) {
        final String extension = MediaUtils.getExtensionWithDot(file.getName());
        // Setting NONE first marks the object as parsed, so later calls skip the readers even if a
        // reader throws below.
        if (null == thumbnail) {
            thumbnail = NullDecoder.NONE;
            // Files of 512 bytes or less are not read at all and keep NONE.
            if (file.getLength() > 512) {
                try {
                    if (".mp3".equals(extension)) {
                        // Tag readers report back through the setters on this object and may
                        // replace thumbnail through setCoverArt.
                        Id3Scanner.readTags(file, this);
                    } else if (".m4a".equals(extension) || ".aac".equals(extension)) {
                        // The shared handler is re-pointed at this track before parsing; without
                        // the lock two threads could write tags into each other's objects.
                        synchronized (lock) {
                            lock.init(this, file);
                            mp4Parser.parse(file, 512);
                        }
                    } else if (".flac".equals(extension)) {
                        FlacParser.parse(file, this);
                    } else if (".ogg".equals(extension)) {
                        CoverArtExtractor.extractPicture(file, this);
                    }

                    // Folder art is used only when no reader called setCoverArt. It is wrapped as
                    // a NamedSource built from the sibling's name and its length cast to int.
                    if (thumbnail == NullDecoder.NONE) {
                        FileEntry album = findFolderArt();
                        if (album != null) {
                            thumbnail = new SourceDecoder(
                                    new NamedSource(album.getName(), (int) album.getLength(), (byte) 1));
                        }
                    }
                } catch (final IOException e) {
                    // Read failures are logged and swallowed; whatever thumbnail held at that
                    // point, NONE included, is kept.
                    Log.d(AndroidLogger.loggerName, "AudioFile.parserMeta()", e);
                }
            }
        }
        // Results land in this object's fields, not in a MetaParser, so callers always get null.
        return null;
    }

    @Override
    protected float getDefaultAspect() {
        return 1.f;
    }

    /*
     * @see com.lorsalor.image.Track#setArtist(java.lang.String)
     */
    @Override
    public void setArtist(final String value) {
        this.artist = value;
    }

    /*
     * @see com.lorsalor.image.Track#setAlbum(java.lang.String)
     */
    @Override
    public void setAlbum(final String value) {
        // Interning gives equal album names one shared String instance; null is stored as is.
        album = value != null ? value.intern() : value;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    /*
     * @see com.lorsalor.image.Track#setTitle(java.lang.String)
     */
    @Override
    public void setTitle(final String value) {
        this.title = value != null ? value.intern() : value;
    }

    /*
     * @see com.lorsalor.image.Track#setNumber(int)
     */
    @Override
    public void setNumber(final int number) {
        trackNumber = number;
    }

    public void setTrackTotal(int numTracks) {
        trackTotal = numTracks;
    }

    @Override
    public int getDurationMs() {
        return durationMs;
    }

    @Override
    public void setDurationMs(int totalDuration) {
        durationMs = totalDuration;
    }

    @Override
    public void parseTrackNumber(String value) {
        if (value != null) {
            value = value.trim();
            final String[] label;
            if (value.indexOf('/') > 0) {
                label = value.split("/");
            } else {
                label = new String[] { value };
            }
            if (label[0].trim().length() > 0) {
                try {
                    setNumber(Integer.parseInt(label[0]));
                } catch (final NumberFormatException e) {
                }
            }
            if (label.length > 1 && label[1].trim().length() > 0) {
                try {
                    setTrackTotal(Integer.parseInt(label[1]));
                } catch (final NumberFormatException e) {
                }
            }
        }
    }

    @Override
    public String getHexId() {
        // Keys the cache by artist and album so all tracks of one album share a cover entry. A
        // single null field appears as "null" in the key, e.g. "null/Blue". With both null, the
        // parent folder's path is used instead.
        if (artist == null && album == null) {
            return file.getParent().getCanonicalPath();
        } else {
            return artist + '/' + album;
        }
    }

    @Override
    public Bitmap decodeThumbnail(final ThumbRequest request) throws IOException {
        return super.decodeThumbnail(request);
    }

    @Override
    public Object getMetaKey() {
        // Returns the boxed static placeholderDrawable, so all audio files share one key instead
        // of MediaFile's fallback-based key.
        return placeholderDrawable;
    }

    /**
     * Dot-separated list consumed by MetaFileFactory.mapFactories; ".wav" is appended only on API
     * level 16 and above.
     */
    public static String getSupportedExtensions() {
        return "mp3.m4a.aac.flac.ogg"
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        ? ".wav" : "");
    }

    @Override
    public void setCoverArt(final ByteSource coverArt) {
        // Replaces whatever decoder is current, including the NONE marker set at the start of
        // parsing.
        thumbnail = new SourceDecoder(coverArt);

    }

    @Override
    public ByteSource getCoverArt() {
        // Null for NONE, for an unset thumbnail or for any other decoder type. Folder art is also
        // a SourceDecoder, so its source is returned as well.
        return thumbnail instanceof SourceDecoder ? ((SourceDecoder) thumbnail).getSource() : null;
    }
}
