/*
 * Runs the real launcher-to-editor path on the video given by -Dvideo, then prints what the editor
 * shows and saves a picture of it. Host.startEditor returns once the ghost strip is filled.
 * Host.prepare fires the editor's prepared listener with a player of the file's real length.
 * Idling the main looper then runs whatever that queued before the views are read. The decor view
 * is drawn into an ARGB bitmap of its current size and written as PNG.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the app from its launcher on the video named by -Dvideo, doing only the
 * host's part, prints what the editor shows and saves a picture of it as target/editor.png.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Fails with a NullPointerException when -Dvideo is not set; a relative path resolves
        // against the working directory.
        File video = new File(System.getProperty("video")).getAbsoluteFile();
        syvitro_EditVideoActivity editor = Host.startEditor(video).get();
        Host.prepare(editor.findViewById(R.id.syvitro_videoView1), video.getPath());
        // Without this idle, views updated through queued main-thread work would be read before
        // they change.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("title: " + text(editor, R.id.syvitro_tvTitle));
        System.out.println("start field: " + text(editor, R.id.syvitro_et_start_sec));
        System.out.println("end field: " + text(editor, R.id.syvitro_et_end_sec));
        System.out.println("ghosts in the strip: "
                + ((LinearLayout) editor.findViewById(R.id.syvitro_llGhostlist)).getChildCount());

        View screen = editor.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so what the picture shows is exactly
        // what was drawn.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must already exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/editor.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/editor.png");
    }

    private static String text(syvitro_EditVideoActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }
}
