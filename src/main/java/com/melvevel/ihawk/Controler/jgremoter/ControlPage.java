/*
 * Runs the remote-control screen for a networked camera device. Video plays on one surface, an
 * RCCarView control overlay is drawn above it, and pan, zoom, stream-quality, Wi-Fi, account,
 * audio and two-character control commands go out through Jni. Native callbacks arrive in
 * onNotify, are re-posted to the handler and dispatched in onHandler to the search,
 * connect-status, frame, text and chat handlers. createSurfaceViewCallBack starts or resumes the
 * connection, using the device and channel index held statically by SelectTonPage; it runs when
 * the surface is created and whenever MSG_CONNECT is posted. A timer ticking every 100 ms sends
 * periodic commands and hides the overlay after inactivity, and between onResume and onPause the
 * accelerometer feeds tilt readings to the overlay.
 */
package com.melvevel.ihawk.Controler.jgremoter;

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
 * The handler callbacks write most fields on the main thread, and the checkAliveTimer thread reads
 * them. Only hideClock updates are synchronized on the activity.
 */
@SuppressLint("NewApi")
public class ControlPage extends BaseActivity {
	private static final String TAG = "PlayActivity";
	/**
	 * Handled in onHandler, which hides linkState and the progress dialog. close() posts it from
	 * its background thread.
	 */
	private static final int DISMISS_DIALOG = 1;// 隐藏重连提示框
	/**
	 * These values share the handler's what space with the native codes handled in onHandler (8,
	 * 9, 40 and 161 to 173), so they must not equal any of them.
	 */
	protected static final int MSG_SURFACE_OK = 10000;// surface创建完成的消息
	protected static final int MSG_CONNECT = 10001;// 需要建立连接的消息

	/**
	 * 播放控件
	 */
	protected SurfaceView playSurface;
	/**
	 * initUi assigns an RCCarView here. Code elsewhere casts it to RCCarView or BaseImageView, and
	 * the null checks cover calls made before initUi.
	 */
	protected SurfaceView controlSurface = null;

	private Button sdBtn, hdBtn, fluentBtn;

	/**
	 * initSettings creates this. The static stopVoiceCall uses it, so initSettings must run before
	 * any call is stopped.
	 */
	public static MyAudio playAudio;

	public static int cameraID;

	protected RelativeLayout voiceTip;
	/**
	 * 连接状态
	 */
	protected TextView linkState;

	/**
	 * 是否AP直连
	 */
	private boolean apConnect = false;

	/**
	 * Read from the "searchLan" intent extra in initSettings.
	 */
	private boolean isSearchLan = false;
	/**
	 * 设备连接
	 */
	public Channel connectChannel;

	/**
	 * Becomes true only when searchLanCallback receives a result whose timeout field is 1.
	 */
	private boolean isSearchLanComplete = false;// 广播是否完成
	/**
	 * Polls once a second until both the broadcast search and the surface are done, or the page is
	 * destroyed. It is not used in AP mode.
	 */
	Timer connectTimer = new Timer();// 监测surface创建完成
	protected boolean isCreateSurfaceComplete = false;// surface创建是否完成
	/**
	 * Runs the 100 ms housekeeping task scheduled at the end of initUi. freeMe cancels it.
	 */
	Timer checkAliveTimer = new Timer();
	Timer hideCtrlUI = new Timer();
	/**
	 * Counts 100 ms timer ticks since the last touch on playSurface. The timer caps it at 120,
	 * which is 12 seconds, and at that value the control overlay is hidden.
	 */
	public int hideClock = 0;
	/**
	 * Counts ticks up to 10 and is then reset, so an "R1" or "R0" command goes out about once a
	 * second.
	 */
	public int aliveClock = 0;
	public int scanWiFiClock = 0;
	/**
	 * While this is true, the timer leaves the overlay visible even after hideClock reaches 120.
	 */
	public boolean isControling = false;
	/**
	 * Decides whether the once-a-second command is "R1" (true) or "R0" (false).
	 */
	public boolean isLighting = false;

	/* init surface */
	protected SurfaceHolder holder;

	public static boolean showingOsd = true;

	/**
	 * In chat reply 66 this chooses between starting recording and starting playback. While it is
	 * true, messages 9 and 173 do not resume audio.
	 */
	public static boolean VOICECALL_LONG_CLICK = false;// 是说话按钮按住还是放开
	/**
	 * Set true once the device accepts a call (chat reply 66) and false when a call is stopped
	 * locally. startSendVoice pauses audio only while it is true.
	 */
	public static boolean VOICECALLING = false;

	/**
	 * Set when the user stops a call locally. The next chat reply 67 then clears it silently
	 * instead of showing the busy toast.
	 */
	protected boolean realStop = false;

	/**
	 * Message 8 clears it and message 9 sets it. While it is set, each message 173 resumes audio
	 * unless push-to-talk is held.
	 */
	public static boolean GATHER_AUDIO_DATA = true;

	/* 用户权限和描述 */
	public String params;
	/**
	 * Admin power bits read back from the user list reply. While this is 0, modifypass sends
	 * nothing.
	 */
	protected int power;
	/**
	 * The user-list reply updates this, and modifypass sends it in GBK in the password record.
	 */
	public String descript = "";

	private Context context;

	private String message;

	private int wifiMode = -1;

	/**
	 * Copied from the channel's single-voice flag when audio(boolean, boolean) starts a call.
	 */
	public static boolean AUDIO_SINGLE = false;

	protected WifiAdmin wifiAdmin;

	/** Wi-Fi 列表 */
	protected JSONArray wifiLists;

	/**
	 * Quality of the current SSID, taken from the latest Wi-Fi list. It is set to 100 on connect
	 * and in AP mode, and a value below 40 shows a weak-signal toast.
	 */
	public int wifiSignal;

	private Button saveSet;

	private LinearLayout wifiSetLayout;

	private EditText wifiName, wifiPass;

	private LinearLayout ytLayout;

	/**
	 * Set from the WIFI_ID field of a flag 8 text reply, and used to look up signal quality in the
	 * Wi-Fi list.
	 */
	private String curSSID;

	/**
	 * True while audio monitoring is open through audio(boolean). voice() refuses to start a call
	 * while it is set.
	 */
	public boolean isLisening = false;

	private EditText userET;

	private EditText pswET;

	/**
	 * Dismissed after a stream-quality button is pressed, when it is non-null and showing.
	 */
	private PopupWindow streamPopWindow;

	View.OnClickListener imageOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};

	/**
	 * Dispatches on the view id of the eight buttons that initUi wires to this listener.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.checkremote:
				startRemote();
				break;
			case R.id.fluent: {
				// Requests 352x288, nMBPH 512 and 25 fps. The format yields
				// "[CH1];width=352;height=288;nMBPH=512;framerate=25;rcMode=1;".
				Jni.sendString(connectChannel.getIndex(), (byte) 0x51, false, 0, 0x3,
						String.format("[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;", 1, 352, 288,
								512, 25, 1));
				if (streamPopWindow != null && streamPopWindow.isShowing()) {
					streamPopWindow.dismiss();
				}
				break;
			}
			case R.id.hd: {
				// Requests 1280x720, nMBPH 800 and 15 fps, the same values the 800kbps choice in
				// setDatarare sends.
				Jni.sendString(connectChannel.getIndex(), (byte) 0x51, false, 0, 0x3,
						String.format("[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;", 1, 1280, 720,
								800, 15, 1));
				if (streamPopWindow != null && streamPopWindow.isShowing()) {
					streamPopWindow.dismiss();
				}
				break;
			}
			case R.id.modifypass:
				// The password dialog opens only on a live connection, because modifypass sends
				// over connectChannel.
				if (connectChannel.isConnected()) {
					modifyDialog(R.string.edit_user_pass_tips2);
				}
				break;
			case R.id.netinfo: {
				// Asks for network info. The same request is sent again when a flag 3 text reply
				// arrives.
				Jni.sendString(connectChannel.getIndex(), (byte) 0x51, true, 0x02, 0x08, null);
				break;
			}
			case R.id.saveset:
				// Both fields must be non-blank after trimming, but saveWifi receives the
				// untrimmed text.
				if ("".equalsIgnoreCase(wifiName.getText().toString().trim())) {
					showTextToast(R.string.wifi_name_notnull);
					break;
				}
				if ("".equalsIgnoreCase(wifiPass.getText().toString().trim())) {
					showTextToast(R.string.wifi_pass_notnull);
					break;
				}
				// saveWifi sends only when this SSID is present in the last Wi-Fi list received,
				// and otherwise it does nothing. The layout switches back either way.
				saveWifi(wifiName.getText().toString(), wifiPass.getText().toString());
				if (wifiSetLayout.getVisibility() == View.VISIBLE) {
					wifiSetLayout.setVisibility(View.GONE);
					ytLayout.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.sd: {
				// Requests 720x480, nMBPH 512 and 20 fps.
				Jni.sendString(connectChannel.getIndex(), (byte) 0x51, false, 0, 0x3,
						String.format("[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;", 1, 720, 480,
								512, 20, 1));
				if (streamPopWindow != null && streamPopWindow.isShowing()) {
					streamPopWindow.dismiss();
				}
				break;
			}
			case R.id.wifiset:
				// 切换Wi-Fi设置与云台布局
				if (wifiSetLayout.getVisibility() == View.VISIBLE) {
					wifiSetLayout.setVisibility(View.GONE);
					ytLayout.setVisibility(View.VISIBLE);
					break;
				}
				// The Wi-Fi form and the ytLayout panel take turns being visible, and each press
				// of this button swaps them.
				wifiSetLayout.setVisibility(View.VISIBLE);
				ytLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 连接设备
	 */
	protected int connect(Device device, Channel channel, Surface surface) {
		// Chooses between two forms of addressing. With a non-empty IP and a non-zero port it
		// passes -1 as the number; otherwise it passes device.getNo() along with the same IP, port
		// and gid. For example, a search result with port 0 takes the second call. It returns
		// Jni.connect's result, or -1 when device or channel is null. createSurfaceViewCallBack
		// ignores the return value.
		Log.v("MainActivity","广播连接"+ device);
		if (device != null && channel != null) {
			// "".equalsIgnoreCase(null) is false, so a null IP with a non-zero port still takes
			// the ip+port branch.
			if ((!"".equalsIgnoreCase(device.getIp())) && (0 != device.getPort())) {
				// ip+port
				return Jni.connect(channel.getIndex(), channel.getChannel(),
						device.getIp(), device.getPort(), device.getUser(),
						device.getPwd(), -1, device.getGid(), true,
						1, true, 6, surface, false,
						false, false, false, null);
			} else {
				// gid+no
				return Jni.connect(channel.getIndex(), channel.getChannel(),
						device.getIp(), device.getPort(), device.getUser(),
						device.getPwd(), device.getNo(), device.getGid(), true,
						1, true, 6, surface, false,
						false, false, false, null);
			}
		}
		return -1;
	}

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
        /**
         * JNI层回调上来的数据需要在主线程里处理，所以用handler send一下
         */
    	handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));

    }

    /**
     * Dispatches on what. 168 is a search result and 161 a connection status carried in arg2. 162
     * carries first-frame info, 165 text data and 164 chat replies. 8, 9 and 173 control audio
     * gathering, and the remaining cases are the activity's own messages.
     */
    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
        /**
         * 主线程
         */
		switch (what) {
		case 168: {
			searchLanCallback(obj);
			break;
		}

		case 161:
		{
			connectStatusCallback(arg2, obj);
			break;
		}
		case 162:
		{
			recvFrameCallBack(arg1, obj);
			break;
		}
		case 165:
		{
			sendTextCallBack(what, arg1, arg2, obj);
			break;
		}
		case 164: {
			// Every chat reply closes the progress dialog that audio(boolean, boolean) opens when
			// it requests a call.
			dismissDialog();
			Log.i(TAG, "CALL_CHAT_DATA:arg1=" + arg1 + ",arg2=" + arg2);
			switch (arg2) {
			case 65:// 对讲开始回复
			{
				Log.i(TAG, "JVN_RSP_CHATDATA");
				break;
			}

			case 66:// 被请求方同意接收语音消息
			{
				if (connectChannel.isSingleVoice()) {
					showTextToast(R.string.voice_tips2);
				}
				// When the audio encoding type is 3, a width of 16 is passed in place of the
				// channel's audio byte value.
				if (3 == connectChannel.getAudioEncType()) {
					if (VOICECALL_LONG_CLICK) {// 按住说话时
						playAudio.startRec(connectChannel.getIndex(), connectChannel.getAudioEncType(), 16,
								connectChannel.getAudioBlock(), true);
					} else {
						playAudio.startPlay(16, true);
					}
				} else {
					if (VOICECALL_LONG_CLICK) {// 按住说话时
						playAudio.startRec(connectChannel.getIndex(), connectChannel.getAudioEncType(),
								connectChannel.getAudioByte(), connectChannel.getAudioBlock(), true);
					} else {
						playAudio.startPlay(connectChannel.getAudioByte(), true);
					}
				}
				// Playback or recording is started first, then the channel's audio is resumed and
				// the call is marked active.
				Jni.resumeAudio(connectChannel.getIndex());
				connectChannel.setVoiceCall(true);
				ControlPage.VOICECALLING = true;

				break;
			}

			case 67:// 被请求方拒绝，对讲服务繁忙
			{
				if (realStop) {
					realStop = false;
				} else {
					showTextToast(R.string.has_calling);
				}
				break;
			}
			default:
				break;
			}

			break;
		}

		case 9: {
			// speak(false) and TalkThread post this two seconds after push-to-talk is released, so
			// gathering restarts after the pause.
			GATHER_AUDIO_DATA = true;
			if (!ControlPage.VOICECALL_LONG_CLICK) {
				Jni.resumeAudio(connectChannel.getIndex());
			}
			break;
		}
		case 8: {
			GATHER_AUDIO_DATA = false;
			break;
		}
		case 173: {
			if (GATHER_AUDIO_DATA) {// 数据持续就一直捞
				if (!ControlPage.VOICECALL_LONG_CLICK) {
					Jni.resumeAudio(connectChannel.getIndex());
				}
			}
			break;
		}

		case MSG_SURFACE_OK: {
			// Both flags must be set before MSG_CONNECT is posted. The connectTimer task makes the
			// same check once a second.
			isCreateSurfaceComplete = true;
			// 广播和surface都完成后才发起连接
			if (isSearchLanComplete && isCreateSurfaceComplete) {
				handler.obtainMessage(MSG_CONNECT).sendToTarget();
			}
			break;
		}
		case MSG_CONNECT: {
			// 连接
			createSurfaceViewCallBack();
			break;
		}
		case DISMISS_DIALOG: {
			if(linkState!=null)
				linkState.setVisibility(View.GONE);
			dismissDialog();
			break;
		}
		// Closes the page. close() posts it, and so does the AP or STA switch in handleTextData,
		// one second after it sends its request.
		case 40: {
			finish();
			break;
		}
		case 169: {
			linkState.setVisibility(View.GONE);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * With param 1 it pauses the channel's audio. With any other value it posts message 9 two
	 * seconds later. speak(false) starts one with 0 and also posts message 9 itself.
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
				handler.sendMessageDelayed(handler.obtainMessage(9), 2000);
			}
			super.run();
		}

	}
	
	/**
	 * Maps the touched view to a control code and sends it as a press on ACTION_DOWN and as a
	 * release on ACTION_UP. A new instance is attached to each arrow, zoom, scale and auto view in
	 * initUi.
	 */
	class LongClickListener implements View.OnTouchListener {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			int ctrlCode = 0;
			switch (v.getId()) {
			case R.id.upArrow:
				ctrlCode = 1;
				break;
			case R.id.downArrow:
				ctrlCode = 2;
				break;
			case R.id.leftArrow:
				ctrlCode = 3;
				break;
			case R.id.rightArrow:
				ctrlCode = 4;
				break;
			case R.id.zoomin:
				ctrlCode = 11;
				break;
			case R.id.zoomout:
				ctrlCode = 10;
				break;
			case R.id.scaleAddImage:
				ctrlCode = 8;
				break;
			case R.id.scaleSmallImage:
				ctrlCode = 9;
				break;
			// The auto flag flips only on ACTION_DOWN, sending 25 when turning it off and 5 when
			// turning it on. On ACTION_UP ctrlCode stays 0, so the release is sent with code 0.
			case R.id.autoimage:
				if (action == MotionEvent.ACTION_DOWN) {
					if (connectChannel.isAuto()) {
						ctrlCode = 25;
						connectChannel.setAuto(false);
					} else {
						ctrlCode = 5;
						connectChannel.setAuto(true);
					}
				}
				break;
			}
			
			// Commands go out only when the channel exists and is connected. Any exception from
			// the send is printed and the touch continues.
			try {// long timeout
				if (action == MotionEvent.ACTION_DOWN) {
					if (connectChannel != null) {
						if (connectChannel.isConnected()) {
							PlayUtil.sendCtrlCMDLongPush(connectChannel.getIndex(), ctrlCode, true);
						}
					}
				} else if (action == MotionEvent.ACTION_UP) {
					if (connectChannel != null) {
						if (connectChannel.isConnected()) {
							PlayUtil.sendCtrlCMDLongPush(connectChannel.getIndex(), ctrlCode, false);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning false lets the view's own touch handling run as well.
			return false;
		}

	}

	/**
	 * A result with timeout 0 is a found device, and its ip, port, gid and no are written into
	 * SelectTonPage.device. Each result overwrites the one before, so the last device reported is
	 * the one connected. A result with timeout 1 ends the search. Parse errors are printed and
	 * ignored.
	 */
	protected void searchLanCallback(Object obj) {
		try {
			JSONObject jsonObject = new JSONObject(obj.toString());
			int timeout = jsonObject.optInt("timeout");
			if (0 == timeout) {
				Log.v("MainActivity","广播到的数据obj="+obj);
				String ip = jsonObject.optString("ip");
				int port = jsonObject.optInt("port");// 当返回的port为0时，走gid+no连接方式
				String gid = jsonObject.optString("gid");
				int no = jsonObject.optInt("no");
				SelectTonPage.device.setIp(ip);
				SelectTonPage.device.setGid(gid);
				SelectTonPage.device.setPort(port);
				SelectTonPage.device.setNo(no);
			} else if (1 == timeout) {
				Log.v("MainActivity","广播超时");
				isSearchLanComplete = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * arg2 is the status. Status 1 marks the channel connected. Statuses 2 to 9 mark it
	 * disconnected and unpaused and show a reason in linkState; other values change nothing before
	 * the final check.
	 */
	protected void connectStatusCallback(int arg2, Object obj) {
		switch (arg2) {
		case 1:
		{
			wifiSignal = 100;
			connectChannel.setConnected(true);
			connectChannel.setPaused(false);
			if(linkState!=null){
				linkState.setVisibility(View.GONE);
			}

			// The admin user with an empty password gets the change-password dialog. Every other
			// user gets the buffering text.
			if ("admin".equalsIgnoreCase(SelectTonPage.device.getUser())
					&& ("".equalsIgnoreCase(SelectTonPage.device.getPwd()))) {
				modifyDialog(R.string.edit_user_pass_tips1);
			} else {
				if(linkState!=null){
					linkState.setVisibility(View.VISIBLE);
				}
				if(linkState!=null){
					linkState.setText(R.string.buffering);
				}
			}
			break;
		}

		case 2:
		{
			if (connectChannel == null) {
				break;
			}
			connectChannel.setConnected(false);
			connectChannel.setPaused(false);
			try {
				JSONObject jsonObject = new JSONObject(obj.toString());
				String msg = jsonObject.getString("msg");
				if(linkState!=null){
					linkState.setVisibility(View.VISIBLE);
				}
				if(linkState!=null){
					linkState.setText(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		case 3:
		{
			connectChannel.setConnected(false);
			connectChannel.setPaused(false);
			if(linkState!=null){
				linkState.setVisibility(View.VISIBLE);
			}
			if(linkState!=null){
				linkState.setText(getResources().getString(R.string.abnormal_closed3));
			}
			break;
		}
		case 4:
		{
			try {
				JSONObject jsonObject = new JSONObject(obj.toString());
				String msg = jsonObject.getString("msg");
				// Maps exact messages, ignoring case, to localized reasons. An unknown message
				// shows connect_failed, and a payload that cannot be parsed shows closed.
				if ("password is wrong!".equalsIgnoreCase(msg) || "pass word is wrong!".equalsIgnoreCase(msg)) {
					if(linkState!=null){
						linkState.setText(getResources().getString(R.string.connfailed_auth));
					}
				} else if ("channel is not open!".equalsIgnoreCase(msg)) {
					if(linkState!=null){
						linkState.setText(getResources().getString(R.string.connfailed_channel_notopen));
					}
				} else if ("connect type invalid!".equalsIgnoreCase(msg)) {
					if(linkState!=null){
						linkState.setText(getResources().getString(R.string.connfailed_type_invalid));
					}
				} else if ("client count limit!".equalsIgnoreCase(msg)) {
					if(linkState!=null){
						linkState.setText(getResources().getString(R.string.connfailed_maxcount));
					}
				} else if ("connect timeout!".equalsIgnoreCase(msg)) {
					if(linkState!=null){
						linkState.setText(getResources().getString(R.string.connfailed_timeout));
					}
				} else if ("check password timeout!".equalsIgnoreCase(msg)) {
					if(linkState!=null){
						linkState.setText(getResources().getString(R.string.connfailed_checkpass_timout));
					}
				} else {
					if(linkState!=null){
						linkState.setText(getResources().getString(R.string.connect_failed));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				if(linkState!=null){
					linkState.setText(getResources().getString(R.string.closed));
				}
			}
			connectChannel.setConnected(false);
			connectChannel.setPaused(false);
			if(linkState!=null){
				linkState.setVisibility(View.VISIBLE);
			}
			break;
		}
		case 5:
		{
			connectChannel.setConnected(false);
			connectChannel.setPaused(false);
			if(linkState!=null){
				linkState.setVisibility(View.VISIBLE);
			}
			if(linkState!=null){
				linkState.setText(getResources().getString(R.string.abnormal_closed4));
			}
			break;
		}

		case 6:
		{
			connectChannel.setConnected(false);
			connectChannel.setPaused(false);
			if(linkState!=null){
				linkState.setVisibility(View.VISIBLE);
			}
			if(linkState!=null){
				linkState.setText(getResources().getString(R.string.abnormal_closed1));
			}
			break;
		}
		case 7:
		{
			connectChannel.setConnected(false);
			connectChannel.setPaused(false);
			if(linkState!=null){
				linkState.setVisibility(View.VISIBLE);
			}
			if(linkState!=null){
				linkState.setText(getResources().getString(R.string.abnormal_closed2));
			}
			break;
		}
		case 8:
		{
			connectChannel.setConnected(false);
			connectChannel.setPaused(false);
			if(linkState!=null){
				linkState.setVisibility(View.VISIBLE);
			}
			if(linkState!=null){
				linkState.setText(getResources().getString(R.string.abnormal_closed5));
			}
			break;
		}
		case 9:
		{
			connectChannel.setConnected(false);
			connectChannel.setPaused(false);
			if(linkState!=null){
				linkState.setVisibility(View.VISIBLE);
			}
			if(linkState!=null){
				linkState.setText("其他错误");
			}
			break;
		}
		default:
			break;

		}
		// Runs after every status, unknown ones included, so the overlay's connection LED goes off
		// whenever the channel ends up disconnected.
		if(connectChannel.isConnected() ==false){
			if(controlSurface!=null){
				((RCCarView)controlSurface).connectLEDOFF();
			}
		}
	}
	
	/**
	 * Takes the channel at SelectTonPage.channelIndex from the shared device. A disconnected
	 * channel is connected with the current surface. A connected but paused channel is sent code
	 * 112 and then resumed onto the surface. A connected, unpaused channel only gets the
	 * connecting text.
	 */
	protected void createSurfaceViewCallBack() {
		if(linkState!=null){
			linkState.setVisibility(View.VISIBLE);
		}
		if(linkState!=null){
			linkState.setText(R.string.connectting);
		}
		connectChannel = SelectTonPage.device.getChannelList().get(SelectTonPage.channelIndex);
		if (!connectChannel.isConnected()) {
			connectChannel.setParent(SelectTonPage.device);
			connect(SelectTonPage.device, connectChannel, holder.getSurface());

		} else if (connectChannel.isConnected() && connectChannel.isPaused()) {// 暂停
			// The paused flag is cleared whether or not this send succeeds, but rendering resumes
			// only when it succeeds, and linkState is hidden only when the resume succeeds.
			boolean state = Jni.sendBytes(connectChannel.getIndex(), (byte) 112, new byte[0], 8);
			connectChannel.setPaused(false);
			Log.v(TAG, "onResume=" + state);
			if (state) {
				boolean playRes = Jni.resume(connectChannel.getIndex(), holder.getSurface());
				Log.v(TAG, "JNI-Play-Resume=" + playRes);
				if (playRes) {
					if(linkState!=null){
						linkState.setVisibility(View.GONE);
					}
				}
			}
		}
	}



	/**
	 * arg2 selects the reply. 81 carries text data for handleTextData, 82 marks text data as
	 * agreed and sends follow-up requests, and 83 clears that flag.
	 */
	protected void sendTextCallBack(int what, int arg1, int arg2, Object obj) {

		Log.i(TAG, "CALL_TEXT_DATA: " + what + ", " + arg1 + ", " + arg2 + ", " + obj);
		switch (arg2) {
		case 81: {
			String textData = obj.toString();
			Log.v(TAG, "文本数据--" + textData);
			handleTextData(what, arg1, arg2, obj, textData);
			break;
		}
		case 82: {
			try {
				// This 50 ms sleep runs on the main thread, because onHandler calls this method.
				Thread.sleep(50);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// The first two sends use arg1, the index that came with the callback. The last one
			// uses connectChannel's index.
			Jni.sendTextData(arg1, (byte) 81, 8, 3);
			Jni.sendSuperBytes(arg1, (byte) 0x51, true, 0x04, 0x03, 0x04, 0, 0, new byte[0], 0);
			Jni.sendTextData(connectChannel.getIndex(), (byte) 81, 8, 2);

			connectChannel.setAgreeTextData(true);
			break;
		}
		case 83:
		{
			connectChannel.setAgreeTextData(false);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Parses the text as JSON and dispatches on its flag field. Any exception, including a missing
	 * key, is printed and the rest of the reply is ignored.
	 */
	protected void handleTextData(int what, int arg1, int arg2, Object obj, String textData) {
		try {
			JSONObject jsonObject = new JSONObject(textData);
			int flag = jsonObject.getInt("flag");
			switch (flag) {
			case 0: {// 扩展子模块功能
				int extendType = jsonObject.getInt("extend_type");
				if (0x27 == extendType) {// 串口
					uartCallback(jsonObject);
				} else if (12 == extendType) {// 开启AP模式(输出是否支持WiFi功能)
					// A reply of 0 or 2 allows AP mode: the switch request goes out and the page
					// closes a second later through message 40. A reply of 1 means it is already
					// on, and -1 means there is no Wi-Fi support.
					int param1 = jsonObject.getInt("extend_arg1");
					Log.v(TAG, "nParam1=" + param1);
					switch (param1) {
					case -1: {
						showTextToast(R.string.not_support_wifi);
						break;
					}
					case 0:
					case 2: {
						showTextToast(R.string.allow_open_apmode);
						Jni.sendSuperBytes(connectChannel.getIndex(), (byte) 0x51, true, 0x02, 0x0c, 0x01, 0, 0, null, 0);
						handler.sendMessageDelayed(handler.obtainMessage(40), 1000);
						break;
					}
					case 1: {
						showTextToast(R.string.opened_apmode);
						break;
					}
					}
				} else if (13 == extendType) {// 开启STA模式(输出是否支持WiFi功能)
					// Unlike AP mode, only a reply of 2 sends the STA switch request and closes
					// the page. A reply of 0 shows the cannot-open toast.
					int param1 = jsonObject.getInt("extend_arg1");
					Log.v(TAG, "nParam1=" + param1);
					switch (param1) {
					case -1: {
						showTextToast(R.string.not_support_wifi);
						break;
					}

					case 0: {
						showTextToast(R.string.can_not_open_stamode);
						break;
					}
					case 2: {
						showTextToast(R.string.allow_open_stamode);
						Jni.sendSuperBytes(connectChannel.getIndex(), (byte) 0x51, true, 0x02, 0x0d, 0x01, 0, 0, null, 0);
						handler.sendMessageDelayed(handler.obtainMessage(40), 1000);
						break;
					}
					case 1: {
						showTextToast(R.string.opened_stamode);
						break;
					}
					}
				}
				break;
			}

			case 20: {
				int extendType = jsonObject.getInt("extend_type");

				switch (extendType) {

				case 0x03: {// 回读的power和descript
					String userList = jsonObject.getString("extend_msg");
					// Example: "ID=admin;POWER=6;DESCRIPT=cam;ID=guest;POWER=1;" becomes
					// "+ID=admin;POWER=6;DESCRIPT=cam;+ID=guest;POWER=1;". Splitting on "+" gives
					// an empty first entry, which the loop skips by starting at 1, and then one
					// record per user.
					userList = userList.replaceAll("ID", "+ID");
					String[] userRecords = userList.split("\\+");// 正则表达式
					for (int i = 1; i < userRecords.length; i++) {
						if (userRecords[i] == null || userRecords[i].equals("")) {
							continue;
						}
						HashMap<String, String> userFields = genMsgMap(userRecords[i]);
						int power = Integer.parseInt(userFields.get("POWER"));
						String userDescript = userFields.get("DESCRIPT");
						// Only the admin record whose power has bit 0x4 set is kept. Power 6
						// passes (6 & 4 = 4) and power 3 does not. The last matching record wins.
						if (userFields.get("ID").equals("admin") && (power & 0x4) == 0x4) {
							// Logs the previous power before the new value replaces it.
							Log.e("power-", this.power + "");
							this.power = power;
							if (userDescript != null && !"".equals(userDescript)) {
								this.descript = userDescript;
							} else {
								this.descript = "";
							}
						}
					}
					break;
				}
				case 0x06: {
					modifyPasswordOKCallback();
					break;
				}
				default:
					break;
				}
				break;
			}
			case 2: {
				Log.i(TAG, "JVN_WIFI_INFO: " + what + ", " + arg1 + ", " + arg2 + ", " + obj);
				// A flag 2 reply carries the Wi-Fi list as a JSON array string in its "wifi"
				// field.
				handleWiFiListData(jsonObject.getString("wifi")); // WIFI列表
				break;
			}
			case 3: {
				Jni.sendString(connectChannel.getIndex(), (byte) 0x51, true, 0x02, 0x08, null);
				break;
			}
			case 8: {
				HashMap<String, String> msgMap = genMsgMap(jsonObject.getString("msg"));
				// curSSID keeps its old value when WIFI_ID is missing or empty. An empty msg makes
				// genMsgMap return null, and the outer catch absorbs the exception that follows.
				if (msgMap.get("WIFI_ID") != null && !"".equalsIgnoreCase(msgMap.get("WIFI_ID"))) {
					curSSID = msgMap.get("WIFI_ID");
				}
				break;
			}
			case 11: {
				// A result of 0 is reported as success, and any other value as failure.
				int result = jsonObject.getInt("result");
				if (result == 0) {
					showTextToast(R.string.set_complete);
				} else {
					showTextToast(R.string.set_failed);
				}
				break;
			}
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards the msg text to the overlay's setPower. extend_arg3 is only logged. A missing key
	 * throws JSONException to handleTextData's catch.
	 */
	protected void uartCallback(JSONObject jsonObject) throws JSONException {
		String msg = jsonObject.getString("msg");
		int nParam3 = jsonObject.getInt("extend_arg3");
		Log.v(TAG, "透传回调数据--" + msg + "；透传回调长度--" + nParam3);
		if (controlSurface != null) {
			((RCCarView) controlSurface).setPower(msg);
		}
	}

	/**
	 * 修改密码成功的回调
	 */
	protected void modifyPasswordOKCallback() {
		showTextToast(R.string.modifypass_success);
	}

	/**
	 * Replaces the stored list and looks up curSSID's quality. An SSID that is absent gives 0,
	 * which triggers the weak-signal toast unless AP mode forces 100.
	 */
	protected void handleWiFiListData(String wifiData) {
		try {
			wifiLists = new JSONArray(wifiData);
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
	 * Called for the first-frame info. The channel is marked connected and the LED turned on
	 * before the JSON is read. A missing audio field throws at getInt, so setters already run stay
	 * applied and the rest is skipped.
	 */
	protected void recvFrameCallBack(int arg1, Object obj) {
		connectChannel.setConnected(true);
		connectChannel.setPaused(false);
		if(controlSurface!=null){
			((RCCarView)controlSurface).connectLEDON();
		}
		try {
			JSONObject jsonObject = new JSONObject(obj.toString());
			int devicetype = jsonObject.optInt("device_type");
			connectChannel.getParent().setType(devicetype);
			connectChannel.getParent().setJFH(jsonObject.optBoolean("is_jfh"));
			connectChannel.getParent().set05(jsonObject.optBoolean("is05"));
			connectChannel.setAudioType(jsonObject.getInt("audio_type"));
			connectChannel.setAudioByte(jsonObject.getInt("audio_bit"));
			connectChannel.setAudioEncType(jsonObject.getInt("audio_enc_type"));
			connectChannel.setSingleVoice(true);
			// Voice is unsupported only when the audio byte value is 8 and the device type is 1.
			// Every other combination is marked supported.
			if ((8 == connectChannel.getAudioByte()) && (1 == devicetype)) {
				connectChannel.setSupportVoice(false);
			} else {
				connectChannel.setSupportVoice(true);
			}
			Jni.sendBytes(arg1, (byte) 80, new byte[0], 8);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// //////////////////////////Base公共方法/////////////////////////////////

	@Override
	protected void initSettings() {
		// The audio helper is created before any call can be started, because the static
		// stopVoiceCall uses it.
		playAudio = MyAudio.getIntance(38, this, 8000);// 播放项目
		apConnect = getIntent().getBooleanExtra("APConnect", false);
		isSearchLan = getIntent().getBooleanExtra("searchLan", false);
		wifiAdmin = new WifiAdmin(this);
		isCreateSurfaceComplete = false;// 防止播放环节又播放了
		isSearchLanComplete = false;
		
		/**
		 * 开局域网搜索服务器
		 */
		PlayUtil.openBroadCast();
		if (!apConnect && !isSearchLan) {// 不是ap模式和局域网模式
		}


	}

	@Override
	protected void initUi() {
		setContentView(R.layout.leo_remote_control_page);

		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		controlSurface = (RCCarView) findViewById(R.id.controlSurface);
		// Draws the control surface above playSurface so that the overlay stays visible over the
		// video.
		controlSurface.setZOrderOnTop(true);
		linkState = (TextView) findViewById(R.id.linkstate);
		wifiSetLayout = (LinearLayout) findViewById(R.id.wifisetlayout);
		ytLayout = (LinearLayout) findViewById(R.id.ytlayout);
		wifiName = (EditText) findViewById(R.id.wifiname);
		wifiPass = (EditText) findViewById(R.id.wifipass);
		// Each of these ids must exist in the layout, or findViewById returns null and setting the
		// listener throws.
		for (int id : new int[] { R.id.checkremote, R.id.fluent, R.id.hd, R.id.sd, R.id.modifypass,
				R.id.netinfo, R.id.saveset, R.id.wifiset })
			findViewById(id).setOnClickListener(myOnClickListener);
		for (int id : new int[] { R.id.upArrow, R.id.downArrow, R.id.leftArrow, R.id.rightArrow, R.id.zoomin,
				R.id.zoomout, R.id.scaleAddImage, R.id.scaleSmallImage, R.id.autoimage })
			findViewById(id).setOnTouchListener(new LongClickListener());
		linkState.setTextColor(Color.GREEN);
		context = getApplicationContext();
		// Any touch on the video brings back the overlay and restarts its idle count. Returning
		// false leaves the event to other handling.
		playSurface.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ControlPage.this.refreshHideClock();

				return false;
			}

		});
		holder = playSurface.getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// A connection attempt starts each time the surface is created. When the page
				// returns after onPause, the paused branch of createSurfaceViewCallBack resumes
				// the stream onto the new surface.
				ControlPage.this.createSurfaceViewCallBack();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		// Allows up to 10 simultaneous streams. playAlertSound plays sound id 1.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundPool.load(this, R.raw.photo, 1);

		if (!apConnect) {
			// The first check comes after one second and then one runs every second. cancel() on
			// the task ends polling while the timer itself keeps running until freeMe.
			connectTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// 如果广播和surface创建完成可以进行连接请求
					if (isSearchLanComplete && isCreateSurfaceComplete) {
						handler.obtainMessage(MSG_CONNECT).sendToTarget();
						this.cancel();
					}

				}
			}, 1000, 1000);

		}
		// Starts after one second and ticks every 100 ms. iClock cycles through 40 ticks, about 4
		// seconds: "GP" goes out at tick 10, "GB" at 15 and "GF" at 18, and the text request at 40
		// before the reset. At tick 10 the once-a-second R command can go out in the same tick.
		checkAliveTimer.schedule(new TimerTask() {
			int iClock = 0;

			@Override
			public void run() {
				iClock++;
				// refreshHideClock is synchronized on the activity, so the increment and the reset
				// cannot interleave.
				synchronized (ControlPage.this) {
					hideClock++;
				}
				aliveClock++;
				if (aliveClock == 10) {
					aliveClock = 0;
					if (isLighting) {
						sendCMD("R1");
					} else {
						sendCMD("R0");
					}
				}
				if (iClock == 40) {
					iClock = 0;
					if (connectChannel != null && connectChannel.isConnected()) {
						Jni.sendTextData(connectChannel.getIndex(), (byte) 81, 8, 2);
					}
				}
				if (iClock == 15) {
					sendCMD("GB");
				}
				if (iClock == 10) {
					sendCMD("GP");
				}
				if (iClock == 18) {
					sendCMD("GF");
				}
				synchronized (ControlPage.this) {
					// The cap keeps hideClock at exactly 120 while idle, so the equality test
					// below keeps matching on every later tick.
					if (hideClock >= 120) {
						hideClock = 120;
					}
				}
				if (hideClock == 120 && !isControling) {
					// Visibility is read on the timer thread, and the change itself is posted to
					// the UI thread.
					if (controlSurface.getVisibility() == View.VISIBLE) {
						if (connectChannel.isConnected()) {
							ControlPage.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {// 界面更新
									ControlPage.this.controlSurface.setVisibility(View.INVISIBLE);
								}
							});

						}

					}
				}

			}

		}, 1000, 100);
	}

	/**
	 * Opens RemoteListActivity with the channel index, channel number and the parent device's
	 * is05, type and JFH flags. Without a live connection it only shows a toast.
	 */
	public void startRemote() {
		if (this.connectChannel != null && this.connectChannel.isConnected()) {
			Intent it = new Intent();
			it.setClass(ControlPage.this, RemoteListActivity.class);
			it.putExtra("IndexOfChannel", this.connectChannel.getIndex());
			it.putExtra("ChannelOfChannel", this.connectChannel.getChannel());
			it.putExtra("is05", this.connectChannel.getParent().is05());
			it.putExtra("DeviceType", this.connectChannel.getParent().getType());
			it.putExtra("isJFH", this.connectChannel.getParent().isJFH());
			startActivity(it);

		} else {
			Toast.makeText(ControlPage.this, R.string.not_connected, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void freeMe() {
        // Casting to BaseImageView here and to RCCarView elsewhere means the overlay object must
        // be both types for the casts to succeed.
        if (controlSurface != null) {
			((BaseImageView) controlSurface).recycleBitmap();
		}
        // Unregisters the accelerometer, stops the page's timers and frees its sounds.
        if (sensorMgr != null) {
			sensorMgr.unregisterListener(gSensorListener);
		}
        if (checkAliveTimer != null) {
			checkAliveTimer.cancel();
		}
		connectTimer.cancel();
		hideCtrlUI.cancel();
		soundPool.release();
	}

	/**
	 * 生命周期调用的方法
	 */
	@Override
	protected void onResume() {
		// Registers a fresh accelerometer listener and resets the overlay on each resume. onPause
		// unregisters the latest listener.
		super.onResume();

		this.enableGSensor();
		if(controlSurface!=null){
			((RCCarView)controlSurface).initUI();
		}
	}

	@Override
	protected void onPause() {
		// A connected, unpaused channel is marked paused and sent code 117. That flag later sends
		// createSurfaceViewCallBack down its resume branch. Jni.pause runs whenever the channel
		// exists. Exceptions from any of these steps are ignored.
		try {
			if (sensorMgr != null) {
				sensorMgr.unregisterListener(gSensorListener);
			}
			if (connectChannel != null) {
				if (connectChannel.isConnected() && !connectChannel.isPaused()) {
					connectChannel.setPaused(true);
					boolean state = Jni.sendBytes(connectChannel.getIndex(), (byte) 117, new byte[0], 8);
					Log.v(TAG, "onPause=" + state);
				}
				boolean pauseRes = Jni.pause(connectChannel.getIndex());
				Log.v(TAG, "pauseRes=" + pauseRes);
			}
			if (controlSurface != null) {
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

	@Override
	protected void saveSettings() {
	}

	/**
	 * Shows a dialog, then disconnects the channel index on a background thread. DISMISS_DIALOG is
	 * posted before message 40, so the dialog is hidden before the page finishes.
	 */
	public void close() {
		createDialog("", false);

		new Thread() {
			@Override
			public void run() {
				if (connectChannel != null) {
					Jni.disconnect(SelectTonPage.channelIndex);
				}
				handler.sendEmptyMessage(DISMISS_DIALOG);
				handler.sendEmptyMessage(40);
			}
		}.start();
	}

	@Override
	public void onBackPressed() {

		// Back does not finish at once. It goes through close() so the disconnect completes first.
		close();
	}

	protected void modifyDialog(int resId) {
		// The user field is disabled, so only the password can be edited. The positive button
		// hands both fields to modifypass.
		View customView = LayoutInflater.from(this).inflate(R.layout.dialog_layout325, null);
		userET = (EditText) customView.findViewById(R.id.devname);
		userET.setEnabled(false);
		pswET = (EditText) customView.findViewById(R.id.devpass);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert).setMessage(resId).setView(customView)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						modifypass();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	public void modifypass() {
		// Returns silently when no admin record with bit 0x4 has been read back yet.
		if (0 == power) {
			return;
		}
		String user = userET.getText().toString();
		String pwd = pswET.getText().toString();
		// This is a fixed 72-byte record: user at offset 0, password at 20 and descript (GBK) at
		// 40. Each is cut to its field: 20 bytes for user and password, 32 for descript. Unused
		// bytes stay zero.
		byte[] b = new byte[72];
		// User and password are encoded with the platform default charset, while descript uses
		// GBK. For example, "admin" fills bytes 0 to 4 and leaves bytes 5 to 19 zero.
		byte[] userBytes = user.getBytes();
		byte[] pwdBytes = pwd.getBytes();

		try {
			byte[] descriptBytes = this.descript.getBytes("GBK");
			System.arraycopy(userBytes, 0, b, 0, Math.min(userBytes.length, 20));
			System.arraycopy(pwdBytes, 0, b, 20, Math.min(pwdBytes.length, 20));
			System.arraycopy(descriptBytes, 0, b, 40, Math.min(descriptBytes.length, 32));
			// The admin power value goes out as a command argument next to the 72-byte record.
			Jni.sendSuperBytes(connectChannel.getIndex(), (byte) 0x51, true, 4, 0x06, power, 0, 0, b, b.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The name match is exact and case-sensitive. Auth and encryption values come from the
	 * matching list entry. With no list or no match, nothing is sent and no toast is shown.
	 */
	public void saveWifi(String name, String pwd) {
		JSONObject jsonObj = new JSONObject();
		try {
			for (int i = 0; wifiLists != null && i < wifiLists.length(); i++) {
				JSONObject wifiItem = wifiLists.getJSONObject(i);
				if (wifiItem.getString("name").equals(name)) {

					jsonObj.put("wifiSsid", name);
					jsonObj.put("wifiPwd", pwd);
					jsonObj.put("nPacketType", 6);
					jsonObj.put("packetCount", 2);
					jsonObj.put("nType", 11);
					jsonObj.put("wifiAuth", wifiItem.getInt("auth"));
					jsonObj.put("wifiEncryp", wifiItem.getInt("enc"));
					jsonObj.put("wifiIndex", 0);
					jsonObj.put("wifiChannel", 0);
					jsonObj.put("wifiRate", 0);
					Log.i("配置wifi请求", jsonObj.toString());

					Jni.setAccessPoint(connectChannel.getIndex(), (byte) 0x51, jsonObj.toString());
					break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the matching entry's quality, or 0 when there is no match or a JSON error occurs. A
	 * null name never matches. handleWiFiListData calls it right after setting wifiLists.
	 */
	public int getWiFiQ(String name) {
		JSONObject jsonObj = new JSONObject();
		try {
			for (int i = 0; i < wifiLists.length(); i++) {
				JSONObject wifiItem = wifiLists.getJSONObject(i);
				if (wifiItem.getString("name").equals(name)) {

					return wifiItem.getInt("quality");
				}
			}
			return 0;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Uses the list entry's auth and encryption values when the SSID is listed. Otherwise it
	 * parses the given strings, and a non-numeric one throws NumberFormatException, which is not
	 * caught here.
	 */
	public void saveHiddenWifi(String name, String pwd, String auth, String enc) {
		JSONObject jsonObj = new JSONObject();
		try {
			boolean isSecretWifi = true;
			for (int i = 0; wifiLists != null && i < wifiLists.length(); i++) {
				JSONObject wifiItem = wifiLists.getJSONObject(i);
				if (wifiItem.getString("name").equals(name)) {

					jsonObj.put("wifiSsid", name);
					jsonObj.put("wifiPwd", pwd);
					jsonObj.put("nPacketType", 6);
					jsonObj.put("packetCount", 2);
					jsonObj.put("nType", 11);
					jsonObj.put("wifiAuth", wifiItem.getInt("auth"));
					jsonObj.put("wifiEncryp", wifiItem.getInt("enc"));
					jsonObj.put("wifiIndex", 0);
					jsonObj.put("wifiChannel", 0);
					jsonObj.put("wifiRate", 0);
					Log.i("配置wifi请求", jsonObj.toString());

					Jni.setAccessPoint(connectChannel.getIndex(), (byte) 0x51, jsonObj.toString());
					isSecretWifi = false;
					break;
				}
			}
			if (isSecretWifi) {
				jsonObj.put("wifiSsid", name);
				jsonObj.put("wifiPwd", pwd);
				jsonObj.put("nPacketType", 6);
				jsonObj.put("packetCount", 2);
				jsonObj.put("nType", 11);
				jsonObj.put("wifiAuth", Integer.valueOf(auth).intValue());
				jsonObj.put("wifiEncryp", Integer.valueOf(enc).intValue());
				jsonObj.put("wifiIndex", 0);
				jsonObj.put("wifiChannel", 0);
				jsonObj.put("wifiRate", 0);
				Log.i("配置wifi请求", jsonObj.toString());

				Jni.setAccessPoint(connectChannel.getIndex(), (byte) 0x51, jsonObj.toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends code 64. The device's answer arrives as message 164 with arg2 65, 66 or 67.
	 */
	public static void startVoiceCall(int chIndex, Channel channel) {
		Jni.sendBytes(chIndex, (byte) 64, new byte[0], 8);
	}

	/**
	 * 关闭语音对讲
	 * 
	 * @param chIndex
	 *            对讲索引
	 */
	public static void stopVoiceCall(int chIndex) {
		// Sends code 67 and stops both playback and recording on the shared audio helper.
		Jni.sendBytes(chIndex, (byte) 67, new byte[0], 8);
		playAudio.stopPlay();
		playAudio.stopRec();
	}

	/**
	 * Returns null for null or empty input; otherwise every key=value pair with a non-empty value
	 * is collected. Example: "A=1;B=;C=3" gives {A=1, C=3}, and a repeated key keeps its last
	 * value.
	 */
	public HashMap<String, String> genMsgMap(String buff) {
		if (buff == null || "".equalsIgnoreCase(buff)) {
			return null;
		}
		// 正则搜索

		Pattern p = Pattern.compile("([^=;]+)=([^=;]+)");
		Matcher m = p.matcher(buff);
		HashMap<String, String> msgMap = new HashMap<String, String>();
		while (m.find()) {
			msgMap.put(m.group(1), m.group(2));
		}
		return msgMap;
	}

	public static boolean startAudio(int index, int byteWidth) {
		// The isPlayAudio checks keep a monitor from being started twice or stopped when it is not
		// running. Both methods always return true.
		if (!PlayUtil.isPlayAudio(index)) {
			PlayUtil.startAudioMonitor(index);
		}
		return true;
	}

	public static boolean stopAudio(int index) {
		if (PlayUtil.isPlayAudio(index)) {
			PlayUtil.stopAudioMonitor(index);
		}
		return true;
	}

	/**
	 * Asks for confirmation, then sends the 0x0c request with 0x00 in the argument where
	 * handleTextData sends 0x01.
	 */
	public void changeToAp() {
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
				Jni.sendSuperBytes(connectChannel.getIndex(), (byte) 0x51, true, 0x02, 0x0c, 0x00, 0, 0, null, 0);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// 发送命令
	public void sendCMD(String RCmd) {
		if (connectChannel != null) {
			if (connectChannel.isConnected()) {
				// Only non-empty commands of even length are sent, so "R1" goes out and "R" is
				// dropped. The bytes use the default charset, and their length is passed twice.
				if (RCmd != null && RCmd.length() > 0 && RCmd.length() % 2 == 0) {
					byte[] sendData = RCmd.getBytes();
					Jni.sendSuperBytes(connectChannel.getIndex(), (byte) 0x51, true, 0x12,
							38, 0, 0, sendData.length, sendData,
							sendData.length);
				}
			}
		}

	}

	/**
	 * Plays the shutter sound, creates the photo folder if needed and saves a screenshot named by
	 * the current millisecond time, at quality 100.
	 */
	public void photo() {
		playAlertSound();
		String photoPath = Singleton.SAVE_ROOT_PATH_PHOTOS + File.separator;
		File file = new File(photoPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		String photoName = System.currentTimeMillis() + ".JPG";
		Jni.screenshot(connectChannel.getIndex(), photoPath + photoName, 100);
	}


	public void startRecord() {
		String videoPath = Singleton.SAVE_ROOT_PATH_VIDEOS + File.separator;
		File file = new File(videoPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// A new recording starts only when none is running, named by the current millisecond time.
		if (!Jni.checkRecord(connectChannel.getIndex())) {
			String videoName = System.currentTimeMillis() + ".mp4";
			Jni.startRecord(connectChannel.getIndex(), videoPath + File.separator + videoName, true, true, 0, false);
		}
	}

	public void endRecord() {
		if (Jni.checkRecord(connectChannel.getIndex())) {
			Jni.stopRecord();
		}
	}

	/**
	 * Refuses while audio monitoring is on. A device whose encoding type is not 3 with an audio
	 * byte value of 8 is rejected. Stopping clears the call state locally. Starting only sends the
	 * request, and playback or recording begins once chat reply 66 arrives.
	 */
	public void voice(boolean isOpen) {

		if (isLisening) {
			this.showTextToast(R.string.please_close_listening);
		} else {
			VOICECALL_LONG_CLICK = false;
			if ((3 != connectChannel.getAudioEncType()) && (8 == connectChannel.getAudioByte())) {
				showTextToast(R.string.not_support_device);
				return;
			}
			if (!isOpen) {
				ControlPage.stopVoiceCall(connectChannel.getIndex());
				Jni.pauseAudio(connectChannel.getIndex());
				connectChannel.setVoiceCall(false);
				realStop = true;
				ControlPage.VOICECALLING = false;
			} else {
				ControlPage.startVoiceCall(connectChannel.getIndex(), connectChannel);
			}
		}
	}

	/**
	 * Refused during a voice call. isLisening follows the requested state.
	 */
	public void audio(boolean open) {
		if (connectChannel.isVoiceCall()) {
			this.showTextToast(R.string.please_close_speaking);
		} else {
			if (!open) {
				ControlPage.stopAudio(connectChannel.getIndex());
				Jni.pauseAudio(connectChannel.getIndex());
			} else {
				ControlPage.startAudio(connectChannel.getIndex(), connectChannel.getAudioByte());
			}
			isLisening = open;
		}

	}

	/**
	 * Works only during an accepted call. Press starts recording, pauses incoming audio through
	 * startSendVoice and sends "L1". Release posts message 8 at once and message 9 after two
	 * seconds, stops recording and sends "L0".
	 */
	public void speak(boolean open) {
		if (connectChannel.isVoiceCall()) {
			ControlPage.VOICECALL_LONG_CLICK = open;
			if (open) {
				if (3 == connectChannel.getAudioEncType()) {
					playAudio.startRec(connectChannel.getIndex(), connectChannel.getAudioEncType(), 16,
							connectChannel.getAudioBlock(), true);
				} else {
					playAudio.startRec(connectChannel.getIndex(), connectChannel.getAudioEncType(),
							connectChannel.getAudioByte(), connectChannel.getAudioBlock(), true);
				}
				startSendVoice();
				sendCMD("L1");
			} else {
				handler.sendMessage(handler.obtainMessage(8));
				new TalkThread(connectChannel.getIndex(), 0).start();
				handler.sendMessageDelayed(handler.obtainMessage(9), 2000);
				playAudio.stopRec();
				sendCMD("L0");
			}
		} else {
			this.showTextToast(R.string.opening_speaking);
		}
	}

	protected void startSendVoice() {
		// Pauses incoming audio only on single-voice channels with a call active, on a separate
		// thread.
		if (connectChannel.isSingleVoice() && ControlPage.VOICECALLING) {
			new TalkThread(connectChannel.getIndex(), 1).start();
		}
	}

	/**
	 * Toggles the voice call. An active call is stopped at once. Otherwise a dialog opens and the
	 * request goes out, and the dialog is closed by the next chat reply. When isVoiceCall is set,
	 * audio monitoring is stopped first.
	 */
	public void audio(boolean open, boolean isVoiceCall) {
		if (isVoiceCall) {
			ControlPage.stopAudio(connectChannel.getIndex());
		}
		if ((3 != connectChannel.getAudioEncType()) && (8 == connectChannel.getAudioByte())) {
			showTextToast(R.string.not_support_device);
			return;
		}
		if (connectChannel.isVoiceCall()) {
			ControlPage.stopVoiceCall(connectChannel.getIndex());
			Jni.pauseAudio(connectChannel.getIndex());
			connectChannel.setVoiceCall(false);
			realStop = true;
			ControlPage.VOICECALLING = false;
		} else {
			AUDIO_SINGLE = connectChannel.isSingleVoice();
			createDialog("", true);
			ControlPage.startVoiceCall(connectChannel.getIndex(), connectChannel);
		}
	}

	/**
	 * Sends the same formatted string as the quality buttons, with CH1 and rcMode 1 fixed.
	 */
	protected void setResolution(int width_in, int height_in, int nMBPH_in, int framerate_in) {
		Jni.sendString(connectChannel.getIndex(), (byte) 0x51, false, 0, 0x3,
				String.format("[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;", 1, width_in, height_in,
						nMBPH_in, framerate_in, 1));
	}

	/**
	 * Each tap saves the chosen label under "resolution" in the "settings" preferences at once, so
	 * Cancel does not undo it. The default is "128kbps". OK maps the stored label to a request,
	 * for example "600kbps" to 1280x720, nMBPH 600 and 10 fps.
	 */
	public void setDatarare() {
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		View layout = inflaterDl.inflate(R.layout.leo_set_datarate, null);
		final ListView ls = (ListView) layout.findViewById(R.id.datarate);
		ls.setBackgroundColor(Color.BLACK);
		ls.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 设置单选还是多选
		String[] rates = { "800kbps", "600kbps", "400kbps", "256kbps", "128kbps" };
		ArrayAdapter<String> resolution = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_list_item_single_choice, rates);
		ls.setAdapter(resolution);
		SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		String selectData = sp.getString("resolution", "128kbps");
		if (selectData.equalsIgnoreCase("800kbps")) {
			ls.setItemChecked(0, true);
		}
		if (selectData.equalsIgnoreCase("600kbps")) {
			ls.setItemChecked(1, true);
		}
		if (selectData.equalsIgnoreCase("400kbps")) {
			ls.setItemChecked(2, true);
		}
		if (selectData.equalsIgnoreCase("256kbps")) {
			ls.setItemChecked(3, true);
		}
		if (selectData.equalsIgnoreCase("128kbps")) {
			ls.setItemChecked(4, true);
		}
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 获取选中的项
				SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				String selectData = ((CheckedTextView) view).getText().toString();
				editor.putString("resolution", selectData);
				editor.commit();
			}

		});
		AlertDialog.Builder builderDl = new AlertDialog.Builder(this);
		builderDl.setTitle("Set resolution.");
		builderDl.setView(layout);
		builderDl.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
				String selectData = sp.getString("resolution", "128kbps");
				if (selectData.equalsIgnoreCase("800kbps")) {
					setResolution(1280, 720, 800, 15);
				}
				if (selectData.equalsIgnoreCase("600kbps")) {
					setResolution(1280, 720, 600, 10);
				}
				if (selectData.equalsIgnoreCase("400kbps")) {
					setResolution(720, 480, 400, 15);
				}
				if (selectData.equalsIgnoreCase("256kbps")) {
					setResolution(352, 288, 256, 15);
				}
				if (selectData.equalsIgnoreCase("128kbps")) {
					setResolution(352, 288, 128, 5);
				}
			}
		});
		builderDl.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builderDl.show();

	}

	private SoundPool soundPool;

	private SensorManager sensorMgr = null;
	private SensorEventListener gSensorListener = null;

	private Sensor gSensor = null;

	/**
	 * The latest accelerometer axis readings, passed straight to the overlay.
	 */
	private float x, y, z;

	/**
	 * Each call creates and registers a new listener and replaces the stored reference, which is
	 * the one onPause unregisters.
	 */
	private void enableGSensor() {
		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

		gSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gSensorListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor arg0, int arg1) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];
                if (controlSurface != null) {
					((RCCarView) controlSurface).controlByGSensor(x, y, z);
				}

			}

		};
		sensorMgr.registerListener(gSensorListener, gSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void playAlertSound() {
		soundPool.play(1, 1, 1, 0, 0, 1);
	}


	/**
	 * Resets the idle count under the activity's lock and posts the overlay back to visible on the
	 * UI thread.
	 */
	public synchronized void refreshHideClock() {
		hideClock = 0;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {// 界面更新
				controlSurface.setVisibility(View.VISIBLE);
			}
		});
	}



	/**
	 * Only a true argument changes the orientation. False leaves it as it is.
	 */
	public void turnRoundPlaySurface(boolean isLandscape) {
		if (isLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
}
