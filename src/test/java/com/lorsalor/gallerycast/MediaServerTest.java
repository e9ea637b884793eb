/*
 * Exercises the app's HTTP media server end to end over loopback: each test writes a photo, starts
 * the app through CastHost, takes the server from ServerFragment, and talks to it with real
 * sockets and HTTP requests. The tests cover the foreground notification, which addresses accept
 * connections, full and ranged GETs with their status codes and DLNA headers, OPTIONS and HEAD,
 * and subtitles served as WebVTT. Media items are taken from the screen's own list before their
 * URLs are built, and Host.finish after each test tears down the app and server.
 */
package com.lorsalor.gallerycast;

import static com.lorsalor.testing.Http.body;
import static com.lorsalor.testing.Http.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.lorsalor.j.image.MediaFile;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.Mp4Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaServerTest {
    /**
     * Both the URLs built here and the sockets opened use this address, the one Host reports for
     * Wi-Fi.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Set by startWithAPhoto, so only tests that call it have an app.
     */
    private ActivityController<MainActivity> app;
    private File photo;

    @After
    public void close() throws InterruptedException {
        // Runs after every test, whether it passed or not, so the next one starts with no
        // activity, session or server left over.
        Host.finish();
    }

    private MediaContentProvider startWithAPhoto() throws Exception {
        // Written before the app starts, so the file is already in storage when the app first
        // looks.
        photo = MediaFiles.jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "a.jpg"), 360, 240, 1);
        app = CastHost.start();
        return ServerFragment.forActivity(app.get()).getServer();
    }

    @Test
    public void theServerRunsInTheForegroundAndItsNotificationOpensTheApp() throws Exception {
        startWithAPhoto();
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first notification posted, so the server's must come first.
        final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("webServer", notification.getChannelId());
        // The content intent must be immutable and aimed at MainActivity, so tapping the
        // notification opens the app.
        assertTrue(notification.contentIntent.isImmutable());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theServerIsReachedOnWifiAndLoopbackOnly() throws Exception {
        final int port = startWithAPhoto().getPort();
        new Socket(LOOPBACK, port).close();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", port).close());
    }

    /** The one item the tab lists once its scan is over. */
    private MediaFile only(int tab) throws InterruptedException {
        // Host.show fails unless the tab lists exactly one item, so the item returned is the
        // single file written for that tab.
        return (MediaFile) FileBrowserFragment.forActivity(Host.show(app.get(), tab, 1)).getWidget().getAdapter().getItem(0);
    }

    @Test
    public void servesPhotosAndVideosItBuiltWithRangesDlnaHeadersAndSubtitles() throws Exception {
        final MediaContentProvider server = startWithAPhoto();
        final File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        final File video = Mp4Files.video(new File(movies, "clip.mp4"), 1717243200000L, 640, 360, 30000);
        // A sidecar .srt with one cue beside the video; the reply below must be WebVTT with the
        // comma before the milliseconds turned into a dot.
        Files.write(new File(movies, "clip.srt").toPath(),
                "1\n00:00:01,000 --> 00:00:02,500\nHello\n\n".getBytes(StandardCharsets.UTF_8));
        final byte[] bytes = Files.readAllBytes(photo.toPath());
        // Tab 0 is photos; showing it also waits until its scan has ended.
        final MediaFile photoItem = only(0);
        final String photoUrl = server.getResourceUri(photoItem, LOOPBACK, photoItem.getName());

        // The extra header asks for DLNA content features; the reply must carry DLNA.ORG_OP=01 and
        // the whole file.
        HttpURLConnection reply = request(photoUrl, "GET", "getcontentFeatures.dlna.org", "1");
        assertEquals(200, reply.getResponseCode());
        assertEquals("image/jpeg", reply.getContentType());
        assertEquals("bytes", reply.getHeaderField("Accept-Ranges"));
        assertTrue(reply.getHeaderField("contentFeatures.dlna.org").startsWith("DLNA.ORG_OP=01"));
        assertArrayEquals(bytes, body(reply));

        // The range 100-199 is inclusive, so it equals copyOfRange 100 to 200, i.e. 100 bytes, and
        // Content-Range gives the total after the slash.
        reply = request(photoUrl, "GET", "Range", "bytes=100-199");
        assertEquals(206, reply.getResponseCode());
        assertEquals("bytes 100-199/" + bytes.length, reply.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), body(reply));

        // A start ten bytes past the end cannot be satisfied: 416 with an empty body.
        reply = request(photoUrl, "GET", "Range", "bytes=" + (bytes.length + 10) + "-");
        assertEquals(416, reply.getResponseCode());
        assertEquals(0, body(reply).length);

        // Putting 0 after /media/ gives a path the server does not know, so the reply is 404.
        assertEquals(404, request(photoUrl.replace("/media/", "/media/0"), "GET").getResponseCode());
        reply = request(photoUrl, "OPTIONS");
        assertEquals(200, reply.getResponseCode());
        assertTrue(reply.getHeaderField("Allow"), reply.getHeaderField("Allow").matches(".*GET.*") 
                && reply.getHeaderField("Allow").contains("HEAD"));

        final MediaFile videoItem = only(1);
        // HEAD on the video must report its full length and type but send no body, and the
        // streaming transfer mode comes back in the reply.
        reply = request(server.getResourceUri(videoItem, LOOPBACK, videoItem.getName()), "HEAD",
                "transferMode.dlna.org", "Streaming");
        assertEquals(200, reply.getResponseCode());
        assertEquals("video/mp4", reply.getContentType());
        assertEquals(video.length(), reply.getContentLengthLong());
        assertEquals("Streaming", reply.getHeaderField("transferMode.dlna.org"));
        assertEquals(0, body(reply).length);

        // The first subtitle the server offers for the video, fetched from its URL.
        reply = request(server.getSubtitles(videoItem, LOOPBACK).get(0).url, "GET");
        assertEquals("text/vtt", reply.getContentType());
        final String vtt = new String(body(reply), StandardCharsets.UTF_8);
        assertTrue(vtt, vtt.startsWith("WEBVTT") && vtt.contains("00:00:01.000 --> 00:00:02.500"));
    }

    @Test
    public void ignoresMalformedRangesAndServesSuffixRangesAndRangesPastTheEnd() throws Exception {
        final MediaContentProvider server = startWithAPhoto();
        final byte[] bytes = Files.readAllBytes(photo.toPath());
        final MediaFile item = only(0);
        final String url = server.getResourceUri(item, LOOPBACK, item.getName());

        // A suffix range: bytes=-10 means the last ten bytes, so for a 5000-byte file it returns
        // bytes 4990 to 4999.
        HttpURLConnection reply = request(url, "GET", "Range", "bytes=-10");
        assertEquals(206, reply.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(bytes, bytes.length - 10, bytes.length), body(reply));
        // An end past the file is cut to the last byte, so 10 to length + 100 returns 206 with
        // bytes 10 to the end.
        reply = request(url, "GET", "Range", "bytes=10-" + (bytes.length + 100));
        assertEquals(206, reply.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(bytes, 10, bytes.length), body(reply));
        // A missing equals sign, several ranges and a non-numeric start are each ignored: the
        // server answers 200 with the whole file rather than an error.
        for (String malformed : new String[]{"bytes 0-9", "bytes=0-1,5-6", "bytes=x-"}) {
            reply = request(url, "GET", "Range", malformed);
            assertEquals(malformed, 200, reply.getResponseCode());
            assertArrayEquals(malformed, bytes, body(reply));
        }
    }
}
