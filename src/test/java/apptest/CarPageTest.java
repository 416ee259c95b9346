/*
 * Robolectric tests with native graphics for the car control page. Each test resets Jni,
 * optionally sets camera fields before open(), and launches ControlPage for a device and product
 * id. It then acts through touches at button rectangles, view clicks, sensor events and dialog
 * buttons. Checks cover what reached the camera (uart commands, stream settings, passwords, Wi-Fi
 * fields, pan-tilt log), the Jni call log, toasts, visibility and drawn pixels. settle() follows
 * every action so most assertions can run at once; until() polls for results that come later, and
 * tearDown calls Start.close() after each test.
 */
package apptest;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dratelor.Consts;
import com.dratelor.Jni;
import com.dratelor.beans.Device;
import com.dratelor.demo.Mp4FileActivity;
import com.dratelor.demo.RemoteListActivity;
import com.leo.jg325.Controler.common.RCCarView;
import com.leo.jg325.Singleton;
import com.melvevel.ihawk.Controler.jgremoter.ControlPage;
import com.melvevel.ihawk.Controler.jgremoter.SelectTonPage;
import com.melvevel.ihawk.hd.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import host.Start;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The car page (ControlPage with RCCarView and its panels) on the Jni stand-in's camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarPageTest {
	/**
	 * Codes the page sends without a user action; sent() drops them so a test's expected list
	 * holds only what its own actions caused. heartbeatRepeatsLightAndAsksStatusAndText reads the
	 * raw log to see them.
	 */
	static final List<String> BEAT = Arrays.asList("R0", "R1", "GP", "GB", "GF");
	ActivityController<ControlPage> ac;
	ControlPage page;
	RCCarView car;
	Jni.Camera cam;

	@Before
	public void setUp() {
		// Reset comes before camera(), so cam is the object this test's page talks to; tests set
		// its fields between here and open() to shape what the page finds when it connects.
		Jni.reset();
		cam = Jni.camera();
	}

	@After
	public void tearDown() {
		Start.close();
	}

	/** Opens the car page as SelectTonPage does, with the given account for the camera. */
	void open(String user, String pwd) throws Exception {
		// The SDK and the static SelectTonPage.device are set before launch, and
		// connectingShowsItsStateAndFramesLightTheLink expects the connect call to carry this
		// device's address and port once open() returns.
		Application app = RuntimeEnvironment.getApplication();
		SelectTonPage.initSDK(app, "", "");
		SelectTonPage.device = new Device("10.10.0.1", 9101, "", -1, user, pwd, 1);
		ac = Start.launch(ControlPage.class, new Intent(app, ControlPage.class).putExtra("productid", "372"));
		page = ac.get();
		car = page.findViewById(R.id.controlSurface);
		settle();
	}

	void open() throws Exception {
		// The account the camera accepts; wrongPasswordShowsTheAuthFailure passes a bad password
		// instead.
		open("jwifiApuser", "YOUR_AP_PASSWORD");
	}

	/** Timer threads alive now, less those in but. */
	static Set<Thread> timers(Set<Thread> but) {
		// java.util.Timer names unnamed timers "Timer-" plus a number, so only those are counted
		// and named timers such as "fh-send" are not; removing but leaves the threads started
		// after that snapshot.
		Set<Thread> set = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && t.isAlive())
				set.add(t);
		set.removeAll(but);
		return set;
	}

	static void assertEnded(Set<Thread> threads) throws InterruptedException {
		// An empty set fails at once, so the test cannot pass by having captured nothing; each
		// thread then gets up to five seconds to end.
		assertFalse(threads.isEmpty());
		for (Thread t : threads) {
			t.join(5000);
			assertFalse(t.getName(), t.isAlive());
		}
	}

	void settle() {
		// Called after every simulated action, so the next assertion runs only after Jni is
		// flushed and Start.idle(60) has run.
		Jni.flush();
		Start.idle(60);
	}

	static void until(BooleanSupplier done) {
		// Wall-clock limit of ten seconds, with Start.idle(50) between checks; used where a result
		// comes from a timer or another thread rather than from settle().
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Start.idle(50);
		}
	}

	void touch(int action, float x, float y) {
		Start.touch(page, action, x, y);
		settle();
	}

	RectF at(String cmd) {
		// A copy, so a rectangle saved before a drag is not moved with the button;
		// frontBackBallSendsEachZoneOnceAndReleaseRecentresAndStops compares such a copy after
		// release.
		return new RectF(car.getButton(cmd).getRect());
	}

	void tap(String cmd) {
		RectF r = at(cmd);
		touch(ACTION_DOWN, r.centerX(), r.centerY());
		touch(ACTION_UP, r.centerX(), r.centerY());
	}

	void tapView(int id) {
		int[] p = new int[2];
		// Touches 5 px inside the view's top-left corner in window coordinates, so the down and up
		// go through touch dispatch; press-and-release tests need both halves, which performClick
		// would not give.
		page.findViewById(id).getLocationInWindow(p);
		touch(ACTION_DOWN, p[0] + 5, p[1] + 5);
		touch(ACTION_UP, p[0] + 5, p[1] + 5);
	}

	void click(int id) {
		page.findViewById(id).performClick();
		settle();
	}

	/** The car commands sent since the last call, heartbeat left out. */
	List<String> sent() {
		List<String> out = new ArrayList<String>();
		// Reading and clearing happen in one block locked on cam.uart, so an entry added by a
		// thread that also locks it falls in this result or the next, not between.
		synchronized (cam.uart) {
			for (String s : cam.uart)
				if (!BEAT.contains(s))
					out.add(s);
			cam.uart.clear();
		}
		return out;
	}

	static void empty(String dir) {
		// listFiles gives null for a missing directory, which the loop skips; a subdirectory that
		// still holds files is not removed.
		File[] old = new File(dir).listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
	}

	static boolean called(String prefix) {
		// Scans a copy of Jni.calls, which other threads may still be adding to.
		return new ArrayList<String>(Jni.calls).stream().anyMatch(c -> c.startsWith(prefix));
	}

	List<String> list(String... s) {
		return Arrays.asList(s);
	}

	int px(float x, float y) {
		// Draws the whole view into a new 1280x720 bitmap on each call, so the pixel shows the
		// current state; a point outside that size makes getPixel throw.
		Bitmap b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		car.draw(new Canvas(b));
		return b.getPixel((int) x, (int) y);
	}

	int art(int id) {
		// The drawable's own pixel at (50, 6); tests compare it with px at the same offset from a
		// button's top-left corner to tell which art the button shows.
		return BitmapFactory.decodeResource(page.getResources(), id).getPixel(50, 6);
	}

	boolean toast(int id) {
		return ShadowToast.showedToast(page.getString(id));
	}

	String link() {
		TextView t = page.findViewById(R.id.linkstate);
		// A hidden label counts as "", so an empty result means no link message is visible.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	// ------------------------------------------------------------ RCCarView joysticks and buttons

	@Test
	public void frontBackBallSendsEachZoneOnceAndReleaseRecentresAndStops() throws Exception {
		open();
		RectF b = at("car_fb"), r = at("car_range_fb");
		touch(ACTION_DOWN, b.centerX(), b.centerY());
		touch(ACTION_MOVE, b.centerX(), r.top + 10);
		touch(ACTION_MOVE, b.centerX(), r.centerY() - 40);
		// Down and the two moves together give exactly these two codes, heartbeat aside.
		assertEquals(list("1020", "1121"), sent());
		touch(ACTION_MOVE, b.centerX(), r.bottom - 10);
		touch(ACTION_MOVE, b.centerX(), r.top + 10); // straight back across the middle
		touch(ACTION_MOVE, b.centerX(), r.centerY());
		touch(ACTION_MOVE, b.centerX(), r.centerY() + 2);
		// Four moves give three codes, so a move that stays in the zone already sent adds nothing.
		assertEquals(list("1222", "1121", "1020"), sent());
		touch(ACTION_UP, b.centerX(), r.centerY() + 2);
		assertEquals(list("1020"), sent());
		// After release the ball is back exactly where it began.
		assertEquals(b, at("car_fb"));
	}

	@Test
	public void leftRightBallSendsItsZonesAndAStopResendsTheOtherAxis() throws Exception {
		open();
		RectF b = at("car_lr"), r = at("car_range_lr");
		touch(ACTION_DOWN, b.centerX(), b.centerY());
		touch(ACTION_MOVE, r.left + 5, b.centerY());
		touch(ACTION_MOVE, r.right - 5, b.centerY());
		assertEquals(list("50", "52", "51"), sent());
		// a second finger pressed on the front/back ball's middle stops that axis, then repeats "51"
		RectF f = at("car_fb");
		MotionEvent.PointerCoords p0 = new MotionEvent.PointerCoords(), p1 = new MotionEvent.PointerCoords();
		p0.x = r.right - 5;
		p0.y = b.centerY();
		p1.x = f.centerX();
		p1.y = f.centerY();
		// ACTION_POINTER_DOWN with pointer index 1 in the action bits makes the second pointer the
		// one going down while the first stays on the left/right ball's right edge.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, new int[] { 0, 1 }, new MotionEvent.PointerCoords[] { p0, p1 }, 0, 1, 1, 0, 0, 0, 0);
		page.dispatchTouchEvent(e);
		settle();
		assertEquals(list("1020", "51"), sent());
	}

	@Test
	public void controlOffLeavesTheBallsStill() throws Exception {
		open();
		tap("ctrl");
		RectF b = at("car_fb"), r = at("car_range_fb");
		touch(ACTION_DOWN, b.centerX(), b.centerY());
		touch(ACTION_MOVE, b.centerX(), r.top + 10);
		// With control off the ball stays put, yet down and up still send two equal codes.
		assertEquals(b, at("car_fb"));
		touch(ACTION_UP, b.centerX(), r.top + 10);
		assertEquals(list("1020", "1020"), sent());
	}

	@Test
	public void photoPlaysTheShutterAndSavesAJpeg() throws Exception {
		// Emptied before open so the one file found afterwards is the one this tap wrote.
		empty(Singleton.SAVE_ROOT_PATH_PHOTOS);
		open();
		tap("photo");
		// The sound pool is read from the page's private soundPool field by reflection, so this
		// line depends on that field's name.
		assertTrue(shadowOf((android.media.SoundPool) ReflectionHelpers.getField(page, "soundPool"))
				.wasResourcePlayed(R.raw.photo));
		File[] shots = new File(Singleton.SAVE_ROOT_PATH_PHOTOS).listFiles();
		assertEquals(1, shots.length);
	}

	@Test
	public void videoToggleRecordsAnMp4ThatReviewLists() throws Exception {
		empty(Consts.VIDEO_PATH);
		open();
		tap("video");
		assertTrue(car.getButton("video").isPress);
		tap("video");
		File[] mp4 = new File(Consts.VIDEO_PATH).listFiles();
		assertEquals(1, mp4.length);
		tap("review");
		// Review only starts Mp4FileActivity; the test opens the started intent itself to check
		// that its list sees the new recording.
		Intent review = shadowOf(page).getNextStartedActivity();
		assertEquals(Mp4FileActivity.class.getName(), review.getComponent().getClassName());
		ListView files = Start.open(review).findViewById(R.id.mp4filelist);
		assertEquals(1, files.getAdapter().getCount());
	}

	@Test
	public void listeningAndTalkExcludeEachOtherWithTheirToasts() throws Exception {
		open();
		// Listening on, talk is refused with a toast and its button stays up; once listening is
		// off, talk starts and listening is refused in turn.
		tap("audio");
		assertTrue(page.isLisening && Jni.isPlayAudio(0) && Jni.calls.contains("resumeAudio 0"));
		tap("voice");
		assertTrue(toast(R.string.please_close_listening));
		assertFalse(car.getButton("voice").isPress);
		tap("audio");
		tap("voice");
		assertTrue(page.connectChannel.isVoiceCall() && car.getButton("speak").isVisible);
		assertTrue(toast(R.string.voice_tips2));
		tap("audio");
		assertTrue(toast(R.string.please_close_speaking));
		assertFalse(page.isLisening);
	}

	@Test
	public void speakHoldSendsL1AndTalksReleaseSendsL0AndResumesAudio() throws Exception {
		open();
		tap("voice");
		RectF s = at("speak");
		touch(ACTION_DOWN, s.centerX(), s.centerY());
		// Release comes only after talk bytes reach the camera, so it is tested while audio flows.
		until(() -> cam.talkBytes > 0);
		touch(ACTION_UP, s.centerX(), s.centerY());
		assertEquals(list("L1", "L0"), sent());
		Jni.calls.clear();
		// resumeAudio is looked for only after the call log is cleared and the main looper has
		// idled 2000, so the release itself need not have caused it.
		ShadowLooper.idleMainLooper(2000);
		assertTrue(Jni.calls.contains("resumeAudio 0"));
	}

	@Test
	public void infraredSwitchesTheLightAndTheHeartbeatRepeatsIt() throws Exception {
		open();
		tap("other");
		tap("infrared");
		assertTrue(page.isLighting && cam.uart.contains("R1"));
		// A second R1 can only come from a repeat after the tap, since the tap sends it once.
		until(() -> Collections.frequency(new ArrayList<String>(cam.uart), "R1") > 1);
		tap("infrared");
		List<String> u = new ArrayList<String>(cam.uart);
		// The last R0 must follow the last R1, so the repeats have moved to the off state.
		assertTrue(!page.isLighting && u.lastIndexOf("R0") > u.lastIndexOf("R1"));
	}

	@Test
	public void gSensorTiltDrivesTheBalls() throws Exception {
		// The accelerometer is added before open(), so it exists when the page starts.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService("sensor");
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		open();
		tap("other");
		tap("gsensor");
		// Turning the G-sensor on first sends one code on its own.
		assertEquals(list("1020"), sent());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 6, 3, 9 }).build());
		assertEquals(list("1222", "51"), sent());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 3, 0, 9 }).build());
		assertEquals(list("1020", "51", "50"), sent());
	}

	@Test
	public void trimPanelShowsAndStepsSendTrimCodes() throws Exception {
		open();
		tap("btntrimleft");
		// Before trim_hid is tapped the trim buttons send nothing.
		assertEquals(list(), sent());
		tap("trim_hid");
		tap("btntrimleft");
		tap("btntrimright");
		tap("btntrimright");
		assertEquals(list("t4", "t5", "t6"), sent());
		ac.pause().resume(); // a new layout keeps the trim
		tap("btntrimright");
		// t7 following t6 shows the trim step survived pause and resume.
		assertEquals(list("t7"), sent());
	}

	@Test
	public void dataRateDialogKeepsTheChoiceAndOkSendsTheResolution() throws Exception {
		open();
		tap("datarate");
		ListView rates = dialog().findViewById(R.id.datarate);
		// Position 4 is checked on first open; picking item 0 and OK sends the 1280x720 setting,
		// and the dialog then opens with 0 checked.
		assertEquals(4, rates.getCheckedItemPosition());
		rates.performItemClick(rates.getChildAt(0), 0, 0);
		ok(dialog());
		assertEquals("[CH1];width=1280;height=720;nMBPH=800;framerate=15;rcMode=1;", cam.stream);
		tap("datarate");
		assertEquals(0, ((ListView) dialog().findViewById(R.id.datarate)).getCheckedItemPosition());
	}

	@Test
	public void cameraUpSendsOnPressAndStopsOnRelease() throws Exception {
		open();
		RectF r = at("31");
		touch(ACTION_DOWN, r.centerX(), r.centerY());
		assertEquals(list("31"), sent());
		touch(ACTION_UP, r.centerX(), r.centerY());
		assertEquals(list("30"), sent());
	}

	// ------------------------------------------------------------ status and heartbeat

	@Test
	public void wifiIconFollowsTheSignalAndWarnsBelow40() throws Exception {
		cam.wifiSsid = "home";
		cam.wifiList = new JSONArray("[{name:home,quality:90,auth:4,enc:2}]");
		open();
		RectF w = at("wifi");
		int[] q = { 90, 75, 65, 55, 45, 39 };
		int[] icon = { R.drawable.bg_wifi_connected, R.drawable.bg_wifi4, R.drawable.bg_wifi3, R.drawable.bg_wifi2,
				R.drawable.bg_wifi1, R.drawable.bg_wifi0 };
		// Each quality is written into the camera's list, netinfo asks again, and the icon is told
		// apart by one pixel; of the six values only 39 is below 40, so the weak-signal toast may
		// appear only after the last round.
		for (int i = 0; i < q.length; i++) {
			assertFalse(ShadowToast.showedToast("The signal is too weak."));
			cam.wifiList.getJSONObject(0).put("quality", q[i]);
			click(R.id.netinfo);
			int want = art(icon[i]);
			until(() -> px(w.left + 50, w.top + 6) == want);
		}
		assertTrue(ShadowToast.showedToast("The signal is too weak."));
	}

	@Test
	public void batteryGaugeFollowsTheReadingWithChargingAndLowPower() throws Exception {
		cam.charging = true;
		open();
		RectF v = at("value_pw");
		int full = art(R.drawable.value_pw);
		// The pixel 30 px in must match the full art while the one 60 px in must not, so the gauge
		// is drawn only part-way for the default reading.
		until(() -> px(v.left + 30, v.top + 5) == full && car.getButton("charge").isVisible);
		assertNotEquals(full, px(v.left + 60, v.top + 5));
		assertFalse(toast(R.string.low_power_alert));
		// A reading of "250" must in time raise the low-power toast.
		cam.battery = "250";
		until(() -> toast(R.string.low_power_alert));
	}

	@Test
	public void heartbeatRepeatsLightAndAsksStatusAndText() throws Exception {
		open();
		until(() -> Collections.frequency(new ArrayList<String>(Jni.calls), "sendTextData 0 8 2") > 1);
		// Read without sent()'s filter; the loop above waits for at least two text requests before
		// these first seven entries are checked.
		assertEquals(list("R0", "GP", "GB", "GF", "R0", "R0", "R0"), new ArrayList<String>(cam.uart).subList(0, 7));
	}

	@Test
	public void controlsHideWhenIdleAndComeBackOnAVideoTouchWithTheirToggles() throws Exception {
		open();
		tap("other");
		tap("infrared");
		// Lowered to 100 so the idle hide comes soon enough to wait for.
		page.hideClock = 100;
		until(() -> car.getVisibility() == View.INVISIBLE);
		// A touch on the video area brings the controls back, with the light's toggle still shown
		// pressed and still working.
		touch(ACTION_DOWN, 640, 300);
		assertEquals(View.VISIBLE, car.getVisibility());
		assertTrue(car.getButton("infrared").isVisible && car.getButton("infrared").isPress);
		tap("infrared");
		assertFalse(page.isLighting || car.getButton("infrared").isPress);
	}

	// ------------------------------------------------------------ the page's panels

	@Test
	public void streamPresetsSendTheirSettings() throws Exception {
		open();
		click(R.id.fluent);
		// Each preset writes its own width, height, nMBPH and frame rate into the camera's stream
		// setting.
		assertEquals("[CH1];width=352;height=288;nMBPH=512;framerate=25;rcMode=1;", cam.stream);
		click(R.id.sd);
		assertEquals("[CH1];width=720;height=480;nMBPH=512;framerate=20;rcMode=1;", cam.stream);
		click(R.id.hd);
		assertEquals("[CH1];width=1280;height=720;nMBPH=800;framerate=15;rcMode=1;", cam.stream);
	}

	@Test
	public void adminWithoutPasswordMustSetOneWhichTheDeviceTakes() throws Exception {
		cam.user = "admin";
		cam.pwd = "";
		open("admin", "");
		// An admin account with an empty password gets this prompt on connect, before anything
		// else is tapped.
		assertEquals(page.getString(R.string.edit_user_pass_tips1), shadowOf(dialog()).getMessage());
		((EditText) dialog().findViewById(R.id.devpass)).setText("s3cret");
		ok(dialog());
		assertEquals("s3cret", cam.pwd);
		assertTrue(toast(R.string.modifypass_success));
		click(R.id.modifypass);
		((EditText) dialog().findViewById(R.id.devpass)).setText("correct horse battery staple");
		ok(dialog());
		assertEquals("correct horse batter", cam.pwd); // cut to its 20-byte field
		// The device description stays "camera" after the password change.
		assertEquals("camera", cam.descript);
	}

	@Test
	public void passwordChangeIsRefusedWithoutAdminPower() throws Exception {
		cam.adminPower = 3;
		open();
		click(R.id.modifypass);
		assertEquals(page.getString(R.string.edit_user_pass_tips2), shadowOf(dialog()).getMessage());
		((EditText) dialog().findViewById(R.id.devpass)).setText("s3cret");
		ok(dialog());
		// With adminPower 3 the dialog still shows, but this call must not reach Jni after OK.
		assertFalse(called("sendSuperBytes 0 4 6"));
	}

	@Test
	public void wifiPanelChecksNameAndPasswordThenSaves() throws Exception {
		cam.wifiList = new JSONArray("[{name:home,quality:80,auth:4,enc:2}]");
		open();
		View set = page.findViewById(R.id.wifisetlayout), yt = page.findViewById(R.id.ytlayout);
		click(R.id.wifiset);
		assertTrue(set.getVisibility() == View.VISIBLE && yt.getVisibility() == View.GONE);
		((EditText) page.findViewById(R.id.wifipass)).setText("pw");
		click(R.id.saveset);
		assertTrue(toast(R.string.wifi_name_notnull));
		((EditText) page.findViewById(R.id.wifiname)).setText("home");
		((EditText) page.findViewById(R.id.wifipass)).setText(" ");
		click(R.id.saveset);
		assertTrue(toast(R.string.wifi_pass_notnull) && set.getVisibility() == View.VISIBLE);
		((EditText) page.findViewById(R.id.wifipass)).setText("pw");
		click(R.id.saveset);
		assertEquals("home pw 4 2", cam.wifiSsid + " " + cam.wifiPwd + " " + cam.wifiAuth + " " + cam.wifiEnc);
		assertTrue(toast(R.string.set_complete) && set.getVisibility() == View.GONE && yt.getVisibility() == View.VISIBLE);
	}

	@Test
	public void remoteListShowsTheRecordingsOnTheDevice() throws Exception {
		cam.recordings.add(new String[] { "1", "2024-05-06 07:08", "C", "N" });
		open();
		click(R.id.checkremote);
		Intent it = shadowOf(page).getNextStartedActivity();
		assertEquals(RemoteListActivity.class.getName(), it.getComponent().getClassName());
		RemoteListActivity remote = (RemoteListActivity) Start.open(it);
		// settle() after opening lets the recordings arrive before the first row is read.
		settle();
		ListView rows = remote.findViewById(R.id.mp4filelist);
		assertEquals("2024-05-06 07:08  CH1  N", rows.getAdapter().getItem(0));
	}

	@Test
	public void panTiltButtonsStartOnPressAndStopOnRelease() throws Exception {
		open();
		tapView(R.id.upArrow);
		tapView(R.id.autoimage);
		tapView(R.id.autoimage);
		// cam.ptz is a log kept apart from uart: each press adds a start and each release a stop.
		assertEquals(list("1:start", "1:stop", "5:start", "0:stop", "25:start", "0:stop"), cam.ptz);
	}

	// ------------------------------------------------------------ connection and callbacks

	@Test
	public void connectingShowsItsStateAndFramesLightTheLink() throws Exception {
		open();
		assertTrue(Jni.calls.contains("connect 0 10.10.0.1 9101  -1 jwifiApuser"));
		// An empty result means no error text shows once connected.
		assertEquals("", link());
		assertTrue(page.connectChannel.isConnected() && car.getButton("wifi").isShow);
		assertTrue(Jni.calls.contains("sendBytes 0 80") && cam.textChannel);
	}

	@Test
	public void wrongPasswordShowsTheAuthFailure() throws Exception {
		open("jwifiApuser", "bad");
		assertEquals(page.getString(R.string.connfailed_auth), link());
		assertFalse(page.connectChannel.isConnected() || car.getButton("wifi").isShow);
		click(R.id.wifiset);
		((EditText) page.findViewById(R.id.wifiname)).setText("home");
		((EditText) page.findViewById(R.id.wifipass)).setText("pw");
		click(R.id.saveset); // no Wi-Fi list has come: nothing is sent
		assertEquals("", cam.wifiSsid);
	}

	@Test
	public void lanSearchRepliesUpdateTheDevice() throws Exception {
		open();
		Jni.addCamera("192.168.1.7", 9102, "A", 7);
		// Set to 0 before the search so the reply does not wait; the loop below then waits for the
		// device to move to the new address.
		Jni.lanSearchMillis = 0;
		Jni.searchLanDevice("", 0, 0, 0, "", 0, 2);
		until(() -> "192.168.1.7".equals(SelectTonPage.device.getIp()));
		assertEquals("A7 9102", SelectTonPage.device.getFullNo() + " " + SelectTonPage.device.getPort());
	}

	@Test
	public void pauseHaltsTheStreamAndANewSurfaceResumesIt() throws Exception {
		open();
		ac.pause();
		assertTrue(cam.paused && page.connectChannel.isPaused() && Jni.calls.contains("pause 0"));
		ac.resume();
		// resume 0 is expected only after the play surface is recreated, not from the activity's
		// resume alone.
		host.SurfaceHost.of(page.findViewById(R.id.playSurface)).recreate();
		assertTrue(!cam.paused && Jni.calls.contains("resume 0"));
	}

	@Test
	public void backDisconnectsAndClosesThePage() throws Exception {
		// Snapshot before open, so started holds only the timers open() began; each must end once
		// the page is destroyed.
		Set<Thread> before = timers(Collections.<Thread>emptySet());
		open();
		Set<Thread> started = timers(before);
		page.onBackPressed();
		until(page::isFinishing);
		assertTrue(Jni.calls.contains("disconnect 0") && !Jni.isConnected(0));
		ac.pause().stop().destroy(); // the page's timers end with it
		assertEnded(started);
	}

	@Test
	public void changeToApSwitchesTheDeviceAndClosesThePage() throws Exception {
		cam.mode = "STA";
		open();
		page.changeToAp();
		ok(dialog());
		assertEquals("AP", cam.mode);
		assertTrue(toast(R.string.allow_open_apmode));
		// Finishing is checked only after the main looper idles 1000 past the toast.
		ShadowLooper.idleMainLooper(1000);
		assertTrue(page.isFinishing());
	}

	@Test
	public void hiddenWifiTakesTheGivenAuthAndEncOnlyWhenNotScanned() throws Exception {
		cam.wifiList = new JSONArray("[{name:home,quality:80,auth:4,enc:2}]");
		open();
		// A scanned name takes the list's auth 4 and enc 2 over the given 7 and 7; the unscanned
		// one below keeps the values it is given.
		page.saveHiddenWifi("home", "pw", "7", "7");
		assertEquals("home 4 2", cam.wifiSsid + " " + cam.wifiAuth + " " + cam.wifiEnc);
		page.saveHiddenWifi("attic", "pw", "3", "1");
		assertEquals("attic 3 1", cam.wifiSsid + " " + cam.wifiAuth + " " + cam.wifiEnc);
	}

	@Test
	public void oddLengthCommandsAreDropped() throws Exception {
		open();
		page.sendCMD("t");
		page.sendCMD("L1x");
		page.sendCMD("L1");
		// Of three commands only the two-character one reaches the camera; "t" and "L1x" are odd
		// in length.
		assertEquals(list("L1"), sent());
	}
}
