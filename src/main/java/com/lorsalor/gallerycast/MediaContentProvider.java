/*
 * Serves media to renderers over the NIO HTTP server. URL builders record each item in a map by id
 * and return paths of the form /kind/id/name. parsePath and getItem map a request back to that
 * item, and createResponse picks the body: the file itself, a raw photo's embedded JPEG, a cached
 * thumbnail, or a subtitle. Thumbnails and converted subtitles are written once per session to the
 * cache directory and listed in generated. release clears both the map and those files. items and
 * generated are each guarded by their own lock because URL building and request serving run on
 * different threads.
 */
package com.lorsalor.gallerycast;

import android.graphics.Bitmap;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.http.HttpRequest;
import com.lorsalor.http.NioSocketServer;
import com.lorsalor.http.response.ChannelResponse;
import com.lorsalor.http.response.ErrorPageResponse;
import com.lorsalor.http.response.FileResponse;
import com.lorsalor.http.response.NotFoundResponse;
import com.lorsalor.http.response.OffsetFileResponse;
import com.lorsalor.http.response.ThrottledChannelResponse;
import com.lorsalor.image.MediaDetails;
import com.lorsalor.image.MediaType;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.j.decode.RangeDecoder;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.RawImage;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.mp4.WebVttConverter;
import com.lorsalor.thumbnail.BitmapLayout;
import com.lorsalor.upnp.ProtocolRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The local media server. It serves the media, thumbnails, album art and subtitles of the items
 * whose URLs it built, under paths of the form /kind/id/name. The id is the item's fingerprint in
 * hex, and the name ends the path for renderers that look at the extension.
 */
public class MediaContentProvider extends ProtocolRenderer {
    /**
     * Path kinds: the first segment of every URL, checked again in createResponse.
     */
    private static final String MEDIA = "media";
    private static final String THUMBNAIL = "thumbnail";
    private static final String ALBUM_ART = "albumart";
    private static final String SUBTITLE = "subtitle";
    /**
     * The DLNA JPEG_TN bounds.
     */
    private static final int THUMBNAIL_SIZE = 160;
    /**
     * The DLNA JPEG_SM bounds.
     */
    private static final int ALBUM_ART_WIDTH = 640;
    /**
     * Album art is fitted into 640 x 480.
     */
    private static final int ALBUM_ART_HEIGHT = 480;

    /**
     * A subtitle file beside a video, served as WebVTT.
     */
    public static class SubtitleTrack {
        /**
         * label is the file name without its extension, url is served under the subtitle kind, and
         * language is the optional middle tag, e.g. "en", or null.
         */
        public String label;
        public String url;
        public String language;

        public SubtitleTrack(String label, String url, String language) {
            this.label = label;
            this.url = url;
            this.language = language;
        }
    }

    /**
     * The screens' browser, whose preview widget follows the screen shown.
     */
    private final FileBrowserFragment browser;
    /**
     * Taken once from the widget's context in the constructor; all generated files go here.
     */
    private final File cacheDir;
    /**
     * The items whose URLs were handed out during the session, by id.
     */
    private final HashMap<String, MediaDetails> items = new HashMap<>();
    /**
     * Thumbnails and converted subtitles written to the cache during the session.
     */
    private final ArrayList<File> generated = new ArrayList<>();

    public MediaContentProvider(NioSocketServer httpServer, String name, FileBrowserFragment browser) {
        super(httpServer, name);
        this.browser = browser;
        // The widget must exist when the provider is built, since its context supplies the cache
        // directory.
        cacheDir = browser.getWidget().getContext().getCacheDir();
    }

    public PhotoPreviewWidget getWidget() {
        return browser.getWidget();
    }

    @Override
    public String getResourceUri(MediaDetails details, InetAddress ipAddress, String title) {
        if (details instanceof ScaledPhotoSource) {
            // Waits up to 7 s for the scaled JPEG here, on the player's thread, so that serving it
            // doesn't hold up the server's selector thread
            getWidget().awaitScaledFile(((ScaledPhotoSource) details).getDelegate());
        }
        return buildUrl(MEDIA, details, ipAddress, title);
    }

    @Override
    public String getThumbnailUri(MediaDetails details, InetAddress addr) {
        // Items with no MediaFile behind them get no thumbnail URL; the name swaps the extension
        // for .jpg, e.g. "a.png" gives "a.jpg".
        return thumbnailSource(details) == null ? null :
                buildUrl(THUMBNAIL, details, addr, MediaUtils.stripExtension(details.getName()) + ".jpg");
    }

    /**
     * A photo is its own picture, so only audio and video get album art.
     */
    @Override
    public String getAlbumArtUri(MediaDetails details, InetAddress addr) {
        return details.getType() == MediaType.PHOTO || thumbnailSource(details) == null ? null :
                buildUrl(ALBUM_ART, details, addr, MediaUtils.stripExtension(details.getName()) + ".jpg");
    }

    /**
     * Lists the subtitle files beside a video, e.g. "clip.srt" or "clip.en.vtt" for "clip.mp4".
     * Other media, or a folder that can't be listed, give an empty list.
     */
    public List<SubtitleTrack> getSubtitles(MediaDetails details, InetAddress addr) {
        final ArrayList<SubtitleTrack> tracks = new ArrayList<>();
        try {
            final List<FileEntry> subtitles = findSubtitles(details);
            // The same pattern that findSubtitles used, so matches() is true here and group(1)
            // holds the language tag or null.
            final Matcher matcher = subtitleMatcher(details.getName());
            for (int i = 0; i < subtitles.size(); i++) {
                final String name = subtitles.get(i).getName();
                matcher.reset(name).matches();
                tracks.add(new SubtitleTrack(MediaUtils.stripExtension(name),
                        buildUrl(SUBTITLE, details, addr, i + ".vtt"), matcher.group(1)));
            }
        } catch (IOException e) {
            // The video plays without subtitles
        }
        return tracks;
    }

    @Override
    public MediaDetails parseDetails(URI node) {
        final String[] parts = parsePath(node);
        // parts[1] is the id; an id not handed out during the session gives null.
        return parts == null ? null : getItem(parts[1]);
    }

    @Override
    public ChannelResponse createResponse(HttpRequest request) {
        ChannelResponse response = null;
        final String[] parts = parsePath(request.getUri());
        // An unknown path or id, or a kind whose builder returned null, ends in 404; an
        // IOException while building gives 500.
        final MediaDetails details = parts == null ? null : getItem(parts[1]);
        if (details != null) {
            try {
                if (MEDIA.equals(parts[0])) {
                    response = mediaResponse(details);
                } else if (THUMBNAIL.equals(parts[0])) {
                    // The cache name includes the kind and id, so thumbnail and album art of one
                    // item are separate files.
                    response = imageResponse(details, THUMBNAIL + "-" + parts[1], THUMBNAIL_SIZE,
                            THUMBNAIL_SIZE);
                } else if (ALBUM_ART.equals(parts[0])) {
                    response = imageResponse(details, ALBUM_ART + "-" + parts[1], ALBUM_ART_WIDTH,
                            ALBUM_ART_HEIGHT);
                } else if (SUBTITLE.equals(parts[0])) {
                    response = subtitleResponse(details, parts[1], parts[2]);
                }
            } catch (IOException e) {
                response = new ErrorPageResponse("HTTP/1.1 500 Internal Server Error\r\n",
                        e.toString());
            }
        }
        return response == null ? new NotFoundResponse() : response;
    }

    /**
     * Forgets the items of the session and deletes the files made for it.
     */
    @Override
    public void release() {
        synchronized (items) {
            items.clear();
        }
        synchronized (generated) {
            for (File file : generated) {
                // Deletion results are not checked; the list is cleared either way.
                file.delete();
            }
            generated.clear();
        }
    }

    private String buildUrl(String kind, MediaDetails details, InetAddress addr, String name) {
        // A scaled copy reports the fingerprint of its original, so it gets an id of its own
        final String id = (details instanceof ScaledPhotoSource ? "s" : "") +
                Long.toHexString(details.getFingerprint());
        synchronized (items) {
            items.put(id, details);
        }
        try {
            // The multi-argument URI constructor quotes illegal characters and toASCIIString
            // escapes non-ASCII ones, e.g. "my clip.mp4" becomes "my%20clip.mp4".
            return buildBaseUrl(addr) +
                    new URI(null, null, "/" + kind + "/" + id + "/" + name, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Splits a path that buildUrl made into kind, id and name; any other path gives null.
     */
    private static String[] parsePath(URI uri) {
        final String path = uri == null ? null : uri.getPath();
        // getPath is already decoded. For example, "/media/ff/a.jpg" splits into "", "media",
        // "ff", "a.jpg", so exactly four parts with an empty first one are required; a name
        // containing "/" gives more and is rejected.
        final String[] parts = path == null ? null : path.split("/");
        return parts != null && parts.length == 4 && parts[0].isEmpty() ?
                new String[]{parts[1], parts[2], parts[3]} : null;
    }

    private MediaDetails getItem(String id) {
        synchronized (items) {
            return items.get(id);
        }
    }

    private ChannelResponse mediaResponse(final MediaDetails details) throws IOException {
        if (details instanceof ScaledPhotoSource) {
            // The scaled JPEG of the photo on show, which getResourceUri waited for; null if it
            // didn't come
            final File scaled = getWidget().awaitScaledFile(((ScaledPhotoSource) details).getDelegate());
            return scaled == null ? null : new FileResponse(scaled);
        }
        // Every other item served here is a MetaFile, whose file field is the entry to stream.
        final FileEntry entry = ((MetaFile) details).file;
        final RangeDecoder preview = details instanceof RawImage ?
                ((RawImage) details).getRawDecoder() : null;
        if (preview != null) {
            // A raw photo is served as its embedded JPEG, the size and format its metadata gives
            return new OffsetFileResponse(entry, preview.getStart(), preview.getLength()) {
                @Override
                protected String getContentType() {
                    return details.getFormat();
                }
            };
        }
        return entryResponse(entry);
    }

    private static ChannelResponse entryResponse(FileEntry entry) throws IOException {
        // Local files are served directly; other entries go through a throttled channel response.
        return entry instanceof LocalFile ? new FileResponse(((LocalFile) entry).file) :
                new ThrottledChannelResponse(entry, null);
    }

    private static MediaFile thumbnailSource(MediaDetails details) {
        if (details instanceof ScaledPhotoSource) {
            return ((ScaledPhotoSource) details).getDelegate();
        }
        return details instanceof MediaFile ? (MediaFile) details : null;
    }

    /**
     * Writes the item's thumbnail, upright and fitted into width x height, as a JPEG in the cache
     * once per session. Null when the item has no picture.
     */
    private ChannelResponse imageResponse(MediaDetails details, String fileName, int width,
            int height) throws IOException {
        final File jpeg = new File(cacheDir, fileName + ".jpg");
        synchronized (generated) {
            // Held under the generated lock, so concurrent requests for the same picture write it
            // only once and the others wait for it.
            if (!generated.contains(jpeg)) {
                final MediaFile source = thumbnailSource(details);
                final ThumbRequest request = new ThumbRequest(getWidget().getContext(), width, height,
                        source.getRotation(), null, null);
                final Bitmap bitmap = source.getThumbnailOrFallback(request);
                if (bitmap == null) {
                    return null;
                }
                // 360 stands for an unknown rotation
                final float rotation = request.getRotation() % 360;
                // Capped at 1, so a small picture is never enlarged, only shrunk to fit.
                final float scale = Math.min(1f, BitmapLayout.fitScale(width, height,
                        BitmapLayout.bitmapSize(bitmap, rotation)));
                final Bitmap fitted = BitmapLayout.rotateAndScale(bitmap, rotation, scale, true);
                final FileOutputStream out = new FileOutputStream(jpeg);
                try {
                    // JPEG quality 80; the bitmaps are recycled even if writing fails, but the
                    // original only when a new bitmap was made from it.
                    fitted.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } finally {
                    out.close();
                    if (fitted != bitmap) {
                        bitmap.recycle();
                    }
                    fitted.recycle();
                }
                // Only recorded after a successful write, so a failed attempt is retried on the
                // next request.
                generated.add(jpeg);
            }
        }
        return new FileResponse(jpeg);
    }

    /**
     * Serves a .vtt as it is and an .srt converted to WebVTT, once per session.
     */
    private ChannelResponse subtitleResponse(MediaDetails details, String id, String name)
            throws IOException {
        final List<FileEntry> subtitles = findSubtitles(details);
        for (int i = 0; i < subtitles.size(); i++) {
            if ((i + ".vtt").equals(name)) {
                final FileEntry subtitle = subtitles.get(i);
                // WebVTT files are streamed unchanged; anything else is converted into the cache,
                // e.g. "subtitle-ff-0.vtt".
                if ("vtt".equals(MediaUtils.getFileExtension(subtitle.getName()))) {
                    return entryResponse(subtitle);
                }
                final File vtt = new File(cacheDir, SUBTITLE + "-" + id + "-" + name);
                synchronized (generated) {
                    if (!generated.contains(vtt)) {
                        WebVttConverter.convert(subtitle.openReadChannel(),
                                new FileOutputStream(vtt).getChannel());
                        generated.add(vtt);
                    }
                }
                return new FileResponse(vtt);
            }
        }
        return null;
    }

    private static Matcher subtitleMatcher(String videoName) {
        // For a video "clip.mp4" this matches "clip.srt" and "Clip.en.VTT", case-insensitively;
        // the base name is quoted so its dots match literally.
        return Pattern.compile("(?i)^" + Pattern.quote(MediaUtils.stripExtension(videoName)) +
                "(?:\\.([^.]+))?\\.(srt|vtt)$").matcher("");
    }

    private static List<FileEntry> findSubtitles(MediaDetails details) throws IOException {
        final ArrayList<FileEntry> subtitles = new ArrayList<>();
        // Only videos have subtitles, and only among the non-folder entries in the video's own
        // folder.
        if (details.getType() == MediaType.VIDEO) {
            final FileEntry video = ((MetaFile) details).file;
            final FileEntry dir = video.getParent();
            if (dir != null) {
                final Matcher matcher = subtitleMatcher(video.getName());
                for (FileEntry child : dir.list()) {
                    if (!child.isDirectory() && matcher.reset(child.getName()).matches()) {
                        subtitles.add(child);
                    }
                }
            }
        }
        return subtitles;
    }
}
