/*
 * Plays one video file whose path comes from the launching intent's "videopath" extra, with a seek
 * bar, elapsed and total time labels, a thumbnail shown until first play, and a share button.
 * onCreate clears a temporary folder in the background, asks the media scanner to index the video
 * and the app folder, looks up the views and registers prepared, completion and error listeners on
 * the VideoView. The play click and the completion listener share the playback state in isPlay and
 * isFirstPlay. While playing, seekrunnable re-posts itself every 500 ms through the shared handler
 * to move the bar and the elapsed label.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class syvitro_VideoViewActivity extends Activity implements
		OnSeekBarChangeListener {

	Button btnPlayVideo, btnShareAll;
	TextView tvVideoName, tvStartVideo, tvEndVideo;
	VideoView videoview;
	SeekBar seekVideo;
	RelativeLayout flVideoView;
	ImageView ivScreen;
	/**
	 * Video length in milliseconds, set in onPrepared; it stays 0 until preparation finishes, so
	 * the bar maximum and end label exist only from then on.
	 */
	int duration = 0;
	Handler handler = new Handler();
	/**
	 * True while the thumbnail is shown in place of the VideoView; the first play click swaps them
	 * and completion swaps them back.
	 */
	boolean isFirstPlay = true;

	String videoPath = "";
	/**
	 * Holds the play toggle state instead of asking the VideoView; onCompletion resets it so the
	 * next click starts playback again.
	 */
	boolean isPlay = false;

	/**
	 * Must run after setContentView and after videoPath is assigned, because it reads the path to
	 * fill the name label; a path that does not exist leaves the label empty.
	 */
	private void FindbyID() {

		videoview = (VideoView) findViewById(R.id.syvitro_vvScreen);
		ivScreen = (ImageView) findViewById(R.id.syvitro_ivScreen);

		btnShareAll = (Button) findViewById(R.id.syvitro_btnShareAll);
		btnShareAll.setOnClickListener(onclickbtnshareall);

		Typeface myFont = Typeface.createFromAsset(getAssets(),
				"fonts/ghost.ttf");

		seekVideo = (SeekBar) findViewById(R.id.syvitro_sbVideo);
		seekVideo.setOnSeekBarChangeListener(this);
		tvStartVideo = (TextView) findViewById(R.id.syvitro_tvStartVideo);
		tvEndVideo = (TextView) findViewById(R.id.syvitro_tvEndVideo);
		tvStartVideo.setTypeface(myFont);
		tvEndVideo.setTypeface(myFont);
		flVideoView = (RelativeLayout) findViewById(R.id.syvitro_flVideoView);
		flVideoView.setOnClickListener(onclickplayvideo);
		btnPlayVideo = (Button) findViewById(R.id.syvitro_btnPlayVideo);
		btnPlayVideo.setOnClickListener(onclickplayvideo);

		tvVideoName = (TextView) findViewById(R.id.syvitro_tvVideoNAme);
		TextView tvTitle = (TextView) findViewById(R.id.syvitro_tvTitle);
		tvTitle.setTypeface(myFont);

		File tmpFile = new File(videoPath);
		if (tmpFile.exists()) {
			tvVideoName.setText(tmpFile.getName());
		} else {
			tvVideoName.setText("");
		}

	}

	/**
	 * Pauses playback before opening the chooser, then shares the video as a file URI built from
	 * videoPath.
	 */
	OnClickListener onclickbtnshareall = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (videoview != null)
				if (videoview.isPlaying())
					videoview.pause();

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("video/*");
			sendIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file:///" + videoPath));
			startActivity(Intent.createChooser(sendIntent, "Share Video"));
		}
	};

	/**
	 * Shared by the whole video area and the play button. Starting first seeks to the bar's
	 * position, so a drag made while paused is where playback resumes; the first ticker run comes
	 * 500 ms later.
	 */
	OnClickListener onclickplayvideo = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (isFirstPlay) {
				ivScreen.setVisibility(View.GONE);
				videoview.setVisibility(View.VISIBLE);
				isFirstPlay = false;
			}

			if (!isPlay) {
				videoview.seekTo(seekVideo.getProgress());
				videoview.start();
				handler.postDelayed(seekrunnable, 500);
				btnPlayVideo.setVisibility(View.GONE);
			} else {
				videoview.pause();
				handler.removeCallbacks(seekrunnable);
				btnPlayVideo.setVisibility(View.VISIBLE);
			}

			isPlay = !isPlay;
		}
	};

	/**
	 * Decodes a mini thumbnail of videoPath off the main thread, then sets it on ivScreen back on
	 * the main thread.
	 */
	public class LoadVideoThumbnail extends AsyncTask<String, Object, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			return ThumbnailUtils.createVideoThumbnail(videoPath,
					Thumbnails.MINI_KIND);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ivScreen.setImageBitmap(result);
		}
	}

	@SuppressLint({ "NewApi", "DefaultLocale" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String formatTimeUnit(long millis) throws ParseException {
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
						.toMinutes(millis));

		return String.format("%02d:%02d", minutes, seconds);
	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			handler.removeCallbacks(runnable);
		}
	};

	/**
	 * While playing, copies the position into the bar and label and schedules itself again;
	 * landing exactly on duration resets both to zero instead. Once playback has stopped, it pins
	 * both to the full duration and stops rescheduling.
	 */
	Runnable seekrunnable = new Runnable() {

		@Override
		public void run() {

			if (videoview.isPlaying()) {
				int current = videoview.getCurrentPosition();
				seekVideo.setProgress(current);
				try {
					tvStartVideo.setText(formatTimeUnit(current));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (current == duration) {
					seekVideo.setProgress(0);
					tvStartVideo.setText("00:00");
					handler.removeCallbacks(seekrunnable);
				} else {
					handler.postDelayed(seekrunnable, 500);
				}
			} else {
				seekVideo.setProgress(duration);
				try {
					tvStartVideo.setText(formatTimeUnit(duration));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				handler.removeCallbacks(seekrunnable);
			}
		}
	};

	/**
	 * Pauses before the default back handling so playback stops as the screen closes.
	 */
	@Override
	public void onBackPressed() {

		if (videoview != null)
			if (videoview.isPlaying())
				videoview.pause();

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.syvitro_video_view_layout);

		videoPath = getIntent().getStringExtra("videopath");

		// Clear the temporary files left from creating the video
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Deletes only the direct entries of tmp_ghost in the app's external data folder;
				// listFiles gives null when the folder is missing, which the null check covers,
				// and each failed delete is only logged.
				File tempGhostDir = new File(Environment
						.getExternalStorageDirectory()
						+ "/Android/data/"
						+ getPackageName() + "/tmp_ghost");
				File[] files = tempGhostDir.listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.delete()) {
							Log.e("main", "deleted");
						} else {
							Log.e("main", "Not deleted");
						}
					}
				}
				return null;
			}
		}.execute();

		// From API 17 only this one file is submitted for scanning; older versions get a mounted
		// broadcast for the whole external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			final Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			final File file = new File(videoPath);
			final Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			sendBroadcast(intent);
		} else {
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}

		FindbyID();

		isFirstPlay = true;
		new LoadVideoThumbnail().execute();
		// Setting the path starts preparation, which later fires onPrepared and fills in duration.
		videoview.setVideoPath(videoPath);

		seekVideo.setProgress(0);

		videoview.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				Toast.makeText(getApplicationContext(),
						"Video Player Not Supproting", Toast.LENGTH_SHORT)
						.show();
				// Returning true marks the error as handled after the toast.
				return true;
			}
		});

		videoview.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The bar's maximum equals the duration in milliseconds, so progress values and
				// seekTo positions use the same unit.
				duration = videoview.getDuration();
				seekVideo.setMax(duration);

				tvStartVideo.setText("00:00");
				try {
					tvEndVideo.setText(formatTimeUnit(duration));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});

		videoview.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				// Returns the screen to its state after onCreate: play button and thumbnail
				// visible, bar and label at zero, ticker removed and both flags reset.
				btnPlayVideo.setVisibility(View.VISIBLE);
				seekVideo.setProgress(0);
				tvStartVideo.setText("00:00");
				handler.removeCallbacks(seekrunnable);
				isPlay = false;

				ivScreen.setVisibility(View.VISIBLE);
				videoview.setVisibility(View.GONE);

				isFirstPlay = true;
			}
		});

		refreshGallaryFolder();

	}

	/**
	 * Builds the app folder path from a string resource; from API 19 it is scanned through
	 * MediaScannerConnection, and below that a mounted broadcast for the folder is sent instead.
	 */
	private void refreshGallaryFolder() {

		String dataPath = Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.syvitro_app_folder_name);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			MediaScannerConnection
					.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.e("main", "scan completed");
						}
					};

			MediaScannerConnection.scanFile(this, new String[] { dataPath },
					null,

					onScanCompletedListener);
		} else {
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://"
							+ dataPath)));
		}

	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {

		// Drops the keep-screen-on flag added in onCreate, then suspends the VideoView if it was
		// created.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if(videoview != null){
			videoview.suspend();
			videoview.destroyDrawingCache();
		}

		super.onDestroy();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Seeks only when the drag ends, not on every progress change, and shows the drop point in the
	 * elapsed label. When playing, start is called again and the ticker keeps its existing
	 * schedule.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int stop = seekBar.getProgress();
		videoview.seekTo(stop);

		try {
			tvStartVideo.setText(formatTimeUnit(stop));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (isPlay) {
			videoview.start();
		}

	}
}
