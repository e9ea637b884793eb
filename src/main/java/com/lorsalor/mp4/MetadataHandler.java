/*
 * Pulls track metadata from an MP4 file into a Track. createTree builds the atom tree that
 * Mp4Parser walks. Under moov, mvhd gives the duration. udta holds meta/ilst, whose children give
 * the title, album, track number, artist and cover art, plus a Xtra atom read by a separate inner
 * handler. init must be called with the Track and the file before parsing, because both handlers
 * write to them. The handlers read straight from the source's shared buffer.
 */
package com.lorsalor.mp4;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.AlbumArtFiles;
import com.lorsalor.image.BufferedChannelSource;
import com.lorsalor.image.Track;
import com.lorsalor.j.source.RangeSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class MetadataHandler implements Mp4Parser.AtomHandler {
    private FileEntry source;
    private Track sink;

    public void init(Track info, FileEntry source) {
        this.sink = info;
        this.source = source;
    }

    public static Mp4Parser.AtomNode createTree(MetadataHandler handler) {
        Mp4Parser.AtomNode meta = new Mp4Parser.AtomNode(Mp4Parser.ATOM_META,
                true,
                new Mp4Parser.AtomNode(Mp4Parser.ATOM_ITEM_LIST,
                        false,
                        new Mp4Parser.AtomNode(Mp4Parser.ATOM_NAME, false, handler),
                        new Mp4Parser.AtomNode(Mp4Parser.ATOM_ALBUM, false, handler),
                        new Mp4Parser.AtomNode(Mp4Parser.ATOM_TRACK, false, handler),
                        new Mp4Parser.AtomNode(Mp4Parser.ATOM_ARTIST, false, handler),
                        new Mp4Parser.AtomNode(Mp4Parser.ATOM_COVER_ART, false, handler)));
        // Xtra sits directly under udta, next to meta, and has its own handler.
        Mp4Parser.AtomNode freeform = new Mp4Parser.AtomNode(Mp4Parser.ATOM_FREEFORM, false, handler.freeformHandler);
        Mp4Parser.AtomNode userData = new Mp4Parser.AtomNode(Mp4Parser.ATOM_USER_DATA, false, meta, freeform);
        // mvhd is marked as a container so the parser reads its version and flags word first.
        // handleAtom depends on that word through getVersion.
        Mp4Parser.AtomNode mvhd = new Mp4Parser.AtomNode(Mp4Parser.ATOM_MOVIE_HEADER, true, handler);
        return new Mp4Parser.AtomNode(Mp4Parser.ATOM_MOOV, false, userData, mvhd);
    }

    private Mp4Parser.AtomHandler freeformHandler = new Mp4Parser.AtomHandler() {
        @Override
        public void handleAtom(BufferedChannelSource source, AtomHeader atom) throws IOException {
            if (MetadataHandler.this.source == null) {
                return;
            }
            // Atom start plus atom size, assuming the source sits just after the header. For
            // example, position 108 with an 8-byte header and size 200 gives an end of 300.
            final long end = source.position() - atom.headerSize + atom.size;
            final ByteBuffer buffer = source.getBuffer();
            // Each entry starts with a 4-byte total size and a 4-byte name length, followed by the
            // name. Entries are stepped over by size until a name equals
            // AlbumArtFiles.COLLECTION_ID.
            while (true) {
                long position = source.position();
                if (position >= end || !source.ensureAvailable(8)) {
                    return;
                }
                final int size = buffer.getInt();
                final int nameLength = buffer.getInt();
                if (size <= 0) {
                    // An entry without a size can't be stepped over.
                    return;
                }
                if (nameLength >= 0 && source.ensureAvailable(nameLength)) {
                    final byte[] name = new byte[nameLength];
                    buffer.get(name);
                    if (Arrays.equals(name, AlbumArtFiles.COLLECTION_ID)) {
                        // The last 16 bytes of the matching entry go to writeAlbumArt. For
                        // example, an entry of size 60 starting at 300 is read from 344.
                        source.seek(position + size - 4 * 4);
                        if (source.ensureAvailable(4 * 4)) {
                            AlbumArtFiles.writeAlbumArt(sink, MetadataHandler.this.source, buffer);
                        }
                        return;
                    }
                }
                // Steps from the entry's recorded start, so a name that could not be read does not
                // upset the walk.
                source.seek(position + size);
            }
        }
    };

    @Override
    public void handleAtom(BufferedChannelSource source, AtomHeader atom) throws IOException {

        final ByteBuffer buffer = source.getBuffer();
        if (atom.type == Mp4Parser.ATOM_MOVIE_HEADER) {
            int timescale;
            long timeUnits;
            // After the version word come two timestamps, the timescale, then the duration.
            // Version 1 widens the timestamps and the duration to 64 bits.
            if (atom.getVersion() == 1) {
                //64 bit creation and modification times
                source.skip(8 + 8);
                timescale = buffer.getInt();
                timeUnits = buffer.getLong();
            } else {
                //Version flags are already read.
                source.skip(8);
                timescale = buffer.getInt();
                timeUnits = buffer.getInt() & 0xFFFFFFFFL;
            }
            // Milliseconds are units × 1000 / timescale, so 441000 units at a timescale of 44100
            // give 10000 ms. The result is narrowed to int.
            sink.setDurationMs((int) ((timeUnits * 1000L) / timescale));
            return;
        }

        // Item atoms must start with a 16-byte data header: size, type, type code and a 4-byte
        // field that is skipped.
        if (buffer.remaining() < 16) {
            return;
        }
        // The data atom's size minus its 16-byte header is the payload length, so a size of 40
        // leaves 24 bytes.
        int textLen = buffer.getInt() - 16;
        int data = buffer.getInt();
        if (data != Mp4Parser.ATOM_DATA) {
            //Not sure what this atom is.... Bail for now.
            return;
        }
        int typeCode = buffer.getInt();
        buffer.position(buffer.position() + 4);
        if (atom.type == Mp4Parser.ATOM_COVER_ART) {
            // Cover art is not copied. Its position and payload length are recorded with the
            // mapped image code, before the length check below.
            sink.setCoverArt(new RangeSource((int) source.position(), textLen, mapTypeCode(typeCode)));
            return;
        }
        // Text must fit wholly in the buffer. A data size under 16 makes the length negative and
        // also stops here.
        if (textLen < 0 || buffer.remaining() < textLen) {
            return;
        }
        switch (atom.type) {
            case Mp4Parser.ATOM_TRACK:
                sink.setNumber(buffer.getInt());
                break;
            case Mp4Parser.ATOM_NAME:
                byte[] name = new byte[textLen];
                buffer.get(name);
                // Text bytes are decoded with the platform default charset.
                sink.setTitle(new String(name));
                break;
            case Mp4Parser.ATOM_ALBUM:
                byte[] album = new byte[textLen];
                buffer.get(album);
                sink.setAlbum(new String(album));
                break;
            case Mp4Parser.ATOM_ARTIST:
                byte[] artist = new byte[textLen];
                buffer.get(artist);
                sink.setArtist(new String(artist));
                break;
        }
    }

    //13 is a JPEG data type, 14 a PNG data type
    private static byte mapTypeCode(int typeCode) {
        // Any other type code maps to 0.
        int mappedCode;
        switch (typeCode) {
            case 13:
                mappedCode = 1;
                break;
            case 14:
                mappedCode = 2;
                break;
            default:
                mappedCode = 0;
        }
        return (byte) mappedCode;
    }
}
