package com.lorsalor.image;

import com.lorsalor.filesystem.FileEntry;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class MediaUtils {

    /** Map containing some of the official mime types */
    public static final HashMap<String, String> MIME_TYPES = new HashMap<>();
    static {
        // Keys must be lower case and start with a dot, since lookups use the lowercased result of
        // getExtensionWithDot.
        MIME_TYPES.put(".3gp", "video/3gpp");
        MIME_TYPES.put(".3gpp", "video/3gpp");
        MIME_TYPES.put(".asf", "video/x-ms-asf");
        MIME_TYPES.put(".asx", "video/x-ms-asf");
        MIME_TYPES.put(".cbr", "application/vnd.comicbook+zip");
        MIME_TYPES.put(".cbz", "application/vnd.comicbook+zip");
        MIME_TYPES.put(".csv", "text/csv");
        MIME_TYPES.put(".divx", "video/divx");
        MIME_TYPES.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put(".dvr-ms", "video/video/x-ms-dvr");
        MIME_TYPES.put(".oga", "audio/ogg");
        MIME_TYPES.put(".ogv", "video/ogg");
        MIME_TYPES.put(".ts", "video/mpeg");
        MIME_TYPES.put(".m2ts", "video/mpeg");
        MIME_TYPES.put(".m2t", "video/mpeg");
        MIME_TYPES.put(".m4v", "video/mp4");
        MIME_TYPES.put(".mkv", "video/x-matroska");
        MIME_TYPES.put(".mod", "video/mpeg");
        MIME_TYPES.put(".mp3", "audio/mpeg");
        MIME_TYPES.put(".mpg", "video/mpeg");
        MIME_TYPES.put(".mts", "video/mpeg");

        MIME_TYPES.put(".cr2", "image/x-canon-cr2");
        MIME_TYPES.put(".nef", "image/x-nikon-nef");
        MIME_TYPES.put(".orf", "image/x-olympus-orf");

        MIME_TYPES.put(".mobi", "application/x-mobipocket-ebook");
        MIME_TYPES.put(".epub", "application/epub+zip");

        MIME_TYPES.put(".m3u", "audio/x-mpegurl");
        MIME_TYPES.put(".rec", "video/mp4");
        MIME_TYPES.put(".wpl", "audio/*");

        MIME_TYPES.put(".flac", "audio/flac");
        MIME_TYPES.put(".flv", "video/x-flv");
        MIME_TYPES.put(".f4v", "video/mp4");
        MIME_TYPES.put(".rmvb", "video/*");
        MIME_TYPES.put(".srt", "text/plain");
        MIME_TYPES.put(".vdr", "video/x-vdr");
        MIME_TYPES.put(".vob", "video/mpeg");
        MIME_TYPES.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put(".webm", "video/webm");
        MIME_TYPES.put(".wma", "audio/x-ms-wma");
        MIME_TYPES.put(".wtv", "video/mpeg");
        MIME_TYPES.put(".vtt", "text/vtt");
    }

    /**
     * Converts time in seconds to a formatted string. The format is "[h:]mm:ss". Example outputs
     * are: 09:30, 6:30:25.
     *
     * @param timeSeconds the duration in seconds
     * @return "05:45"
     */
    public static String formatDuration(int timeSeconds) {
        // Example: 23425 s gives 390 minutes, so 6 hours, 30 minutes and 25 seconds, "6:30:25".
        // 570 s gives "09:30".
        int timeMinutes = timeSeconds / 60;
        int hours = timeMinutes / 60;
        StringBuilder builder = new StringBuilder(7);
        // Hours appear only when non-zero and are never zero-padded, while minutes and seconds
        // always take two digits.
        if (hours > 0) {
            builder.append(hours);
            builder.append(':');
        }
        // Add in remaining minutes
        int minutes = timeMinutes - (hours * 60);
        if (minutes < 10) {
            builder.append('0');
        }
        builder.append(minutes);
        builder.append(':');
        // Add in remaining seconds
        int seconds = timeSeconds - (timeMinutes * 60);
        if (seconds < 10) {
            builder.append('0');
        }
        builder.append(seconds);
        return builder.toString();
    }

    /**
     * Returns a mime type for a given file. The mime type is guessed based on the file extension.
     * For an unknown type "application/octet-stream" will be returned.
     *
     * @param fileName "MyFile.avi".
     * @return The mime type
     */
    public static String getMimeType(String fileName) {
        String extension = getExtensionWithDot(fileName);
        // This table is consulted before the platform map, so its entries win.
        String mimeType = MIME_TYPES.get(extension);
        if (mimeType == null) {
            // The placeholder base name gives the platform lookup a whole file name; only the
            // extension affects the result.
            mimeType = URLConnection.guessContentTypeFromName("dummy" + extension);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
        }
        return mimeType;
    }

    /**
     * Returns the extension for a file including the dot. For example if the file name is
     * "test.mov", ".mov" will be returned.
     *
     * @param fileName The file name without the path.
     * @return The extension like ".avi", or null if there is none.
     */
    public static String getExtensionWithDot(String fileName) {
        int index = fileName.lastIndexOf('.');
        String extension = null;
        if (index >= 0) {
            // Only the last dot counts, so "archive.tar.gz" gives ".gz", "Clip.MOV" gives ".mov"
            // and a name ending in a dot gives ".".
            extension = fileName.substring(index).toLowerCase();
        }
        return extension;
    }
    /**
     * Returns the extension for a file. For example if the file name is
     * "test.mov", "mov" will be returned.
     *
     * @param fileName The file name without the path.
     * @return The extension like "avi".
     */
    public static String getFileExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        String extension = null;
        if (index >= 0) {
            // Same rule as getExtensionWithDot but without the dot: "Clip.MOV" gives "mov", a
            // trailing dot gives an empty string and no dot gives null.
            extension = fileName.substring(index + 1).toLowerCase();
        }
        return extension;
    }

    /**
     * Removes the extension on a file
     *
     * @param name "Movie.avi"
     * @return "Movie"
     */
    public static String stripExtension(String name) {
        int index = name.lastIndexOf('.');

        // A dot at index 0 is not treated as an extension, so ".hidden" comes back unchanged.
        if (index > 0) {
            return name.substring(0, index);
        } else {
            return name;
        }
    }

    /**
     * Returns null for null. Otherwise it writes the numerator, 'x', then the denominator, so 1920
     * and 1080 give "1920x1080".
     */
    public static String formatDimensions(Rational dimensions) {
        if (dimensions == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(14);
        builder.append(dimensions.numerator);
        builder.append('x');
        builder.append(dimensions.denominator);
        return builder.toString();
    }

    private static final byte[] SIGNATURE = new byte[]{
        'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E',
        '2', '.', '0'
    };
    /**
     * The identifier can start at most at 16 + 768 = 784, so 11 + 28 * 28 = 795 bytes covers it
     * for every table size.
     */
    private static final int SCAN_SIZE = SIGNATURE.length + 28 * 28;

    /**
     * Is there a GIF "NETSCAPE2.0" application extension after the global color table?
     * If so, the GIF is probably animated.
     *
     * @param entry to a GIF file.
     * @return True if we find the Netscape tag
     * @throws java.io.IOException if the file can not be read
     */
    public static boolean isAnimatedGif(FileEntry entry) throws IOException {
        FileChannel channel = null;
        try {
            channel = entry.openReadChannel();
            // The buffer is filled by a single read. When that read returns fewer than SCAN_SIZE
            // bytes the file is reported as not animated, and this includes any GIF shorter than
            // 795 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(SCAN_SIZE);
            //Scanning the header
            if (channel.read(buffer) != SCAN_SIZE) {
                return false;
            }

            //Skip the header, the global color table and the extension introducer
            int skip = (1 << ((buffer.get(10) & 0x7) + 1)) * 3;
            // Byte 10 is the packed field of the logical screen descriptor. Its low 3 bits n give
            // a global color table of 2^(n+1) RGB entries, so n = 7 skips 256 * 3 = 768 bytes and
            // n = 0 skips 6. The table starts at byte 13, and the 0x21, 0xFF and block size bytes
            // that follow it put the identifier at 16 + skip.
            int offset = 10 + 6 + skip;

            for (int scanPos = 0; scanPos < SIGNATURE.length; scanPos++) {
                if (buffer.get(scanPos + offset) != SIGNATURE[scanPos]) {
                    return false;
                }
            }
            return true;
        } finally {
            if (channel != null) {
                // Close failures are swallowed so they neither replace the result nor mask an
                // exception thrown by the scan.
                try {
                    channel.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
