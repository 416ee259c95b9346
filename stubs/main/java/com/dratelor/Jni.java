/*
 * Stand-in for the video SDK's native side (libraries alu and play) and for the cameras it talks
 * to, which cannot be had here. It holds the cameras (by default one, on its own access point at
 * 10.10.0.1:9101) and answers the app from their state and from what the app sends: a LAN search
 * reports the cameras that are on the LAN, connect checks the account, UART bytes are kept, "GP"
 * is answered with the battery reading, text, Wi-Fi, password and AP/STA requests are answered
 * from the camera's settings, screenshots and recordings write real files. Callbacks go to the
 * application's onJniNotify(what, arg1, arg2, obj) on the stand-in's own thread, as native ones
 * would. Only the members the app calls, plus what a run or test needs to set up or read.
 */
package com.dratelor;

import android.view.Surface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Jni {

	/** One camera as the stand-in holds it; runs and tests may change any field. */
	public static class Camera {
		public String ip = "10.10.0.1";
		public int port = 9101;
		public String gid = "";
		public int no = -1;
		public String user = "jwifiApuser";
		public String pwd = "YOUR_AP_PASSWORD";
		/** Whether a LAN search finds it. */
		public boolean onLan = true;
		public int deviceType = 2;
		public boolean jfh = false;
		public boolean is05 = true;
		public int audioType = 0;
		public int audioBit = 16;
		public int audioEncType = 3;
		public boolean supportVoice = true;
		/** The raw ADC reading the car's board reports for "GP". */
		public String battery = "300";
		public boolean charging = false;
		/** Networks the camera sees: JSON objects with name, quality, auth and enc. */
		public JSONArray wifiList = new JSONArray();
		public String wifiSsid = "";
		public String wifiPwd = "";
		public int wifiAuth, wifiEnc;
		/** Answer to an AP request: -1 unsupported, 1 already on, 0 or 2 allowed. */
		public int apState = 2;
		/** Answer to a STA request: -1 unsupported, 0 cannot, 1 already on, 2 allowed. */
		public int staState = 2;
		public String mode = "AP";
		public int adminPower = 7;
		public String adminPwd = "";
		public String descript = "camera";
		/** Recordings kept on the camera's card: channel, date, disk, kind. */
		public List<String[]> recordings = new ArrayList<String[]>();
		/** Bytes the app sent over the UART pass-through, one string a send, one char a byte. */
		public final List<String> uart = Collections.synchronizedList(new ArrayList<String>());
		/** Pan-tilt commands: "type:start" or "type:stop". */
		public final List<String> ptz = Collections.synchronizedList(new ArrayList<String>());
		public String stream = "";
		public boolean textChannel = false;
		public boolean paused = false;
		public int talkBytes = 0;
	}

	private static final List<Camera> cameras = new ArrayList<Camera>();
	private static final Map<Integer, Camera> links = new HashMap<Integer, Camera>();
	private static final Set<Integer> audioOn = new HashSet<Integer>();
	/** Every call the app made, as "name arg…", for runs and tests to read. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** How long a LAN search lasts; -1 takes the timeout the app asks for. */
	public static long lanSearchMillis = -1;
	public static int[] viewPort = new int[4];
	public static int surfaceStat;
	private static Object app;
	private static boolean inited, lanService;
	private static Thread search;
	private static Recorder recorder;
	private static ExecutorService callbacks = newCallbackThread();

	static {
		reset();
	}

	private static ExecutorService newCallbackThread() {
		return Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "jni-callback");
			t.setDaemon(true);
			return t;
		});
	}

	/** Back to one camera on its access point, nothing connected. */
	public static synchronized void reset() {
		stopSearch();
		if (recorder != null)
			recorder.running = false;
		recorder = null;
		cameras.clear();
		links.clear();
		audioOn.clear();
		calls.clear();
		lanSearchMillis = -1;
		cameras.add(new Camera());
	}

	public static synchronized Camera camera() {
		return cameras.get(0);
	}

	public static synchronized Camera addCamera(String ip, int port, String gid, int no) {
		Camera c = new Camera();
		c.ip = ip;
		c.port = port;
		c.gid = gid;
		c.no = no;
		cameras.add(c);
		return c;
	}

	/** Waits until every callback sent so far has been handed to the application. */
	public static void flush() {
		try {
			callbacks.submit(() -> { }).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void notify(int what, int arg1, int arg2, Object obj) {
		final Object target = app;
		if (target == null || !inited)
			return;
		callbacks.execute(() -> {
			try {
				target.getClass().getMethod("onJniNotify", int.class, int.class, int.class, Object.class)
						.invoke(target, what, arg1, arg2, obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	private static void text(int index, JSONObject json) {
		notify(165, index, 81, json.toString());
	}

	private static void log(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object p : parts)
			sb.append(sb.length() == 0 ? "" : " ").append(p);
		calls.add(sb.toString());
	}

	// ---------------------------------------------------------------- SDK life

	public static synchronized boolean init(Object application, int port, String logPath, String licence) {
		log("init", port);
		app = application;
		inited = application != null && port > 0;
		if (logPath != null && !logPath.isEmpty())
			new File(logPath).mkdirs();
		return inited;
	}

	public static synchronized void deinit() {
		log("deinit");
		stopSearch();
		links.clear();
		inited = false;
	}

	public static boolean enableLinkHelper(boolean enable, int a, int b) {
		log("enableLinkHelper", enable);
		return inited;
	}

	public static void enableLog(boolean enable) {
		log("enableLog", enable);
	}

	public static void setStat(boolean enable) {
		log("setStat", enable);
	}

	public static void deleteLog() {
		log("deleteLog");
	}

	public static String getVersion() {
		return "stand-in 1.0";
	}

	/** The devices the link helper keeps ready, as a JSON array. */
	public static void setLinkHelper(String devices) {
		log("setLinkHelper", devices);
	}

	// ---------------------------------------------------------------- LAN search

	public static synchronized int startLanSearchServer(int localPort, int serverPort) {
		log("startLanSearchServer", localPort, serverPort);
		lanService = true;
		return 0;
	}

	public static synchronized void stopLanSearchServer() {
		log("stopLanSearchServer");
		stopSearch();
		lanService = false;
	}

	/** Reports each camera on the LAN at once, and the timeout when the search time is up. */
	public static synchronized int searchLanDevice(String group, int startNo, int endNo, int type,
			String ip, int timeout, int port) {
		log("searchLanDevice", timeout);
		if (!lanService)
			return -1;
		stopSearch();
		final List<Camera> found = new ArrayList<Camera>();
		for (Camera c : cameras)
			if (c.onLan)
				found.add(c);
		final long millis = lanSearchMillis >= 0 ? lanSearchMillis : timeout;
		search = new Thread(() -> {
			try {
				for (Camera c : found) {
					JSONObject json = new JSONObject();
					json.put("ip", c.ip).put("port", c.port).put("gid", c.gid).put("no", c.no).put("timeout", 0);
					notify(168, 0, 0, json.toString());
				}
				Thread.sleep(millis);
				synchronized (Jni.class) {
					if (search != Thread.currentThread())
						return;
					search = null;
				}
				notify(168, 0, 0, new JSONObject().put("timeout", 1).toString());
			} catch (InterruptedException | JSONException e) {
			}
		}, "jni-lan-search");
		search.setDaemon(true);
		search.start();
		return 0;
	}

	/** 1 when a running search was stopped, 0 when none was running. */
	public static synchronized int StopMobLansearch() {
		log("StopMobLansearch");
		return stopSearch() ? 1 : 0;
	}

	private static boolean stopSearch() {
		Thread t = search;
		search = null;
		if (t == null)
			return false;
		t.interrupt();
		return true;
	}

	// ---------------------------------------------------------------- connection

	public static synchronized int connect(int index, int channel, String ip, int port, String user,
			String pwd, int no, String gid, boolean b1, int i1, boolean b2, int connectType,
			Surface surface, boolean b3, boolean b4, boolean b5, boolean b6, String address) {
		log("connect", index, ip, port, gid, no, user);
		Camera cam = null;
		for (Camera c : cameras) {
			boolean byIp = ip != null && !ip.isEmpty() && port != 0;
			if (byIp ? c.ip.equals(ip) && c.port == port : c.gid.equals(gid) && c.no == no)
				cam = c;
		}
		try {
			if (cam == null) {
				notify(161, index, 4, new JSONObject().put("msg", "connect timeout!").toString());
			} else if (!cam.user.equals(user) || !cam.pwd.equals(pwd)) {
				notify(161, index, 4, new JSONObject().put("msg", "password is wrong!").toString());
			} else {
				links.put(index, cam);
				notify(161, index, 1, new JSONObject().put("msg", "connected").toString());
				notify(162, index, 0, new JSONObject().put("device_type", cam.deviceType)
						.put("is_jfh", cam.jfh).put("is05", cam.is05).put("audio_type", cam.audioType)
						.put("audio_bit", cam.audioBit).put("audio_enc_type", cam.audioEncType).toString());
				notify(169, index, 0, null);
				notify(165, index, 82, "");
				return 0;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return -1;
	}

	public static synchronized boolean disconnect(int index) {
		log("disconnect", index);
		return links.remove(index) != null;
	}

	public static synchronized boolean isConnected(int index) {
		return links.containsKey(index);
	}

	public static synchronized boolean pause(int index) {
		log("pause", index);
		return links.containsKey(index);
	}

	public static synchronized boolean resume(int index, Surface surface) {
		log("resume", index);
		return links.containsKey(index);
	}

	public static void setViewPort(int index, int x, int y, int w, int h) {
		log("setViewPort", index, x, y, w, h);
		viewPort = new int[] { x, y, w, h };
	}

	public static void setSurfaceStat(int index, int stat, int b) {
		log("setSurfaceStat", index, stat, b);
		surfaceStat = stat;
	}

	// ---------------------------------------------------------------- audio and talk

	public static synchronized boolean isPlayAudio(int index) {
		return audioOn.contains(index);
	}

	public static synchronized boolean enablePlayAudio(int index, boolean enable) {
		log("enablePlayAudio", index, enable);
		if (!links.containsKey(index))
			return false;
		if (enable && audioOn.add(index))
			notify(173, index, 0, null);
		if (!enable)
			audioOn.remove(index);
		return true;
	}

	public static void pauseAudio(int index) {
		log("pauseAudio", index);
	}

	public static void resumeAudio(int index) {
		log("resumeAudio", index);
	}

	/** One recorded talk-back frame for the camera's speaker. */
	public static synchronized boolean sendAudio(int index, byte[] data, int len) {
		Camera cam = links.get(index);
		if (cam == null)
			return false;
		cam.talkBytes += len;
		return true;
	}

	// ---------------------------------------------------------------- commands

	public static synchronized boolean sendBytes(int index, byte type, byte[] data, int len) {
		log("sendBytes", index, type & 0xff);
		Camera cam = links.get(index);
		if (cam == null)
			return false;
		switch (type & 0xff) {
		case 64: // talk request
			notify(164, index, cam.supportVoice ? 66 : 67, null);
			break;
		case 67: // talk stop
			notify(164, index, 67, null);
			break;
		case 112:
			cam.paused = false;
			break;
		case 117:
			cam.paused = true;
			break;
		case 7: // pan-tilt: command byte, then 1 to start or 0 to stop
			cam.ptz.add((data[0] & 0xff) + (data[1] == 1 ? ":start" : ":stop"));
			break;
		case 16: // recordings on the card
			JSONArray list = new JSONArray();
			for (String[] r : cam.recordings)
				list.put(new JSONArray().put(r[0]).put(r[1]).put(r[2]).put(r[3]));
			notify(163, index, cam.recordings.size(), list.toString());
			break;
		}
		return true;
	}

	public static synchronized boolean sendString(int index, byte type, boolean b, int packetType, int cmd,
			String data) {
		log("sendString", index, packetType, cmd, data);
		Camera cam = links.get(index);
		if (cam == null)
			return false;
		if (packetType == 2 && cmd == 8)
			sendWifiInfo(index, cam);
		else if (packetType == 0 && cmd == 3)
			cam.stream = data;
		return true;
	}

	public static synchronized boolean sendTextData(int index, byte type, int packetType, int cmd) {
		log("sendTextData", index, packetType, cmd);
		Camera cam = links.get(index);
		if (cam == null)
			return false;
		if (cmd == 3)
			cam.textChannel = true;
		else if (cmd == 2)
			sendWifiInfo(index, cam);
		return true;
	}

	private static void sendWifiInfo(int index, Camera cam) {
		try {
			text(index, new JSONObject().put("flag", 8).put("msg",
					"WIFI_ID=" + cam.wifiSsid + ";WIFI_MODE=" + cam.mode + ";"));
			text(index, new JSONObject().put("flag", 2).put("wifi", cam.wifiList.toString()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized boolean sendSuperBytes(int index, byte type, boolean b, int packetType, int cmd,
			int arg1, int arg2, int arg3, byte[] data, int len) {
		log("sendSuperBytes", index, packetType, cmd, arg1);
		Camera cam = links.get(index);
		if (cam == null)
			return false;
		try {
			if (packetType == 18 && cmd == 38) { // UART pass-through
				String sent = new String(data, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
				cam.uart.add(sent);
				String answer = "GP".equals(sent) ? cam.battery
						: "GB".equals(sent) ? "PW" + (cam.charging ? 1 : 0) : null;
				if (answer != null)
					text(index, new JSONObject().put("flag", 0).put("extend_type", 39).put("msg", answer)
							.put("extend_arg3", answer.length()));
			} else if (packetType == 4 && cmd == 3) { // user list
				text(index, new JSONObject().put("flag", 20).put("extend_type", 3).put("extend_msg",
						"ID=admin;POWER=" + cam.adminPower + ";DESCRIPT=" + cam.descript + ";"));
			} else if (packetType == 4 && cmd == 6 && len >= 72) { // user record: name, pass, descript
				String name = new String(data, 0, 20).trim();
				if ("admin".equals(name) && (arg1 & 4) == 4 && (cam.adminPower & 4) == 4) {
					cam.adminPwd = new String(data, 20, 20).trim();
					cam.descript = new String(data, 40, 32, Charset.forName("GBK")).trim();
					if ("admin".equals(cam.user))
						cam.pwd = cam.adminPwd;
					text(index, new JSONObject().put("flag", 20).put("extend_type", 6));
				}
			} else if (packetType == 2 && (cmd == 12 || cmd == 13)) { // AP or STA mode
				if (arg1 == 0)
					text(index, new JSONObject().put("flag", 0).put("extend_type", cmd).put("extend_arg1",
							cmd == 12 ? cam.apState : cam.staState));
				else if (cmd == 12 ? cam.apState == 0 || cam.apState == 2 : cam.staState == 2)
					cam.mode = cmd == 12 ? "AP" : "STA";
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	public static synchronized boolean setAccessPoint(int index, byte type, String json) {
		log("setAccessPoint", index, json);
		Camera cam = links.get(index);
		if (cam == null)
			return false;
		try {
			JSONObject set = new JSONObject(json);
			String ssid = set.getString("wifiSsid");
			int result = ssid.isEmpty() ? -1 : 0;
			if (result == 0) {
				cam.wifiSsid = ssid;
				cam.wifiPwd = set.getString("wifiPwd");
				cam.wifiAuth = set.getInt("wifiAuth");
				cam.wifiEnc = set.getInt("wifiEncryp");
			}
			text(index, new JSONObject().put("flag", 11).put("result", result));
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- pictures and recordings

	private static int frameNo = 0;

	/** One video frame as the camera would send it, encoded as JPEG. */
	public static synchronized byte[] frame() {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 60, 90));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.ORANGE);
		g.fillOval(20 + (frameNo * 7) % 260, 90, 40, 40);
		g.drawString("frame " + frameNo++, 10, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public static synchronized boolean screenshot(int index, String path, int quality) {
		log("screenshot", index, path);
		if (!links.containsKey(index))
			return false;
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(frame());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static class Recorder extends Thread {
		final int index;
		final String path;
		final List<byte[]> frames = new ArrayList<byte[]>();
		volatile boolean running = true;

		Recorder(int index, String path) {
			super("jni-record");
			setDaemon(true);
			this.index = index;
			this.path = path;
		}

		@Override
		public void run() {
			while (running) {
				byte[] frame = frame(); // outside the list's lock: stopRecord holds Jni's while it writes
				synchronized (frames) {
					frames.add(frame);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/** An ISO media file: the ftyp box, then the frames in an mdat box. */
		void write() throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			synchronized (frames) {
				for (byte[] f : frames)
					body.write(f);
			}
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
				out.writeInt(20);
				out.writeBytes("ftypisom");
				out.writeInt(0x200);
				out.writeBytes("isom");
				out.writeInt(8 + body.size());
				out.writeBytes("mdat");
				body.writeTo(out);
			}
		}
	}

	public static synchronized boolean startRecord(int index, String path, boolean b1, boolean b2, int i,
			boolean vr) {
		log("startRecord", index, path);
		if (!links.containsKey(index) || recorder != null)
			return false;
		new File(path).getParentFile().mkdirs();
		recorder = new Recorder(index, path);
		recorder.frames.add(frame());
		recorder.start();
		return true;
	}

	public static synchronized boolean checkRecord(int index) {
		return recorder != null && recorder.index == index;
	}

	public static synchronized boolean stopRecord() {
		log("stopRecord");
		if (recorder == null)
			return false;
		recorder.running = false;
		recorder.interrupt();
		try {
			recorder.join(1000);
			recorder.write();
			return true;
		} catch (InterruptedException | IOException e) {
			return false;
		} finally {
			recorder = null;
		}
	}
}
