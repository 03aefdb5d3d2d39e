/*
 * Screen that takes a video path from the launching intent and lets the user choose a slice with a
 * two-thumb seek bar and play it. The compress button runs an ffmpeg command that mirrors the left
 * half of each frame onto the right half and writes the result to a folder on external storage.
 * onCreate sets up the views and ads, then LoadVideoFile1 stores the path and folder fields and
 * wires the player and button listeners. The compress listener is attached only there, so those
 * fields are set before TranscdingBackground reads them. Global.totalClick and Global.difference
 * are static values shared with the Global class.
 */
package com.c3.mirrorvideoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.util.ArrayList;

public class ViewVideo extends Activity {
	VideoSliceSeekBar seekVideo;
	Button btnPlay;
	Button btnBack;
	VideoView vvScreen;
	AlertDialog alert;
	TextView tvStartVideo;
	TextView tvEndVideo;
	Context ctx;
	Button compress;
	String outputFileName;
	ProfileupdatelistAdpter adpter1;
	private AdView mAdView;
	private InterstitialAd mInterstitialAd;
	ProgressDialog pd;
	/**
	 * Static so the ad callbacks and the transcoding task can read it; it is filled from the
	 * "videofilename" intent extra in LoadVideoFile1.
	 */
	static String path = null;
	RelativeLayout rl_videoplayer;
	LinearLayout lv_adview;
	private VideoPlayerState videoPlayerState = new VideoPlayerState();
	/**
	 * These three paths stay null until LoadVideoFile1.onPostExecute runs; the ffmpeg run depends
	 * on workFolder and vkLogPath.
	 */
	String demoVideoFolder = null;
	String vkLogPath = null;
	String workFolder = null;
	private boolean commandValidationFailedFlag = false;
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.cut_view);

		ctx = this;

		lv_adview = findViewById(R.id.lv_ad_view);
		rl_videoplayer = findViewById(R.id.rl_videoplayer);
		vvScreen = findViewById(R.id.videoView1);
		btnPlay = findViewById(R.id.buttonply);
		tvStartVideo = findViewById(R.id.left_pointer);
		tvEndVideo = findViewById(R.id.right_pointer);
		seekVideo = findViewById(R.id.sbVideo);
		compress = findViewById(R.id.b_compress);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back presses count toward the interstitial threshold in loadAds, just like play
				// presses.
				Global.totalClick++;
				loadAds();
				finish();

			}
		});
		mInterstitialAd = new InterstitialAd(ctx);
		mInterstitialAd.setAdUnitId(getResources().getString(
				R.string.ad_unit_id));

		// An interstitial is shown as soon as it loads, so a request made by loadAds leads
		// straight to display.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.e("", "Ad Load");
				displayInterstitial();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e("", "Ad fail");
			}
		});

		// The banner is requested only when a network is connected; otherwise lv_adview keeps the
		// visibility from its layout.
		if (isNetworkAvailable()) {
			lv_adview.setVisibility(View.VISIBLE);
			mAdView = findViewById(R.id.ad_view);
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			mAdView.loadAd(adRequest);
		}

		new LoadVideoFile1().execute();

	}

	/**
	 * Both the hidden and the not-displayed callbacks run the same check, so transcoding starts
	 * whether or not the ad appears, but only if the file at path exists and is not empty.
	 */
	public void startsads() {
		startAppAd.showAd(new AdDisplayListener() {

			@Override
			public void adHidden(Ad ad) {

				if (GeneralUtils.checkIfFileExistAndNotEmpty(path)) {
					new TranscdingBackground(ViewVideo.this).execute();
				} else {
					Toast.makeText(getApplicationContext(), path + " not found",
							Toast.LENGTH_LONG).show();
				}

			}

			@Override
			public void adDisplayed(Ad arg0) {

			}

			@Override
			public void adClicked(Ad arg0) {

			}

			@Override
			public void adNotDisplayed(Ad arg0) {
				if (GeneralUtils.checkIfFileExistAndNotEmpty(path)) {
					new TranscdingBackground(ViewVideo.this).execute();
				} else {
					Toast.makeText(getApplicationContext(), path + " not found",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// False when there is no active network at all (null info) or when it is not connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Toggles playback of the chosen slice. Starting seeks to the left thumb, blocks the slice
	 * thumbs so they can't move during playback, and starts the observer that stops at the right
	 * thumb. The label runnable posted on pause runs once and does not repost, because the video
	 * is no longer playing.
	 */
	private void performVideoViewClick() {

		if (vvScreen.isPlaying()) {
			seekVideo.postDelayed(onEverySecond, 1000);
			vvScreen.pause();
			seekVideo.setSliceBlocked(false);
			seekVideo.removeVideoStatusThumb();
			btnPlay.setBackgroundResource(R.drawable.mirror_play);
		} else {
			btnPlay.setBackgroundResource(R.drawable.mirror_pause);
			seekVideo.postDelayed(onEverySecond, 1000);
			vvScreen.seekTo(seekVideo.getLeftProgress());
			vvScreen.start();
			seekVideo.setSliceBlocked(true);
			seekVideo.videoPlayingProgress(seekVideo.getLeftProgress());
			videoStateObserver.startVideoProgressObserving();
		}
	}

	/**
	 * While playback runs, this reposts itself every second and writes the current position into
	 * the start label. During playback that label therefore shows the position, not the left
	 * thumb.
	 */
	private Runnable onEverySecond = new Runnable() {

		@Override
		public void run() {

			if (seekVideo != null) {
				tvStartVideo.setText(getTimeForTrackFormat(
						vvScreen.getCurrentPosition() ,
						true));
			}

			if (vvScreen.isPlaying()) {
				seekVideo.postDelayed(onEverySecond, 1000);
			}

		}
	};

	private StateObserver videoStateObserver = new StateObserver();

	/**
	 * Polls the player every 50 ms to move the status thumb and to stop at the right thumb.
	 * alreadyStarted keeps a second chain from starting and is cleared in handleMessage so
	 * observerWork can queue the next poll. Example: right thumb at 30000 ms and position 30020
	 * ms, so the video pauses and the thumbs are unblocked.
	 */
	private class StateObserver extends Handler {
		private boolean alreadyStarted = false;

		private Runnable observerWork = new Runnable() {

			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {

			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {

			alreadyStarted = false;

			seekVideo.videoPlayingProgress(vvScreen.getCurrentPosition());
			if (vvScreen.isPlaying()
					&& vvScreen.getCurrentPosition() < seekVideo
							.getRightProgress()) {
				postDelayed(observerWork, 50);
			} else {
				if (vvScreen.isPlaying()) {
					vvScreen.pause();
				}
				seekVideo.setSliceBlocked(false);
				seekVideo.removeVideoStatusThumb();
			}
		}
	}

	class LoadVideoFile1 extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ctx);
			pd.setMessage("Please wait...");
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... aurl) {
			// Only reads the intent extras; the task returns null, and onPostExecute ignores that
			// value.
			Bundle extras = getIntent().getExtras();

			path = extras.getString("videofilename");

			return null;
		}

		@Override
		protected void onPostExecute(Boolean paramBoolean) {
			if (pd.isShowing()) {
				pd.dismiss();
			}

			videoPlayerState.setFilename(path);
			vvScreen.setVideoPath(videoPlayerState.getFilename());
			vvScreen.seekTo(100);
			
			// mkdir creates just this one level under the external storage root; the same folder
			// is demoVideoFolder and the output location.
			File create = new File(Environment.getExternalStorageDirectory()
					+ "/Mirror Video Editor");
			if (!create.exists()) {
				create.mkdir();
			}
			demoVideoFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Mirror Video Editor/";
			workFolder = getApplicationContext().getFilesDir() + "/";
			vkLogPath = workFolder + "vk.log";

			// The license is placed in workFolder before any ffmpeg run, because LoadJNI.run is
			// given that folder.
			GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(ViewVideo.this,
					workFolder);
			vvScreen.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so VideoView does not show its
					// own error dialog.
					Toast.makeText(getApplicationContext(),
							"Video Player Not Supproting", Toast.LENGTH_LONG).show();
					return true;
				}
			});
			vvScreen.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The duration is known only after preparation, so the seek bar range and the
					// play button are set up here. Until then the play button has no listener. The
					// minimum slice is a tenth of the length: a 60000 ms video gives 6000 ms.
					seekVideo
							.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {

								@Override
								public void SeekBarValueChanged(int leftThumb,
										int rightThumb) {
									// Slice length in milliseconds, later used as the ffmpeg -t
									// value.
									Global.difference = rightThumb - leftThumb;
									tvStartVideo.setText(getTimeForTrackFormat(
											leftThumb, true));
									tvEndVideo
											.setText(getTimeForTrackFormat(
													rightThumb, true) );

								}
							});

					seekVideo.setMaxValue(mp.getDuration());
					seekVideo.setLeftProgress(0);
					seekVideo.setRightProgress(mp.getDuration());
					seekVideo.setProgressMinDiff(mp.getDuration() / 10);

					btnPlay.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Global.totalClick++;
							loadAds();
							performVideoViewClick();

						}
					});

				}
			});

			vvScreen.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});


			compress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startsads();
				}
			});
		}
	}

	/**
	 * Splits milliseconds into whole minutes and seconds and drops the leftover milliseconds;
	 * minutes are not wrapped into hours. Example: 75500 gives min 1, sec 15, so "01:15"; 725000
	 * gives "12:05"; 65000 with the flag false gives "1:05". Because this string feeds -ss and -t,
	 * sub-second parts of the slice are lost.
	 */
	public static String getTimeForTrackFormat(int timeInMills,
			boolean display2DigitsInMinsSection) {
		String result = "";

		int min = timeInMills / 60000;
		int sec = (timeInMills - (min * 60 * 1000)) / 1000;

		if (display2DigitsInMinsSection) {
			if (min < 10) {
				result = "0";
			}
		}
		result += min;
		result += ":";
		if (sec < 10) {
			result += "0" + sec;
		} else {
			result += sec;
		}
		return result;
	}


	public class TranscdingBackground extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog progressDialog;
		private Activity _act;

		public TranscdingBackground(Activity act) {
			_act = act;

		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(_act);
			progressDialog.setMessage("Please Wait a Moment...");
			progressDialog.show();

		}

		@Override
		protected Integer doInBackground(String... paths) {

			Log.i("ffmpeg4android", "doInBackground started...");


			PowerManager pm = (PowerManager) _act
					.getSystemService(Context.POWER_SERVICE);

			// A partial wake lock keeps the CPU running while ffmpeg works with the screen off.
			// The finally block releases it even if the run throws.
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
			Log.d("ffmpeg4android", "Acquire wake lock");
			wl.acquire();

			// The start time is the left thumb, cut to a whole second. The start label can't be
			// used: while a slice plays it shows the playing position. The duration comes from
			// Global.difference, which only the seek bar listener sets.
			String startTime = getTimeForTrackFormat(seekVideo.getLeftProgress(), true);
			System.out.println("hrllo" + Global.difference);
			String duration = getTimeForTrackFormat(Global.difference, true);
			// The millisecond timestamp gives each run a distinct name; the field is read again by
			// the success toast.
			outputFileName = "mvideo" + System.currentTimeMillis() + "output.mp4";

			LoadJNI vk = new LoadJNI();
			// The crop keeps the left half of the frame, and pad doubles the width back. The hflip
			// copy is overlaid at half width: a 1920-wide frame becomes 960 wide, is padded to
			// 1920, and the flipped copy is drawn at x=960. With -ss and -t after -i, ffmpeg
			// decodes from the start and discards frames before the start time.
			try {
				// mirror the left half of the frame onto the right half
				String[] command = new String[] { "ffmpeg", "-y", "-i", path,
						"-strict", "experimental", "-vf",
						"crop=iw/2:ih:0:0,split[tmp],pad=2*iw[left]; [tmp]hflip[right]; [left][right] overlay=W/2",
						"-vb", "20M", "-r", "23.976", "-ss", startTime, "-t", duration,
						Environment.getExternalStorageDirectory().getPath() + "/Mirror Video Editor/" + outputFileName };

				// ffmpeg writes vk.log in workFolder, which is copied next to the output. Any
				// Throwable is only logged and the task still returns 0, so the real outcome comes
				// from the log in onPostExecute.
				vk.run(command, workFolder,
						getApplicationContext());
				GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
			} catch (Throwable e) {
				Log.e("ffmpeg4android", "vk run exeption.", e);
			} finally {
				if (wl.isHeld()) {
					wl.release();
				} else {
					Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
				}
			}
			Log.i("ffmpeg4android", "doInBackground finished");
			return 0;
		}


		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onCancelled() {
			Log.i("ffmpeg4android", "onCancelled");
			super.onCancelled();
		}

		/**
		 * The result integer is not used; the status is parsed from the log file. Only the two
		 * exact status strings are handled, and any other status shows nothing. On success this
		 * opens MyVideo and closes this screen.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Log.i("ffmpeg4android", "onPostExecute");
			progressDialog.dismiss();
			super.onPostExecute(result);
			final String status;
			if (commandValidationFailedFlag) {
				status = "Command Vaidation Failed";
			} else {
				status = GeneralUtils.getReturnCodeFromLog(vkLogPath);
			}
			ViewVideo.this.runOnUiThread(new Runnable() {
				public void run() {
					if (status.equals("Transcoding Status: Failed")) {
						Toast.makeText(ctx,
								"Check: " + vkLogPath
										+ " for more information.",
								Toast.LENGTH_LONG).show();
					} else if (status.equals("Transcoding Status: Finished OK")) {

						Toast.makeText(
								ctx,
										"Successfully  Created "
										+Environment.getExternalStorageDirectory().getPath()+"/Mirror Video Editor/" + outputFileName
												+ "",
								Toast.LENGTH_LONG).show();

						Intent i = new Intent(ctx, MyVideo.class);
						startActivity(i);
						finish();
					}
				}
			});

		}
	}

	/**
	 * A list adapter over a list of strings. getView inflates a row only when no view is recycled,
	 * and caches the TextView in a ViewHolder tag so a reused row skips findViewById.
	 */
	public class ProfileupdatelistAdpter extends BaseAdapter {
		Activity context;

		ArrayList<String> titles = new ArrayList<String>();

		public ProfileupdatelistAdpter(Context ctx, ArrayList<String> titles) {
			context = (Activity) ctx;
			this.titles = titles;
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			LayoutInflater inflater = context.getLayoutInflater();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.profile_update, null);
				holder = new ViewHolder();
				holder.txtViewTitle = convertView.findViewById(R.id.txtprofileupdatelist);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtViewTitle.setText(titles.get(position));
			return convertView;
		}

		private class ViewHolder {

			TextView txtViewTitle;

		}
	}

	/**
	 * Every third counted click resets the counter and requests an interstitial, and the ad
	 * listener shows it once it loads. Example: clicks one and two do nothing, and click three
	 * sets the counter to 0 and loads an ad.
	 */
	protected void loadAds() {
		if (Global.totalClick >= 3) {
			Global.totalClick = 0;
			AdRequest adRequest1 = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest1);
		}

	}

	/**
	 * Does nothing if no interstitial has finished loading.
	 */
	public void displayInterstitial() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}

}
