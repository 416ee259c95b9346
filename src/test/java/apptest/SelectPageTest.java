/*
 * Robolectric tests for the splash and the select page. They cover the splash's timed move to the
 * select page and its exit on back, the storage permission request, the draw thread ending on
 * pause, the info button, and the mode buttons. The mode buttons open the flight page only when
 * the Wi-Fi address is on the access point's network. Jni and the static SelectTonPage.device are
 * cleared before each test, and Start.close ends the activities after it.
 */
package apptest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratelor.Jni;
import com.leo.jg325.Controler.common.SelectPageImageView;
import com.melvevel.ihawk.Controler.jgremoter.FHControlPage;
import com.melvevel.ihawk.Controler.jgremoter.InfoActivity;
import com.melvevel.ihawk.Controler.jgremoter.SelectTonPage;
import com.melvevel.ihawk.Controler.jgremoter.StartPage;
import com.melvevel.ihawk.hd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.security.Permission;

import host.Start;
import host.SurfaceHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPageTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Jni.reset();
		// The device is static and outlives a test in the same JVM. Clearing it lets the null
		// check in modeButtonOffAccessPointOpensNothing prove that this run set nothing.
		SelectTonPage.device = null;
	}

	@After
	public void tearDown() {
		Start.close();
	}

	private void wifiIp(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private static SelectPageImageView selectView(Activity page) {
		// The select view is the content's first child.
		return (SelectPageImageView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Presses and releases the select view's button through the view's own touch handling. */
	private static Intent press(Activity page, String code) {
		SelectPageImageView view = selectView(page);
		// Drains already-started activities, such as the permission request, so the intent
		// returned below can only come from this press.
		while (shadowOf(page).getNextStartedActivity() != null)
			; // the permission request, if any
		RectF r = view.getButton(code).getRect();
		// Down and up share one timestamp and go straight to the view's dispatchTouchEvent, not
		// through the activity.
		long t = System.currentTimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.centerX(), r.centerY(), 0));
		// Null when the press started nothing.
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void splashOpensSelectPageAfterThreeSecondsAndBackEndsTheProcess() {
		ActivityController<StartPage> c = Start.launch(StartPage.class, new Intent(app, StartPage.class));
		// Nothing may start right after setup. The loop then waits up to 6 s of real time for the
		// 3 s timer, reading the application's queue of started activities.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		long end = System.currentTimeMillis() + 6000;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < end) {
			Start.idle(100);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(SelectTonPage.class.getName(), next.getComponent().getClassName());

		SecurityManager old = System.getSecurityManager();
		final int[] status = { -1 };
		// Stands in for the exit: checkExit records the status and throws so the JVM keeps
		// running, and checkPermission allows everything else. The old manager is restored in
		// finally. Status starts at -1, so a 0 proves exit(0) was called.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit");
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(old);
		}
		assertEquals(0, status[0]);
	}

	@Test
	public void selectPageAsksStoragePermissionAndTearsItsSurfaceDownOnPause() {
		ActivityController<SelectTonPage> c = Start.launch(SelectTonPage.class, new Intent(app, SelectTonPage.class));
		Start.idle(200);
		// After 200 ms the page must have asked for write storage and nothing else.
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);
		SelectPageImageView view = selectView(c.get());
		assertTrue(SurfaceHost.of(view).isCreated());
		assertNotNull(view.getButton("p2p").downBmp);

		// Pausing must end exactly one live draw thread. 300 ms gives the thread time to exit.
		long drawing = drawThreads();
		c.pause();
		Start.idle(300);
		assertEquals(drawing - 1, drawThreads());
		// Resume puts a new select view in place, with its own created surface.
		c.resume();
		Start.idle(200);
		assertNotSame(view, selectView(c.get()));
		assertTrue(SurfaceHost.of(selectView(c.get())).isCreated());
	}

	private static long drawThreads() {
		// Counts live threads by their exact name across the whole JVM.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getName().equals("SelectPageImageView-draw")).count();
	}

	@Test
	public void infoButtonOpensVersionPage() {
		SelectTonPage page = Start.launch(SelectTonPage.class, new Intent(app, SelectTonPage.class)).get();
		Start.idle(200);
		Intent i = press(page, SelectPageImageView.PRESS_INFO);
		assertEquals(InfoActivity.class.getName(), i.getComponent().getClassName());
		InfoActivity info = Start.launch(InfoActivity.class, i).get();
		// The info page's first content child is a TextView showing the version string resource.
		TextView text = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(info.getString(R.string.version), text.getText().toString());
	}

	@Test
	public void modeButtonOnAccessPointOpensFlightPageWithThatProduct() throws Exception {
		wifiIp("10.10.0.23");
		SelectTonPage page = Start.launch(SelectTonPage.class, new Intent(app, SelectTonPage.class)).get();
		Start.idle(200);
		Intent i = press(page, SelectPageImageView.SELECTED_P2P);
		assertEquals(FHControlPage.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("APConnect", false));
		assertEquals("p2p", i.getStringExtra("productid"));
		assertEquals("10.10.0.1", SelectTonPage.device.getIp());
		assertEquals(9101, SelectTonPage.device.getPort());
		assertTrue(Jni.calls.stream().anyMatch(s -> s.startsWith("setLinkHelper") && s.contains("10.10.0.1")));
	}

	@Test
	public void modeButtonOffAccessPointOpensNothing() throws Exception {
		// Off the access point the press starts nothing and leaves the device null.
		wifiIp("192.168.1.5");
		SelectTonPage page = Start.launch(SelectTonPage.class, new Intent(app, SelectTonPage.class)).get();
		Start.idle(200);
		assertNull(press(page, SelectPageImageView.SELECTED_CONTROL_PAGE));
		assertNull(SelectTonPage.device);
	}
}
