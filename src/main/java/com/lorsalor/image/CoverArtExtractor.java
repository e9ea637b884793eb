/*
 * Reads an Ogg file's first page to tell Vorbis from Opus, then joins the comment header packet,
 * which may span several pages. When a track is given, the comments go to VorbisCommentReader,
 * readPicture finds the cover pictures, and the duration comes from the last page's granule
 * position. The returned buffer wraps the same bytes that the cover offsets count into, so a
 * caller can later decode the base64 picture text from it.
 */
package com.lorsalor.image;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.j.source.ByteSource;
import com.lorsalor.j.source.EmbeddedSource;
import com.lorsalor.util.Base64Decoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Reads the comment header of an Ogg Vorbis or Opus file. A cover, a METADATA_BLOCK_PICTURE
 * comment, stays base64 text inside that header until EmbeddedSource decodes it.
 */
public class CoverArtExtractor {
    /**
     * Vorbis header packets start with a type byte: 1 marks the identification header and 3 the
     * comment header.
     */
    private static final byte[] VORBIS_HEAD = {1, 'v', 'o', 'r', 'b', 'i', 's'};
    private static final byte[] VORBIS_TAGS = {3, 'v', 'o', 'r', 'b', 'i', 's'};
    private static final byte[] OPUS_HEAD = {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd'};
    private static final byte[] OPUS_TAGS = {'O', 'p', 'u', 's', 'T', 'a', 'g', 's'};
    /**
     * Compared case-insensitively with the start of each comment.
     */
    private static final String PICTURE_KEY = "METADATA_BLOCK_PICTURE=";
    /**
     * Opus granule positions always count 48 kHz samples.
     */
    private static final int OPUS_SAMPLE_RATE = 48000;

    /**
     * @param track null to read only the comment header, or the track that gets the tags, the
     *              duration and the cover
     * @return the comment header; the offset of a cover's EmbeddedSource is a position in it
     */
    public static ByteBuffer extractPicture(final FileEntry entry, final Track track) throws IOException {
        final OggReader reader = new OggReader(entry);
        try {
            OggReader.OggPage page = reader.readPage(false);
            if (page == null || page.packets.isEmpty()) {
                throw new IOException("Not Ogg File");
            }
            // The identification header is alone on the first page.
            final ByteBuffer head = page.packets.get(0).order(ByteOrder.LITTLE_ENDIAN);
            final byte[] tagsMagic;
            final int sampleRate;
            final int preSkip;
            if (startsWith(head, VORBIS_HEAD)) {
                tagsMagic = VORBIS_TAGS;
                // The Vorbis sample rate sits 12 bytes in: 7 bytes of magic, a 4-byte version and
                // a 1-byte channel count.
                sampleRate = head.getInt(head.position() + 12);
                preSkip = 0;
            } else if (startsWith(head, OPUS_HEAD)) {
                tagsMagic = OPUS_TAGS;
                sampleRate = OPUS_SAMPLE_RATE;
                // The Opus pre-skip sits at offset 10: 8 bytes of magic, then a version byte and a
                // channel count byte.
                preSkip = head.getShort(head.position() + 10) & 0xFFFF;
            } else {
                throw new IOException("Not Vorbis or Opus File");
            }

            // The comment header starts the second page and goes on over the next pages until one
            // ends it: a page holding a further packet, or with a granule position.
            final ByteArrayOutputStream header = new ByteArrayOutputStream();
            do {
                page = reader.readPage(false);
                if (page == null || page.packets.isEmpty()) {
                    throw new IOException("Truncated Ogg Header");
                }
                final ByteBuffer part = page.packets.get(0);
                // Copies from the backing array, so packets must be array-backed. Only each page's
                // first packet is taken, because a further packet on the closing page belongs to
                // what follows the comment header.
                header.write(part.array(), part.arrayOffset() + part.position(), part.remaining());
            } while (page.packets.size() == 1 && page.hasNoGranule());
            final byte[] bytes = header.toByteArray();

            if (track != null) {
                final ByteBuffer comments = ByteBuffer.wrap(bytes);
                // The comments and cover are read only when the header starts with the format's
                // comment magic; the duration is set either way.
                if (startsWith(comments, tagsMagic)) {
                    final ByteBufferSource source = new ByteBufferSource(comments);
                    source.skip(tagsMagic.length);
                    VorbisCommentReader.readVorbisComments(source, track);
                    // A fresh wrap gives readPicture its own position and byte order, separate
                    // from the source VorbisCommentReader consumed.
                    readPicture(ByteBuffer.wrap(bytes), tagsMagic.length, track);
                }
                final OggReader.OggPage last = reader.readLastPage();
                // Needs a granule on the last page and a positive rate; a Vorbis header with a
                // zero rate would otherwise divide by zero.
                if (last != null && !last.hasNoGranule() && sampleRate > 0) {
                    // For example, a last granule of 2,880,312 with a pre-skip of 312 at 48000 Hz
                    // gives 2,880,000 * 1000 / 48000 = 60,000 ms.
                    track.setDurationMs((int) ((last.granulePosition - preSkip) * 1000 / sampleRate));
                }
            }
            // A new wrap positioned at 0, so offsets counted from the start of the array line up
            // with it.
            return ByteBuffer.wrap(bytes);
        } finally {
            // Closed even when a missing magic or a truncated header throws.
            reader.close();
        }
    }

    /**
     * Compares from the buffer's position using absolute gets, so the position does not move.
     */
    private static boolean startsWith(final ByteBuffer buffer, final byte[] magic) {
        if (buffer.remaining() < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (buffer.get(buffer.position() + i) != magic[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Points the track at the base64 text of each METADATA_BLOCK_PICTURE comment whose image format
     * is known.
     */
    private static void readPicture(final ByteBuffer comments, final int start, final Track track) {
        // Vorbis comment lengths and counts are little endian.
        comments.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) comments).position(start);
        if (comments.remaining() < 4) {
            return;
        }
        final int vendorLength = comments.getInt();
        // Leaves room for the 4-byte comment count after the vendor string; a negative or
        // oversized length ends the scan with no cover.
        if (vendorLength < 0 || vendorLength > comments.remaining() - 4) {
            return;
        }
        ((Buffer) comments).position(comments.position() + vendorLength);
        final int count = comments.getInt();
        final byte[] array = comments.array();
        // Also stops once fewer than 4 bytes remain, so a count larger than the comments actually
        // present ends the loop early.
        for (int i = 0; i < count && comments.remaining() >= 4; i++) {
            final int length = comments.getInt();
            if (length < 0 || length > comments.remaining()) {
                return;
            }
            final int offset = comments.position();
            ((Buffer) comments).position(offset + length);
            // Requires at least one character of text after the key.
            if (length > PICTURE_KEY.length() && PICTURE_KEY.equalsIgnoreCase(
                    new String(array, offset, PICTURE_KEY.length(), VorbisCommentReader.UTF8))) {
                final int textOffset = offset + PICTURE_KEY.length();
                final int textLength = length - PICTURE_KEY.length();
                // Decodes at most the first 64 base64 characters, rounded down to a multiple of 4.
                // For example, 103 characters round to 100 and are capped at 64, while 10
                // characters give 8. That is enough for the block's head and MIME type without
                // decoding the whole image.
                final byte type = readPictureType(Arrays.copyOfRange(array, textOffset,
                        textOffset + Math.min(textLength & ~3, 64)));
                // Pictures whose MIME type gives type 0 are skipped.
                if (type != 0) {
                    // The offset and length point at the base64 text inside the header bytes, not
                    // at decoded image data.
                    track.setCoverArt(new EmbeddedSource(textOffset, textLength, type));
                }
            }
        }
    }

    /**
     * @param text the start of a base64 FLAC picture block
     * @return the ByteSource type of its MIME type
     */
    private static byte readPictureType(final byte[] text) {
        final byte[] block = Base64Decoder.decode(text);
        // A null result or fewer than 8 decoded bytes gives type 0, meaning no usable cover.
        if (block == null || block.length < 8) {
            return 0;
        }
        // ByteBuffer.wrap reads big endian, which matches the FLAC picture block.
        final ByteBuffer buffer = ByteBuffer.wrap(block);
        buffer.getInt();// picture type
        final int mimeLength = buffer.getInt();
        // A MIME length past the decoded prefix gives 0; with 48 bytes decoded, the MIME string
        // can be at most 40 bytes.
        if (mimeLength < 0 || mimeLength > buffer.remaining()) {
            return 0;
        }
        return ByteSource.typeFromName(new String(block, 8, mimeLength, VorbisCommentReader.UTF8));
    }
}
