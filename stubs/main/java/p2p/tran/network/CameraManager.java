/*
 * Stand-in for the p2p camera library's CameraManager, which cannot be had here. It keeps the
 * commands sent to each camera so that a run or test can read what a camera was sent.
 */
package p2p.tran.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraManager {
	private static final Map<Integer, List<String>> sent = new HashMap<Integer, List<String>>();

	/** Sends len bytes of data to the camera's command ports; returns the bytes sent. */
	public static synchronized int SendCameraCMD(int cameraID, int port, int backPort, byte[] data, int len) {
		List<String> list = sent.get(cameraID);
		if (list == null) {
			list = new ArrayList<String>();
			sent.put(cameraID, list);
		}
		list.add(new String(data, 0, len));
		return len;
	}

	/** The commands the camera was sent, oldest first. */
	public static synchronized List<String> sentTo(int cameraID) {
		List<String> list = sent.get(cameraID);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}
}
