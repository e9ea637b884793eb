/*
 * Rewrites subtitle text that uses comma timestamps as WebVTT. It skips a leading UTF-8 byte order
 * mark, writes the WEBVTT header, then copies each trimmed line, with commas changed to dots on
 * timing lines, through a 4096-byte output buffer. Both channels are closed at the end.
 */
package com.lorsalor.mp4;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

public class WebVttConverter {

    private static final byte[] UTF8_BOM = {((byte) 0xEF), ((byte) 0xBB), ((byte) 0xBF)};
    private static final byte[] WEBVTT_HEADER = "WEBVTT\n\n".getBytes();

    public static void convert (FileChannel src, FileChannel out) throws IOException {
        final Charset charset = Charset.forName("UTF-8");
        byte[] utfTest = new byte[3];
        src.read(ByteBuffer.wrap(utfTest));
        // Without the mark, the three bytes just read belong to the text, so reading restarts at
        // 0.
        if (!Arrays.equals(utfTest, UTF8_BOM)) {
            src.position(0);
        }
        BufferedReader reader = new BufferedReader (new InputStreamReader(Channels.newInputStream(src), charset), 4096);
        ByteBuffer outBuffer = ByteBuffer.allocate(4096);
        outBuffer.put(ByteBuffer.wrap(WEBVTT_HEADER));
        String next;
        while ((next = reader.readLine()) != null) {
            next = next.trim();
            if (next.contains(" --> ")) {
                //normalize the timestamps to use "." instead of ","
                next = next.replace(',', '.');
            }
            byte[] bytes = next.getBytes(charset);
            // Flushes before a line and its newline would overfill the buffer.
            if (outBuffer.remaining() < bytes.length + 1) {
                //Write out buffer
                ((Buffer) outBuffer).flip();
                out.write(outBuffer);
                ((Buffer) outBuffer).clear();
            }
            outBuffer.put(bytes);
            outBuffer.put((byte)'\n');
        }
        //write the rest of the buffer.
        ((Buffer) outBuffer).flip();
        out.write(outBuffer);
        src.close();
        out.close();
    }
}
