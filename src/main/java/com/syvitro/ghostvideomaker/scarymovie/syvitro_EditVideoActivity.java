/*
 * Overlays a looping ghost animation on a chosen stretch of a video and exports the result through
 * ffmpeg. Ghost folders live on external storage, copied from the assets on first run, each
 * holding animation frames and an images.png thumbnail; onCreate loads the first folder and builds
 * a tappable thumbnail row, and a tap loads another folder in the background. initVideoView wires
 * the slice seek bar and the play button once the video is prepared, and playback runs
 * StateObserver, which polls every 50 ms to show the ghost only inside its time window and to
 * pause at the right thumb. Done runs ProcessVideoToImage, which writes padded overlay frames to a
 * temp folder, calls ffmpeg, opens the result in syvitro_VideoViewActivity and ends the process.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.syvitro.ghostvideomaker.scarymovie.syvitro_VideoSliceSeekBar.SeekBarChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import scary.movie.maker.ffscmd;

/**
 * Screen for picking a ghost, a start point and a length, then previewing and exporting. animGhost
 * is the current ghost animation shared by preview, tap and pause paths; vStart, imgStart and
 * imgEnd drive the preview window; exportDur and the end field give the export length.
 */
@SuppressLint("HandlerLeak")
public class syvitro_EditVideoActivity extends Activity {

    /**
     * ghostPath is the folder of ghost subfolders; curGhostPath is the selected subfolder, whose
     * files copyTempFile turns into overlay frames.
     */
    private String ghostPath, curGhostPath;
    /**
     * Holds the padded PNG frames ffmpeg reads as its second input; each export overwrites files
     * of the same name.
     */
    private String tempGhostPath;
    private String ghostDirName = "ghost_images";
    private String tempDirName = "tmp_ghost";
    /**
     * True while playback was started with the play button; the video touch listener and
     * StateObserver clear it when they pause.
     */
    Boolean plypush = false;
    Context context;
    LinearLayout llGhostList;
    ImageView ivGhost;
    /**
     * Side of each thumbnail frame in px, set by initHSView; the loading spinner is half of it.
     */
    int thumbSize;
    View videoControlBtn;
    ProgressDialog pd = null;
    AnimationDrawable animGhost, mDrawable;
    /**
     * Set while a tapped ghost's frames load; the play button refuses to start until it clears.
     */
    boolean isGhostLoading;
    EditText etStart, etEnd;
    Button btnDone;
    String videoPath = "";
    /**
     * Milliseconds: vStart and vEnd are the slice thumbs at play time, imgStart and imgEnd bound
     * the ghost window as offsets from vStart.
     */
    int vStart, vEnd, imgStart, imgEnd;
    private VideoView videoView;
    MediaPlayer mPlayer;
    private TextView textViewLeft;
    private TextView textViewRight;
    syvitro_VideoSliceSeekBar videoSliceSeekBar;
    private syvitro_VideoPlayerState videoPlayerState = new syvitro_VideoPlayerState();
    Typeface face = syvitro_Utils.face;

    /**
     * Listener shared by every thumbnail; the tag set by initHSView is the index of the ghost
     * folder in ghostPath's listing.
     */
    private OnClickListener onclickGhost = new OnClickListener() {
        File ghostDir;
        File[] paths;
        int wid;

        @Override
        public void onClick(View v) {

            // The index maps to the right folder only if listFiles returns the same order as when
            // initHSView built the row.
            final int position = Integer.parseInt("" + v.getTag());
            ghostDir = new File(ghostPath);
            paths = ghostDir.listFiles();

            // curGhostPath changes at tap time, so an export started before loading finishes
            // already uses the new ghost's files.
            curGhostPath = paths[position].getAbsolutePath();

            // A fresh, empty drawable replaces the old one at once; isGhostLoading, set in
            // onPreExecute, keeps the play button from starting it until frames are attached.
            animGhost = new AnimationDrawable();

            wid = (int) getResources().getDimension(
                    R.dimen.cut_video_width);

            final ImageView thumbView = new ImageView(getApplicationContext());
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                    thumbSize / 2, thumbSize / 2);
            layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
            thumbView.setLayoutParams(layoutParams1);

            // Spinner shown inside the tapped frame until its frames are loaded.
            thumbView.setImageResource(R.drawable.syvitro_loading_drawable);

            new AsyncTask<Void, Void, Void>() {
                // This tap's own drawable: a later tap fills and attaches only its own.
                AnimationDrawable anim = animGhost;

                @Override
                protected Void doInBackground(Void... params) {

                    File ghostDir = new File(ghostPath);
                    File[] ghostPaths = ghostDir.listFiles();
                    File[] gPaths = ghostPaths[position].listFiles();

                    // Every entry of the listing but the last becomes a 200 ms frame, i.e. 5
                    // frames per second, the same rate the export gives ffmpeg with -r 1/0.2.
                    for (int i = 0; i < gPaths.length - 1; i++) {
                        anim.addFrame(
                                new BitmapDrawable(getResources(), gPaths[i]
                                        .getAbsolutePath()), 200);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // If taps overlap, whichever task finishes last decides which ghost is shown
                    // and played.
                    animGhost = anim;
                    ((RelativeLayout) llGhostList.getChildAt(position))
                            .removeView(thumbView);
                    animGhost.setOneShot(false); // Loop the animation
                    ivGhost.setBackgroundDrawable(animGhost); // Set the animation
                    // A ghost picked mid-playback starts animating at once; otherwise it waits for
                    // the play button.
                    if (videoView.isPlaying())
                        animGhost.start();
                    int childCount = llGhostList.getChildCount();
                    // Only the tapped frame gets the selected background; all others are reset.
                    for (int i = 0; i < childCount; i++) {
                        if (i == position)
                            llGhostList.getChildAt(i)
                                    .setBackgroundResource(R.drawable.syvitro_ghost_frame_bg_selected);
                        else
                            llGhostList.getChildAt(i)
                                    .setBackgroundResource(R.drawable.syvitro_ghost_frame_bg);
                    }
                    // Cleared last, after the drawable is attached, so the play button accepts
                    // taps again only once the new ghost is in place.
                    isGhostLoading = false;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    isGhostLoading = true;
                    ((RelativeLayout) llGhostList.getChildAt(position))
                            .addView(thumbView);
                }

            }.execute();

        }
    };

    boolean fromVideoPlay;
    String startTime = "00";
    String endTime = "";
    String maxTime = "";
    /**
     * Done starts the export task.
     */
    OnClickListener onclickdone = new OnClickListener() {

        @Override
        public void onClick(View v) {
            new ProcessVideoToImage().execute();
        }
    };

    /**
     * Builds one framed thumbnail per entry of ghostPath, each showing that folder's images.png
     * and tagged with its index for onclickGhost.
     */
    private void initHSView() {

        File ghostDir = new File(ghostPath);
        File[] paths = ghostDir.listFiles();

        int hsSize = (int) getResources().getDimension(R.dimen.hsSize);
        this.thumbSize = hsSize;
        int padding = (int) getResources().getDimension(R.dimen.hs_padding);
        int margin = (int) getResources().getDimension(
                R.dimen.reverse_selmusic_margintop);
        int count = paths.length;

        for (int i = 0; i < count; i++) {

            Bitmap bmpLogo = BitmapFactory.decodeFile(paths[i].getAbsolutePath()
                    + "/images.png");

            RelativeLayout rlFrame = new RelativeLayout(getApplicationContext());
            rlFrame.setPadding(padding, padding, padding, padding);
            rlFrame.setBackgroundResource(R.drawable.syvitro_ghost_frame_bg);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    hsSize, hsSize);
            // Horizontal margins are full, vertical ones halved.
            layoutParams.setMargins(margin, margin / 2, margin, margin / 2);
            rlFrame.setLayoutParams(layoutParams);
            rlFrame.setGravity(Gravity.CENTER);

            ImageView ivFrame = new ImageView(getApplicationContext());
            ivFrame.setImageBitmap(bmpLogo);
            ivFrame.setTag(i);
            ivFrame.setOnClickListener(onclickGhost);

            rlFrame.addView(ivFrame);

            llGhostList.addView(rlFrame);
        }
        // Marks the first thumbnail selected, matching paths[0], which both callers load as the
        // starting ghost before calling this.
        llGhostList.getChildAt(0)
                .setBackgroundResource(R.drawable.syvitro_ghost_frame_bg_selected);
    }

    // Whole seconds of the given milliseconds
    public static String getTimeForTrackFormat(int timeInMills, boolean areMillisShown) {
        // Integer division truncates, so 15999 ms gives "15" and 999 ms gives "0".
        int seconds = timeInMills / 1000;
        return "" + seconds;
    }

    /**
     * Must run after videoView, the seek bar and the play button are found; everything that needs
     * the duration waits for onPrepared.
     */
    private void initVideoView() {
        videoView.setVideoPath(videoPlayerState.getFilename());
        videoView.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer player) {

                videoSliceSeekBar
                        .setSeekBarChangeListener(new SeekBarChangeListener() {
                            @Override
                            public void SeekBarValueChanged(int leftThumb, int rightThumb) {
                                mPlayer = player;
                                // Only a left-thumb drag seeks the video, so the shown frame
                                // follows the chosen start.
                                if (videoSliceSeekBar.getSelectedThumb()
                                        == syvitro_VideoSliceSeekBar.SELECT_THUMB_LEFT) {
                                    videoView.seekTo(videoSliceSeekBar
                                            .getLeftProgress());
                                }
                                textViewLeft.setText(getTimeForTrackFormat(leftThumb, true));
                                textViewRight.setText(maxTime);
                                startTime = getTimeForTrackFormat(leftThumb, true);
                                videoPlayerState
                                        .setStart(videoSliceSeekBar
                                                .calculateCorrds(leftThumb));
                                // endTime briefly holds start + 15 s but is overwritten with
                                // maxTime below; the player state's stop keeps the 15 s span.
                                endTime = getTimeForTrackFormat(leftThumb + 15000, true);
                                videoPlayerState
                                        .setStop(videoSliceSeekBar
                                                .calculateCorrds(leftThumb + 15000));
                                etStart.setText(startTime);
                                int maxEndDur = Integer.parseInt(maxTime);
                                int eDur = Integer.parseInt(endTime);
                                // endTime becomes the whole video length in seconds again, the cap
                                // durWatcher checks typed lengths against.
                                endTime = "" + maxEndDur;

                                // exportDur is -1 only until the end field has held an accepted
                                // number.
                                if (exportDur != -1) {
                                    // fromVideoPlay becomes true on the first play-button tap and
                                    // stays true, so only drags before any play reset the length
                                    // to 15.
                                    if (fromVideoPlay == false) {
                                        // setText runs durWatcher at once, so exportDur is 15 when
                                        // the right thumb is placed: a left thumb at 4000 puts the
                                        // right one at 19000.
                                        etEnd.setText("15");
                                        fromVideoPlay = false;
                                    }
                                    videoSliceSeekBar
                                            .setRightProgress(exportDur * 1000 + leftThumb);
                                } else {
                                    // Fills the end field with the full length; durWatcher accepts
                                    // it, since it does not exceed endTime, so exportDur stops
                                    // being -1.
                                    etEnd.setText(endTime);
                                    videoSliceSeekBar
                                            .setRightProgress(Integer.parseInt(endTime) * 1000
                                                    + leftThumb);
                                }
                            }
                        });

                // Whole seconds of the duration, also the starting endTime.
                maxTime = getTimeForTrackFormat(player.getDuration(), true);
                endTime = maxTime;
                // The seek bar works in milliseconds, from 0 to the duration, with the thumbs
                // starting at both ends.
                videoSliceSeekBar.setMaxValue(player.getDuration());
                videoSliceSeekBar.setLeftProgress(0);
                videoSliceSeekBar.setRightProgress(player.getDuration());
                videoSliceSeekBar.setProgress(0, Integer.parseInt(endTime) * 1000);
                videoView.seekTo(100);
                // The play button does nothing before preparation, since its listener is only set
                // here.
                videoControlBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fromVideoPlay = true;

                        // While a ghost's frames load, the tap only shows a toast.
                        if (isGhostLoading)
                            Toast.makeText(syvitro_EditVideoActivity.this,
                                    "Please play after Ghost Loading", Toast.LENGTH_SHORT).show();
                        else {
                            // plypush tracks the button's own toggle; performVideoViewClick
                            // decides play or pause from the video's actual state.
                            if (!plypush) {
                                animGhost.start();
                                videoControlBtn.setVisibility(View.GONE);
                                plypush = true;
                            } else {
                                videoControlBtn.setVisibility(View.VISIBLE);
                                plypush = false;
                            }
                            performVideoViewClick();
                        }

                    }
                });

            }
        });
    }

    /**
     * Toggles the preview: pausing unlocks the slice and removes the position thumb; starting
     * recomputes the slice from the end field, seeks to the left thumb, starts video and ghost and
     * begins polling.
     */
    private void performVideoViewClick() {
        if (videoView.isPlaying()) {
            videoView.pause();
            animGhost.stop();
            videoSliceSeekBar.setSliceBlocked(false);
            videoSliceSeekBar.removeVideoStatusThumb();
        } else {

            vStart = videoSliceSeekBar.getLeftProgress();
            // endTime now holds the end field's length, so durWatcher caps against it until the
            // seek bar listener resets it to maxTime.
            endTime = "" + endFieldSeconds();
            // e.g. vStart 4000 and exportDur 10 put the right thumb at 14000.
            if (exportDur != -1)
                videoSliceSeekBar.setRightProgress(exportDur * 1000 + vStart);
            else
                videoSliceSeekBar.setRightProgress(Integer.parseInt(endTime)
                        * 1000 + vStart);

            vEnd = videoSliceSeekBar.getRightProgress();
            imgStart = 2000;

            // Preview ghost window in milliseconds, relative to vStart: from 2000 to 2000 + (end /
            // 2) * 1000. For an end of 15 that is 2000 to 9000, matching the ffmpeg enable range
            // of 2 to 9 s.
            imgEnd = imgStart + (endFieldSeconds() / 2) * 1000;
            Log.e("main", "imgStart: " + imgStart + "    IMgEnd: " + imgEnd + "   ExportDur: " + exportDur);

            videoSliceSeekBar.notifySeekBarValueChanged();
            videoView.seekTo(videoSliceSeekBar.getLeftProgress());
            videoView.start();
            animGhost.start();
            videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar
                    .getLeftProgress());
            // Starts the 50 ms polling that shows or hides the ghost and stops at the right thumb.
            videoStateObserver.startVideoProgressObserving();
        }
    }

    /**
     * The end field in whole seconds. A cleared or non-numeric field gives the length last accepted
     * from it, or its starting 15 before any was accepted.
     */
    private int endFieldSeconds() {
        try {
            return Integer.parseInt(etEnd.getText().toString());
        } catch (NumberFormatException e) {
            return exportDur != -1 ? exportDur : 15;
        }
    }

    private StateObserver videoStateObserver = new StateObserver();
    /**
     * Export length in seconds, read by endFieldSeconds and the slice placement; -1 until the end
     * field has held an accepted number.
     */
    int exportDur = -1;
    /**
     * Keeps exportDur in step with the end field on every edit, including the setText calls this
     * class makes.
     */
    TextWatcher durWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Empty or non-numeric text throws here and leaves exportDur unchanged.
                Integer text = Integer.parseInt("" + s);
                Log.e("Inside onTextChanged......Value of text", "" + text);
                // Up to 15 is always accepted; above that only up to endTime. With endTime "40",
                // 30 is taken and 50 shows the toast and keeps the old value.
                if (text > 15) {
                    // Before the video is prepared endTime is "", so this parse throws and a
                    // length above 15 is ignored.
                    if (text > Integer.parseInt(endTime)) {
                        Toast.makeText(syvitro_EditVideoActivity.this,
                                "Max duration " + endTime + " allowed",
                                Toast.LENGTH_SHORT).show();
                    } else
                        exportDur = text;
                }
                else
                	exportDur = text;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onBackPressed() {
        // Pauses the video and its ghost together before returning RESULT_CANCELED to the caller.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            animGhost.stop();
        }
        this.setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.syvitro_edit_video_layout);

        // Both folders sit under the app's folder on external storage.
        ghostPath = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/" + ghostDirName;
        tempGhostPath = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/"
                + tempDirName;

        File ghostFolder = new File(ghostPath);

        File tempGhostFolder = new File(tempGhostPath);

        llGhostList = (LinearLayout) findViewById(R.id.syvitro_llGhostlist);

        // The temp folder must exist before copyTempFile writes overlays into it.
        if (!tempGhostFolder.exists())
            tempGhostFolder.mkdirs();

        // An existing ghost folder means the assets were copied before; its first subfolder is
        // loaded here on the main thread and the row built at once.
        if (ghostFolder.exists()) {
            ivGhost = (ImageView) findViewById(R.id.syvitro_iv_ghost);

            animGhost = new AnimationDrawable();

            File ghostDir = new File(ghostPath);
            File[] paths = ghostDir.listFiles();

            File[] gPaths = paths[0].listFiles();
            curGhostPath = paths[0].getAbsolutePath();

            // Same frame rule as a tap: all listing entries but the last, 200 ms each.
            for (int i = 0; i < gPaths.length - 1; i++) {
                animGhost.addFrame(
                        new BitmapDrawable(getResources(), gPaths[i]
                                .getAbsolutePath()), 200);
            }

            animGhost.setOneShot(false); // Loop the animation
            // Left stopped; it starts with playback.
            animGhost.stop();
            ivGhost.setBackgroundDrawable(animGhost); // Set the animation

            initHSView();
        } else {
            // First run: the copy task fills the folder in the background and does the loading and
            // row-building in its onPostExecute.
            ghostFolder.mkdirs();
            new copy_from_assetsToSdcard().execute();
        }

        context = this;

        etStart = (EditText) findViewById(R.id.syvitro_et_start_sec);
        etEnd = (EditText) findViewById(R.id.syvitro_et_end_sec);
        // Attached before the seek bar listener's setText calls, so those updates also reach
        // exportDur.
        etEnd.addTextChangedListener(durWatcher);
        btnDone = (Button) findViewById(R.id.syvitro_btnDone);
        btnDone.setOnClickListener(onclickdone);

        textViewLeft = (TextView) findViewById(R.id.syvitro_left_pointer);
        textViewRight = (TextView) findViewById(R.id.syvitro_right_pointer);

        TextView tvTitle = (TextView) findViewById(R.id.syvitro_tvTitle);
        TextView tvTime = (TextView) findViewById(R.id.syvitro_textView1);
        TextView tvEndTime = (TextView) findViewById(R.id.syvitro_textView2);

        etStart.setTypeface(face);
        etEnd.setTypeface(face);
        tvTime.setTypeface(face);
        tvEndTime.setTypeface(face);
        tvTitle.setTypeface(face);
        textViewLeft.setTypeface(face);
        textViewRight.setTypeface(face);

        videoControlBtn = findViewById(R.id.syvitro_buttonply);
        videoSliceSeekBar = (syvitro_VideoSliceSeekBar) findViewById(R.id.syvitro_seek_bar);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // After a configuration change the retained player state supplies the file name instead of
        // the intent.
        Object retained = getLastNonConfigurationInstance();
        if (retained != null) {
            videoPlayerState = (syvitro_VideoPlayerState) retained;
            videoPath = videoPlayerState.getFilename();
        } else {
            // Fresh start: the caller's "videopath" extra names the video.
            videoPath = getIntent().getExtras().getString("videopath");
            videoPlayerState.setFilename(videoPath);
        }

        videoView = (VideoView) findViewById(R.id.syvitro_videoView1);

        // Touching the video pauses a button-started preview and brings the button back; returning
        // true consumes every touch on the view.
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (plypush) {
                    videoView.pause();
                    animGhost.stop();
                    plypush = false;
                    videoControlBtn.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        // Called last, after every view it uses is assigned.
        initVideoView();

    }

    /**
     * Hands the player state to the next instance, which reads it in onCreate through
     * getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return videoPlayerState;
    }

    /**
     * Polls playback on the main thread through its own message queue.
     */
    @SuppressLint("HandlerLeak")
    private class StateObserver extends Handler {
        /**
         * True while a poll message is pending, so repeated starts don't create parallel polling
         * chains.
         */
        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        /**
         * Sends a message only if none is pending; observerWork calls it again 50 ms after each
         * poll.
         */
        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so the reposted observerWork can queue the next poll.
            alreadyStarted = false;

            int mRightProgress = videoSliceSeekBar.getRightProgress();
            videoSliceSeekBar.videoPlayingProgress(videoView
                    .getCurrentPosition());
            // Polling continues only while playing and short of the right thumb; otherwise the
            // chain ends.
            if (videoView.isPlaying()
                    && videoView.getCurrentPosition() < mRightProgress) {

                // The ghost is visible only inside (vStart + imgStart, vStart + imgEnd), with both
                // ends excluded, and hidden outside it.
                if (videoView.getCurrentPosition() > (vStart + imgStart)
                        && videoView.getCurrentPosition() < (vStart + imgEnd)) {
                    // e.g. vStart 4000 with an end of 15 gives imgEnd 9000, so the ghost shows for
                    // positions between 6000 and 13000 ms.
                    ivGhost.setVisibility(View.VISIBLE);
                } else
                    ivGhost.setVisibility(View.INVISIBLE);
                postDelayed(observerWork, 50);
            } else {
                // Reaching the right thumb pauses video and ghost and restores the play button, as
                // a tap would.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    animGhost.stop();
                    videoControlBtn.setVisibility(View.VISIBLE);
                    plypush = false;
                }
                // Also runs when the video was paused elsewhere, which ends the chain.
                videoSliceSeekBar.setSliceBlocked(false);
                videoSliceSeekBar.removeVideoStatusThumb();
            }
        }
    }

    /**
     * Export: dialog and inputs on the main thread, overlay frames and ffmpeg in the background,
     * then hand-off to the viewer.
     */
    private class ProcessVideoToImage extends AsyncTask<Void, Void, Boolean> {

        /**
         * Output file path, set in doInBackground and read in onPostExecute.
         */
        String destPath;
        /**
         * Both in whole seconds.
         */
        int start = 0;
        int duration = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Assigned to the activity field pd, which onPostExecute dismisses.
            pd = new ProgressDialog(syvitro_EditVideoActivity.this);

            LayoutInflater mInflater = getLayoutInflater();
            View mView = mInflater.inflate(R.layout.syvitro_progress_dialog,
                    null);
            pd.show();
            pd.setContentView(mView);

            pd.setCancelable(false);
            ImageView iv = (ImageView) mView
                    .findViewById(R.id.syvitro_imageView1);
            // The layout's image must hold an AnimationDrawable, or this cast fails.
            mDrawable = (AnimationDrawable) iv.getDrawable();
            TextView tv_p = (TextView) mView.findViewById(R.id.syvitro_textView1);
            tv_p.setTypeface(face);
            mDrawable.start();

            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
                animGhost.stop();

            }
            // Read on the main thread before background work; a left thumb at 4500 ms starts the
            // export at 4 s.
            start = videoSliceSeekBar.getLeftProgress() / 1000;
            // Same value the preview uses, so the export length matches the previewed slice.
            duration = endFieldSeconds();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Log.e("main", "start: " + start + "  duration : " + duration);

            Calendar c = Calendar.getInstance();

            // The file name carries the time to the second; -y lets ffmpeg overwrite a file of
            // that name.
            SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String formattedDate = df.format(c.getTime());
            String fileName = "Scary-" + formattedDate + ".mkv";

            File saveVideo = new File(Environment.getExternalStorageDirectory()
                    + "/Scary Movies");

            if (!saveVideo.exists())
                saveVideo.mkdirs();

            // Only the frame's size is used, to choose rotation for camera videos.
            MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
            mRetriever.setDataSource(videoPath);

            destPath = saveVideo.getAbsolutePath() + "/" + fileName;
            // With no time given, a representative frame is returned.
            Bitmap bt = mRetriever.getFrameAtTime();
            try {
                mRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int w = bt.getWidth();
            int h = bt.getHeight();

            Log.e("main", "Wi: " + w + "    Hei: " + h);
            // Overlay frames must be written before ffmpeg reads tempGhostPath.
            copyTempFile(w, h);

            Log.e("main", "COPIED");

            // Only paths containing "camera" are checked for rotation.
            if (videoPath.contains("camera")) {
                // Frames wider than tall are rotated before the overlay
                if (w > h) {
                    // transpose=1 turns the source 90° clockwise before the ghost goes on it; all
                    // other arguments match the other commands.
                    ffscmd.ffmpeg("ffmpeg",
                            "-y",
                            "-ss",
                            start + "",
                            "-t",
                            duration + "",
                            "-i",
                            videoPath,
                            "-r",
                            "1/0.2",
                            "-loop",
                            "1",
                            "-i",
                            tempGhostPath + "/%02d.png",
                            "-filter_complex",
                            "[0:v] transpose=1 [v2];[1:v]trim=duration=" + duration + "[v];[v2][v]overlay=0:0:enable='between(t,2," + (duration / 2 + 2) + ")' [v1]",
                            "-map", "0:a", "-map", "[v1]", "-c:a", "copy", "-shortest", "-strict", "experimental",
                            "-ss", "0", "-t", duration + "", destPath
                    );
                } else {
                    // Same command as for non-camera videos, without rotation.
                    ffscmd.ffmpeg("ffmpeg",
                            "-y",
                            "-ss",
                            start + "",
                            "-t",
                            duration + "",
                            "-i",
                            videoPath,
                            "-r",
                            "1/0.2",
                            "-loop",
                            "1",
                            "-i",
                            tempGhostPath + "/%02d.png",
                            "-filter_complex",
                            "[1:v]trim=duration=" + duration + "[v];[0:v][v]overlay=0:0:enable='between(t,2," + (duration / 2 + 2) + ")' [v1]",
                            "-map", "0:a", "-map", "[v1]", "-c:a", "copy", "-shortest", "-strict", "experimental",
                            "-ss", "0", "-t", duration + "", destPath
                    );
                }
            } else {
                // -ss and -t before the first -i cut the source to start..start+duration; the
                // ghost is read at 5 frames per second (1/0.2), looped, from two-digit names such
                // as 00.png. trim cuts it to duration, overlay puts it at 0:0 in video pixels from
                // 2 s to duration/2 + 2 s (2 to 9 for 15), audio is copied, and -shortest with the
                // output -t ends at duration.
                ffscmd.ffmpeg("ffmpeg",
                        "-y",
                        "-ss",
                        start + "",
                        "-t",
                        duration + "",
                        "-i",
                        videoPath,
                        "-r",
                        "1/0.2",
                        "-loop",
                        "1",
                        "-i",
                        tempGhostPath + "/%02d.png",
                        "-filter_complex",
                        "[1:v]trim=duration=" + duration + "[v];[0:v][v]overlay=0:0:enable='between(t,2," + (duration / 2 + 2) + ")' [v1]",
                        "-map", "0:a", "-map", "[v1]", "-c:a", "copy", "-shortest", "-strict", "experimental",
                        "-ss", "0", "-t", duration + "", destPath
                );
            }

            // True whatever ffmpeg did; onPostExecute opens destPath regardless.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pd != null && pd.isShowing())
                pd.dismiss();

            // Passes the output path under the same "videopath" key this screen reads.
            Intent intVideo = new Intent(syvitro_EditVideoActivity.this, syvitro_VideoViewActivity.class);
            intVideo.putExtra("videopath", destPath);
            startActivity(intVideo);

            // Ends this app's process right after starting the viewer; finish follows.
            android.os.Process.killProcess(android.os.Process.myPid());
            finish();
        }

        /**
         * Turns each file of the selected ghost folder into a 640x360 transparent PNG with the
         * ghost scaled to 180x320 at (80, 30), saved under the same name in tempGhostPath.
         */
        private void copyTempFile(int vidW, int vidH) {

            Bitmap bmpPhoto;
            File ghostDir = new File(curGhostPath);
            File[] ghostFiles = ghostDir.listFiles();

            int wid = 180;
            int hei = 320;

            int maxWidth = 640;
            int maxHeight = 360;

            for (File ghostImg : ghostFiles) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                String path = ghostImg.getAbsolutePath();

                BitmapFactory.decodeFile(path, options);

                // The first pass read only the bounds; the sample size shrinks the real decode
                // toward 640x360 before scaling.
                options.inSampleSize = syvitro_Utils.calculateInSampleSize(options, maxWidth, maxHeight);
                options.inJustDecodeBounds = false;

                bmpPhoto = BitmapFactory.decodeFile(path, options);
                // Fixed 180x320 whatever the source ratio; false skips filtering.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmpPhoto, wid,
                        hei, false);
                Bitmap conv_bm = Bitmap.createBitmap(maxWidth, maxHeight,
                        Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(conv_bm);
                int w = 80;
                int h = 30;

                canvas.drawARGB(0, 0, 0, 0);
                // The ghost covers x 80–260 and y 30–350 of the canvas; ffmpeg's overlay at 0:0
                // puts those pixels at the same place in the video, unscaled.
                canvas.drawBitmap(resizedBitmap, w, h, null);
                try {
                    // Same name as the source, so two-digit ghost files line up with ffmpeg's %02d
                    // pattern and later exports overwrite them.
                    FileOutputStream out = new FileOutputStream(new File(tempGhostPath, ghostImg.getName()));
                    conv_bm.compress(CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    // A failed write is only logged; the loop goes on.
                    Log.d("main", "File Not Written " + e);
                }
            }
        }
    }

    /**
     * First-run copy of the bundled ghosts from assets/ghost into ghostPath, one subfolder per
     * ghost.
     */
    private class copy_from_assetsToSdcard extends AsyncTask<Void, Void, Void> {

        /**
         * Own dialog, separate from the activity's pd.
         */
        ProgressDialog pd;

        @Override
        protected Void doInBackground(Void... params) {

            AssetManager mAssetManger = getAssets();

            // Any IOException ends the whole copy; what was written stays, and onPostExecute still
            // loads it.
            try {
                String[] subDirList = mAssetManger.list("ghost");

                for (int i = 0; i < subDirList.length; i++) {
                    String sd = subDirList[i];
                    File sdFile = new File(ghostPath + "/" + sd);
                    // mkdir suffices since onCreate already created ghostPath.
                    sdFile.mkdir();
                    String[] subimgs = mAssetManger.list("ghost/" + sd);
                    for (int j = 0; j < subimgs.length; j++) {
                        InputStream in = mAssetManger.open("ghost/" + sd + "/" + subimgs[j]);
                        // Each asset is decoded and re-encoded as PNG at full quality under its
                        // asset name.
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        FileOutputStream out = new FileOutputStream(new File(ghostPath + "/"
                                + sd + "/" + subimgs[j]));
                        bmp.compress(CompressFormat.PNG, 100, out);
                        out.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

            // Full-screen translucent theme.
            pd = new ProgressDialog(syvitro_EditVideoActivity.this,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

            LayoutInflater mInflater = getLayoutInflater();
            View mView = mInflater.inflate(R.layout.syvitro_progress_dialog,
                    null);

            pd.show();

            pd.setContentView(mView);
            pd.setCancelable(false);
            TextView tv = (TextView) mView.findViewById(R.id.syvitro_textView1);
            tv.setText("Please Wait...\nCopying ghost for first time use...");
            tv.setTypeface(face);
            ImageView iv = (ImageView) mView
                    .findViewById(R.id.syvitro_imageView1);

            mDrawable = (AnimationDrawable) iv.getDrawable();

            mDrawable.start();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {

            // Then loads the first ghost and builds the row, as onCreate does when the folder
            // already exists.
            pd.dismiss();

            ivGhost = (ImageView) findViewById(R.id.syvitro_iv_ghost);

            animGhost = new AnimationDrawable();

            File ghostDir = new File(ghostPath);
            File[] paths = ghostDir.listFiles();

            File[] gPaths = paths[0].listFiles();
            curGhostPath = paths[0].getAbsolutePath();

            for (int i = 0; i < gPaths.length - 1; i++) {
                animGhost.addFrame(
                        new BitmapDrawable(getResources(), gPaths[i]
                                .getAbsolutePath()), 200);
            }

            animGhost.setOneShot(false); // Loop the animation
            animGhost.stop();
            ivGhost.setBackgroundDrawable(animGhost); // Set the animation

            initHSView();

            super.onPostExecute(result);
        }

    }
}
