package com.lorsalor.util;

import java.util.Arrays;

public class Base64Decoder {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /**
     * Indexed by unsigned byte value. A -1 entry marks a byte outside the alphabet, and decode
     * skips those bytes.
     */
    private static final int[] DECODE_TABLE = new int[256];

    static {
        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0, iS = Base64Decoder.ALPHABET.length; i < iS; i++) {
            Base64Decoder.DECODE_TABLE[Base64Decoder.ALPHABET[i]] = i;
        }
        // '=' maps to 0, so padding counts toward the length check and fills the last group with
        // zero bits.
        Base64Decoder.DECODE_TABLE['='] = 0;
    }

    public static final byte[] decode(final byte[] encodedData) {
        byte[] decodedData = null;
        final int lengthDataBytes = encodedData.length;
        int numberNonDataBytes = 0;
        for (final byte element : encodedData) {
            if (Base64Decoder.DECODE_TABLE[element & 0xFF] < 0) {
                numberNonDataBytes++;
            }
        }

        // Returns null when the count of alphabet and '=' characters is not a multiple of 4. A
        // null array throws NullPointerException.
        if (((lengthDataBytes - numberNonDataBytes) % 4) == 0) {
            int pos = lengthDataBytes;
            int numberPaddingBytes = 0;
            // Scans backward counting trailing '=' and stops at the first nonzero data value.
            // Index 0 is never examined.
            while (pos > 1) {
                pos--;
                final int value = Base64Decoder.DECODE_TABLE[encodedData[pos] & 0xFF];
                if (value <= 0) {
                    if (encodedData[pos] == '=') {
                        numberPaddingBytes++;
                    }
                }
                else {
                    break;
                }
            }

            // Example: "TWE=" has 4 data characters, 4*6>>3 = 3 bytes, minus 1 padding byte gives
            // 2.
            final int lengthDecodedBytes = (((lengthDataBytes - numberNonDataBytes) * 6) >> 3) - numberPaddingBytes;
            decodedData = new byte[lengthDecodedBytes];

            pos = 0;
            for (int i = 0; i < lengthDecodedBytes;) {
                int tri = 0;
                for (int sh = 0; sh < 4; sh++) {
                    final int value = Base64Decoder.DECODE_TABLE[encodedData[pos++] & 0xFF];
                    if (value >= 0) {
                        tri |= value << (18 - (sh * 6));
                    }
                    else {
                        // Retries this slot with the next byte, so whitespace or line breaks
                        // inside the data are skipped.
                        sh--;
                    }
                }
                // The high 8 of the 24 bits go first. The last group writes only as many bytes as
                // remain.
                decodedData[i++] = (byte) (tri >> 16);
                if (i < lengthDecodedBytes) {
                    decodedData[i++] = (byte) (tri >> 8);
                    if (i < lengthDecodedBytes) {
                        decodedData[i++] = (byte) tri;
                    }
                }
            }
        }
        return decodedData;
    }

}
