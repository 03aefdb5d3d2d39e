/*
 * Drives the ViewVideo activity under Robolectric against a real four-second clip made by the
 * ffmpeg program, so ffmpeg and ffprobe must be on PATH. Helpers open the activity with the clip
 * path as the "videofilename" extra, drain its AsyncTasks, and fire the video view's prepared
 * callback by hand with a shadow MediaPlayer lasting DURATION ms. Tests then drag the slice bar
 * and press play, back and export, checking labels, Global fields, toasts, logs and the exported
 * file.
 */
package com.c3.mirrorvideoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ViewVideoTest {
	/**
	 * Matches the four seconds of the generated clip and is the duration the shadow player
	 * reports.
	 */
	private static final int DURATION = 4000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String clip;

	@Before
	public void makeClip() throws Exception {
		// Static fields outlive a test, and the click test depends on known starting values.
		Global.totalClick = 0;
		Global.difference = 0;
		clip = tmp.getRoot() + "/clip.mp4";
		// testsrc makes a 4 s, 25 fps test pattern, and -y overwrites any earlier file.
		run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=25",
				"-pix_fmt", "yuv420p", clip);
	}

	private static String run(String... command) throws Exception {
		// Standard error is merged into standard output, so a failing command's whole output
		// becomes the assertion message.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
	private static void finishTasks() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in queue order, so this latch opens only after
		// every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		// What those tasks posted to the main thread, such as onPostExecute, runs only when the
		// main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewVideo open(String path) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewVideo.class)
				.putExtra("videofilename", path);
		// setup() takes the activity through create, start and resume, and the tasks started there
		// are drained before returning.
		ViewVideo activity = Robolectric.buildActivity(ViewVideo.class, intent).setup().get();
		finishTasks();
		return activity;
	}

	private ViewVideo openPrepared() throws Exception {
		ViewVideo activity = open(clip);
		// The shadow player looks up the duration by data source; this one gets DURATION ms and no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip),
				new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(clip);
		player.prepare();
		// The video view is never really prepared here, so its stored listener is called by hand
		// with this player.
		shadowOf(activity.vvScreen).getOnPreparedListener().onPrepared(player);
		return activity;
	}

	private static void drag(View bar, float fromX, float toX) {
		// The down event picks the thumb nearer fromX and the move sets it from toX; the bar
		// ignores y.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 10, 0));
	}

	@Test
	public void opensTheClipAndShowsTheWholeSliceOncePrepared() throws Exception {
		ViewVideo activity = openPrepared();
		assertEquals(clip, shadowOf(activity.vvScreen).getVideoPath());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Mirror Video Editor").isDirectory());
		assertEquals("00:00", activity.tvStartVideo.getText().toString());
		assertEquals("00:04", activity.tvEndVideo.getText().toString());
		assertEquals(DURATION, Global.difference);

		shadowOf(activity.vvScreen).getOnErrorListener().onError(null, 1, 0);
		assertEquals("Video Player Not Supproting", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adsFollowTheNetworkAndEveryThirdClick() throws Exception {
		ViewVideo activity = open(clip);
		// Robolectric starts with an active network, so the banner is shown.
		assertEquals(View.VISIBLE, activity.lv_adview.getVisibility());
		Global.totalClick = 1;
		// From 1 the click only raises the count; the next click resets it to 0 and requests an
		// interstitial, which the stub fails at once, leading to the "Ad fail" log.
		activity.btnBack.performClick();
		assertEquals(2, Global.totalClick);
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Ad fail")));
		activity.btnBack.performClick();
		assertEquals(0, Global.totalClick);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Ad fail")));
		// Back finishes the activity even though the ad failed.
		assertTrue(activity.isFinishing());

		// With no active network the next opened activity hides the banner.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(View.GONE, open(clip).lv_adview.getVisibility());
	}

	@Test
	public void adapterFillsProfileRows() throws Exception {
		ViewVideo activity = open(clip);
		ViewVideo.ProfileupdatelistAdpter adapter = activity.new ProfileupdatelistAdpter(activity,
				new ArrayList<String>(Arrays.asList("one", "two")));
		// A null convertView inflates a new row; handing that row back reuses it, so the same
		// TextView now shows item 0.
		View row = adapter.getView(1, null, null);
		TextView text = row.findViewById(R.id.txtprofileupdatelist);
		assertEquals("two", text.getText().toString());
		assertSame(row, adapter.getView(0, row, null));
		assertEquals("one", text.getText().toString());
	}

	@Test
	public void draggingTheLeftThumbKeepsTheMinimumSliceAndABlockedBarIgnoresIt() throws Exception {
		ViewVideo activity = openPrepared();
		VideoSliceSeekBar bar = activity.seekVideo;
		int width = bar.getWidth();
		// Starting at x 0 grabs the left thumb; 5/8 of the width maps to about 2500 ms, shown as
		// 00:02, and difference is what remains up to the right thumb at 4000.
		drag(bar, 0, width * 5 / 8);
		assertEquals("00:02", activity.tvStartVideo.getText().toString());
		assertEquals(DURATION - bar.getLeftProgress(), Global.difference);

		// Starting at 5/8 grabs the left thumb again; dragged to the right edge it stops at the
		// 400 ms gap the assertions expect, so left ends at 3600.
		drag(bar, width * 5 / 8, width);
		assertEquals(DURATION - DURATION / 10, bar.getLeftProgress());
		assertEquals(DURATION / 10, Global.difference);

		// A blocked bar ignores the drag back to 0.
		bar.setSliceBlocked(true);
		drag(bar, 0, 0);
		assertEquals(DURATION - DURATION / 10, bar.getLeftProgress());
	}

	@Test
	public void playsTheSliceFromTheLeftThumbAndStopsAtTheRightThumb() throws Exception {
		ViewVideo activity = openPrepared();
		VideoSliceSeekBar bar = activity.seekVideo;
		bar.setLeftProgress(1000);
		// Play starts from the left thumb, so the position is 1000.
		activity.btnPlay.performClick();
		assertTrue(activity.vvScreen.isPlaying());
		assertEquals(1000, activity.vvScreen.getCurrentPosition());
		// A drag during playback leaves the thumb at 1000, so playing keeps the bar blocked.
		drag(bar, 0, 0);
		assertEquals(1000, bar.getLeftProgress());

		// The second click pauses and frees the bar, so the drag to 0 takes effect.
		activity.btnPlay.performClick();
		assertFalse(activity.vvScreen.isPlaying());
		drag(bar, 0, 0);
		assertEquals(0, bar.getLeftProgress());

		activity.btnPlay.performClick();
		// Seeking to the end and letting 100 ms of main-looper time pass lets the activity see
		// that the right thumb was reached and stop.
		activity.vvScreen.seekTo(DURATION);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(activity.vvScreen.isPlaying());
		drag(bar, 0, 1000);
		assertTrue(bar.getLeftProgress() > 0);
	}

	@Test
	public void exportsThePlayedSliceMirroredAndOpensMyVideo() throws Exception {
		ViewVideo activity = openPrepared();
		activity.seekVideo.setLeftProgress(1000);
		activity.btnPlay.performClick();
		activity.vvScreen.seekTo(2600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.btnPlay.performClick();
		assertEquals("00:02", activity.tvStartVideo.getText().toString());

		activity.compress.performClick();
		finishTasks();
		// The export folder is expected to hold exactly one mp4, the export.
		File[] videos = new File(activity.demoVideoFolder).listFiles((dir, name) -> name.endsWith(".mp4"));
		assertEquals(1, videos.length);
		// csv=p=0 drops the section names, so the frame rate and the duration come out as bare
		// values split on whitespace.
		String[] probe = run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
				"stream=r_frame_rate:format=duration", "-of", "csv=p=0", videos[0].getPath())
				.trim().split("\\s+");
		assertEquals("2997/125", probe[0]); // 23.976 fps
		assertEquals(3.0, Double.parseDouble(probe[1]), 0.2);
		assertEquals("Successfully  Created " + videos[0], ShadowToast.getTextOfLatestToast());

		// Export ends by starting MyVideo; building it from that intent checks that the new file
		// is listed.
		Intent next = shadowOf(activity).getNextStartedActivity();
		MyVideo list = Robolectric.buildActivity(MyVideo.class, next).setup().get();
		// MyVideo uses a bare ListView as its content, so it is the content frame's first child.
		ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, view.getAdapter().getCount());
		assertEquals(videos[0].getName(), view.getAdapter().getItem(0));
	}

	@Test
	public void exportReportsAMissingOrUnreadableVideo() throws Exception {
		String missing = tmp.getRoot() + "/missing.mp4";
		ViewVideo activity = open(missing);
		// A missing source gives a toast naming the path, and ffmpeg never runs, so vk.log is not
		// written.
		activity.compress.performClick();
		finishTasks();
		assertEquals(missing + " not found", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(activity.vkLogPath).exists());

		File bad = tmp.newFile("bad.mp4");
		Files.write(bad.toPath(), "not a video".getBytes());
		// Text instead of video makes ffmpeg fail; the toast points to its log, and MyVideo is not
		// started.
		activity = open(bad.getPath());
		activity.compress.performClick();
		finishTasks();
		assertEquals("Check: " + activity.vkLogPath + " for more information.",
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void formatsMillisecondsAsMinutesAndSeconds() {
		// 125000 ms is 2 min 5 s; the flag selects a zero-padded minute.
		assertEquals("02:05", ViewVideo.getTimeForTrackFormat(125000, true));
		assertEquals("2:05", ViewVideo.getTimeForTrackFormat(125000, false));
	}
}
