package com.dratelor.tools;

import com.dratelor.Jni;
import com.dratelor.beans.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's calls into the SDK that take more than one Jni call.
 */
public class PlayUtil {
	private static final int LAN_SEARCH_LOCAL_PORT = 9400;
	private static final int LAN_SEARCH_SERVER_PORT = 6666;
	/** Pan-tilt command code of the SDK. */
	private static final byte CMD_PTZ = 7;

	/** Opens the LAN search service. */
	public static void openBroadCast() {
		Jni.startLanSearchServer(LAN_SEARCH_LOCAL_PORT, LAN_SEARCH_SERVER_PORT);
	}

	public static void stopBroadCast() {
		Jni.stopLanSearchServer();
	}

	/** Hands the device's address and account to the SDK's link helper. */
	public static void setHelperToDevice(Device device) {
		try {
			JSONObject json = new JSONObject();
			json.put("gid", device.getGid());
			json.put("no", device.getNo());
			json.put("ip", device.getIp());
			json.put("port", device.getPort());
			json.put("user", device.getUser());
			json.put("pwd", device.getPwd());
			json.put("channels", device.getChannelList().size());
			Jni.setLinkHelper(new JSONArray().put(json).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Starts (press) or stops (release) a pan-tilt, zoom or auto command. */
	public static void sendCtrlCMDLongPush(int index, int cmd, boolean start) {
		Jni.sendBytes(index, CMD_PTZ, new byte[] { (byte) cmd, (byte) (start ? 1 : 0) }, 2);
	}

	public static boolean isPlayAudio(int index) {
		return Jni.isPlayAudio(index);
	}

	public static boolean startAudioMonitor(int index) {
		return Jni.enablePlayAudio(index, true);
	}

	public static boolean stopAudioMonitor(int index) {
		return Jni.enablePlayAudio(index, false);
	}
}
