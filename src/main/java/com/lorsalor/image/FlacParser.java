/*
 * Walks the metadata blocks of a FLAC file and fills a Track with its duration, its Vorbis
 * comments and the location of an embedded picture. Each block header gives a type and a length.
 * After a block is handled, the source seeks to the block's recorded start plus its length, so a
 * handler that reads too little or too much does not throw the walk off. The source is always
 * closed.
 */
package com.lorsalor.image;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.source.ByteSource;
import com.lorsalor.j.source.RangeSource;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the metadata blocks of a FLAC file.
 */
public class FlacParser {
    public static void parse(final FileEntry file, Track track) throws IOException {
        BufferedChannelSource source = null;
        try {
            source = new FileSource(file, 512);
            source.seek(0);
            // A file shorter than four bytes is treated as empty rather than as an error.
            if (!source.ensureAvailable(4)) {
                return;
            }
            final ByteBuffer buffer = source.getBuffer();
            if (buffer.getInt() != 0x664C6143) {// "fLaC"
                throw new IOException("Not FLAC File");
            }
            while (source.ensureAvailable(4)) {
                final int header = buffer.getInt();
                if (header == 0) {
                    break;
                }
                final long position = source.position();
                // The low 24 bits are the block length and bits 24 to 30 the block type; the sign
                // bit is tested below.
                final int length = header & 0x00ffffff;
                switch ((header >> 24) & 0x7f) {
                    case 0:// STREAMINFO
                    {
                        source.ensureAvailable(18);
                        // Skips the ten bytes of block and frame sizes. The sample rate is the
                        // next 20 bits. The total sample count is the low nibble of the byte after
                        // the channel and sample-size fields plus a full int, 36 bits in all;
                        // 441000 samples at 44100 Hz gives 10000 ms.
                        source.skip(10);
                        int sampleRate = ((0xffff & buffer.getShort()) << 4) | (0xff & buffer.get()) >> 4;
                        long totalSamples = (buffer.get() & 0x0fL) << 32 | (buffer.getInt() & 0xffffffffL);
                        track.setDurationMs((int) (totalSamples * 1000 / sampleRate));
                        break;
                    }
                    case 4:// VORBIS_COMMENT
                    {
                        source.ensureAvailable(4);
                        VorbisCommentReader.readVorbisComments(source, track);
                        break;
                    }
                    case 6:// PICTURE
                    {
                        source.ensureAvailable(8);
                        buffer.getInt();// type
                        int mimeLength = buffer.getInt();
                        // Lengths are capped so that adding 4 cannot overflow; with 512-byte
                        // blocks, longer mime strings also end the picture handling.
                        if (mimeLength < 0 || mimeLength > Integer.MAX_VALUE - 4
                                || !source.ensureAvailable(mimeLength + 4)) {
                            break;
                        }
                        byte[] mimeBytes = new byte[mimeLength];
                        buffer.get(mimeBytes);
                        final byte format = ByteSource.typeFromName(new String(mimeBytes, VorbisCommentReader.UTF8));
                        // A zero format from typeFromName leaves the picture unused.
                        if (format != 0 && source.ensureAvailable(4)) {
                            int descriptionLength = buffer.getInt();
                            if (descriptionLength >= 0 && descriptionLength <= Integer.MAX_VALUE - (4 * 4 + 4)
                                    && source.ensureAvailable(4 * 4 + descriptionLength + 4)) {
                                // skip the description and the four picture fields after it
                                source.skip(4 * 4 + descriptionLength);
                                int mimageLength = buffer.getInt();
                                // The picture data starts right after its length field, so the
                                // current position is where the cover art range begins.
                                track.setCoverArt(new RangeSource((int) source.position(), mimageLength, format));
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                source.seek(position + length);
                if (header < 0) {// the last metadata block
                    break;
                }
            }
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }
}
