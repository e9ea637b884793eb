/*
 * Feeds .srt bytes through WebVttConverter and checks the WebVTT text it writes: the header,
 * dotted times, LF line ends and trimmed cue text. It also checks that only a real byte order mark
 * is dropped from the start.
 */
package com.lorsalor.mp4;

import static org.junit.Assert.assertEquals;

import com.lorsalor.filesystem.EntryFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WebVttConverterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Converts as MediaContentProvider serves an .srt beside a video. */
    private String convert(byte[] srt) throws Exception {
        // The source is read through its app entry's channel, and the output goes to a file in the
        // temporary folder that is read back as UTF-8.
        final File source = Files.write(new File(folder.getRoot(), "clip.en.srt").toPath(), srt).toFile();
        final File vtt = new File(folder.getRoot(), "subtitle-1f-0.vtt");
        WebVttConverter.convert(EntryFactory.wrap(source).openReadChannel(), new FileOutputStream(vtt).getChannel());
        return new String(Files.readAllBytes(vtt.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void srtBecomesWebVtt() throws Exception {
        final byte[] text = ("1\r\n00:00:01,500 --> 00:00:03,000\r\nHello, world\r\n\r\n"
                + "2\r\n00:00:04,000 --> 00:00:05,250\r\n  Bye  \r\n").getBytes(StandardCharsets.UTF_8);
        // Prepends the three UTF-8 byte order mark bytes, which must not reach the output.
        final byte[] withBom = new byte[text.length + 3];
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(text, 0, withBom, 3, text.length);
        assertEquals("WEBVTT\n\n1\n00:00:01.500 --> 00:00:03.000\nHello, world\n\n"
                + "2\n00:00:04.000 --> 00:00:05.250\nBye\n", convert(withBom));
    }

    @Test
    public void withoutByteOrderMarkTheFirstBytesStay() throws Exception {
        // Two bytes, too short to be a mark, still come out whole after the header.
        assertEquals("WEBVTT\n\n12\n", convert("12".getBytes(StandardCharsets.UTF_8)));
    }
}
