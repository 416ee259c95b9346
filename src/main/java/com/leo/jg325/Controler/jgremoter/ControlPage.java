/*
 * Runs the live remote-control screen for one device channel. It opens a native connection that
 * draws video into a SurfaceView, posts native callbacks through onNotify onto the activity's
 * handler, and sends them from onHandler to callbacks that update the channel's flags and the
 * status label. Connecting starts when the play surface is created, or from a one-second poll (not
 * in AP mode) once both the LAN-search and surface flags are set. A 100 ms tick sends periodic
 * commands and hides the control overlay after inactivity. The voice, audio, recording, Wi-Fi and
 * bitrate helpers all act on the shared connectChannel; onPause and createSurfaceViewCallBack keep
 * its paused flag in step.
 */
package com.leo.jg325.Controler.jgremoter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvevel.ihawk.hd.R;
import com.dratelor.Jni;
import com.dratelor.beans.Channel;
import com.dratelor.beans.Device;
import com.dratelor.demo.BaseActivity;
import com.dratelor.demo.RemoteListActivity;
import com.dratelor.tools.MyAudio;
import com.dratelor.tools.PlayUtil;
import com.dratelor.tools.WifiAdmin;
import com.leo.jg325.Controler.common.BaseImageView;
import com.leo.jg325.Controler.common.RCCarView;
import com.leo.jg325.Singleton;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直连界面
 */
@SuppressLint("NewApi")
public class ControlPage extends BaseActivity {

	private static final String TAG = "PlayActivity";
	protected SurfaceView playSurface;
	protected SurfaceView controlSurface = null;
	protected SurfaceHolder holder;
	/**
	 * Static flags read by the handler. VOICECALL_LONG_CLICK, set by speak, picks recording over
	 * playback when a call is accepted. GATHER_AUDIO_DATA gates the resumeAudio calls for messages
	 * 173 and 9.
	 */
	public static boolean VOICECALL_LONG_CLICK = false;
	public static boolean AUDIO_SINGLE = false;
	public static boolean GATHER_AUDIO_DATA = true;
	public static boolean VOICECALLING = false;// 语音正在通话
	/**
	 * Handler code that hides the status label and dismisses the progress dialog; close posts it
	 * after disconnect returns and before code 40 finishes the page.
	 */
	private static final int DISMISS_DIALOG = 1;
	public static boolean showingOsd = true;
	/**
	 * Shared player and recorder created in initSettings; the static stopVoiceCall uses it, so
	 * initSettings must run before any call is stopped.
	 */
	public static MyAudio playAudio;
	/**
	 * Local handler codes, distinct from the numeric native codes handled in onHandler.
	 */
	protected static final int MSG_SURFACE_OK = 10000;
	protected static final int MSG_CONNECT = 10001;
	/**
	 * Permission bits of the admin account, taken from a flag-20 text reply; modifypass sends
	 * nothing while this is 0.
	 */
	protected int power;
	protected TextView linkState;
	/**
	 * Channel in use, picked from SelectTonPage.device by channelIndex in
	 * createSurfaceViewCallBack; null until that runs.
	 */
	public Channel connectChannel;
	public String params;
	protected RelativeLayout voiceTip;
	private boolean isTwoRecord;
	protected WifiAdmin wifiAdmin;
	private boolean apConnect = false;
	private Context context;
	private int wifiMode = -1;// wifi工作模式
	private String curSSID;
	private String message;
	/**
	 * Latest Wi-Fi scan, a JSON array of objects with name, quality, auth and enc; null until a
	 * flag-2 reply arrives.
	 */
	protected JSONArray wifiLists;
	/**
	 * Quality of the current SSID in the scan, forced to 100 on connect or in AP mode; a value
	 * under 40 shows a weak-signal toast.
	 */
	public int wifiSignal;
	private LinearLayout wifiSetLayout;
	private EditText wifiName, wifiPass;
	private EditText userET;
	private EditText pswET;
	private Button saveSet;
	private Button fluentBtn;
	private Button sdBtn;
	private Button hdBtn;
	private PopupWindow streamPopWindow;
	private LinearLayout ytLayout;
	public boolean isLisening = false;

	/**
	 * Set when the user ends a call, so the next stop reply (164/67) is consumed quietly instead
	 * of showing the has_calling toast.
	 */
	protected boolean realStop = false;
	/**
	 * Admin account description from the device; modifypass sends it back in bytes 40 to 71 of the
	 * password packet.
	 */
	public String descript = "";
	private boolean isSearchLan = false;
	/**
	 * 是否广播搜索完成
	 */
	private boolean isSearchLanComplete = false;
	/**
	 * Polls once a second in initUi until both readiness flags are true; freeMe cancels it.
	 */
	Timer connectTimer = new Timer();
	/**
	 * 是否创建界面完成
	 */
	protected boolean isCreateSurfaceComplete = false;

	/**
	 * Starts a native connection for the channel on the given surface and returns the native
	 * result, or -1 when the device or channel is null. A non-empty IP with a non-zero port
	 * connects by address, with -1 for the device number and an empty last string; otherwise it
	 * passes getNo() and null. A null IP with a non-zero port still takes the first branch,
	 * because "".equalsIgnoreCase(null) is false.
	 */
	protected int connect(Device device, Channel ch, Surface surface) {
		int ret = -1;
		Log.v("MainActivity", "广播连接" + device);
		if (null == device || null == ch) {
			return ret;
		}
		if ((!"".equalsIgnoreCase(device.getIp())) && (0 != device.getPort())) {
			ret = Jni.connect(ch.getIndex(), ch.getChannel(),
					device.getIp(), device.getPort(), device.getUser(),
					device.getPwd(), -1, device.getGid(),
					true, 1, true, 5,
					surface, false, false, true, false,
					"");
		} else {
			ret = Jni.connect(ch.getIndex(), ch.getChannel(), device.getIp(),
					device.getPort(), device.getUser(), device.getPwd(),
					device.getNo(), device.getGid(), true, 1,
					true, 5, surface,
					false, false, true, false, null);
		}
		return ret;
	}

	// ***************+实现接口******************//
	Timer checkAliveTimer = new Timer();
	Timer hideCtrlUI = new Timer();
	/**
	 * Counts 100 ms ticks since the last touch, capped at 120 (about 12 s); at the cap the overlay
	 * is hidden. The activity lock guards it because refreshHideClock resets it from another
	 * thread.
	 */
	public int hideClock = 0;
	/**
	 * Tick counter that sends R1 while isLighting is set, otherwise R0, every 10 ticks (about once
	 * a second).
	 */
	public int aliveClock = 0;
	public int scanWiFiClock = 0;
	/**
	 * While true, the tick task keeps the control overlay visible even after the hide counter
	 * reaches its cap.
	 */
	public boolean isControling = false;
	public boolean isLighting = false;

	/**
	 * Posts each native notification unchanged to the handler, so onHandler handles them one at a
	 * time on the handler's thread rather than on the caller's.
	 */
	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
	}

	/**
	 * Dispatches on the message code and ignores unknown codes. For 164, arg2 picks the step: 66
	 * starts playback or recording, 65 is only logged, and 67 reports a stop.
	 */
	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {
		switch (what) {
		case DISMISS_DIALOG:
			if (null != this.linkState) {
				this.linkState.setVisibility(View.GONE);
			}
			dismissDialog();
			break;
		// Marks the surface ready and connects at once if the LAN search has already finished.
		// Otherwise the one-second poll from initUi posts MSG_CONNECT later; that poll is not
		// started in AP mode.
		case MSG_SURFACE_OK:
			isCreateSurfaceComplete = true;
			if (isSearchLanComplete && isCreateSurfaceComplete) {
				handler.obtainMessage(MSG_CONNECT).sendToTarget();
			}
			break;
		case MSG_CONNECT:
			createSurfaceViewCallBack();
			break;
		case 168:// LAN search result
			searchLanCallback(obj);
			break;
		case 165:// text data
			sendTextCallBack(what, arg1, arg2, obj);
			break;
		case 164:// voice call
			dismissDialog();
			Log.i(TAG, "CALL_CHAT_DATA:arg1=" + arg1 + ",arg2=" + arg2);
			switch (arg2) {
			// Call accepted. Encoding type 3 passes 16 in place of the channel's audio_bit value.
			// Other types use audio_bit. VOICECALL_LONG_CLICK chooses startRec over startPlay.
			case 66:
				if (connectChannel.isSingleVoice()) {
					showTextToast(R.string.voice_tips2);
				}
				if (3 == connectChannel.getAudioEncType()) {
					if (!VOICECALL_LONG_CLICK) {
						playAudio.startPlay(16, true);
					} else {
						playAudio.startRec(connectChannel.getIndex(),
								connectChannel.getAudioEncType(), 16,
								connectChannel.getAudioBlock(), true);
					}
				} else {
					if (!VOICECALL_LONG_CLICK) {
						playAudio.startPlay(connectChannel.getAudioByte(),
								true);
					} else {
						playAudio.startRec(connectChannel.getIndex(),
								connectChannel.getAudioEncType(),
								connectChannel.getAudioByte(),
								connectChannel.getAudioBlock(), true);
					}
				}
				// Audio resumes only after the player or recorder has started. The call is then
				// flagged both on the channel and in the static VOICECALLING, which startSendVoice
				// checks.
				Jni.resumeAudio(connectChannel.getIndex());
				connectChannel.setVoiceCall(true);
				VOICECALLING = true;
				break;
			case 65:
				Log.i(TAG, "JVN_RSP_CHATDATA");
				break;
			case 67:
				// realStop is consumed once: a stop that voice() or audio() began clears it
				// silently, and any other stop shows the has_calling toast.
				if (realStop) {
					realStop = false;
				} else {
					showTextToast(R.string.has_calling);
				}
				break;
			}
			break;
		case 161:// connect status
			connectStatusCallback(arg2, obj);
			break;
		case 162:// stream info
			recvFrameCallBack(arg1, obj);
			break;
		// 173, and 9 below, resume audio only while gathering is allowed and no push-to-talk is
		// held. speak(false) posts 8 to stop gathering and 9 two seconds later to restore it.
		case 173:
			if (GATHER_AUDIO_DATA) {
				if(VOICECALL_LONG_CLICK){
				}else{
					Jni.resumeAudio(connectChannel.getIndex());
				}
			}
			break;
		case 8:
			GATHER_AUDIO_DATA = false;
			break;
		case 9:
			GATHER_AUDIO_DATA = true;
			if(VOICECALL_LONG_CLICK){
			}else{
				Jni.resumeAudio(connectChannel.getIndex());
			}
			break;
		case 40:// close page
			finish();
			break;
		case 169:

			this.linkState.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Parses a LAN broadcast result. With timeout 0 it carries one found device, whose ip, port,
	 * gid and number are copied into the shared SelectTonPage.device. Timeout 1 marks the search
	 * finished, which releases the connect poll. A missing timeout key reads as 0. Parse errors
	 * are printed and leave the flag unset.
	 */
	protected void searchLanCallback(Object obj) {
		try {
			JSONObject json = new JSONObject(obj.toString());
			if (0 == json.optInt("timeout")) {
				Log.v("MainActivity", "广播到的数据obj=" + obj);
				String ip = json.optString("ip");
				int port = json.optInt("port");
				String gid = json.optString("gid");
				int no = json.optInt("no");

				// Each reply overwrites the same device, so if several answer before the timeout,
				// the last one is used.
				SelectTonPage.device.setIp(ip);
				SelectTonPage.device.setGid(gid);
				SelectTonPage.device.setPort(port);
				SelectTonPage.device.setNo(no);
			} else if (1 == json.optInt("timeout")) {
				Log.v("MainActivity", "广播超时");
				isSearchLanComplete = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps native connect status codes to channel flags and the status label. 1 means connected. 2
	 * shows the msg from the JSON. 4 maps known msg strings to localized texts. 3 and 5 to 9 each
	 * show a fixed text. Every case except 1 clears connected and paused. At the end the overlay's
	 * LED is turned off whenever the channel is not connected, including for unknown codes, which
	 * leave the flags as they were.
	 */
	protected void connectStatusCallback(int status, Object obj) {
		switch (status) {
		case 1: {
			wifiSignal = 100;
			this.connectChannel.setConnected(true);
			this.connectChannel.setPaused(false);
			if (null != this.linkState) {
				this.linkState.setVisibility(View.GONE);
			}

			// An admin account with an empty password prompts the user to set one at once.
			// Otherwise the label shows buffering until message 169 hides it.
			if ("admin".equalsIgnoreCase(SelectTonPage.device.getUser())
					&& "".equalsIgnoreCase(SelectTonPage.device.getPwd())) {
				modifyDialog(R.string.edit_user_pass_tips1);
			} else {
				if (null != this.linkState) {
					this.linkState.setVisibility(View.VISIBLE);
				}
				if (null != this.linkState) {
					this.linkState.setText(R.string.buffering);
				}
			}
		}
			break;
		case 2: {
			if (null == connectChannel) {
				break;
			}
			connectChannel.setConnected(false);
			connectChannel.setPaused(false);
			try {
				JSONObject json = new JSONObject(obj.toString());
				// getString throws if msg is missing; that skips the label update but keeps the
				// flags already cleared above.
				String error = json.getString("msg");
				if (null!=linkState) {
					linkState.setVisibility(View.VISIBLE);
				}
				if (null !=linkState) {
					linkState.setText(error);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			break;
		case 3: {
			this.connectChannel.setConnected(false);
			this.connectChannel.setPaused(false);
			if (null != this.linkState) {
				this.linkState.setVisibility(View.VISIBLE);
			}
			if (null != this.linkState) {
				this.linkState.setText(getResources().getString(
						R.string.abnormal_closed3));
			}
		}
			break;
		case 4: {
			try {
				JSONObject json = new JSONObject(obj.toString());
				String error = json.getString("msg");
				// Matching ignores case, and both spellings of the wrong-password text give
				// connfailed_auth. Any unlisted msg falls back to connect_failed, and JSON that
				// cannot be parsed shows closed.
				if ("password is wrong!".equalsIgnoreCase(error)
						|| "pass word is wrong!".equalsIgnoreCase(error)) {
					if (null != this.linkState) {
						this.linkState.setText(getResources().getString(
								R.string.connfailed_auth));
					}
				} else if ("channel is not open!".equalsIgnoreCase(error)) {
					if (null != this.linkState) {
						this.linkState.setText(getResources().getString(
								R.string.connfailed_channel_notopen));
					}
				} else if ("connect type invalid!".equalsIgnoreCase(error)) {
					if (null != this.linkState) {
						this.linkState.setText(getResources().getString(
								R.string.connfailed_type_invalid));
					}
				} else if ("client count limit!".equalsIgnoreCase(error)) {
					if (null != this.linkState) {
						this.linkState.setText(getResources().getString(
								R.string.connfailed_maxcount));
					}
				} else if ("connect timeout!".equalsIgnoreCase(error)) {
					if (null != this.linkState) {
						this.linkState.setText(getResources().getString(
								R.string.connfailed_timeout));
					}
				} else if ("check password timeout!".equalsIgnoreCase(error)) {
					if (null != this.linkState) {
						this.linkState.setText(getResources().getString(
								R.string.connfailed_checkpass_timout));
					}
				} else {
					if (null != this.linkState) {
						this.linkState.setText(getResources().getString(
								R.string.connect_failed));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (null != this.linkState) {
					this.linkState.setText(getResources().getString(
							R.string.closed));
				}
			}
			// The flags are cleared and the label is shown after the text is chosen, so the label
			// appears even when parsing failed.
			this.connectChannel.setConnected(false);
			this.connectChannel.setPaused(false);
			if (null != this.linkState) {
				this.linkState.setVisibility(View.VISIBLE);
			}
		}
			break;
		case 5: {
			this.connectChannel.setConnected(false);
			this.connectChannel.setPaused(false);
			if (null != this.linkState) {
				this.linkState.setVisibility(View.VISIBLE);
			}
			if (null != this.linkState) {
				this.linkState.setText(getResources().getString(
						R.string.abnormal_closed4));
			}
		}
			break;
		case 6: {
			this.connectChannel.setConnected(false);
			this.connectChannel.setPaused(false);
			if (null != this.linkState) {
				this.linkState.setVisibility(View.VISIBLE);
			}
			if (null != this.linkState) {
				this.linkState.setText(getResources().getString(
						R.string.abnormal_closed1));
			}
		}
			break;
		case 7: {
			this.connectChannel.setConnected(false);
			this.connectChannel.setPaused(false);
			if (null != this.linkState) {
				this.linkState.setVisibility(View.VISIBLE);
			}
			if (null != this.linkState) {
				this.linkState.setText(getResources().getString(
						R.string.abnormal_closed2));
			}
		}
			break;
		case 8: {
			this.connectChannel.setConnected(false);
			this.connectChannel.setPaused(false);
			if (null != this.linkState) {
				this.linkState.setVisibility(View.VISIBLE);
			}
			if (null != this.linkState) {
				this.linkState.setText(getResources().getString(
						R.string.abnormal_closed5));
			}
		}
			break;
		case 9: {
			this.connectChannel.setConnected(false);
			this.connectChannel.setPaused(false);
			if (null != this.linkState) {
				this.linkState.setVisibility(View.VISIBLE);
			}
			if (null != this.linkState) {
				this.linkState.setText("其他错误");
			}
		}
			break;
		}
		if (!this.connectChannel.isConnected()) {
			if (controlSurface!=null) {
				((RCCarView) controlSurface).connectLEDOFF();
			}
		}
	}

	/**
	 * Connects or resumes the channel chosen on the selection page. A channel that is not
	 * connected gets its parent device and a new connection on this surface. A connected, paused
	 * channel is sent the resume bytes; if that send succeeds, its stream is rebound to the
	 * current surface. A connected channel that is not paused is left alone. The method can run
	 * twice, from surfaceCreated and again from MSG_CONNECT.
	 */
	protected void createSurfaceViewCallBack() {
		if (null != this.linkState) {
			this.linkState.setVisibility(View.VISIBLE);
		}
		if (null != this.linkState) {
			this.linkState.setText(R.string.connectting);
		}
		connectChannel = SelectTonPage.device.getChannelList().get(
				SelectTonPage.channelIndex);
		if (!connectChannel.isConnected()) {
			connectChannel.setParent(SelectTonPage.device);
			connect(SelectTonPage.device, connectChannel,
					holder.getSurface());
		} else {
			if (connectChannel.isConnected() && connectChannel.isPaused()) {
				boolean resumeSent = Jni.sendBytes(connectChannel.getIndex(),
						(byte) 112, new byte[0], 8);
				// paused is cleared before the send result is checked, so the next onPause sends
				// its pause bytes again.
				connectChannel.setPaused(false);
				Log.v(TAG, "onResume=" + resumeSent);
				if (resumeSent) {
					boolean resumed = Jni.resume(connectChannel.getIndex(),
							holder.getSurface());
					Log.v(TAG, "JNI-Play-Resume=" + resumed);
					if (resumed) {
						if (null != linkState) {
							linkState.setVisibility(View.GONE);
						}
					}
				}

			}
		}

	}

	/**
	 * Handles the text-channel exchange by arg2. 83 clears agreeTextData. 82 sends three follow-up
	 * requests and sets agreeTextData. 81 passes the payload string to handleTextData.
	 */
	protected void sendTextCallBack(int what, int arg1, int arg2, Object obj) {
		Log.i(TAG, "CALL_TEXT_DATA: " + what + ", " + arg1 + ", " + arg2 + ", "
				+ obj);
		switch (arg2) {
		case 83:
			connectChannel.setAgreeTextData(false);
			break;
		case 82:
			try {
				// The 50 ms sleep runs on the handler thread, so other queued messages wait that
				// long.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The first two requests use arg1, the index from the callback; the third uses
			// connectChannel's index.
			Jni.sendTextData(arg1, (byte) 81, 8, 3);
			Jni.sendSuperBytes(arg1, (byte) 81, true,
					4, 3, 4, 0, 0,
					new byte[0], 0);
			Jni.sendTextData(connectChannel.getIndex(),
					(byte) 81, 8,
					2);
			connectChannel.setAgreeTextData(true);
			break;
		case 81:
			String data = obj.toString();
			Log.v(TAG, "文本数据--" + data);
			handleTextData(what, arg1, arg2, obj, data);
			break;
		}
	}

	/**
	 * Parses the payload as JSON and branches on flag. 20 with extend_type 3 lists accounts, and
	 * with 6 confirms a password change. 0 handles pass-through data and the AP and STA replies.
	 * 11 reports a settings result. 2 carries the Wi-Fi scan and 8 the network info. 3 sends the
	 * same request as the netinfo button. Any exception, such as a missing key or a bad number, is
	 * printed and the rest of the reply is skipped.
	 */
	protected void handleTextData(int what, int arg1, int arg2, Object obj,
			String data) {
		try {
			JSONObject json = new JSONObject(data);
			switch (json.getInt("flag")) {
			case 20:
				int extend_type = json.getInt("extend_type");// 20-密码修改
				if (3 == extend_type) {
					String extend_msg = json.getString("extend_msg");
					// The account list is one string of key=value pairs. Putting '+' before each
					// ID and splitting on '+' gives one chunk per account.
					// "ID=admin;POWER=4;ID=guest;POWER=1;" becomes "", "ID=admin;POWER=4;" and
					// "ID=guest;POWER=1;", so the loop starts at 1 to skip the empty lead.
					extend_msg = extend_msg.replaceAll("ID", "+ID");
					String[] arr = extend_msg.split("\\+");
					for (int i = 1; i < arr.length; i++) {
						if (arr[i] != null && !arr[i].equals("")) {
							HashMap<String, String> map = genMsgMap(arr[i]);
							int power = Integer.parseInt(map.get("POWER"));
							String descripts = map.get("DESCRIPT");
							String id = map.get("ID");
							if (id.equals("admin")) {
								// Only an admin entry with bit 4 set updates power and descript.
								// POWER=7 (binary 111) gives 7 & 4 = 4 and is taken; POWER=3 gives
								// 0 and is not. The log prints the previous value, before it is
								// assigned.
								if (4 == (power & 4)) {
									Log.e("power-", "" + this.power);
									this.power = power;
									if (descripts == null || "".equals(descripts)) {
										descript = "";
									} else {
										descript = descripts;
									}
								}
							}
						}
					}
				} else if (6 == extend_type) {
					modifyPasswordOKCallback();
				}
				break;
			case 0:
				extend_type = json.getInt("extend_type");
				// extend_type 39 is pass-through data for the overlay; 12 and 13 carry the
				// device's answer to AP and STA mode requests in extend_arg1, where -1 shows
				// not_support_wifi.
				if (extend_type == 39) {
					uartCallback(json);
					break;
				} else if (extend_type == 12) {// 打开AP模式回调
					int nParam1 = json.getInt("extend_arg1");
					Log.v(TAG, "nParam1=" + nParam1);
					switch (nParam1) {
					// For AP mode both 0 and 2 lead to sending the confirm packet, and message 40
					// finishes the page one second later; 1 only shows the opened_apmode toast.
					case -1:
						showTextToast(R.string.not_support_wifi);
						break;
					case 0:
					case 2:
						showTextToast(R.string.allow_open_apmode);
						Jni.sendSuperBytes(connectChannel.getIndex(),
								(byte) 81, true,
								2, 12, 1, 0, 0, null, 0);
						handler.sendMessageDelayed(
								handler.obtainMessage(40), 1000);
						break;
					case 1:
						showTextToast(R.string.opened_apmode);
						break;
					}
					break;
				} else if (extend_type == 13) {// 打开STA模式回调
					int nParam1 = json.getInt("extend_arg1");
					Log.v(TAG, "nParam1=" + nParam1);
					switch (nParam1) {
					case -1:
						showTextToast(R.string.not_support_wifi);
						break;
					// Unlike AP mode, 0 here shows can_not_open_stamode; only 2 sends the confirm
					// packet and closes the page after one second.
					case 0:
						showTextToast(R.string.can_not_open_stamode);
						break;
					case 2:
						showTextToast(R.string.allow_open_stamode);
						Jni.sendSuperBytes(connectChannel.getIndex(),
								(byte) 81, true,
								2, 13, 1, 0, 0, null, 0);
						handler.sendMessageDelayed(
								handler.obtainMessage(40), 1000);
						break;
					case 1:
						showTextToast(R.string.opened_stamode);
						break;
					}
					break;
				}
				break;
			case 11:
				// Only 0 counts as success; any other result shows set_failed.
				int result = json.getInt("result");
				if (result == 0) {
					showTextToast(R.string.set_complete);
				} else {
					showTextToast(R.string.set_failed);
				}
				break;
			case 2:
				Log.i(TAG, "JVN_WIFI_INFO: " + what + ", " + arg1 + ", " + arg2
						+ ", " + obj);
				handleWiFiListData(json.getString("wifi"));
				break;
			case 8:
				// A non-empty WIFI_ID becomes curSSID, which getWiFiQ looks up on the next scan.
				// An empty msg makes genMsgMap return null; the exception that follows is caught
				// below.
				HashMap<String, String> msgmap = genMsgMap(json
						.getString("msg"));
				if (msgmap.get("WIFI_ID") != null
						&& !"".equalsIgnoreCase(msgmap.get("WIFI_ID"))) {
					curSSID = msgmap.get("WIFI_ID");
				}
				break;
			case 3:
				Jni.sendString(connectChannel.getIndex(),
						(byte) 81, true, 2, 8, null);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the msg string of a pass-through reply to the overlay's setPower; extend_arg3 only
	 * goes to the log. A missing key throws to handleTextData, where it is caught.
	 */
	protected void uartCallback(JSONObject json) throws JSONException {
		int nParam = json.getInt("extend_arg3");
		final String data = json.getString("msg");
		Log.v(TAG, "透传回调数据--" + data + "；透传回调长度--" + nParam);
		if (controlSurface!=null) {
			((RCCarView) controlSurface).setPower(data);
		}
	}

	protected void modifyPasswordOKCallback() {
		showTextToast(R.string.modifypass_success);
	}

	/**
	 * Replaces the stored scan and recomputes wifiSignal as the quality of curSSID. It is 0 when
	 * no entry matches and 100 in AP mode. While curSSID is still null no name matches, so the
	 * weak-signal toast appears unless in AP mode.
	 */
	protected void handleWiFiListData(String message) {
		try {
			wifiLists = new JSONArray(message);
			wifiSignal = getWiFiQ(curSSID);
			if (apConnect) {
				wifiSignal = 100;
			}
			if (wifiSignal < 40) {
				showTextToast("The signal is too weak.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Marks the channel connected and unpaused and turns the overlay LED on before parsing, so a
	 * bad payload still leaves it marked connected. Then it stores the device type and the JFH and
	 * 05 flags on the parent and the audio settings on the channel, and sets the channel to
	 * one-way voice. A missing audio key throws, which skips the rest, including the final send.
	 */
	protected void recvFrameCallBack(int sid, Object obj) {
		connectChannel.setConnected(true);
		connectChannel.setPaused(false);
		if (controlSurface!=null) {
			((RCCarView) controlSurface).connectLEDON();
		}
		JSONObject json;
		try {
			json = new JSONObject(obj.toString());
			int deviceType = json.optInt("device_type");
			this.connectChannel.getParent().setType(deviceType);
			this.connectChannel.getParent().setJFH(json.optBoolean("is_jfh"));
			this.connectChannel.getParent().set05(json.optBoolean("is05"));
			connectChannel.setAudioType(json.getInt("audio_type"));
			connectChannel.setAudioByte(json.getInt("audio_bit"));
			connectChannel.setAudioEncType(json.getInt("audio_enc_type"));
			connectChannel.setSingleVoice(true); // 单向语音

			// Voice is marked unsupported only for 8-bit audio on device type 1; audio_bit 16 with
			// type 1 still supports it.
			if (8 == connectChannel.getAudioByte() && 1 == deviceType) {
				connectChannel.setSupportVoice(false);
			} else {
				connectChannel.setSupportVoice(true);
			}

			// Sent on the callback's sid, and only after every field above has parsed.
			Jni.sendBytes(sid, (byte) 80,
					new byte[0], 8);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the shared audio helper, reads the APConnect and searchLan extras (both default to
	 * false), resets both readiness flags to false and calls PlayUtil.openBroadCast.
	 */
	@Override
	protected void initSettings() {
		playAudio = MyAudio.getIntance(38, this, 8000);
		apConnect = getIntent().getBooleanExtra("APConnect", false);
		isSearchLan = getIntent().getBooleanExtra("searchLan", false);
		wifiAdmin = new WifiAdmin(ControlPage.this);
		isCreateSurfaceComplete = false;
		isSearchLanComplete = false;
		PlayUtil.openBroadCast();
		if (!apConnect) {
			if (isSearchLan) {
			}
		}
	}

	/**
	 * Builds the page and hooks the surface callback that triggers connecting. It loads the sample
	 * that photo plays and starts two timers: a one-second connect poll (skipped in AP mode) and a
	 * 100 ms tick. The controlSurface view must be an RCCarView, since other methods cast it to
	 * one.
	 */
	@Override
	protected void initUi() {
		setContentView(R.layout.leo_remote_control_page);
		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		controlSurface = (RCCarView) findViewById(R.id.controlSurface);
		controlSurface.setZOrderOnTop(true);
		linkState = (TextView) findViewById(R.id.linkstate);
		linkState.setTextColor(Color.GREEN);
		context = getApplicationContext();

		// A touch on the video resets the hide counter and shows the overlay; returning false lets
		// the touch reach other handlers.
		playSurface.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				refreshHideClock();
				return false;
			}
		});

		holder = playSurface.getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				createSurfaceViewCallBack();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {

			}

		});
		// Only one sample is loaded into the pool, and playAlertSound plays it by id 1.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundPool.load(this, R.raw.photo, 1);
		// ***连接计时器***//
		if (!apConnect) {
			// Repeats every second, so connecting can lag the second flag by up to a second. After
			// posting MSG_CONNECT once the task cancels itself; the timer thread lasts until
			// freeMe.
			connectTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (isSearchLanComplete && isCreateSurfaceComplete) {
						handler.obtainMessage(MSG_CONNECT).sendToTarget();
						this.cancel();
					}
				}
			}, 1000, 1000);
		}

		// Ticks every 100 ms after a one-second delay. clock cycles from 1 to 40 (about 4 s): GP
		// at tick 10, GB at 15, GF at 18, and at 40 a text request if connected, then it restarts.
		// aliveClock sends R1 or R0 on its own 10-tick cycle.
		checkAliveTimer.schedule(new TimerTask() {
			int clock = 0;

			@Override
			public void run() {
				clock++;
				synchronized (ControlPage.this) {
					hideClock++;
				}
				aliveClock++;
				// ***ALIVE***//
				if (aliveClock == 10) {
					aliveClock = 0;
					if (isLighting) {
						sendCMD("R1");
					} else {
						sendCMD("R0");
					}
				}
				// ***ALIVE END***//
				if (clock == 40) {
					clock = 0;
					if (null != connectChannel && connectChannel.isConnected())
						Jni.sendTextData(connectChannel.getIndex(),
								(byte) 81,
								8,
								2);
				}
				if (clock == 15) {
					sendCMD("GB");
				}
				if (clock == 10) {
					sendCMD("GP");
				}
				if (clock == 18) {
					sendCMD("GF");
				}
				synchronized (ControlPage.this) {
					// hideClock stays at 120 until refreshHideClock resets it. The check below
					// runs on every tick at the cap, but it hides the overlay only when the
					// overlay is visible, isControling is false and the channel is connected.
					if (hideClock >= 120) {
						hideClock = 120;
					}
				}
				if (hideClock == 120) {
					if (!isControling) {
						if (controlSurface.getVisibility() == View.VISIBLE) {
							if (connectChannel.isConnected()) {
								// View changes must happen on the UI thread, so the hide is posted
								// from the timer thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										controlSurface.setVisibility(View.INVISIBLE);
									}
								});
							}
						}
					}
				}
			}
		}, 1000, 100);
	}

	private SoundPool soundPool;

	View.OnClickListener imageOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
		}
	};
	
	/**
	 * Opens the remote list for the connected channel. It passes the channel's index and number
	 * and the parent's 05, type and JFH values learned in recvFrameCallBack. Without a connection
	 * it only shows a toast.
	 */
	public void startRemote() {
		if (null != connectChannel && connectChannel.isConnected()) {
			Intent intent = new Intent();
			intent.setClass(this, RemoteListActivity.class);
			intent.putExtra("IndexOfChannel", connectChannel.getIndex());
			intent.putExtra("ChannelOfChannel", connectChannel.getChannel());
			intent.putExtra("is05", connectChannel.getParent().is05());
			intent.putExtra("DeviceType", connectChannel.getParent().getType());
			intent.putExtra("isJFH", connectChannel.getParent().isJFH());
			startActivity(intent);
		} else {
			Toast.makeText(ControlPage.this, R.string.not_connected,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * saveset only checks that the Wi-Fi name and password are not blank and then swaps the Wi-Fi
	 * panel back for ytLayout; wifiset toggles between the two panels.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.saveset:
				if ("".equalsIgnoreCase(wifiName.getText().toString().trim())) {
					showTextToast(R.string.wifi_name_notnull);
				} else if (""
						.equalsIgnoreCase(wifiPass.getText().toString().trim())) {
					showTextToast(R.string.wifi_pass_notnull);
				} else {
					if (wifiSetLayout.getVisibility() == View.VISIBLE) {
						wifiSetLayout.setVisibility(View.GONE);
						ytLayout.setVisibility(View.VISIBLE);
					}
				}
				break;
			case R.id.wifiset:
				if (wifiSetLayout.getVisibility() == View.VISIBLE) {
					wifiSetLayout.setVisibility(View.GONE);
					ytLayout.setVisibility(View.VISIBLE);
				} else {
					wifiSetLayout.setVisibility(View.VISIBLE);
					ytLayout.setVisibility(View.GONE);
				}
				break;
			// fluent, sd and hd send the same string format as setResolution, with fixed presets:
			// 352x288 at 512 and 25 fps, 720x480 at 512 and 20 fps, 1280x720 at 800 and 15 fps.
			// fluent sends "[CH1];width=352;height=288;nMBPH=512;framerate=25;rcMode=1;".
			case R.id.fluent:
				Jni.sendString(connectChannel.getIndex(),
						(byte) 81, false, 0, 3, String.format(
								"[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;", 1,
								352, 288, 512,
								25, 1));
				if (streamPopWindow != null && streamPopWindow.isShowing()) {
					streamPopWindow.dismiss();
				}
				break;
			case R.id.sd:
				Jni.sendString(connectChannel.getIndex(),
						(byte) 81, false, 0, 3, String.format(
								"[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;", 1,
								720, 480, 512,
								20, 1));
				if (streamPopWindow != null && streamPopWindow.isShowing()) {
					streamPopWindow.dismiss();
				}
				break;
			case R.id.hd:
				Jni.sendString(connectChannel.getIndex(),
						(byte) 81, false, 0, 3, String.format(
								"[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;", 1,
								1280, 720, 800,
								15, 1));
				if (streamPopWindow != null && streamPopWindow.isShowing()) {
					streamPopWindow.dismiss();
				}
				break;
			case R.id.netinfo:
				Jni.sendString(connectChannel.getIndex(),
						(byte) 81, true, 2, 8, null);
				break;
			case R.id.checkremote:
				startRemote();
				break;
			// The password dialog opens only on a live connection, and modifypass still sends
			// nothing while power is 0.
			case R.id.modifypass:
				if (connectChannel.isConnected()) {
					modifyDialog(R.string.edit_user_pass_tips2);
				}
				break;
			}
		}
	};
	

	@Override
	protected void saveSettings() {

	}

	/**
	 * Releases what the page holds: the overlay bitmap, the sensor listener, the three timers and
	 * the sound pool. Timer.cancel lets a running task finish but stops any later runs.
	 */
	@Override
	protected void freeMe() {
		if(null!=controlSurface){
			((BaseImageView) controlSurface).recycleBitmap();
		}
		if(sensorMgr!=null){
			sensorMgr.unregisterListener(sensorListener);
		}
		if (null!=checkAliveTimer) {
			checkAliveTimer.cancel();
		}
		connectTimer.cancel();
		hideCtrlUI.cancel();
		soundPool.release();
	}

	/**
	 * Registers the accelerometer again after onPause removed it, and calls the overlay's initUI
	 * to pair with the recycleBitmap done in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		enableGSensor();
		if(null!=controlSurface){
			((RCCarView) controlSurface).initUI();
		}
	}

	/**
	 * Pauses in two steps. If the channel is connected and not yet paused, it sets paused and
	 * sends the pause bytes. Then, whenever a channel exists, it calls Jni.pause. The paused flag
	 * is what lets createSurfaceViewCallBack resume on return. Exceptions are swallowed.
	 */
	@Override
	protected void onPause() {
		try {
			if (null != sensorMgr) {
				sensorMgr.unregisterListener(sensorListener);
			}
			if (null != connectChannel) {
				if (connectChannel.isConnected() && !connectChannel.isPaused()) {
					connectChannel.setPaused(true);
					boolean ret = Jni.sendBytes(connectChannel.getIndex(),
							(byte) 117, new byte[0],
							8);
					Log.v(TAG, "onPause=" + ret);
				}
				boolean pauseRes = Jni.pause(connectChannel.getIndex());
				Log.v(TAG, "pauseRes=" + pauseRes);
			}
			if (null != controlSurface) {
				((RCCarView) controlSurface).recycleBitmap();
			}
			super.onPause();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows a progress dialog, then disconnects on a worker thread. It posts DISMISS_DIALOG and
	 * then 40, so the dialog is dismissed before the page finishes. It disconnects by
	 * SelectTonPage.channelIndex, the list position that selected connectChannel.
	 */
	public void close() {
		createDialog("", false);
		new Thread() {
			@Override
			public void run() {
				if (null != connectChannel) {
					Jni.disconnect(SelectTonPage.channelIndex);
				}
				handler.sendEmptyMessage(DISMISS_DIALOG);
				handler.sendEmptyMessage(40);
			};
		}.start();
	}

	/**
	 * Back goes through close, so the page finishes only after the disconnect call returns.
	 */
	@Override
	public void onBackPressed() {
		close();
	}

	/**
	 * Sends hold commands while connected: a code picked by view id goes out with true on
	 * ACTION_DOWN and false on ACTION_UP. autoimage toggles the channel's auto flag on down,
	 * sending 5 when it turns on and 25 when it turns off, so its up event sends 0; unlisted views
	 * also send 0. Returning false leaves the event to other listeners.
	 */
	class LongClickListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction(); // 0 按下 1抬起
			int cmd = 0;
			switch (v.getId()) {
			case R.id.upArrow:
				cmd = 1;
				break;
			case R.id.downArrow:
				cmd = 2;
				break;
			case R.id.leftArrow:
				cmd = 3;
				break;
			case R.id.rightArrow:
				cmd = 4;
				break;
			case R.id.autoimage:
				if (action == MotionEvent.ACTION_DOWN) {
					if (connectChannel.isAuto()) {
						cmd = 25;
						connectChannel.setAuto(false);
					} else {
						cmd = 5;
						connectChannel.setAuto(true);
					}
				}
				break;
			case R.id.zoomout:
				cmd = 10;
				break;
			case R.id.zoomin:
				cmd = 11;
				break;
			case R.id.scaleAddImage:
				cmd = 8;
				break;
			case R.id.scaleSmallImage:
				cmd = 9;
				break;
			}

			try {
				if (action == MotionEvent.ACTION_DOWN) { // 按下
					if (null != connectChannel && connectChannel.isConnected()) {
						PlayUtil.sendCtrlCMDLongPush(connectChannel.getIndex(),
								cmd, true);
					}
				} else if (action == MotionEvent.ACTION_UP) {
					if (null != connectChannel && connectChannel.isConnected()) {
						PlayUtil.sendCtrlCMDLongPush(connectChannel.getIndex(),
								cmd, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

	}

	/**
	 * Shows the account dialog with the given message, with the user field disabled; pressing sure
	 * calls modifypass, which reads the two fields kept in userET and pswET.
	 */
	protected void modifyDialog(int msg) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_layout325,
				null);
		userET = (EditText) view.findViewById(R.id.devname);
		userET.setEnabled(false);
		pswET = (EditText) view.findViewById(R.id.devpass);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert)
				.setMessage(msg)
				.setView(view)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								modifypass();
							}

						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						});

		builder.show();
	}

	/**
	 * Sends the user name, new password and current descript in one packet, with the account's
	 * power bits as a parameter. Returns early while power is 0, that is before a flag-20 reply
	 * has set it.
	 */
	public void modifypass() {
		if (power == 0) {
			return;
		}

		final String devname = userET.getText().toString();
		String devpass = pswET.getText().toString();
		// Fixed 72-byte layout: user name at offsets 0–19, password at 20–39 and description from
		// 40 to 71. Unused bytes stay zero. For example, "admin" fills bytes 0–4 and leaves 5–19
		// as zero. Each value is cut to its field, so none runs into the next.
		final byte[] sendByte = new byte[72];// 明码发送
		// The name and password use the platform default charset and the description uses GBK; if
		// GBK is unsupported, the exception is printed and nothing is sent.
		byte[] sendUser = devname.getBytes();
		byte[] sendPass = devpass.getBytes();
		byte[] sendDescript;
		try {
			sendDescript = descript.getBytes("GBK");
			System.arraycopy(sendUser, 0, sendByte, 0, Math.min(sendUser.length, 20));
			System.arraycopy(sendPass, 0, sendByte, 20, Math.min(sendPass.length, 20));
			System.arraycopy(sendDescript, 0, sendByte, 40, Math.min(sendDescript.length, 32));
			Jni.sendSuperBytes(connectChannel.getIndex(),
					(byte) 81, true, 4, 6,
					power, 0, 0, sendByte, sendByte.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends credentials only for an SSID in the last scan, copying that entry's auth and enc, and
	 * returns after the first exact match. An SSID not in the list, or no scan yet, sends nothing.
	 */
	public void saveWifi(String ssid, String pwd) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; wifiLists != null && i < wifiLists.length(); i++) {
				JSONObject wifi = wifiLists.getJSONObject(i);
				if (wifi.getString("name").equals(ssid)) {
					json.put("wifiSsid", ssid);
					json.put("wifiPwd", pwd);
					json.put("nPacketType", 6);
					json.put("packetCount", 2);
					json.put("nType", 11);
					json.put("wifiAuth", wifi.getInt("auth"));
					json.put("wifiEncryp", wifi.getInt("enc"));
					json.put("wifiIndex", 0);
					json.put("wifiChannel", 0);
					json.put("wifiRate", 0);
					Log.i("配置wifi请求", json.toString());
					Jni.setAccessPoint(connectChannel.getIndex(), (byte) 81,
							json.toString());
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the quality of the first entry named ssid; no match, or an entry missing name or
	 * quality, gives 0.
	 */
	public int getWiFiQ(String ssid) {
		int quality = 0;
		try {
			for (int i = 0; i < wifiLists.length(); i++) {
				JSONObject wifi = wifiLists.getJSONObject(i);
				if (wifi.getString("name").equals(ssid)) {
					return wifi.getInt("quality");
				}
			}
			return quality;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return quality;
	}

	/**
	 * Like saveWifi, but an SSID not in the scan is still sent, using the given auth and enc
	 * parsed as decimal integers: auth "4" and enc "1" give wifiAuth 4 and wifiEncryp 1. A
	 * non-numeric string throws NumberFormatException, which this catch does not handle.
	 */
	public void saveHiddenWifi(String ssid, String pwd, String auth,
			String enc) {
		JSONObject json = new JSONObject();
		try {
			boolean found = false;
			for (int i = 0; wifiLists != null && i < wifiLists.length(); i++) {
				JSONObject wifi = wifiLists.getJSONObject(i);
				if (!wifi.getString("name").equals(ssid)) {
					continue;
				}
				json.put("wifiSsid", ssid);
				json.put("wifiPwd", pwd);
				json.put("nPacketType", 6);
				json.put("packetCount", 2);
				json.put("nType", 11);
				json.put("wifiAuth", wifi.getInt("auth"));
				json.put("wifiEncryp", wifi.getInt("enc"));
				json.put("wifiIndex", 0);
				json.put("wifiChannel", 0);
				json.put("wifiRate", 0);
				Log.i("配置wifi请求", json.toString());
				Jni.setAccessPoint(connectChannel.getIndex(), (byte) 81,
						json.toString());
				found = true;
				break;
			}
			// 列表中没有该wifi时使用传入的身份验证和加密方式
			if (!found) {
				json.put("wifiSsid", ssid);
				json.put("wifiPwd", pwd);
				json.put("nPacketType", 6);
				json.put("packetCount", 2);
				json.put("nType", 11);
				json.put("wifiAuth", Integer.valueOf(auth).intValue());
				json.put("wifiEncryp", Integer.valueOf(enc).intValue());
				json.put("wifiIndex", 0);
				json.put("wifiChannel", 0);
				json.put("wifiRate", 0);
				Log.i("配置wifi请求", json.toString());
				Jni.setAccessPoint(connectChannel.getIndex(), (byte) 81,
						json.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only asks the device for a call; audio starts later, when the 164/66 reply reaches
	 * onHandler.
	 */
	public static void startVoiceCall(int sid, Channel connectChannel) {
		Jni.sendBytes(sid, (byte) 64, new byte[0],
				8);
	}

	/**
	 * Sends the stop request, then stops both playback and recording on the shared playAudio.
	 */
	public static void stopVoiceCall(int sid) {
		Jni.sendBytes(sid, (byte) 67, new byte[0],
				8);
		playAudio.stopPlay();
		playAudio.stopRec();
	}

	/**
	 * Turns "key=value;" text into a map, keeping the last value of a repeated key; returns null
	 * for null or empty input. Keys and values cannot contain '=' or ';', so
	 * "WIFI_ID=home;POWER=4;" gives WIFI_ID→home and POWER→4, and an empty value such as "A=;" is
	 * skipped.
	 */
	public HashMap<String, String> genMsgMap(String data) {
		HashMap<String, String> map = null;
		if (data != null && !"".equalsIgnoreCase(data)) {
			map = new HashMap<String, String>();
			Pattern pattern = Pattern.compile("([^=;]+)=([^=;]+)");
			Matcher matcher = pattern.matcher(data);
			while (matcher.find()) {
				map.put(matcher.group(1), matcher.group(2));
			}
		}
		return map;
	}

	/**
	 * Starts monitoring only if the channel is not already playing audio, so repeated calls start
	 * it once; always returns true.
	 */
	public static boolean startAudio(int nChannel, int bit) {
		if (!PlayUtil.isPlayAudio(nChannel)) {
			PlayUtil.startAudioMonitor(nChannel);
		}
		return true;
	}

	/**
	 * Stops monitoring only when it is playing; always returns true.
	 */
	public static boolean stopAudio(int nChannel) {
		if (PlayUtil.isPlayAudio(nChannel)) {
			PlayUtil.stopAudioMonitor(nChannel);
		}
		return true;
	}

	/**
	 * 切换到AP模式
	 */
	public void changeToAp() {
		// Asks for confirmation before sending the AP-mode request; a reply with extend_type 12 is
		// handled in handleTextData.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert);
		builder.setMessage(R.string.changetoap_tips);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Jni.sendSuperBytes(connectChannel.getIndex(),
						(byte) 81, true, 2, 12,
						0, 0, 0, null, 0);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 遥控命令
	public void sendCMD(String cmd) {
		// Sends only while connected, and only non-empty commands of even length, as bytes in the
		// default charset with the byte count repeated in the parameters: "R1" goes out as 2
		// bytes, while "ABC" is dropped.
		if (null != connectChannel && connectChannel.isConnected()) {
			if (cmd != null && cmd.length() > 0 && cmd.length() % 2 == 0) {
				byte[] cmds = cmd.getBytes();
				Jni.sendSuperBytes(connectChannel.getIndex(),
						(byte) 81, true, 18,
						38, 0, 0, cmds.length, cmds, cmds.length);
			}

		}
	}

	/**
	 * Plays the shutter sample, creates the photo folder if needed, and asks for a snapshot named
	 * by the current time in milliseconds with a .JPG suffix, passing 100 as the last argument.
	 */
	public void photo() {
		playAlertSound();
		String photoPath = Singleton.SAVE_ROOT_PATH_PHOTOS + File.separator;
		String photoName = System.currentTimeMillis() + ".JPG";
		File file = new File(photoPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		Jni.screenshot(connectChannel.getIndex(), photoPath + photoName, 100);
	}

	/**
	 * Starts a time-named .mp4 only when no recording is active for the channel, so repeated calls
	 * don't restart it.
	 */
	public void startRecord() {
		String videoPath = Singleton.SAVE_ROOT_PATH_VIDEOS + File.separator;
		File file = new File(videoPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		if (!Jni.checkRecord(connectChannel.getIndex())) {
			Jni.startRecord(connectChannel.getIndex(), videoPath + File.separator
					+ System.currentTimeMillis() + ".mp4", true, true, 0,
					isTwoRecord);
		}
	}

	/**
	 * Stops only when the channel reports an active recording.
	 */
	public void endRecord() {
		if (Jni.checkRecord(connectChannel.getIndex())) {
			Jni.stopRecord();
		}
	}

	/**
	 * Toggles a two-way call. It is refused while listening, and refused for 8-bit audio unless
	 * the encoding type is 3. Stopping sends the stop request, pauses audio and sets realStop so
	 * the coming stop reply shows no toast. Starting only sends the request; the rest happens on
	 * reply 66.
	 */
	public void voice(boolean start) {
		if (isLisening) {
			showTextToast(R.string.please_close_listening);
			return;
		}
		VOICECALL_LONG_CLICK = false;
		if (3 != connectChannel.getAudioEncType()
				&& 8 == connectChannel.getAudioByte()) {
			showTextToast(R.string.not_support_device);
			return;
		}
		if (!start) {
			stopVoiceCall(connectChannel.getIndex());
			Jni.pauseAudio(connectChannel.getIndex());
			connectChannel.setVoiceCall(false);
			realStop = true;
			VOICECALLING = false;
		} else {
			startVoiceCall(connectChannel.getIndex(), connectChannel);
		}

	}

	/**
	 * Turns listening on or off, refused during a call; isLisening follows the request and blocks
	 * voice() while true.
	 */
	public void audio(boolean start) {
		if (connectChannel.isVoiceCall()) {
			showTextToast(R.string.please_close_speaking);
			return;
		}
		if (!start) {
			stopAudio(connectChannel.getIndex());
			Jni.pauseAudio(connectChannel.getIndex());
		} else {
			startAudio(connectChannel.getIndex(), connectChannel.getAudioByte());
		}
		isLisening = start;
	}

	/**
	 * Push-to-talk inside an active call. Pressing records with the same bit choice as reply 66,
	 * starts sending and sends L1. Releasing stops gathering through message 8, stops recording
	 * and sends L0. Message 9 restores gathering after 2 s; it is posted here and again by the
	 * TalkThread with 0.
	 */
	public void speak(boolean start) {
		if (!connectChannel.isVoiceCall()) {
			showTextToast(R.string.opening_speaking);
			return;
		}
		VOICECALL_LONG_CLICK = start;
		if (start) {
			if (3 == connectChannel.getAudioEncType()) {
				playAudio.startRec(connectChannel.getIndex(),
						connectChannel.getAudioEncType(), 16,
						connectChannel.getAudioBlock(), true);
			} else {
				playAudio.startRec(connectChannel.getIndex(),
						connectChannel.getAudioEncType(),
						connectChannel.getAudioByte(),
						connectChannel.getAudioBlock(), true);
			}
			startSendVoice();
			// 发送控制语音
			sendCMD("L1");
		} else {
			handler.sendMessage(handler
					.obtainMessage(8));
			new TalkThread(connectChannel.getIndex(), 0).start();
			handler.sendMessageDelayed(
					handler.obtainMessage(9), 2000);
			playAudio.stopRec();
			// 发送控制语音
			sendCMD("L0");
		}
	}

	/**
	 * Runs only for one-way voice while VOICECALLING is set; the thread calls pauseAudio on the
	 * channel.
	 */
	protected void startSendVoice() {
		if (connectChannel.isSingleVoice() && VOICECALLING) {
			new TalkThread(connectChannel.getIndex(), 1).start();
		}
	}

	/**
	 * With param 1 it pauses the channel's audio; with any other value it posts message 9 after 2
	 * s. Each run does one short action and the thread ends.
	 */
	class TalkThread extends Thread {
		private int index = 0;
		private int param = 0;

		TalkThread(int index, int param) {
			this.index = index;
			this.param = param;
		}

		@Override
		public void run() {
			if (1 == param) {
				Jni.pauseAudio(index);
			} else {
				handler.sendMessageDelayed(
						handler.obtainMessage(9), 2000);
			}
			super.run();
		}

	}

	/**
	 * Toggles the call from one control. An active call ends the same way voice(false) ends it.
	 * Otherwise AUDIO_SINGLE is recorded, a dialog is shown that the 164 reply dismisses, and a
	 * call is requested. isCloseSpeak stops monitoring first, even when the device is then
	 * refused.
	 */
	public void audio(boolean isOpenAudio,boolean isCloseSpeak) {
		if (isCloseSpeak) {
			stopAudio(connectChannel.getIndex());	
		}
		if (3 != connectChannel.getAudioEncType()
				&& 8 == connectChannel.getAudioByte()) {
			showTextToast(R.string.not_support_device);
			return;
		}
		if (connectChannel.isVoiceCall()) {
			stopVoiceCall(connectChannel.getIndex());
			Jni.pauseAudio(connectChannel.getIndex());
			connectChannel.setVoiceCall(false);
			realStop = true;
			VOICECALLING = false;
		} else {
			AUDIO_SINGLE = connectChannel.isSingleVoice();
			createDialog("", true);
			
			startVoiceCall(connectChannel.getIndex(), connectChannel);
		}
	}

	/**
	 * Sends stream settings for channel 1 as one string: setResolution(720, 480, 400, 15) sends
	 * "[CH1];width=720;height=480;nMBPH=400;framerate=15;rcMode=1;".
	 */
	protected void setResolution(int width, int height, int rate,
			int fps) {
		Jni.sendString(connectChannel.getIndex(), (byte) 81, false,
				0, 3, String.format(
						"[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;", 1,
						width, height, rate,
						fps, 1));
	}

	/**
	 * Lists bitrate choices with the saved one checked and stores each tap at once under
	 * "resolution" (default 128kbps). OK applies the stored choice through setResolution, so a tap
	 * followed by Cancel keeps the new choice saved but sends nothing.
	 */
	public void setDatarare() {
		View view = LayoutInflater.from(this).inflate(R.layout.leo_set_datarate,null);
		ListView datarateList = (ListView) view.findViewById(R.id.datarate);
		datarateList.setBackgroundColor(Color.BLACK);
		datarateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		datarateList.setAdapter(new ArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_single_choice, new String[]{
				"800kbps", "600kbps", "400kbps", "256kbps", "128kbps"}));

		SharedPreferences preferences = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		String rate = preferences.getString("resolution", "128kbps");
		
		// The labels differ, so at most one check matches; an unknown stored value leaves nothing
		// checked.
		if (rate.equalsIgnoreCase("800kbps")) {
			datarateList.setItemChecked(0, true);
		}
		if (rate.equalsIgnoreCase("600kbps")) {
			datarateList.setItemChecked(1, true);
		}
		if (rate.equalsIgnoreCase("400kbps")) {
			datarateList.setItemChecked(2, true);
		}
		if (rate.equalsIgnoreCase("256kbps")) {
			datarateList.setItemChecked(3, true);
		}
		if (rate.equalsIgnoreCase("128kbps")) {
			datarateList.setItemChecked(4, true);
		}
		datarateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("resolution", ((CheckedTextView) arg1).getText().toString());
				editor.commit();
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set resolution.");
		builder.setView(view);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences preferences = getSharedPreferences("settings",
						Context.MODE_PRIVATE);
				String rate = preferences.getString("resolution", "128kbps");
				// 800 and 600 use 1280x720 at 15 and 10 fps; 400 uses 720x480 at 15 fps; 256 and
				// 128 use 352x288 at 15 and 5 fps.
				if (rate.equalsIgnoreCase("800kbps")) {
					setResolution(1280, 720, 800, 15);
				}
				if (rate.equalsIgnoreCase("600kbps")) {
					setResolution(1280, 720, 600, 10);
				}
				if (rate.equalsIgnoreCase("400kbps")) {
					setResolution(720, 480, 400, 15);
				}
				if (rate.equalsIgnoreCase("256kbps")) {
					setResolution(352, 288, 256, 15);
				}
				if (rate.equalsIgnoreCase("128kbps")) {
					setResolution(352, 288, 128, 5);
				}
			}
			
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/*****************************重力感应*************************************/
	private SensorManager sensorMgr = null;
	private SensorEventListener sensorListener = null;
	private Sensor sensor = null;
	/**
	 * X轴加速度
	 */
	private float x;
	/**
	 * Y轴加速度
	 */
	private float y;
	/**
	 * Z轴加速度
	 */
	private float z;

	/**
	 * Registers a new accelerometer listener on each call and keeps it in sensorListener, which
	 * onPause and freeMe unregister; each reading's x, y and z go to the overlay's
	 * controlByGSensor.
	 */
	private void enableGSensor() {
		sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);// 得到SensorManager对象
		sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];
				if (null != controlSurface) {
					((RCCarView) controlSurface).controlByGSensor(x, y, z);
				}

			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		};
		sensorMgr.registerListener(sensorListener, sensor,
				SensorManager.SENSOR_DELAY_NORMAL);// 注册加速度传感器监听器
	}

	/**
	 * Plays sample 1 once at full volume in both channels, priority 0, normal rate.
	 */
	public void playAlertSound() {
		soundPool.play(1, 1, 1, 0, 0, 1);
	}

	/**
	 * Only switches to landscape; false leaves the orientation unchanged.
	 */
	public void turnRoundPlaySurface(final boolean isLandscape) {
		if(isLandscape ){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * Synchronized on the activity like the tick task's increment and cap, so a reset cannot be
	 * lost between them; then shows the overlay on the UI thread.
	 */
	public synchronized void refreshHideClock() {
		hideClock = 0;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				controlSurface.setVisibility(View.VISIBLE);
			}
		});
}
}
