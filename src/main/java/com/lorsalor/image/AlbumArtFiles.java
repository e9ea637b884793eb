/*
 * Links a track to album art files kept next to it. The caller passes a buffer positioned at a
 * 16-byte collection GUID, and writeAlbumArt formats it as a braced, uppercase GUID. It then looks
 * in the track file's folder for the matching large art file, then the small one, and gives the
 * first non-empty match to the track.
 */
package com.lorsalor.image;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.FilePaths;
import com.lorsalor.j.source.NamedSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The album art that Windows Media Player keeps beside the tracks of an album, in files named
 * from the album's WM/WMCollectionID.
 */
public class AlbumArtFiles {
    /**
     * The owner of the ID3 PRIV frame, or the name of the MP4 Xtra entry, that holds the
     * collection id as a 16 byte GUID.
     */
    public static final byte[] COLLECTION_ID = "WM/WMCollectionID".getBytes(Id3Scanner.ISO_8859_1);
    /**
     * The order matters: the large image wins when both files exist.
     */
    private static final String[] SUFFIXES = {"_Large.jpg", "_Small.jpg"};

    /**
     * Reads the GUID at the buffer's position and points the track at AlbumArt_{GUID}_Large.jpg,
     * or else AlbumArt_{GUID}_Small.jpg, in the track file's folder.
     */
    public static void writeAlbumArt(final Track track, final FileEntry trackFile, final ByteBuffer buffer) throws IOException {
        // The first three GUID fields are stored little endian, the last eight bytes in order.
        final int data1 = Integer.reverseBytes(buffer.getInt());
        // The & 0xFFFF mask stops a short with its high bit set from sign-extending, which would
        // make %04X print eight digits instead of four.
        final int data2 = Short.reverseBytes(buffer.getShort()) & 0xFFFF;
        final int data3 = Short.reverseBytes(buffer.getShort()) & 0xFFFF;
        final StringBuilder name = new StringBuilder(String.format(Locale.US,
                "AlbumArt_{%08X-%04X-%04X-", data1, data2, data3));
        for (int i = 0; i < 8; i++) {
            // The last eight bytes print as 4 and then 12 hex digits; for example, bytes 01
            // through 08 give 0102-030405060708.
            if (i == 2) {
                name.append('-');
            }
            name.append(String.format(Locale.US, "%02X", buffer.get() & 0xFF));
        }
        name.append('}');

        // The folder is listed once and both suffixes are searched in that same listing.
        final FileEntry[] list = trackFile.getParent().list();
        for (final String suffix : SUFFIXES) {
            final int index = FilePaths.indexOfName(list, name + suffix, false);
            // Zero-length files are passed over, so an empty large file does not block the
            // fallback to the small one.
            if (index >= 0 && list[index].getLength() > 0) {
                TrackInfo.updateCoverArt(track, new NamedSource(list[index].getName(), (int) list[index].getLength(), (byte) 1));
                return;
            }
        }
    }
}
