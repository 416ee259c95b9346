/*
 * Robolectric tests for the screens reached from the flight page and from LAN search. They cover
 * listing and opening the recordings, the player's message line, and the device list with its stop
 * button. Each test starts with Jni reset and re-initialised and the video folder emptied of
 * files. Start.close ends the activities afterwards, so windows and frame threads do not leak into
 * the next test. The helpers drive views through their real touch or adapter code: until polls a
 * condition, press hits a named button, and text, row and info read labels.
 */
package apptest;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dratelor.Consts;
import com.dratelor.Jni;
import com.dratelor.beans.Device;
import com.dratelor.demo.Mp4FileActivity;
import com.dratelor.demo.OnPlayMP4Activity;
import com.dratelor.demo.ShowDeviceActivity;
import com.melvevel.ihawk.Controler.common.FHAircraftControlView;
import com.melvevel.ihawk.Controler.jgremoter.FHControlPage;
import com.melvevel.ihawk.Controler.jgremoter.SelectTonPage;
import com.melvevel.ihawk.hd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Start;
import host.SurfaceHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewScreensTest {
	/**
	 * The video folder is shared by all tests. setUp empties it, so counts such as the three files
	 * checked later start from zero.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = new File(Consts.VIDEO_PATH);

	@Before
	public void setUp() {
		// Reset comes before init, so connection, recording and call-log state from an earlier
		// test is gone before port 9200 is set up again.
		Jni.reset();
		Jni.init(app, 9200, "", "");
		// listFiles gives null when the folder is missing, for example after
		// reviewWithoutRecordingsSaysNoFile deleted it. The null check keeps the loop from failing
		// then. Only entries directly in the folder are deleted.
		File[] old = dir.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
	}

	@After
	public void tearDown() {
		Start.close();
	}

	/**
	 * Polls the condition and runs the main looper and app threads for about 20 ms of real time
	 * between checks. It fails with "timed out" once 5 s have passed. A condition already true
	 * returns at once without idling.
	 */
	private static void until(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Start.idle(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/**
	 * Looks up the button's rectangle by its command name and sends down then up at its centre
	 * through the activity. The view's own touch handling therefore decides what the press does.
	 */
	private static void press(Activity page, FHAircraftControlView v, String cmd) {
		RectF r = v.getButton(cmd).getRect();
		Start.touch(page, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		Start.touch(page, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(ListView rows, int i) {
		View v = rows.getAdapter().getView(i, null, rows);
		return text(v, R.id.listno) + " " + text(v, R.id.deviceno) + " " + text(v, R.id.deviceip);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The player's message line, over its video surface. */
	private static String info(Activity a) {
		// Relies on the player's layout: the content's first child is a ViewGroup whose second
		// child (index 1) is the message TextView.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) root.getChildAt(1)).getText().toString();
	}

	@Test
	public void flightPageRecordingsAreListedAndOpenInThePlayerThenBackRestoresControl() throws Exception {
		SelectTonPage.device = new Device("10.10.0.1", 9101, "", -1, "jwifiApuser", "YOUR_AP_PASSWORD", 1);
		ActivityController<FHControlPage> ctl = Start.launch(FHControlPage.class, new Intent(app, FHControlPage.class)
				.putExtra("APConnect", true).putExtra("productid", "380"));
		FHControlPage page = ctl.get();
		until(() -> Jni.isConnected(0));
		FHAircraftControlView v = page.findViewById(R.id.controlSurface);
		// A photo lands in the same folder; the list shows only the two recordings.
		press(page, v, "photo");
		// The sound pool is a private field, read by reflection to check that the photo sound
		// played.
		SoundPool sounds = ReflectionHelpers.getField(page, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.photo));
		// Two start/stop cycles. Each press is followed by a wait until the recording state on
		// channel 0 has actually changed.
		for (int i = 0; i < 2; i++) {
			press(page, v, "video");
			until(() -> Jni.checkRecord(0));
			press(page, v, "video");
			until(() -> !Jni.checkRecord(0));
			// Recordings are named by the time; Robolectric's clock moves only when told.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// Turns control and G-sensor on so the review press can be seen turning both off and,
		// later, the return restoring them.
		press(page, v, "ctrl");
		press(page, v, "gsensor");
		assertTrue(v.isEnableControl && v.isEnabelGsensor);
		press(page, v, "review");
		assertFalse(v.isEnableControl || v.isEnabelGsensor);

		// The list is started for a result with request code 100. The exact "sendBytes 0 117" and
		// "pause 0" strings must then appear in Jni's call log.
		ShadowActivity.IntentForResult review = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(100, review.requestCode);
		ctl.pause(); // the list covers the page: its stream pauses
		assertTrue(Jni.calls.contains("sendBytes 0 117") && Jni.calls.contains("pause 0"));
		Mp4FileActivity list = (Mp4FileActivity) Start.open(review.intent);
		// Three files (the photo and two recordings) against two rows proves the list filters out
		// the photo.
		assertEquals(3, dir.list().length);
		ListView rows = list.findViewById(R.id.mp4filelist);
		assertEquals(2, rows.getCount());
		// Row items are File objects, and the name field of row 1 shows that file's name.
		File clip = (File) rows.getItemAtPosition(1);
		assertEquals(clip.getName(), text(rows.getAdapter().getView(1, null, rows), R.id.deviceno));
		// No view is passed. Position 1 with id 1 selects the second recording.
		rows.performItemClick(null, 1, 1);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(OnPlayMP4Activity.class.getName(), play.getComponent().getClassName());
		assertEquals(clip.getAbsolutePath(), play.getStringExtra("URL"));
		assertTrue(play.getBooleanExtra("IS_LOCAL", false));

		// The result is handed back to the page by the test, as RESULT_CANCELED. The page is then
		// resumed and its surface recreated so the stream can restart.
		list.onBackPressed();
		assertTrue(list.isFinishing());
		shadowOf(page).receiveResult(review.intent, Activity.RESULT_CANCELED, null);
		ctl.resume();
		SurfaceHost.of((SurfaceView) page.findViewById(R.id.playSurface)).recreate();
		// Waits for "resume 0", then expects "sendBytes 0 112" and the control, G-sensor and
		// pressed ctrl button state to be as before review.
		until(() -> Jni.calls.contains("resume 0"));
		assertTrue(Jni.calls.contains("sendBytes 0 112"));
		assertTrue(v.isEnableControl && v.isEnabelGsensor && v.getButton("ctrl").isPress);
		assertNotNull(v.getButton("ctrl").downBmp);
		// Waiting for the disconnect makes sure the page's frames have stopped before tearDown
		// runs.
		page.onBackPressed(); // stops its frames before the next test
		until(() -> !Jni.isConnected(0));
	}

	@Test
	public void reviewWithoutRecordingsSaysNoFile() throws Exception {
		// setUp left the folder empty, so this removes it. The first pass covers a missing folder
		// and the second, after mkdirs, an empty one. Both must show "No file!" and set no
		// adapter.
		dir.delete();
		for (int i = 0; i < 2; i++) {
			Activity list = Start.open(new Intent(app, Mp4FileActivity.class));
			assertEquals("No file!", text(list, R.id.fileinfo));
			assertEquals(View.VISIBLE, list.findViewById(R.id.fileinfo).getVisibility());
			assertNull(((ListView) list.findViewById(R.id.mp4filelist)).getAdapter());
			dir.mkdirs();
		}
	}

	@Test
	public void playerPlaysTheFileAndSaysWhenItCannot() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer the player creates, so the first one can be checked for
		// playing.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		String good = dir + "/good.mp4", unknown = dir + "/unknown.mp4", broken = dir + "/broken.mp4";
		// The good file has 5000 ms of media. The unknown file throws IOException when set as the
		// source. The broken file reports an error 1000 ms into playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(good), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(unknown), new IOException("unsupported"));
		ShadowMediaPlayer.MediaInfo fails = new ShadowMediaPlayer.MediaInfo(5000, 0);
		fails.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), fails);

		// A local file plays at once, and the message line shows only the file name.
		Activity a = Start.open(new Intent(app, OnPlayMP4Activity.class).putExtra("URL", good).putExtra("IS_LOCAL", true));
		assertTrue(players.get(0).isPlaying());
		assertEquals("good.mp4", info(a));
		// These are opened without IS_LOCAL. Two seconds of looper time pass the broken file's
		// 1000 ms error. Both failures must show "Cannot play " plus the full path.
		for (String url : new String[] { unknown, broken }) {
			a = Start.open(new Intent(app, OnPlayMP4Activity.class).putExtra("URL", url));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals("Cannot play " + url, info(a));
		}
	}

	@Test
	public void lanSearchListsEachDeviceFoundAndStopFailsOnceItEnded() throws Exception {
		// With the default camera off the LAN, only the two cameras added here can answer; the
		// test below shows no answers at all when none are added.
		Jni.camera().onLan = false;
		Jni.addCamera("192.168.1.20", 9101, "A", 361);
		Jni.addCamera("192.168.1.21", 9101, "S", 2024);
		// With zero search time the search reaches its timeout without waiting, logged under tag
		// MainActivity as "广播超时" (broadcast timeout).
		Jni.lanSearchMillis = 0;
		Activity a = Start.open(new Intent(app, ShowDeviceActivity.class));
		ListView rows = a.findViewById(R.id.devicelist);
		until(() -> rows.getCount() == 2 && ShadowLog.getLogsForTag("MainActivity").stream()
				.anyMatch(l -> l.msg.equals("广播超时")));
		assertEquals("设备列表：", text(a, R.id.shownotv));
		// Rows are numbered from 1 and show the name joined to the number, then the IP, in the
		// order the cameras were added.
		assertEquals("1 A361 192.168.1.20", row(rows, 0));
		assertEquals("2 S2024 192.168.1.21", row(rows, 1));
		assertFalse(a.isFinishing());
		// Once the search has ended, stopping it fails: the "停止广播失败" toast appears and the page
		// stays open.
		a.findViewById(R.id.stopbroad).performClick();
		assertEquals("停止广播失败", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void lanSearchFindingNothingToastsAndCloses() throws Exception {
		Jni.camera().onLan = false;
		Jni.lanSearchMillis = 0;
		Activity a = Start.open(new Intent(app, ShowDeviceActivity.class));
		// With no device found, the page finishes itself after setting the header to "搜索完成！" and
		// toasting "未搜索到任何设备".
		until(a::isFinishing);
		assertEquals("搜索完成！", text(a, R.id.shownotv));
		assertEquals("未搜索到任何设备", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopButtonStopsTheRunningSearchAndCloses() throws Exception {
		// Under the default search settings the search is still running here, so stop succeeds
		// ("停止广播成功") and the page closes.
		Activity a = Start.open(new Intent(app, ShowDeviceActivity.class));
		a.findViewById(R.id.stopbroad).performClick();
		assertEquals("停止广播成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
