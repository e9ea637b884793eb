/*
 * Helpers shared by media tests, each standing alone. write and entry put bytes into the temporary
 * folder, and remote exposes a file only through channels the test can count and close. load
 * builds and reads a picture through the app's own factory, while rows, localMillis and isRed turn
 * results into easy assertions.
 */
package com.lorsalor.testing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorsalor.filesystem.EntryFactory;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.filesystem.VirtualEntry;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.MetaFileFactory;
import com.lorsalor.j.image.MetaParser;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * What the media file tests share: writing a file into the test's folder, an entry read through
 * channels as remote ones are, loading a picture as the app does, its overlay rows, a local time and
 * a colour check.
 */
public final class MediaTests {
    private MediaTests() {
    }

    /** Writes the bytes to the named file (its folders made) in the folder. */
    public static File write(TemporaryFolder folder, String name, byte[] bytes) throws IOException {
        // Nested names such as a/b.jpg work, since the parent folders are made first.
        final File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    /** Writes as write does, and returns the app's entry for the file. */
    public static LocalFile entry(TemporaryFolder folder, String name, byte[] bytes) throws IOException {
        return EntryFactory.wrap(write(folder, name, bytes));
    }

    /**
     * The file as an entry that is not a LocalFile, like the remote index's: the app reads it
     * through channels, which are added to opened.
     */
    public static FileEntry remote(File file, List<FileChannel> opened) {
        // Only openReadChannel and getLength get real behaviour; every call opens a fresh channel
        // and records it in opened, so the test can see how many were opened and close them.
        return new VirtualEntry(file.getName(), null, VirtualEntry.VirtualEntryType.SEARCH, null, null) {
            @Override
            public FileChannel openReadChannel() throws IOException {
                final FileChannel channel = FileChannel.open(file.toPath());
                opened.add(channel);
                return channel;
            }

            @Override
            public long getLength() {
                return file.length();
            }
        };
    }

    public static long localMillis(int year, int month, int day, int hour, int minute, int second) {
        // month is 1-based here and shifted to Calendar's 0-based month; the time is read in the
        // default time zone.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis();
    }

    /** Each row's cells joined with '|'. */
    public static List<String> rows(MetaParser meta, Context context) {
        final List<String[]> rows = new ArrayList<>();
        // readTags fills the list with one String array per row.
        meta.readTags(rows, context);
        final List<String> joined = new ArrayList<>();
        for (String[] row : rows) {
            joined.add(String.join("|", row));
        }
        return joined;
    }

    public static boolean isRed(Bitmap bitmap) {
        final int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Only the centre pixel is tested, and green is not checked.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    public static BaseImage load(File file, Context context) {
        // The cast assumes the factory returns a BaseImage for the file; any other media type
        // throws ClassCastException.
        final BaseImage image = (BaseImage) MetaFileFactory.createMediaFile(EntryFactory.wrap(file), context);
        image.loadMetaData(context, false);
        return image;
    }
}
