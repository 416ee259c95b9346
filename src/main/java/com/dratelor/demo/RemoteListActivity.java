/*
 * Sends the device a request for its card recordings on the channel window passed in the intent.
 * SDK callbacks may arrive on any thread through onNotify and are reposted to the main-thread
 * handler. onHandler keeps only the answer for this window, parses its JSON array of rows into
 * videoList and shows one text line per recording, or "No file!" when there are none.
 */
package com.dratelor.demo;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvevel.ihawk.hd.R;
import com.dratelor.Jni;
import com.dratelor.beans.RemoteVideo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Asks the connected device for the recordings on its card and lists them.
 */
public class RemoteListActivity extends BaseActivity {
	/** SDK request for the recordings on the device's card, and its answer. */
	private static final byte REQ_CHECK = 16;
	private static final int CALL_CHECK_RESULT = 163;

	private int indexOfChannel;
	private TextView fileInfo;
	private ListView listView;
	protected ArrayList<RemoteVideo> videoList = new ArrayList<RemoteVideo>();

	@Override
	protected void initSettings() {
		indexOfChannel = getIntent().getIntExtra("IndexOfChannel", 0);
	}

	@Override
	protected void initUi() {
		setContentView(R.layout.mp4file_layout325);
		fileInfo = (TextView) findViewById(R.id.fileinfo);
		listView = (ListView) findViewById(R.id.mp4filelist);
		fileInfo.setVisibility(View.VISIBLE);
		fileInfo.setText(R.string.remote_list);
		// The payload is empty, and the list arrives later as a callback, not as a return value.
		Jni.sendBytes(indexOfChannel, REQ_CHECK, new byte[0], 8);
	}

	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {
		// Reposting moves the work onto the main thread, where views may be touched.
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
	}

	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {
		// Every other event, and any answer for another window, is dropped.
		if (what != CALL_CHECK_RESULT || arg1 != indexOfChannel)
			return;
		// Cleared first so that a repeated answer replaces the list instead of adding to it.
		videoList.clear();
		ArrayList<String> rows = new ArrayList<String>();
		try {
			// A malformed row or document stops parsing at that point. Rows parsed before it stay
			// listed, because the catch falls through to the display code below.
			JSONArray list = new JSONArray(obj.toString());
			for (int i = 0; i < list.length(); i++) {
				JSONArray item = list.getJSONArray(i);
				RemoteVideo video = new RemoteVideo();
				video.remoteChannel = item.getString(0);
				video.remoteDate = item.getString(1);
				video.remoteDisk = item.getString(2);
				video.remoteKind = item.getString(3);
				videoList.add(video);
				rows.add(video.remoteDate + "  CH" + video.remoteChannel + "  " + video.remoteKind);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		fileInfo.setText(videoList.isEmpty() ? "No file!" : "");
		fileInfo.setVisibility(videoList.isEmpty() ? View.VISIBLE : View.GONE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void saveSettings() {
	}

	@Override
	protected void freeMe() {
	}
}
