package com.lorsalor.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Utility methods for java.nio.ByteBuffer
 *
 */
public class ByteUtils {
    /**
     * Masks for reading signed Java values as unsigned.
     */
    public static long UINT_MASK = 0xFFFFFFFFL;
    public static int USHORT_MASK = 0x0000FFFF;
    public static int UBYTE_MASK = 0x000000FF;

    public static int bytesToInt(byte[] range) {
        ByteBuffer bb = ByteBuffer.wrap(range);
        int value;
        // Big-endian, the ByteBuffer default. Other lengths read at most three bytes:
        // {0x01,0x02,0x03} gives 0x010203. Longer arrays ignore the rest, and an empty array gives
        // 0.
        if (range.length == 4)
            value = bb.getInt();
        else {
            value = 0;
            if (bb.remaining() >= 2)
                value = USHORT_MASK & bb.getShort();
            if (bb.hasRemaining()) 
                value = (value << 8) | UBYTE_MASK & bb.get();
        }
        return value;
    }

    public static long bytesToLong(byte[] range) {
        ByteBuffer bb = ByteBuffer.wrap(range);
        long value;
        // Other lengths read at most seven bytes as int, short, byte: {1,2,3,4,5} gives
        // 0x0102030405.
        if (range.length == 8)
            value = bb.getLong();
        else {
            value = 0;
            if (bb.remaining() >= 4)
                value = UINT_MASK & bb.getInt();
            if (bb.remaining() >= 2)
                value = (value << 16) | USHORT_MASK & bb.getShort();
            if (bb.hasRemaining()) 
                value = (value << 8) | UBYTE_MASK & bb.get();
        }
        return value;
    }
    
    /**
     * Returns the lower byte as a range of hex bytes value separated by a space
     */
    public static String bytesToHex(byte[] range) {
        return bytesToHexRange(range, 0, range.length);
    }

    /**
     * Returns the lower byte of a range of bytes in hex, separated by a space
     */
    public static String bytesToHexRange(byte[] range, int start, int end) {
        // Three characters per byte means the builder never grows. end is exclusive, and the
        // output ends with a trailing space.
        StringBuilder builder = new StringBuilder((end - start) * 3);
        for (int i = start; i < end; i++) {
            String hex = Integer.toHexString(range[i] & 0xff);
            if (hex.length() == 1)
                builder.append('0');
            builder.append(hex);
            builder.append(' ');
        }
        return builder.toString();
    }

    /**
     * Puts as much as possible of source into target
     */
    public static void putUpTo(ByteBuffer target, ByteBuffer source) {
        int targetRemaining = target.remaining();

        // Source's limit is narrowed so put copies exactly targetRemaining bytes instead of
        // throwing BufferOverflowException. The limit is then restored, and source is left
        // positioned after the copied bytes. The Buffer cast avoids binding to ByteBuffer's
        // covariant limit method, which older runtimes lack.
        if (targetRemaining < source.remaining()) {
            int oldLimit = source.limit();

            ((Buffer) source).limit(source.position() + targetRemaining);

            target.put(source);

            ((Buffer) source).limit(oldLimit);
        } else {
            target.put(source);
        }

    }
}
