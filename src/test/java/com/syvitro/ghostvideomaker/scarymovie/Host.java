/*
 * Supplies what the device and the user would. run shells out to ffmpeg and ffprobe, and the other
 * helpers build clips, measure them, extract frames and feed the results to Robolectric's shadows.
 * startEditor goes through pickVideo and the real launcher, so the editor receives exactly the
 * extra that the launcher computes. giveFrames must come before the editor reads the file, and
 * prepare after the editor exists. waitFor alternates running the main looper and sleeping, so
 * background work and its main-thread results both move on.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the phone's part in a run of the app, computed from the real video file with Debian's
 * ffmpeg and ffprobe: what the media framework would do by itself and what the user's picker answers.
 */
final class Host {

    /**
     * Only static helpers; never instantiated.
     */
    private Host() {
    }

    /** Runs a program and returns what it printed; fails when it exits with an error. */
    static String run(String... command) throws Exception {
        // Merging stderr into the output puts ffmpeg's error text in the failure message. Reading
        // all output before waitFor keeps a talkative process from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The assertion message is the program's output, so a failing exit shows what went wrong.
        assertEquals(out, 0, process.waitFor());
        return out.trim();
    }

    /** A clip of black video with a tone, as a camera or the gallery would give. */
    static File makeClip(File dir, int seconds, String size) throws Exception {
        // Creates nested folders such as DCIM/camera; the clip is always named clip.mp4, so there
        // is one per folder.
        dir.mkdirs();
        File clip = new File(dir, "clip.mp4");
        // Black H.264 video at 10 fps with a sine tone as AAC; -shortest stops at the shorter
        // stream, so the length stays at the requested seconds.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=black:s=" + size + ":r=10:d=" + seconds,
                "-f", "lavfi", "-i", "sine=d=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", clip.getPath());
        return clip;
    }

    static int durationMs(String path) throws Exception {
        // ffprobe prints decimal seconds; e.g. "8.000000" becomes 8000 ms.
        return (int) (1000 * Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", path)));
    }

    /** The file's real frame at that second, decoded from a PNG that ffmpeg writes. */
    static Bitmap frame(String path, double seconds) throws Exception {
        File png = File.createTempFile("frame", ".png");
        // With -ss before -i, ffmpeg seeks in the input and writes the single frame at that
        // second.
        run("ffmpeg", "-v", "error", "-y", "-ss", "" + seconds, "-i", path, "-frames:v", "1", png.getPath());
        return BitmapFactory.decodeFile(png.getPath());
    }

    /** What MediaMetadataRetriever reads from the file: its first frame (asked for at 1 µs here) and,
     * for thumbnails, its size, length and middle frame. */
    static void giveFrames(String path) throws Exception {
        Bitmap frame = frame(path, 0);
        int duration = durationMs(path);
        // Both keys are in microseconds and get the same first frame; for an 8000 ms clip, the
        // middle key is 8000 * 1000 / 2 = 4000000.
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
        ShadowMediaMetadataRetriever.addFrame(path, duration * 1000L / 2, frame);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + frame.getWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + frame.getHeight());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
    }

    /** Prepares the VideoView as the phone would: its listener gets a player of the file's real length. */
    static void prepare(VideoView view, String path) throws Exception {
        int duration = durationMs(path);
        // Registers the file's real length with no preparation delay, so the player below prepares
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The VideoView's shadow reports the same length that the player gives.
        shadowOf(view).setDuration(duration);
        // The editor's listener must already be registered, so prepare only works after
        // startEditor.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
    }

    /** A finger put down at fromX, moved twice to toX and lifted. */
    static void drag(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down picks a thumb, then two moves go to toX and an up releases it.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, actions[i], i == 0 ? fromX : toX, y, 0));
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Capped at 6000 rounds of 10 ms, about 60 s plus looper time.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition met on the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The launcher's intent for the editor, once the picker has answered with the video. */
    static Intent pickVideo(File video) {
        // setup runs onCreate, which starts the picker; a file URI is returned, so the launcher
        // passes the file's own path.
        Activity launcher = Robolectric.buildActivity(syvitro_MainActivity.class).setup().get();
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens the editor from the launcher and waits for its ghost strip. */
    static ActivityController<syvitro_EditVideoActivity> startEditor(File video) throws Exception {
        ActivityController<syvitro_EditVideoActivity> editor = Robolectric.buildActivity(
                syvitro_EditVideoActivity.class, pickVideo(video)).setup();
        LinearLayout strip = editor.get().findViewById(R.id.syvitro_llGhostlist);
        waitFor(() -> strip.getChildCount() > 0);
        return editor;
    }
}
