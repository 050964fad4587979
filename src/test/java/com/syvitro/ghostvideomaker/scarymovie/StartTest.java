/*
 * Covers how the app starts. It checks the launcher's picker and hand-off and the first run's copy
 * of the ghost assets to external storage behind a progress dialog. It also checks that later runs
 * skip the copy, choosing a ghost from the strip, and the bitmap sample-size rule. Which strip
 * entry is selected is read from the first pixel of its background bitmap and compared with
 * SELECTED.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The opaque ARGB colour that the top-left background pixel of the selected strip entry must
     * have.
     */
    static final int SELECTED = 0xFFFF8C00;

    static int frameColour(LinearLayout strip, int i) {
        // Reads pixel (0, 0) of the entry's background bitmap, which holds its frame colour.
        return ((BitmapDrawable) strip.getChildAt(i).getBackground()).getBitmap().getPixel(0, 0);
    }

    static File ghostDir(Activity activity) {
        // The folder the ghosts are copied into, one subfolder per ghost.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + activity.getPackageName() + "/ghost_images");
    }

    @Test
    public void launcherPicksVideoAndOpensEditorOnItsPath() throws Exception {
        File video = Host.makeClip(tmp.newFolder("Movies"), 1, "64x36");
        Activity launcher = Robolectric.buildActivity(syvitro_MainActivity.class).setup().get();
        // Taken as a result request because the launcher starts the picker for a result.
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        assertNotNull(syvitro_Utils.face);

        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(video)));
        Intent edit = shadowOf(launcher).getNextStartedActivity();
        assertEquals(syvitro_EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(video.getPath(), edit.getStringExtra("videopath"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void firstRunCopiesGhostsOnceAndSelectsTheFirst() throws Exception {
        File video = Host.makeClip(tmp.newFolder("Movies"), 1, "64x36");
        // Only create is run, so the dialog can be seen while the copy is still going on.
        syvitro_EditVideoActivity editor = Robolectric.buildActivity(syvitro_EditVideoActivity.class,
                Host.pickVideo(video)).create().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LinearLayout strip = editor.findViewById(R.id.syvitro_llGhostlist);
        Host.waitFor(() -> strip.getChildCount() > 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File[] ghosts = ghostDir(editor).listFiles();
        // One folder per ghost in the assets, and one strip entry per folder.
        assertEquals(editor.getAssets().list("ghost").length, ghosts.length);
        assertEquals(ghosts.length, strip.getChildCount());
        assertEquals(SELECTED, frameColour(strip, 0));
        assertTrue(SELECTED != frameColour(strip, 1));
        ImageView ghost = editor.findViewById(R.id.syvitro_iv_ghost);
        // The first ghost's animation has one frame fewer than its folder has files.
        assertEquals(ghosts[0].listFiles().length - 1,
                ((AnimationDrawable) ghost.getBackground()).getNumberOfFrames());

        // A later start finds the folder, skips the copy and builds the strip at once.
        ShadowDialog.reset();
        syvitro_EditVideoActivity again = Robolectric.buildActivity(syvitro_EditVideoActivity.class,
                Host.pickVideo(video)).create().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ghosts.length, ((LinearLayout) again.findViewById(R.id.syvitro_llGhostlist)).getChildCount());
    }

    @Test
    public void choosingAGhostLoadsItsFramesAndSelectsOnlyIt() throws Exception {
        syvitro_EditVideoActivity editor = Host.startEditor(Host.makeClip(tmp.newFolder("Movies"), 1, "64x36")).get();
        LinearLayout strip = editor.findViewById(R.id.syvitro_llGhostlist);
        RelativeLayout frame = (RelativeLayout) strip.getChildAt(1);
        frame.getChildAt(0).performClick();
        // While loading, the entry holds the image plus a loading mark; it drops back to one child
        // when done.
        assertEquals("the loading mark", 2, frame.getChildCount());
        Host.waitFor(() -> frame.getChildCount() == 1);

        File[] chosen = ghostDir(editor).listFiles()[1].listFiles();
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) editor.findViewById(R.id.syvitro_iv_ghost)).getBackground();
        assertEquals(chosen.length - 1, anim.getNumberOfFrames());
        Bitmap first = ((BitmapDrawable) anim.getFrame(0)).getBitmap();
        // A pixel of the first animation frame must match the first file of the chosen folder
        // decoded directly.
        assertEquals(BitmapFactory.decodeFile(chosen[0].getPath()).getPixel(45, 80), first.getPixel(45, 80));
        assertEquals(SELECTED, frameColour(strip, 1));
        assertTrue(SELECTED != frameColour(strip, 0));
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayAtLeastTheRequestedSize() {
        // Against 640x360: halves 320x180 fail at once, giving 1; 1279x719 gives halves of
        // 639x359, also 1; 4000x720 passes at 1 (2000x360) and fails at 2 (1000x180), giving 2.
        assertEquals(1, sampleSize(640, 360));
        assertEquals(1, sampleSize(1279, 719));
        assertEquals(2, sampleSize(1280, 720));
        assertEquals(4, sampleSize(2560, 1440));
        assertEquals(2, sampleSize(4000, 720));
        assertEquals(1, sampleSize(90, 160));
    }

    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return syvitro_Utils.calculateInSampleSize(options, 640, 360);
    }
}
