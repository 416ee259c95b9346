/*
 * Exercises the network side of both RCBaseImageView classes and CommonHelper against a CarServer
 * that is started for each test and stopped after it. Tests set the phone's Wi-Fi address through
 * the WifiManager shadow to put it on or off the car's network. They then poll with await for what
 * the server received, for its open clients and streams, or for threads to end.
 */
package apptest;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.dratelor.Jni;
import com.leo.jg325.Controler.common.CommonHelper;
import com.melvevel.ihawk.Controler.jgremoter.ControlPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import host.CarServer;
import p2p.tran.network.CameraManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CarServer server;

	@Before
	public void setUp() throws Exception {
		Jni.reset();
		server = CarServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls cond every 20 ms on the calling thread without pumping any looper, and fails after 10
	 * seconds. It has package access because LibraryTest calls it too.
	 */
	static void await(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void awaitReceived(String s) throws Exception {
		// Compares the server's whole received text, not a part of it.
		await(() -> server.received().equals(s));
	}

	private void wifiIp(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	/**
	 * A snapshot of live threads named heartbeat; tests subtract an earlier snapshot to find the
	 * ones a call started.
	 */
	private static Set<Thread> beats() {
		Set<Thread> set = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("heartbeat") && t.isAlive())
				set.add(t);
		return set;
	}

	/**
	 * Reads a field, private or not, from the object's class or the nearest superclass that
	 * declares it.
	 */
	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
	}

	@Test
	public void carViewConnectsBeatsSendsAndShowsVideo() throws Exception {
		wifiIp("10.10.1.5");
		com.leo.jg325.Controler.common.RCBaseImageView view = new com.leo.jg325.Controler.common.RCBaseImageView(app);
		// doConnectRc(null) connects to the server, after which the sendCMD text arrives
		// unchanged.
		assertTrue(view.doConnectRc(null));
		view.sendCMD("AB");
		awaitReceived("AB");

		Set<Thread> before = beats();
		view.resumeChecing();
		Set<Thread> first = beats();
		first.removeAll(before);
		view.resumeChecing(); // the running heartbeat is stopped first
		for (Thread t : first)
			t.join(5000);
		// Exactly one heartbeat came from the first resume, and the second resume ended it.
		assertEquals(1, first.size());
		assertFalse(first.iterator().next().isAlive());
		// KAKA in the received text shows the new heartbeat is sending.
		await(() -> server.received().contains("KAKA"));
		Set<Thread> second = beats();
		second.removeAll(before);
		view.pauseChecking();
		for (Thread t : second)
			t.join(5000);
		assertEquals(0, second.stream().filter(Thread::isAlive).count());

		assertTrue(view.resumeRemoteControl());
		// The first decoded video frame appears in curBm2 at 320 by 240.
		await(() -> field(view, "curBm2") != null);
		Bitmap frame = (Bitmap) field(view, "curBm2");
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		Thread reader = (Thread) field(view, "readThread");
		view.pauseRemoteControl(); // the camera stream is closed
		assertTrue(view.resumeRemoteControl()); // at once: a new stream, and the old reader ends
		reader.join(5000);
		assertFalse(reader.isAlive());
		reader = (Thread) field(view, "readThread");
		view.releaseRc();
		reader.join(5000);
		assertFalse(reader.isAlive());
		// releaseRc ends the reader and leaves the server with no clients and no streams.
		await(() -> server.clients() == 0 && server.streams() == 0);
	}

	@Test
	public void appViewSendsToCarAndCameraAndReportsRefusedVideo() throws Exception {
		List<Object> reports = new ArrayList<Object>();
		com.melvevel.ihawk.Controler.common.RCBaseImageView view = new com.melvevel.ihawk.Controler.common.RCBaseImageView(app);
		// Each message posted to contextHandler is kept as what and obj, so refusal reports
		// compare as text.
		view.contextHandler = new Handler(Looper.getMainLooper(), m -> reports.add(m.what + " " + m.obj));
		// cameraID 7 is the id whose sends CameraManager.sentTo reports.
		ControlPage.cameraID = 7;
		// Off the car's access point: the socket connects, the video is not tried.
		assertTrue(view.resumeRemoteControl());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reports.isEmpty());
		view.sendCMD(new int[] { 1, 2 }); // too short: dropped
		view.sendCMD("AB");
		view.sendCMD("ABC");
		awaitReceived("AB");
		view.pauseRemoteControl();
		assertFalse(view.isPlay);
		await(() -> server.clients() == 0);
		view.sendCMD("CD");
		// The car got only AB, since ABC is dropped there, but camera 7 got AB and ABC and, after
		// the pause, CD as well.
		assertEquals("[AB, ABC, CD]", CameraManager.sentTo(7).toString());

		wifiIp("10.10.1.5");
		// On the car's network video is tried, and a refused stream posts what 1 with the text
		// below.
		server.refuseVideo = true;
		assertTrue(view.resumeRemoteControl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1 Can't connect camara!]", reports.toString());
		view.releaseRc();

		server.refuseVideo = false;
		assertTrue(view.resumeRemoteControl());
		Thread reader = (Thread) field(view, "readThread");
		view.pauseRemoteControl(); // the stream is closed and its reader ends
		await(() -> server.streams() == 0);
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertTrue(view.resumeRemoteControl());
		reader = (Thread) field(view, "readThread");
		server.stop(); // the camera drops: the reader ends too
		reader.join(5000);
		assertFalse(reader.isAlive());
		view.releaseRc();
	}

	@Test
	public void webFormIsPostedWithTheCarsAccount() {
		String reboot = "sysCmd=reboot&apply=Apply&submit-url=%2Fsyscmd.htm";
		// The first post returns an empty reply, and the server records the form.
		assertEquals("", CommonHelper.sendHttpPost(reboot));
		assertEquals("[" + reboot + "]", server.forms.toString());
		server.password = "changed";
		// After the server's password changes, the post returns Failed and records nothing. With
		// the server stopped, the reply starts with Failed.
		assertEquals("Failed", CommonHelper.sendHttpPost(reboot));
		assertEquals(1, server.forms.size());
		server.stop();
		assertTrue(CommonHelper.sendHttpPost(reboot).startsWith("Failed"));
	}

	@Test
	public void helpersReadThePhonesNetworkAndNameFiles() throws Exception {
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(false);
		// An address off the car's network makes isConnectDevice false.
		wifiIp("192.168.1.20");
		assertFalse(CommonHelper.isConnectDevice(app));
		assertTrue(wifi.isWifiEnabled()); // turned on to read the address
		wifiIp("10.10.1.5");
		assertEquals("10.10.1.5", CommonHelper.getLocalIpAddress(app));
		assertTrue(CommonHelper.isConnectDevice(app));
		assertTrue(CommonHelper.isConnectInternet(app));
		assertTrue(CommonHelper.isNetworkAvailable(Robolectric.buildActivity(Activity.class).get()));
		// Video names are a date and a time with underscores in the time; photo names add .jpeg.
		assertTrue(CommonHelper.getVideoName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d"));
		assertTrue(CommonHelper.getPhotoName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d\\.jpeg"));
		assertTrue(CommonHelper.isInteger("-42"));
		assertFalse(CommonHelper.isInteger("4.2"));
	}
}
