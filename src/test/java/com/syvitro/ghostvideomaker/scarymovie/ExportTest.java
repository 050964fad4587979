/*
 * Runs the editor's Done export end to end on real clips. Each test makes a clip with ffmpeg and
 * registers its frames and metadata for the retriever before opening the editor. done() types the
 * length, taps Done and waits for the viewer intent. It then checks the output path and measures
 * its length with ffprobe. Frames pulled back out with ffmpeg show where the ghost lands and how
 * the video is oriented.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Types in the end field, taps Done and returns the video, `seconds` long, that the viewer is
     * opened on.
     */
    static String done(Activity editor, String typed, int seconds) throws Exception {
        ((EditText) editor.findViewById(R.id.syvitro_et_end_sec)).setText(typed);
        editor.findViewById(R.id.syvitro_btnDone).performClick();
        // A dialog must be showing right after the tap, while the export runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Runs the main looper for up to about 60 s until the viewer is started.
        Host.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Intent viewer = shadowOf(editor).getNextStartedActivity();
        assertEquals(syvitro_VideoViewActivity.class.getName(), viewer.getComponent().getClassName());
        String path = viewer.getStringExtra("videopath");
        // The output goes under external storage in "Scary Movies", named Scary- followed by
        // digits and underscores, with the .mkv extension.
        assertTrue(path, path.matches(Environment.getExternalStorageDirectory()
                + "/Scary Movies/Scary-[0-9_]+\\.mkv"));
        // The measured length must be within 0.3 s of the expected seconds.
        assertEquals(seconds, Host.durationMs(path) / 1000.0, 0.3);
        return path;
    }

    // The layers put the ghost at (80, 30) to (260, 350); this is a point inside every frame.
    static int ghostPoint(Bitmap frame) {
        // (170, 190) lies inside the ghost box: 170 is between 80 and 260, and 190 between 30 and
        // 350. The clip is black, so a low green means no ghost there.
        return Color.green(frame.getPixel(170, 190));
    }

    @Test
    public void doneOverlaysTheGhostInItsWindowAndOpensTheViewer() throws Exception {
        File clip = Host.makeClip(tmp.newFolder("Movies"), 8, "640x360");
        Host.giveFrames(clip.getPath());
        syvitro_EditVideoActivity editor = Host.startEditor(clip).get();

        String video = done(editor, "6", 6);

        // The layer written for the first frame must be as wide as the 640 px clip.
        File layer = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + editor.getPackageName() + "/tmp_ghost/01.png");
        assertEquals(640, BitmapFactory.decodeFile(layer.getPath()).getWidth());
        // 6 s shows the ghost from 2 s to 6 / 2 + 2 = 5 s.
        assertTrue(ghostPoint(Host.frame(video, 1)) < 40);
        assertTrue(ghostPoint(Host.frame(video, 3.5)) > 180);
        assertTrue(ghostPoint(Host.frame(video, 5.5)) < 40);
    }

    @Test
    public void aWideCameraVideoIsTurnedUpright() throws Exception {
        // A clip under DCIM/camera, 640x360, must come out as 360x640.
        File clip = Host.makeClip(tmp.newFolder("DCIM", "camera"), 3, "640x360");
        Host.giveFrames(clip.getPath());
        Bitmap frame = Host.frame(done(Host.startEditor(clip).get(), "3", 3), 0);
        assertEquals(360, frame.getWidth());
        assertEquals(640, frame.getHeight());
    }

    @Test
    public void doneExportsTheSameVideoAfterAConfigurationChange() throws Exception {
        File clip = Host.makeClip(tmp.newFolder("Movies"), 3, "640x360");
        Host.giveFrames(clip.getPath());
        ActivityController<syvitro_EditVideoActivity> editor = Host.startEditor(clip);
        // Recreating the activity stands in for a rotation; the export must still produce the 3 s
        // file.
        editor.recreate();
        done(editor.get(), "3", 3);
    }

    @Test
    public void doneWithAClearedEndFieldExportsTheLengthLastTaken() throws Exception {
        File clip = Host.makeClip(tmp.newFolder("Movies"), 4, "640x360");
        Host.giveFrames(clip.getPath());
        syvitro_EditVideoActivity editor = Host.startEditor(clip).get();
        ((EditText) editor.findViewById(R.id.syvitro_et_end_sec)).setText("2");
        done(editor, "", 2);
    }
}
