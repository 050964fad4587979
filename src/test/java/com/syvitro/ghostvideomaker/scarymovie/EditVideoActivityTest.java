/*
 * Opens the editor from the launcher on a 30 s clip, then drives its views as a user would. The
 * tests check the slice bar and its labels, the length field, preview playback with the ghost's
 * visibility window, play refused while a ghost loads, and back. Time moves only when the main
 * looper is run, as playTo does. Checks made right after a click therefore see only what the click
 * changed directly.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled in by openEditor before every test.
     */
    syvitro_EditVideoActivity editor;
    VideoView video;
    syvitro_VideoSliceSeekBar bar;
    EditText end;
    View play;
    View ghost;

    // The editor opened from the launcher on a 30 s clip, prepared as the phone would.
    @Before
    public void openEditor() throws Exception {
        File clip = Host.makeClip(tmp.newFolder("Movies"), 30, "64x36");
        editor = Host.startEditor(clip).get();
        video = editor.findViewById(R.id.syvitro_videoView1);
        bar = editor.findViewById(R.id.syvitro_seek_bar);
        end = editor.findViewById(R.id.syvitro_et_end_sec);
        play = editor.findViewById(R.id.syvitro_buttonply);
        ghost = editor.findViewById(R.id.syvitro_iv_ghost);
        // Called last, once the views are found; it hands the editor a 30000 ms player, which is
        // the length that the first test's 30000 check depends on.
        Host.prepare(video, clip.getPath());
    }

    private void playTo(int position) {
        // Seeking alone changes nothing visible; 50 ms of looper time lets what the editor queued
        // react to the new position.
        video.seekTo(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void draggingTheLeftThumbSeeksAndShowsTheStart() {
        assertEquals("the slice starts as the whole video", 30000, bar.getRightProgress());
        // Drags from the left thumb's pixel to the pixel for 5000 ms. Pixels are truncated to int,
        // so the landed value can differ from 5000 by a few pixels' worth of milliseconds, hence
        // the 300 ms tolerance.
        Host.drag(bar, bar.calculateCorrds(0), bar.calculateCorrds(5000));

        int left = bar.getLeftProgress();
        assertEquals(5000, left, 300);
        // The video is sought to exactly the thumb's value, not a rounded one.
        assertEquals(left, video.getCurrentPosition());
        // Whole seconds by integer division, e.g. 5120 ms shows as "5".
        String seconds = "" + left / 1000;
        assertEquals(seconds, ((TextView) editor.findViewById(R.id.syvitro_et_start_sec)).getText().toString());
        assertEquals(seconds, ((TextView) editor.findViewById(R.id.syvitro_left_pointer)).getText().toString());
        assertEquals("30", ((TextView) editor.findViewById(R.id.syvitro_right_pointer)).getText().toString());
        // Before the first play the end field goes back to 15, and the right thumb 15 s past the left.
        assertEquals("15", end.getText().toString());
        // E.g. a left thumb at 5000 puts the right one at 20000.
        assertEquals(left + 15000, bar.getRightProgress());
    }

    @Test
    public void theEndFieldTakesUpTo15AndRefusesMoreThanTheVideo() {
        end.setText("10");
        // exportDur follows the field as it is typed.
        assertEquals(10, editor.exportDur);
        end.setText("40");
        // 40 exceeds the 30 s video, so a toast names the maximum and exportDur keeps 10; the
        // non-number "ten" is ignored the same way.
        assertEquals("Max duration 30 allowed", ShadowToast.getTextOfLatestToast());
        assertEquals(10, editor.exportDur);
        end.setText("ten");
        assertEquals(10, editor.exportDur);
        end.setText("20");
        assertEquals(20, editor.exportDur);

        // A cleared field previews the length last taken.
        end.setText("");
        // An empty field does not reset the length: the preview still uses 20 s.
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(20000, bar.getRightProgress());
    }

    @Test
    public void playPreviewsTheSliceWithTheGhostInItsWindow() {
        end.setText("10");
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        assertTrue(((AnimationDrawable) ghost.getBackground()).isRunning());
        // With the left thumb at 0, the right one moves to 10 s.
        assertEquals(10000, bar.getRightProgress());

        // The window is (2 s, 2 s + 10 / 2 s) from the left thumb, both ends left out.
        playTo(2000);
        assertEquals(View.INVISIBLE, ghost.getVisibility());
        playTo(2050);
        assertEquals(View.VISIBLE, ghost.getVisibility());
        playTo(7000);
        assertEquals(View.INVISIBLE, ghost.getVisibility());

        // Reaching the right thumb ends the preview and brings the play button back.
        playTo(10000);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        assertTrue(video.isPlaying());
        long now = SystemClock.uptimeMillis();
        // A down touch on the video pauses the preview and shows play again.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void playWaitsWhileAGhostLoads() throws Exception {
        LinearLayout strip = editor.findViewById(R.id.syvitro_llGhostlist);
        ((RelativeLayout) strip.getChildAt(1)).getChildAt(0).performClick();
        // Only sleeps, without running the main looper, so the load's main-thread part has not run
        // when play is tapped; the loop gives up after about 5 s.
        for (int i = 0; i < 500 && !editor.isGhostLoading; i++)
            Thread.sleep(10);

        play.performClick();
        assertEquals("Please play after Ghost Loading", ShadowToast.getTextOfLatestToast());
        assertFalse(video.isPlaying());
    }

    @Test
    public void backPausesThePreviewAndCancels() {
        play.performClick();
        // Back during playback must stop it before finishing with a cancelled result.
        editor.onBackPressed();
        assertFalse(video.isPlaying());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }
}
