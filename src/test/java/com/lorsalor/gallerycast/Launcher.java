package com.lorsalor.gallerycast;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.lorsalor.j.image.MetaFile;
import com.lorsalor.nmiserver.NmiHost;
import com.lorsalor.standin.airplay.AirPlayReceiver;
import com.lorsalor.standin.cast.CastReceiver;
import com.lorsalor.standin.upnp.MediaRenderer;
import com.lorsalor.testing.MediaFiles;
import com.lorsalor.testing.Mp4Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app the way a phone starts it, here under Robolectric (see README): storage holds the
 * media folder named by -Dmedia (default: a few pictures and a video made here), Wi-Fi is on 127.0.0.1, and
 * the NMI service stand-in serves the folder named by -Dnmi, if given. It prints what the photo
 * screen lists and writes a screenshot to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Comes before launch so permissions, Wi-Fi and the server binding are in place when the
        // activity starts.
        Host.prepare(app);
        final String nmi = System.getProperty("nmi", "");
        if (!nmi.isEmpty()) {
            NmiHost.install(app, new File(nmi));
        }
        final AirPlayReceiver airPlay = AirPlayReceiver.start("AirPlay stand-in");
        final CastReceiver castReceiver = CastReceiver.start("Living room", CastReceiver.VIDEO_OUT);
        final MediaRenderer renderer = new MediaRenderer("Stand-in TV");
        renderer.start();
        final File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "media");
        final String media = System.getProperty("media", "");
        // With no media property, four JPEGs are made whose widths step by 40 (360, 400, 440 and
        // 480, each 240 high), plus one MP4 in Movies.
        if (media.isEmpty()) {
            for (int i = 1; i <= 4; i++) {
                MediaFiles.cameraJpeg(new File(pictures, "picture" + i + ".jpg"), 320 + 40 * i, 240, i, 1,
                        "2024:06:0" + i + " 12:00:00");
            }
            Mp4Files.video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "clip.mp4"), 1717243200000L, 640, 360, 30000);
        } else {
            // Only regular files directly in the folder are copied; subfolders are skipped, and
            // REPLACE_EXISTING lets a rerun overwrite earlier copies.
            for (File file : new File(media).listFiles()) {
                if (file.isFile()) {
                    pictures.mkdirs();
                    Files.copy(file.toPath(), new File(pictures, file.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        final MainActivity activity = Host.launch().get();
        final AbsListView grid = activity.findViewById(R.Id.mainGridView);
        // The result is not checked, so after 20 seconds the listing below runs on whatever the
        // adapter holds by then.
        Host.await(() -> ((FileBrowserFragment.forActivity(activity)).getConsolidator() != null)
                && activity.findViewById(R.Id.mainProgressFrame).getVisibility() == View.GONE, 20000);
        final ListAdapter list = grid.getAdapter();
        System.out.println("Photos (" + list.getCount() + "):");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + ((MetaFile) list.getItem(i)).getName());
        }
        final View root = activity.getWindow().getDecorView();
        // A condition that never holds makes await a two-second pause that keeps idling the main
        // looper, so pending UI work runs before the capture.
        Host.await(() -> false, 2000);
        // Each side is clamped to at least 1, since a view not yet laid out reports 0 and a bitmap
        // cannot have a zero size.
        final Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        final File png = new File(System.getProperty("screenshot", "target/photos.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        airPlay.close();
        castReceiver.close();
        renderer.stop();
    }
}
