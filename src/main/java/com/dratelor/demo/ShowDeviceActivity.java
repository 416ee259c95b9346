/*
 * Searches the local network for devices and lists them on screen. initUi shows the layout, wires
 * the stop button and starts the LAN search through Jni, while initSettings opens broadcasting
 * through PlayUtil. Native results arrive in onNotify, which reposts them to handler so that
 * onHandler processes them. For message code 168, onHandler parses JSON and either appends a found
 * device or handles a timeout. The stop button ends the search and closes the screen on success.
 */
package com.dratelor.demo;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvevel.ihawk.hd.R;
import com.dratelor.Jni;
import com.dratelor.adapter.DeviceListAdapter;
import com.dratelor.beans.Device;
import com.dratelor.tools.PlayUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShowDeviceActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView showNoTV;// 显示设备数量
	private ListView deviceListView;// 设备列表
	private Button stopBroad;// 停止广播
	private Device device;
	private DeviceListAdapter devListAdapter;

	protected ArrayList<Device> deviceList = new ArrayList<Device>();

	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {
		// Passes what, arg1, arg2 and obj through unchanged, so onHandler sees exactly what the
		// callback received.
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
	}

	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {
		Log.v("MainActivity", "what=" + what + ";arg1=" + arg1 + ";arg2="
				+ arg2 + ";obj=" + obj);
		// 局域网广播搜索结果
		if (what == 168) {
			try {
				// A null obj or text that is not JSON throws, and the catch below drops that
				// message.
				JSONObject object = new JSONObject(obj.toString());
				// optInt gives 0 when "timeout" is missing, so such a message counts as a found
				// device.
				if (object.optInt("timeout") == 0) {
					Log.v("MainActivity", "广播到的数据obj=" + obj);
					String ip = object.optString("ip");
					int port = object.optInt("port");
					String gid = object.optString("gid");
					int no = object.optInt("no");
					device = new Device(ip, port, gid, no, "", "", 0);
					deviceList.add(device);
					showNoTV.setText("设备列表：");
					// A new adapter over the whole list is set on each result, and repeated
					// reports of one device are added again.
					devListAdapter = new DeviceListAdapter(this);
					devListAdapter.setData(deviceList);
					deviceListView.setAdapter(devListAdapter);
					Log.v("MainActivity", "" + device.getFullNo());
				} else if (1 == object.optInt("timeout")) {
					Log.v("MainActivity", "广播超时");
					// The screen closes only if nothing was found, otherwise the list stays shown.
					if (deviceList.size() == 0) {
						showNoTV.setText("搜索完成！");
						Toast.makeText(this, "未搜索到任何设备", Toast.LENGTH_LONG)
								.show();
						finish();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void initSettings() {
		PlayUtil.openBroadCast();
	}

	@Override
	protected void freeMe() {

	}

	@Override
	protected void initUi() {
		setContentView(R.layout.activity_show_device);
		showNoTV = (TextView) findViewById(R.id.shownotv);
		deviceListView = (ListView) findViewById(R.id.devicelist);
		stopBroad = (Button) findViewById(R.id.stopbroad);
		stopBroad.setOnClickListener(this);

		Jni.searchLanDevice("", 0, 0, 0, "", 60000, 2);
	}

	@Override
	protected void saveSettings() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stopbroad:
			int flag = Jni.StopMobLansearch();
			// A zero result counts as failure, and any other value closes the screen.
			if (flag == 0) {
				Toast.makeText(this, "停止广播失败", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "停止广播成功", Toast.LENGTH_LONG).show();
				finish();
			}
			break;

		default:
			break;
		}

	}

}
