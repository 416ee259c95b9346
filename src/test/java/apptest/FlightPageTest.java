/*
 * Drives the flight control page under Robolectric against the camera object that Jni exposes.
 * setUp resets Jni, gives the camera one visible network and empties the save folder. Each test
 * opens the page through open(), then acts on it with touches on FHAircraftControlView's named
 * buttons, dialog clicks or sensor events. Results are read back from Jni's call log, the camera's
 * recorded UART frames, its stream and settings, and from toasts and views. waitFor pumps Jni and
 * the looper between steps, so each check sees the work that the last action queued.
 */
package apptest;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dratelor.Jni;
import com.dratelor.beans.Device;
import com.dratelor.demo.RemoteListActivity;
import com.leo.jg325.Singleton;
import com.melvevel.ihawk.Controler.common.FHAircraftControlView;
import com.melvevel.ihawk.Controler.jgremoter.FHControlPage;
import com.melvevel.ihawk.Controler.jgremoter.SelectTonPage;
import com.melvevel.ihawk.hd.R;

import org.json.JSONArray;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The flight page (FHControlPage with FHAircraftControlView) against the Jni stand-in's camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightPageTest {
	/**
	 * Hex of the eight-byte frame with all controls at rest. PLANE_IDLE is the rest frame the p2p
	 * product sends: its fourth byte is centred at 80 instead of 00, and its seventh byte changes
	 * to match.
	 */
	private static final String IDLE = "6680800080008099", PLANE_IDLE = "6680808080000099";
	private ActivityController<FHControlPage> ctl;
	private FHControlPage page;
	private FHAircraftControlView view;
	private Jni.Camera cam;
	/**
	 * The app's save folder, which setUp empties so files from one test do not carry into the
	 * next.
	 */
	private final File dir = new File(Singleton.SAVE_ROOT_PATH);

	@Before
	public void setUp() throws Exception {
		Jni.reset();
		cam = Jni.camera();
		cam.wifiSsid = "home";
		// One network named home at quality 30; weakSignalOffTheAccessPointShowsAToast expects
		// that 30 as page.wifiSignal.
		cam.wifiList = new JSONArray().put(new JSONObject("{name:home,quality:30,auth:4,enc:3}"));
		// listFiles gives null when the folder does not exist, and the loop condition allows for
		// that; only the folder's direct entries are deleted.
		File[] old = dir.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
	}

	@After
	public void tearDown() {
		// Only a page whose send task is still set is closed here. The back press and the wait for
		// Jni's disconnect 0 keep that page's connection from running into the next test.
		if (view != null && view.sendCMDTask != null) {
			page.onBackPressed();
			waitFor("closed", () -> Jni.calls.contains("disconnect 0"));
		}
		Start.close();
	}

	/** Opens the page as SelectTonPage does on the device's access point. */
	private void open(String product, boolean ap) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SelectTonPage.initSDK(app, "", "");
		SelectTonPage.device = new Device("10.10.0.1", 9101, "", -1, "jwifiApuser", "YOUR_AP_PASSWORD", 1);
		// APConnect tells the page whether the phone is on the device's access point. productid
		// changes the rest frame, as IDLE for 380 and PLANE_IDLE for p2p show.
		Intent i = new Intent(app, FHControlPage.class).putExtra("APConnect", ap).putExtra("productid", product);
		ctl = Start.launch(FHControlPage.class, i);
		page = ctl.get();
		view = page.findViewById(R.id.controlSurface);
		// A condition that is already true still runs waitFor's five settle rounds, so the
		// connection steps queued by launch can finish.
		waitFor("settled", () -> true);
	}

	/**
	 * Pumps until done is true, but never for fewer than five rounds of Jni.flush and a 20 ms
	 * idle, so a check of an already-true state still lets queued work run. After 10 seconds the
	 * assertion fails with the message what. Example: done as () -> true gives exactly five
	 * rounds, about 100 ms of idling.
	 */
	private static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		// Because of the || order, done is not asked at all during the first five rounds.
		for (int settle = 0; settle < 5 || !done.getAsBoolean(); settle++) {
			assertTrue(what, System.currentTimeMillis() < end);
			Jni.flush();
			Start.idle(20);
		}
	}

	private void touch(int action, PointF p) {
		Start.touch(page, action, p.x, p.y);
	}

	/** A finger down and up on the control view's button. */
	private void press(String cmd) {
		// Down then up at the button's centre, then five settle rounds, so the page's reaction (a
		// new frame, a sound, a dialog) has happened before the caller checks it.
		PointF c = view.getButton(cmd).getCenter();
		touch(MotionEvent.ACTION_DOWN, c);
		touch(MotionEvent.ACTION_UP, c);
		waitFor(cmd, () -> true);
	}

	/** Moves the finger to a corner of a stick's range (fx, fy: 0 or 1). */
	private void move(String range, int fx, int fy) {
		RectF r = view.getButton(range).getRect();
		// fx picks r.left or r.right and fy picks r.top or r.bottom. So (1, 0) is the top-right
		// corner and (0, 1) the bottom-left.
		touch(MotionEvent.ACTION_MOVE, new PointF(r.left + fx * r.width(), r.top + fy * r.height()));
	}

	/** The control frame the page sends now, as hex, read from the camera's UART. */
	private String frame() {
		// The size taken before waiting makes the loop require at least two new entries. So the
		// last entry was recorded after this call began, and it reflects a touch made just before
		// rather than a frame already under way.
		int n = cam.uart.size();
		waitFor("frames", () -> cam.uart.size() > n + 1);
		StringBuilder sb = new StringBuilder();
		// Each char of the last UART entry becomes two lowercase hex digits, so an eight-char
		// entry gives the sixteen-digit strings the tests compare.
		for (char c : cam.uart.get(cam.uart.size() - 1).toCharArray())
			sb.append(String.format("%02x", (int) c));
		return sb.toString();
	}

	private String text(int id) {
		return page.getString(id);
	}

	/**
	 * Reads the page's private soundPool by reflection and counts how often the shadow saw
	 * resource raw played. The counts grow over a test, so later checks use running totals, such
	 * as 2 for center.
	 */
	private int played(int raw) {
		SoundPool pool = ReflectionHelpers.getField(page, "soundPool");
		return ((ShadowSoundPool) shadowOf(pool)).getResourcePlaybacks(raw).size();
	}

	@Test
	public void connectsOnTheSurfaceAndShowsTheLinkState() throws Exception {
		open("p2p", true);
		// The empty third Device field leaves two spaces between the port and -1.
		assertTrue(Jni.calls.contains("connect 0 10.10.0.1 9101  -1 jwifiApuser"));
		TextView link = page.findViewById(R.id.linkstate);
		// The link label already holds the buffering text but stays hidden once connected; the
		// wrong-password test shows it visible.
		assertEquals(text(R.string.buffering), link.getText().toString());
		assertEquals(View.GONE, link.getVisibility());
		assertTrue(page.connectChannel.isConnected());
		assertTrue(Jni.calls.contains("sendBytes 0 80"));
		assertTrue(cam.textChannel);
		// On the access point the signal counts as full.
		assertEquals(100, page.wifiSignal);
		assertFalse(ShadowToast.showedToast("The signal is too weak."));
	}

	@Test
	public void wrongPasswordShowsItsTextAndSendsNoFrames() throws Exception {
		// A camera password that differs from the one the device carries makes the connect fail
		// with the authentication text.
		cam.pwd = "other";
		open("p2p", true);
		TextView link = page.findViewById(R.id.linkstate);
		assertEquals(text(R.string.connfailed_auth), link.getText().toString());
		assertEquals(View.VISIBLE, link.getVisibility());
		assertFalse(page.connectChannel.isConnected());
		// 200 ms of idling gives any send timer time to fire, yet this sendSuperBytes call must
		// not appear while unconnected.
		Start.idle(200);
		assertFalse(Jni.calls.contains("sendSuperBytes 0 18 38 0"));
	}

	@Test
	public void weakSignalOffTheAccessPointShowsAToast() throws Exception {
		open("p2p", false);
		// Off the access point, the page takes the joined network's quality: 30 from setUp's list.
		// That is low enough to raise the weak-signal toast.
		assertEquals(30, page.wifiSignal);
		assertEquals("The signal is too weak.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sticksChangeTheFramesOnlyWithControlOn() throws Exception {
		open("380", true);
		assertEquals(IDLE, frame());
		PointF left = view.getButton("stick_l").getCenter(), right = view.getButton("stick_r").getCenter();
		touch(MotionEvent.ACTION_DOWN, left);
		// With control off, moving the left stick leaves the frame at rest.
		move("range_l", 1, 0);
		assertEquals(IDLE, frame());
		touch(MotionEvent.ACTION_UP, left);
		// ctrl turns control on. The earlier finger was lifted, so a fresh down is needed before
		// the stick moves anything.
		press("ctrl");
		touch(MotionEvent.ACTION_DOWN, left);
		assertEquals(IDLE, frame());
		move("range_l", 1, 0);
		// Frame bytes two to five are aileron, elevator, throttle and rudder, as LibraryTest's
		// SiJieCMD checks show, and byte seven is the XOR of bytes two to six. The left range's
		// top-right corner drives throttle and rudder to ff, and 80^80^ff^ff^00 = 00.
		assertEquals("668080ffff000099", frame());
		move("range_l", 0, 1);
		// The bottom-left corner takes throttle and rudder to 00, and the checksum is again 00.
		assertEquals("6680800000000099", frame());
		touch(MotionEvent.ACTION_UP, left);
		// Lifting the finger returns the left stick's channels to rest.
		assertEquals(IDLE, frame());
		touch(MotionEvent.ACTION_DOWN, right);
		move("range_r", 1, 0);
		// The right stick's top-right corner drives aileron and elevator to ff instead;
		// ff^ff^00^80^00 gives the checksum 80.
		assertEquals("66ffff0080008099", frame());
		touch(MotionEvent.ACTION_UP, right);
		assertEquals(IDLE, frame());
	}

	@Test
	public void trimStepsMoveTheFrameAndPlayTheirSounds() throws Exception {
		open("380", true);
		press("trim_ail_r");
		// One right trim step raises the aileron byte from 80 to 81, and the XOR checksum follows
		// it from 80 to 81. A step up from centre plays plus.
		assertEquals("6681800080008199", frame());
		assertEquals(1, played(R.raw.plus));
		press("trim_ail_l");
		// A step back onto centre plays center rather than sub.
		assertEquals(IDLE, frame());
		assertEquals(1, played(R.raw.center));
		press("trim_ail_l");
		// Below centre the aileron byte and the checksum are both 7f, with the sub sound.
		assertEquals("667f800080007f99", frame());
		assertEquals(1, played(R.raw.sub));
		press("trim_reset");
		assertEquals(IDLE, frame());
		// trim_reset returns to centre and plays center a second time, so the running count is 2.
		assertEquals(2, played(R.raw.center));
	}

	@Test
	public void flagButtonsSetTheirBits() throws Exception {
		open("p2p", true);
		assertEquals(PLANE_IDLE, frame());
		press("moto");
		// moto sets 04 in the flag byte. The four 80 channel bytes XOR to zero, so the checksum is
		// 04 too.
		assertEquals("6680808080040499", frame());
		// The moto bit lasts only a while, so frame() is polled until the rest frame returns.
		waitFor("take-off pulse over", () -> frame().equals(PLANE_IDLE));
		press("headless");
		press("hold");
		// headless and hold together leave 41 in the flag byte; stop then adds 10, giving 51.
		assertEquals("6680808080414199", frame());
		press("stop");
		assertEquals("6680808080515199", frame());
	}

	@Test
	public void vrModeSetsTheViewPort() throws Exception {
		open("p2p", true);
		press("vr");
		// VR mode gives Jni a 1280x480 view port placed 120 down, with surface state 2. Turning it
		// off restores 1280x720 from the origin with state 1.
		assertArrayEquals(new int[] { 0, 120, 1280, 480 }, Jni.viewPort);
		assertEquals(2, Jni.surfaceStat);
		assertEquals(View.VISIBLE, page.findViewById(R.id.vr_bg).getVisibility());
		press("vr");
		assertArrayEquals(new int[] { 0, 0, 1280, 720 }, Jni.viewPort);
		assertEquals(1, Jni.surfaceStat);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.vr_bg).getVisibility());
	}

	@Test
	public void dataRateChoiceSetsTheStream() throws Exception {
		open("p2p", true);
		press("datarate");
		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datarate);
		// Clicks the second item of the data-rate list, passing its view, position 1 and id 1,
		// before the dialog is confirmed.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		confirm();
		assertEquals("[CH1];width=1280;height=720;nMBPH=600;framerate=10;rcMode=1;", cam.stream);
	}

	@Test
	public void backStopsTheFramesDisconnectsAndCloses() throws Exception {
		// The set taken before open is passed in when taking the second set, so started can be
		// checked for ended threads after destroy.
		Set<Thread> before = CarPageTest.timers(Collections.<Thread>emptySet());
		open("p2p", true);
		Set<Thread> started = CarPageTest.timers(before);
		// A frame is read first, so the send loop is known to run before back is pressed.
		frame();
		// Back is sent as a key down and up through dispatchKeyEvent, the path a hardware key
		// takes, unlike the onBackPressed call in tearDown.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor("finished", () -> page.isFinishing());
		assertTrue(Jni.calls.contains("disconnect 0"));
		assertNull(view.sendCMDTask);
		// With the send task cleared, the call log must stay the same size over 200 ms of idling.
		int n = Jni.calls.size();
		Start.idle(200);
		assertEquals(n, Jni.calls.size());
		ctl.pause().stop().destroy(); // the page's timers end with it
		CarPageTest.assertEnded(started);
	}

	private void confirm() {
		// Clicks the newest dialog's positive button and settles; the tests call this before
		// checking what the answer did.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("answer", () -> true);
	}

	@Test
	public void apSwitchRefusedStaysAllowedCloses() throws Exception {
		open("p2p", true);
		// apState -1 in STA mode makes changeToAp refuse with not_support_wifi, and the page stays
		// open.
		cam.apState = -1;
		cam.mode = "STA";
		page.changeToAp();
		confirm();
		assertEquals(text(R.string.not_support_wifi), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		// With apState 2 the switch is allowed: the camera's mode becomes AP, and after one second
		// on the main looper the page is finishing.
		cam.apState = 2;
		page.changeToAp();
		confirm();
		assertEquals(text(R.string.allow_open_apmode), ShadowToast.getTextOfLatestToast());
		assertEquals("AP", cam.mode);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(page.isFinishing());
		ctl.pause().stop().destroy();
		// Once the page is destroyed, 200 ms of idling adds no Jni calls.
		int n = Jni.calls.size();
		Start.idle(200);
		assertEquals(n, Jni.calls.size());
	}

	@Test
	public void panelSetsStreamAndPanTiltAndOpensRemoteList() throws Exception {
		open("p2p", true);
		page.findViewById(R.id.hd).performClick();
		// Only the start of the stream string is checked for the hd button.
		waitFor("hd", () -> cam.stream.startsWith("[CH1];width=1280;height=720;nMBPH=800;framerate=15"));
		int n = Jni.calls.size();
		page.findViewById(R.id.netinfo).performClick();
		// calls.get(n) is the first call after the snapshot, so sendString must be the netinfo
		// click's very next call.
		assertEquals("sendString 0 2 8 null", Jni.calls.get(n));
		// Each button gets a raw down and up at (5, 5), and autoimage is pressed twice. cam.ptz
		// records each start and stop: upArrow first, then autoimage with 5 and then with 25.
		for (int id : new int[] { R.id.upArrow, R.id.autoimage, R.id.autoimage }) {
			View b = page.findViewById(id);
			for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), a, 5, 5, 0);
				b.dispatchTouchEvent(e);
			}
		}
		assertEquals("[1:start, 1:stop, 5:start, 0:stop, 25:start, 0:stop]", cam.ptz.toString());
		page.findViewById(R.id.checkremote).performClick();
		Intent remote = shadowOf(page).getNextStartedActivity();
		assertEquals(RemoteListActivity.class.getName(), remote.getComponent().getClassName());
		// The default of -1 shows that the extra for channel 0 was really set.
		assertEquals(0, remote.getIntExtra("IndexOfChannel", -1));
	}

	@Test
	public void wifiPanelChecksItsFieldsAndSaves() throws Exception {
		open("p2p", true);
		page.findViewById(R.id.wifiset).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.wifisetlayout).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.ytlayout).getVisibility());
		EditText name = page.findViewById(R.id.wifiname), pass = page.findViewById(R.id.wifipass);
		View save = page.findViewById(R.id.saveset);
		// With an empty name, saving is refused with wifi_name_notnull.
		save.performClick();
		assertEquals(text(R.string.wifi_name_notnull), ShadowToast.getTextOfLatestToast());
		name.setText("home");
		// A password of one space is refused like an empty one, and the panel stays open.
		pass.setText(" ");
		save.performClick();
		assertEquals(text(R.string.wifi_pass_notnull), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, page.findViewById(R.id.wifisetlayout).getVisibility());
		pass.setText("secret1");
		save.performClick();
		// Saving is not finished when the click returns, so the test waits for the set_complete
		// toast before checking the stored password and the closed panel.
		waitFor("saved", () -> text(R.string.set_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("secret1", cam.wifiPwd);
		assertEquals(View.GONE, page.findViewById(R.id.wifisetlayout).getVisibility());
	}

	@Test
	public void modifyPasswordSendsTheAdminRecord() throws Exception {
		open("p2p", true);
		cam.user = "admin";
		page.findViewById(R.id.modifypass).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.devpass)).setText("newpass");
		confirm();
		assertEquals(text(R.string.modifypass_success), ShadowToast.getTextOfLatestToast());
		assertEquals("newpass", cam.adminPwd);
		page.findViewById(R.id.modifypass).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.devpass)).setText("correct horse battery staple");
		confirm();
		assertEquals("correct horse batter", cam.adminPwd); // cut to its 20-byte field
		// Only the password changes; the description stays camera through both saves.
		assertEquals("camera", cam.descript);
	}

	@Test
	public void talkListenAndSpeak() throws Exception {
		open("p2p", true);
		// voice opens the voice call, shown by sendBytes 0 64 and the speak button becoming
		// visible. While it is open, audio is refused with please_close_speaking.
		press("voice");
		assertTrue(Jni.calls.contains("sendBytes 0 64"));
		assertTrue(page.connectChannel.isVoiceCall() && view.getButton("speak").isVisible);
		press("audio");
		assertEquals(text(R.string.please_close_speaking), ShadowToast.getTextOfLatestToast());
		PointF s = view.getButton("speak").getCenter();
		// Holding speak puts L1 on the camera's UART, and releasing it puts L0.
		touch(MotionEvent.ACTION_DOWN, s);
		waitFor("L1", () -> cam.uart.contains("L1"));
		touch(MotionEvent.ACTION_UP, s);
		waitFor("L0", () -> cam.uart.contains("L0"));
		// Closing the voice call shows no toast, so the toast count must not change.
		int toasts = ShadowToast.shownToastCount();
		press("voice");
		assertFalse(page.connectChannel.isVoiceCall());
		assertEquals(toasts, ShadowToast.shownToastCount());
		// With the call closed, audio starts: Jni logs resumeAudio 0 and reports audio playing on
		// channel 0.
		press("audio");
		waitFor("listening", () -> Jni.calls.contains("resumeAudio 0") && Jni.isPlayAudio(0));
	}

	@Test
	public void gSensorTiltsTheRightStick() throws Exception {
		open("380", true);
		// The page registers one sensor listener when it opens, before gsensor is pressed.
		assertEquals(1, shadowOf(page.getSystemService(SensorManager.class)).getListeners().size());
		// ctrl goes first, as in the stick test, so the tilt can move the frame.
		press("ctrl");
		press("gsensor");
		// Tilted 2 m/s2 off level on both axes: both values move 26 steps.
		shadowOf(page.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setValues(new float[] { 1, 2, 9 }).setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build());
		// 9a is 80 plus 26 in both the aileron and elevator bytes. They cancel in the XOR, so the
		// checksum stays 80.
		assertEquals("669a9a0080008099", frame());
		// Turning the sensor off returns the right stick's channels to rest.
		press("gsensor");
		assertEquals(IDLE, frame());
	}
}
