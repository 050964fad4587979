/*
 * Robolectric tests open the video viewer activity with a "videopath" extra and check it through
 * its views. They cover the name and length labels, play and pause, seeking, the reset on
 * completion, the error toast, the share chooser, the removal of ghost layer files with a gallery
 * scan, and time formatting. Before each test, Host writes a clip into the "Scary Movies" folder
 * on external storage and registers frames for it. The later assertions expect that clip to be
 * named clip.mp4 and to last 3 seconds.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    /**
     * The scan test expects this folder's path among the paths passed to MediaScannerConnection.
     */
    File folder = new File(Environment.getExternalStorageDirectory(), "Scary Movies");
    File video;

    @Before
    public void makeVideo() throws Exception {
        video = Host.makeClip(folder, 3, "64x36");
        Host.giveFrames(video.getPath());
    }

    /**
     * setup() runs the activity through create, start and resume, so views are inflated and
     * listeners are set before a test touches them.
     */
    static Activity open(String path) {
        return Robolectric.buildActivity(syvitro_VideoViewActivity.class,
                new Intent().putExtra("videopath", path)).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void viewerShowsPlaysSeeksAndResets() throws Exception {
        Activity viewer = open(video.getPath());
        VideoView player = viewer.findViewById(R.id.syvitro_vvScreen);
        ImageView thumbnail = viewer.findViewById(R.id.syvitro_ivScreen);
        View play = viewer.findViewById(R.id.syvitro_btnPlayVideo);
        SeekBar seek = viewer.findViewById(R.id.syvitro_sbVideo);
        Host.prepare(player, video.getPath());
        // The thumbnail is filled asynchronously, so the test polls until a drawable appears.
        Host.waitFor(() -> thumbnail.getDrawable() != null);
        assertEquals("clip.mp4", text(viewer, R.id.syvitro_tvVideoNAme));
        assertEquals("00:03", text(viewer, R.id.syvitro_tvEndVideo));

        // Playing hides both the play button and the thumbnail; a tap on the frame layout pauses
        // and shows the button again.
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.GONE, thumbnail.getVisibility());
        viewer.findViewById(R.id.syvitro_flVideoView).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());

        // A tap at 70% of the width must land past 1000 ms. The player is seeked to the same
        // position and stays paused. The start label is checked as "00:0" plus whole seconds,
        // which holds only because the clip is under 10 seconds.
        Host.drag(seek, seek.getWidth() * 0.7f, seek.getWidth() * 0.7f);
        assertTrue(seek.getProgress() > 1000);
        assertEquals(seek.getProgress(), player.getCurrentPosition());
        assertEquals("00:0" + seek.getProgress() / 1000, text(viewer, R.id.syvitro_tvStartVideo));
        assertFalse(player.isPlaying());

        // Completion puts the bar and the start label back to zero and shows the thumbnail and
        // play button again.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertEquals(0, seek.getProgress());
        assertEquals("00:00", text(viewer, R.id.syvitro_tvStartVideo));
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());

        // The toast text must match this exact string.
        shadowOf(player).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Video Player Not Supproting", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingFileLeavesTheNameEmpty() {
        // A path to a file that does not exist still opens the viewer, with an empty name label.
        assertEquals("", text(open(new File(folder, "gone.mkv").getPath()), R.id.syvitro_tvVideoNAme));
    }

    @Test
    public void shareSendsTheVideoThroughAChooser() throws Exception {
        Activity viewer = open(video.getPath());
        VideoView player = viewer.findViewById(R.id.syvitro_vvScreen);
        Host.prepare(player, video.getPath());
        // Playback is started first, so the test can check that sharing pauses it.
        viewer.findViewById(R.id.syvitro_btnPlayVideo).performClick();
        viewer.findViewById(R.id.syvitro_btnShareAll).performClick();
        assertFalse(player.isPlaying());

        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Video", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("file:///" + video.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openingDeletesTheGhostLayersAndScansForTheGallery() throws Exception {
        // The ghost layer images live in the app's own folder under Android/data on external
        // storage.
        File layers = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/tmp_ghost");
        layers.mkdirs();
        File layer = new File(layers, "01.png");
        assertTrue(layer.createNewFile());

        open(video.getPath());
        // The layer is deleted off the main thread, so the test polls until it is gone.
        Host.waitFor(() -> !layer.exists());
        // The first broadcast must be a scan request for the video file itself.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(video), scan.getData());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(folder.getPath()));
    }

    @Test
    public void timesAreMinutesAndSecondsWithoutHours() {
        // Milliseconds are truncated to whole seconds: 999 gives 00:00, 125000 gives 2 min 5 s,
        // and 3725000 gives 62:05 because minutes are never folded into hours.
        assertEquals("00:00", syvitro_VideoViewActivity.formatTimeUnit(999));
        assertEquals("02:05", syvitro_VideoViewActivity.formatTimeUnit(125000));
        assertEquals("62:05", syvitro_VideoViewActivity.formatTimeUnit(3725000));
    }
}
