/*
 * Runs a full-screen live-video page that connects one device channel through native calls, draws
 * its stream on a SurfaceView and lays a control view on top that is also fed by the
 * accelerometer. Native events enter through onNotify, are re-posted to handler, and onHandler
 * sends each one by type to the connection-status, stream-info, talk, LAN-search and text-data
 * callbacks. A connection is attempted when the surface is created, and again through MSG_CONNECT
 * once both the surface and LAN-search flags are set. Text replies fill the Wi-Fi list, the admin
 * permission bits and the results of mode switches. Buttons send resolution, Wi-Fi, password,
 * recording, snapshot, audio and control commands, all on the index of connectChannel.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import com.melvevel.ihawk.Controler.common.FHAircraftControlView;
import com.leo.jg325.Singleton;
import com.melvevel.ihawk.hd.R;
import com.dratelor.Jni;
import com.dratelor.beans.Channel;
import com.dratelor.beans.Device;
import com.dratelor.demo.BaseActivity;
import com.dratelor.demo.Mp4FileActivity;
import com.dratelor.demo.RemoteListActivity;
import com.dratelor.tools.MainApplication;
import com.dratelor.tools.MyAudio;
import com.dratelor.tools.PlayUtil;
import com.dratelor.tools.WifiAdmin;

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
 * 显示视频视图：用于连接并显示视频，同时支持音视频的录制、拍照、对讲功能等。
 */
@SuppressLint("NewApi")
public class FHControlPage extends BaseActivity {

    /**
     * Handler codes start at 10000, well above the native codes that onHandler switches on (1 to
     * 173), so the two sets of codes cannot be mixed up.
     */
    protected static final int MSG_SURFACE_OK = 10000;
    protected static final int MSG_CONNECT = 10001;

    /**
     * Made visible only while VR mode is on; touching it resets hideClock, the same as touching
     * the video surface.
     */
    protected LinearLayout vr_bg;
    /** 对讲层：按住显示 */
    protected RelativeLayout voiceTip;
    private static final String TAG = "PlayActivity";
    public static boolean showingOsd = true;

    /** 播放视图 */
    protected SurfaceView playSurface = null;
    protected SurfaceHolder holder;

    /** 飞行控制视图 */
    private FHAircraftControlView controlSurface;

    private LinearLayout ytLayout;

    /** 操作连接的信道 */
    public Channel connectChannel;

    private Context context;

    /** 关联WiFi名称 */
    private String curSSID;
    /** 连接类型 */
    private int wifiMode = -1;
    /** 连接信息显示 */
    protected TextView linkState;

    /**
     * Shares handler code 1 with the dispatcher; close() posts it from its worker thread so
     * linkState and the progress dialog are hidden before message 40 finishes the activity.
     */
    private static final int DISMISS_DIALOG = 1;
    protected WifiAdmin wifiAdmin;

    /** 用户名输入框 */
    private EditText userET;
    /** 输入密码用于修改密码 */
    private EditText pswET;
    /**
     * Permission bits of the admin account, taken from the user-list reply (text flag 20,
     * extend_type 3); while it is still 0, modifypass sends nothing.
     */
    protected int power;
    /**
     * Description of the admin account from the same reply; modifypass writes it, GBK-encoded,
     * into bytes 40 to 71 of the password record.
     */
    public String descript = "";
    private EditText wifiName;

    private EditText wifiPass;
    private Button saveSet;
    private LinearLayout wifiSetLayout;

    private Button fluentBtn;
    private Button hdBtn;
    private Button sdBtn;
    private PopupWindow streamPopWindow;

    private String message;
    public String params;

    /**
     * Read from the APConnect intent extra; when it is true the connect timer is never scheduled
     * and every new Wi-Fi list forces wifiSignal to 100.
     */
    private boolean apConnect = false;

    /**
     * Latest Wi-Fi list sent by the device (text flag 2), a JSON array of objects with name,
     * quality, auth and enc; saveWifi and getWiFiQ find entries by exact name.
     */
    protected JSONArray wifiLists;
    /**
     * Quality of curSSID in the latest list, or 100 after a connect succeeds or in AP mode; while
     * curSSID is still null the lookup finds nothing and gives 0.
     */
    public int wifiSignal;

    public static boolean AUDIO_SINGLE;
    /**
     * Cleared by handler message 8 and set again by message 9; while it is false, message 173 does
     * not resume native audio.
     */
    public static boolean GATHER_AUDIO_DATA = true;

    /** 声音开关 */
    public boolean isLisening = false;
    /** 主动停止对讲标记 */
    protected boolean realStop = false;

    private boolean isSearchLan = false;
    /**
     * Set only by searchLanCallback when a reply reports timeout 1, and reset to false in
     * initSettings; together with isCreateSurfaceComplete it decides when MSG_CONNECT is posted.
     */
    private boolean isSearchLanComplete = false;

    /**
     * A java.util.Timer runs its tasks on its own background thread, so the task scheduled in
     * initUi only posts to handler and does not touch views.
     */
    Timer connectTimer = new Timer();

    /**
     * Set only when MSG_SURFACE_OK is handled.
     */
    protected boolean isCreateSurfaceComplete = false;

    /** 重力感应器 */
    private SensorManager sensorMgr = null;
    private SensorEventListener lsn = null;
    private Sensor sensor = null;
    /**
     * Last accelerometer reading; each new event overwrites all three values and passes them to
     * the control view.
     */
    private float x, y, z;

    /**
     * Cancelled in freeMe together with the other timers; a cancelled Timer cannot take new tasks.
     */
    Timer hideCtrlUI = new Timer();
    /**
     * Reset to 0 by refreshHideClock on every touch of the video surface or the VR background.
     */
    public int hideClock = 0;
    public int aliveClock = 0;
    public int scanWiFiClock = 0;

    public boolean isControling = false;
    public boolean isLighting = false;
    public boolean isPlayVideo = false;

    Timer fpsTimer = new Timer();

    int fpsCount;
    /**
     * Replaced in initUi by the productid intent extra, which is null if the extra is absent, and
     * then handed to the control view.
     */
    String productid = "380";

    public boolean isVRPress = false;

    View.OnClickListener imageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Handles the eight buttons registered in initUi, choosing the branch by view id.
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.checkremote:
                    startRemote();
                    break;
                case R.id.fluent:
                    // Asks the device for a 352x288 stream at 25 fps with nMBPH 512 on channel 1;
                    // the hd and sd branches send the same template with 1280x720, 800, 15 and
                    // with 720x480, 512, 20. Each branch then closes the stream popup if it is
                    // showing.
                    Jni.sendString(connectChannel.getIndex(), (byte) 81, false, 0, 3,
                            String.format("[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;",
                                    1, 352, 288, 512, 25, 1));
                    if (streamPopWindow != null && streamPopWindow.isShowing()) {
                        streamPopWindow.dismiss();
                    }
                    break;
                case R.id.hd:
                    Jni.sendString(connectChannel.getIndex(), (byte) 81, false, 0, 3,
                            String.format("[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;",
                                    1, 1280, 720, 800, 15, 1));
                    if (streamPopWindow != null && streamPopWindow.isShowing()) {
                        streamPopWindow.dismiss();
                    }
                    break;
                case R.id.sd:
                    Jni.sendString(connectChannel.getIndex(), (byte) 81, false, 0, 3,
                            String.format("[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;",
                                    1, 720, 480, 512, 20, 1));
                    if (streamPopWindow != null && streamPopWindow.isShowing()) {
                        streamPopWindow.dismiss();
                    }
                    break;
                case R.id.modifypass:
                    // The password dialog opens only while the channel is marked connected.
                    if (connectChannel.isConnected()) {
                        modifyDialog(R.string.edit_user_pass_tips2);
                    }
                    break;
                case R.id.netinfo:
                    // Requests the Wi-Fi list with the same arguments handleTextData uses for flag
                    // 3; the list that comes back is stored by handleWiFiListData.
                    Jni.sendString(connectChannel.getIndex(), (byte) 81, true, 2, 8, null);
                    break;
                case R.id.saveset:
                    // Both fields are checked after trimming, but saveWifi gets the untrimmed
                    // text, and a name that is not in wifiLists sends nothing.
                    if ("".equalsIgnoreCase(wifiName.getText().toString().trim())) {
                        showTextToast(R.string.wifi_name_notnull);
                        break;
                    }
                    if ("".equalsIgnoreCase(wifiPass.getText().toString().trim())) {
                        showTextToast(R.string.wifi_pass_notnull);
                        break;
                    }
                    saveWifi(wifiName.getText().toString(), wifiPass.getText().toString());
                    // After saving, the Wi-Fi form is swapped back for ytLayout; the wifiset
                    // branch toggles the two so that exactly one of them is visible.
                    if (wifiSetLayout.getVisibility() == View.VISIBLE) {
                        wifiSetLayout.setVisibility(View.GONE);
                        ytLayout.setVisibility(View.VISIBLE);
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
                default:
                    break;
            }
        }
    };

    @Override
    protected void saveSettings() {

    }

    /**
     * Handles handler message 168. A reply with timeout 0 describes one device found on the LAN,
     * and its ip, port, gid and no overwrite SelectTonPage.device; a reply with timeout 1 marks
     * the search finished. optInt gives 0 when the key is absent, so a reply without a timeout
     * field counts as a found device. A parse error is printed and leaves both flags unchanged.
     */
    protected void searchLanCallback(Object param) {
        try {
            JSONObject result = new JSONObject(param.toString());
            int timeout = result.optInt("timeout");
            if (0 == timeout) {
                Log.v("MainActivity", "广播到的数据obj=" + param);
                String ip = result.optString("ip");
                int port = result.optInt("port");
                String gid = result.optString("gid");
                int no = result.optInt("no");

                // With a non-empty ip and a non-zero port, connectDevice later takes its IP branch
                // for this device instead of the numbered one.
                SelectTonPage.device.setIp(ip);
                SelectTonPage.device.setGid(gid);
                SelectTonPage.device.setPort(port);
                SelectTonPage.device.setNo(no);

            } else if (1 == timeout) {
                Log.v("MainActivity", "广播超时");
                isSearchLanComplete = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles message 161, with the status code arriving in nParam1 (the message's arg2). Status 1
     * is success. Each of statuses 2 to 9 marks the channel disconnected and unpaused and shows a
     * reason on linkState; statuses 2 and 4 read that reason from the msg field of a JSON payload.
     * Any other code is ignored.
     */
    protected void connectStatusCallback(int nParam1, Object objParam2) {
        switch (nParam1) {
            case 1:
                // The signal is reset to 100 on success and stays there until a later Wi-Fi list
                // replaces it in handleWiFiListData.
                wifiSignal = 100;
                connectChannel.setConnected(true);
                connectChannel.setPaused(false);
                if (linkState != null) {
                    linkState.setVisibility(View.GONE);
                }
                // 默认账号且无密码时提示修改密码
                if ("admin".equalsIgnoreCase(SelectTonPage.device.getUser()) &&

                        "".equalsIgnoreCase(SelectTonPage.device.getPwd())) {
                    // For the default account with an empty password, the change-password dialog
                    // opens instead of the buffering text, so linkState stays hidden in that case.
                    modifyDialog(R.string.edit_user_pass_tips1);
                } else {
                    if (linkState != null) {
                        linkState.setVisibility(View.VISIBLE);
                    }
                    if (linkState != null) {
                        linkState.setText(R.string.buffering);
                    }
                }
                break;
            case 2:
                // Status 2 returns early when no channel has been chosen yet.
                if (connectChannel == null) {
                    return;
                }
                connectChannel.setConnected(false);
                connectChannel.setPaused(false);
                try {
                    // objParam2 must be JSON with a msg key; if parsing fails, the channel is
                    // already marked disconnected but the label text stays as it was.
                    JSONObject result = new JSONObject(objParam2.toString());
                    String msg = result.getString("msg");
                    if (linkState != null) {
                        linkState.setVisibility(View.VISIBLE);
                    }
                    if (linkState != null) {
                        linkState.setText(msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                connectChannel.setConnected(false);
                connectChannel.setPaused(false);
                if (linkState != null) {
                    linkState.setVisibility(View.VISIBLE);
                }
                if (linkState != null) {
                    linkState.setText(getResources().getString(R.string.abnormal_closed3));
                }
                break;
            case 4:
                String msg4 = "";
                try {
                    JSONObject result = new JSONObject(objParam2.toString());
                    msg4 = result.getString("msg");
                    // Known reason strings from the native layer are matched case-insensitively,
                    // and a wrong password has two spellings; any other text gets connect_failed,
                    // and malformed JSON gets closed.
                    if ("password is wrong!".equalsIgnoreCase(msg4) || "pass word is wrong!".equalsIgnoreCase(msg4)) {
                        if (linkState != null) {
                            linkState.setText(getResources().getString(R.string.connfailed_auth));
                        }
                    } else if ("channel is not open!".equalsIgnoreCase(msg4)) {
                        if (linkState != null) {
                            linkState.setText(getResources().getString(R.string.connfailed_channel_notopen));
                        }
                    } else if ("connect type invalid!".equalsIgnoreCase(msg4)) {
                        if (linkState != null) {
                            linkState.setText(getResources().getString(R.string.connfailed_type_invalid));
                        }
                    } else if ("client count limit!".equalsIgnoreCase(msg4)) {
                        if (linkState != null) {
                            linkState.setText(getResources().getString(R.string.connfailed_maxcount));
                        }
                    } else if ("connect timeout!".equalsIgnoreCase(msg4)) {
                        if (linkState != null) {
                            linkState.setText(getResources().getString(R.string.connfailed_timeout));
                        }
                    } else if ("check password timeout!".equalsIgnoreCase(msg4)) {
                        if (linkState != null) {
                            linkState.setText(getResources().getString(R.string.connfailed_checkpass_timout));
                        }
                    } else {
                        if (linkState != null) {
                            linkState.setText(getResources().getString(R.string.connect_failed));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (linkState != null) {
                        linkState.setText(getResources().getString(R.string.closed));
                    }
                }
                // Status 4 sets the flags and makes the label visible after the text is chosen, so
                // the label shows whichever branch ran.
                connectChannel.setConnected(false);
                connectChannel.setPaused(false);
                if (linkState != null) {
                    linkState.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                connectChannel.setConnected(false);
                connectChannel.setPaused(false);
                if (linkState != null) {
                    linkState.setVisibility(View.VISIBLE);
                }
                if (linkState != null) {
                    linkState.setText(getResources().getString(R.string.abnormal_closed4));
                }
                break;
            case 6:
                connectChannel.setConnected(false);
                connectChannel.setPaused(false);
                if (linkState != null) {
                    linkState.setVisibility(View.VISIBLE);
                }
                if (linkState != null) {
                    linkState.setText(getResources().getString(R.string.abnormal_closed1));
                }
                break;
            case 7:
                connectChannel.setConnected(false);
                connectChannel.setPaused(false);
                if (linkState != null) {
                    linkState.setVisibility(View.VISIBLE);
                }
                if (linkState != null) {
                    linkState.setText(getResources().getString(R.string.abnormal_closed2));
                }
                break;
            case 8:
                connectChannel.setConnected(false);
                connectChannel.setPaused(false);
                if (linkState != null) {
                    linkState.setVisibility(View.VISIBLE);
                }
                if (linkState != null) {
                    linkState.setText(getResources().getString(R.string.abnormal_closed5));
                }
                break;
            case 9:
                connectChannel.setConnected(false);
                connectChannel.setPaused(false);
                if (linkState != null) {
                    linkState.setVisibility(View.VISIBLE);
                }
                if (linkState != null) {
                    linkState.setText("其他错误");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes the channel at SelectTonPage.channelIndex from SelectTonPage.device and then either
     * starts a connection that draws on the current surface or resumes a paused one. It is called
     * both from surfaceCreated and from MSG_CONNECT. A repeat call connects again only while the
     * channel is not yet marked connected; otherwise it acts only when the channel is paused.
     */
    protected void createSurfaceViewCallBack() {
        if (linkState != null) {
            linkState.setVisibility(View.VISIBLE);
        }
        if (linkState != null) {
            linkState.setText(R.string.connectting);
        }
        connectChannel = SelectTonPage.device.getChannelList().get(SelectTonPage.channelIndex);

        if (!connectChannel.isConnected()) {
            connectChannel.setParent(SelectTonPage.device);
            connect(SelectTonPage.device, connectChannel, holder.getSurface());
        } else if (connectChannel.isConnected() && connectChannel.isPaused()) {
            // Resume works in this order: send byte 112 to the device, clear the paused flag, and
            // only if that send succeeded attach the native player to the new surface. linkState
            // is hidden only when that attach also succeeds.
            boolean resumeSent = Jni.sendBytes(connectChannel.getIndex(), (byte) 112,
                    new byte[0], 8);
            connectChannel.setPaused(false);
            Log.v(TAG, "onResume=" + resumeSent);
            if (resumeSent) {
                boolean realResume = Jni.resume(connectChannel.getIndex(), holder.getSurface());
                Log.v(TAG, "JNI-Play-Resume=" + realResume);
                if (realResume) {
                    if (linkState != null) {
                        linkState.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * connectDevice reads the device from channel.getParent(), which createSurfaceViewCallBack
     * sets just before this call; it is called with an empty address and isCreate true.
     */
    protected int connect(Device device, Channel channel, Surface videoSurface) {
        return connectDevice(channel, videoSurface, "", true);
    }

    /**
     * 设备连接
     */
    public static int connectDevice(Channel channel, Surface videoSurface, String address, boolean isCreate) {
        // Returns -1 for a null channel or a channel without a parent device; otherwise it returns
        // the result of the native connect.
        if (channel == null) {
            return -1;
        }
        Device device = channel.getParent();
        int result = -1;
        if (device != null && channel != null) {
            // An empty IP or a port of 0 selects the path the log calls Yst, which passes the
            // device number from getNo(). Otherwise the number is passed as -1 and the stored IP
            // and port are used. Example: ip "" with no 5 sends 5, while any non-empty IP with a
            // non-zero port sends -1.
            if ("".equalsIgnoreCase(device.getIp()) || device.getPort() == 0) {
                Log.e("connect", "connected By Yst:devNum=" + device.getFullNo() + ";user=" + device.getUser()
                        + ";group=" + device.getGid() + ";num="
                        + device.getNo());
                result = Jni.connect(channel.getIndex(), channel.getChannel(), device.getIp(), device.getPort(),
                        device.getUser(), device.getPwd(), device.getNo(), device.getGid(), true, 1, true, 5,
                        videoSurface, false, false, true, false, address);
                Log.e("connect", "connected By Yst:devNum=" + device.getFullNo() + ";user=" + device.getUser()
                        + ";group=" + device.getGid() + ";num="
                        + device.getNo());
            } else {
                result = Jni.connect(channel.getIndex(), channel.getChannel(), device.getIp(), device.getPort(),
                        device.getUser(), device.getPwd(), -1, device.getGid(), true, 1, true, 5, videoSurface,
                        false, false, true, false, address);
                Log.e("connect", "connected By Ip:ip=" + device.getIp() + ";port=" + device.getPort());
            }
        }
        return result;
    }

    /**
     * Re-posts every native event through handler with its what, arg1, arg2 and obj unchanged, so
     * all processing happens in onHandler in the order the events arrive.
     */
    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }

    /**
     * Dispatches on what: 161 is connection status, 162 stream info, 164 talk replies, 165 text
     * data and 168 LAN search; 173, 9 and 8 gate the audio, 40 finishes the activity, and
     * MSG_SURFACE_OK and MSG_CONNECT drive the connect gate.
     */
    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

        Log.i("onHandler", "sendCmd  " + what);
        switch (what) {
            case DISMISS_DIALOG:
                if (linkState != null) {
                    linkState.setVisibility(View.GONE);
                }
                dismissDialog();
                break;
            case 40:
                finish();
                break;
            case 161:// 连接状态回调
                connectStatusCallback(arg2, obj);
                break;
            case 162:// 流回调
                recvFrameCallBack(arg1, obj);
                break;
            case 164:// 对讲回调
                dismissDialog();
                Log.i(TAG,
                        "CALL_CHAT_DATA:arg1=" + arg1 + ",arg2=" + arg2);
                // arg2 66 opens the talk session. Playback starts, or recording if the mic is
                // already held (VOICECALL_LONG_CLICK), using 16 bits for encoding type 3 and the
                // channel's audio byte size for other types. Native audio is then resumed and the
                // call is marked active.
                switch (arg2) {
                    case 66:
                        if (connectChannel.isSingleVoice()) {
                            showTextToast(R.string.voice_tips2);
                        }

                        if (3 == connectChannel.getAudioEncType()) {
                            if (!VOICECALL_LONG_CLICK) {
                                playAudio.startPlay(16, true);
                            } else {
                                playAudio.startRec(connectChannel.getIndex(), connectChannel.getAudioEncType(), 16,
                                        connectChannel.getAudioBlock(), true);
                            }
                        } else {
                            if (!VOICECALL_LONG_CLICK) {
                                playAudio.startPlay(connectChannel.getAudioByte(), true);
                            } else {
                                playAudio.startRec(connectChannel.getIndex(), connectChannel.getAudioEncType(),
                                        connectChannel.getAudioByte(), connectChannel.getAudioBlock(), true);
                            }
                        }

                        Jni.resumeAudio(connectChannel.getIndex());

                        connectChannel.setVoiceCall(true);
                        VOICECALLING = true;
                        break;
                    case 65:
                        Log.i(TAG,
                                "JVN_RSP_CHATDATA");
                        break;
                    // Reply 67 shows the has_calling toast unless this side has just stopped the
                    // call; in that case the toast is skipped and realStop is reset.
                    case 67:
                        if (realStop) {
                            realStop = false;
                        } else {
                            showTextToast(R.string.has_calling);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 168:// 局域网搜索回调
                searchLanCallback(obj);
                break;
            case 165:// 数据回调
                sendTextCallBack(what, arg1, arg2, obj);
                break;
            case 173:// 声音数据回调
                // Native audio is resumed only while audio gathering is on and the mic is not held
                // down.
                if (GATHER_AUDIO_DATA) {
                    if (!VOICECALL_LONG_CLICK) {
                        Jni.resumeAudio(connectChannel.getIndex());
                    }
                }
                break;
            case 9:// 本地声音获取回调
                // speak() and TalkThread post messages 8 and 9: releasing the mic posts 8, which
                // stops gathering, and 9 follows two seconds later to turn gathering back on and
                // resume audio.
                GATHER_AUDIO_DATA = true;
                if (!VOICECALL_LONG_CLICK) {
                    Jni.resumeAudio(connectChannel.getIndex());
                }
                break;
            case 8:// 本地声音关闭回调
                GATHER_AUDIO_DATA = false;
                break;
            case MSG_SURFACE_OK:
                isCreateSurfaceComplete = true;
                // Connects here only if the LAN search has already finished; otherwise a later
                // connectTimer tick posts MSG_CONNECT, and that timer is scheduled only when not
                // in AP mode.
                if (isSearchLanComplete && isCreateSurfaceComplete) {
                    handler.obtainMessage(MSG_CONNECT).sendToTarget();
                }
                break;
            case MSG_CONNECT:
                createSurfaceViewCallBack();
                break;
            case 169:
                linkState.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Handles message 162. It marks the channel live, copies the device type and flags from the
     * stream-info JSON, and copies the audio parameters onto the channel. A missing audio key
     * throws before the final send of byte 80. Voice is turned off only for 8-bit audio on device
     * type 1: audio_bit 8 with device_type 1 gives false, while audio_bit 16 with device_type 1
     * gives true.
     */
    protected void recvFrameCallBack(int nChannel, Object obj) {
        connectChannel.setConnected(true);
        connectChannel.setPaused(false);
        try {
            JSONObject json = new JSONObject(obj.toString());
            int nDeviceType = json.optInt("device_type");
            this.connectChannel.getParent().setType(nDeviceType);
            this.connectChannel.getParent().setJFH(json.optBoolean("is_jfh"));
            this.connectChannel.getParent().set05(json.optBoolean("is05"));
            this.connectChannel.setAudioType(json.getInt("audio_type"));
            this.connectChannel.setAudioByte(json.getInt("audio_bit"));
            this.connectChannel.setAudioEncType(json.getInt("audio_enc_type"));
            this.connectChannel.setSingleVoice(true);

            if (8 == this.connectChannel.getAudioByte()
                    && 1 == nDeviceType) {
                this.connectChannel.setSupportVoice(false);
            } else {
                this.connectChannel.setSupportVoice(true);
            }
            Jni.sendBytes(nChannel, (byte) 80, new byte[0], 8);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles message 165 by arg2: 81 carries a JSON text reply, 82 is a handshake answered with
     * three sends after a 50 ms pause, and 83 marks the text channel closed.
     */
    protected void sendTextCallBack(int what, int arg1, int arg2, Object obj) {

        Log.i(TAG,
                "sendCmd " + "CALL_TEXT_DATA: " + what + ", " + arg1 + ", " + arg2 + ", " + obj);

        switch (arg2) {
            case 81:
                String text = obj.toString();
                Log.v(TAG, "文本数据--" + text);
                handleTextData(what, arg1, arg2, obj, text);
                break;
            case 82:
                try {
                    // The sleep blocks whichever thread runs handler for 50 ms before the replies
                    // go out.
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // 回复连接确认并开启文本数据通道
                Jni.sendTextData(arg1, (byte) 81, 8, 3);
                Jni.sendSuperBytes(arg1, (byte) 81, true, 4, 3, 4, 0, 0, new byte[0], 0);
                Jni.sendTextData(connectChannel.getIndex(), (byte) 81, 8, 2);
                // Records that the text-data channel is open; case 83 clears it again.
                connectChannel.setAgreeTextData(true);
                break;
            case 83:
                connectChannel.setAgreeTextData(false);
                break;
        }
    }

    /**
     * Parses a text reply and branches on flag. Flag 0 carries extended requests (39 pass-through,
     * 12 AP mode, 13 station mode), 2 a Wi-Fi list, 3 a list request, 11 a save result, 8 the
     * current Wi-Fi settings, and 20 a user list or a password-change result. Any exception, such
     * as a missing key, is printed, and the rest of the reply is skipped.
     */
    protected void handleTextData(int what, int arg1, int arg2, Object obj, String text) {
        try {
            JSONObject result = new JSONObject(text);
            Log.i("handleTextData", "sendCmd Callback " + result.getInt("flag"));
            switch (result.getInt("flag")) {
                case 0: {
                    int nParam1 = result.getInt("extend_type");
                    Log.i("JVN_REQ_CALLBACK", "sendCmd callBack" + nParam1);
                    switch (nParam1) {
                        case 39:
                            uartCallback(result);
                            break;
                        case 12:// 请求打开AP
                        {
                            int apResult = result.getInt("extend_arg1");
                            Log.v(TAG, "nParam1=" + apResult);
                            // For AP mode, extend_arg1 -1 means unsupported, 1 means already open,
                            // and 0 or 2 lead to a confirmation sent with argument 1. For station
                            // mode only 2 confirms, and 0 shows can_not_open_stamode. After a
                            // confirmation the activity finishes one second later through message
                            // 40.
                            switch (apResult) {
                                case -1:
                                    showTextToast(R.string.not_support_wifi);
                                    break;
                                case 1:
                                    showTextToast(R.string.opened_apmode);
                                    break;
                                case 0:
                                case 2:
                                    showTextToast(R.string.allow_open_apmode);
                                    int openWifi = 1;
                                    Jni.sendSuperBytes(connectChannel.getIndex(),
                                            (byte) 81, true, 2,
                                            12, openWifi, 0, 0, null, 0);
                                    handler.sendMessageDelayed(handler.obtainMessage(40), 1000);
                                    break;
                            }
                        }
                        break;
                        case 13:// 请求重新打开路由模式
                        {
                            int staResult = result.getInt("extend_arg1");
                            Log.v(TAG, "nParam1=" + staResult);
                            switch (staResult) {
                                case -1:
                                    showTextToast(R.string.not_support_wifi);
                                    break;
                                case 0:
                                    showTextToast(R.string.can_not_open_stamode);
                                    break;
                                case 1:
                                    showTextToast(R.string.opened_stamode);
                                    break;
                                case 2:
                                    showTextToast(R.string.allow_open_stamode);
                                    // 通知设备开启路由模式
                                    int openSta = 1;
                                    Jni.sendSuperBytes(connectChannel.getIndex(),
                                            (byte) 81, true, 2,
                                            13, openSta, 0, 0, null, 0);
                                    handler.sendMessageDelayed(handler.obtainMessage(40), 1000);
                                    break;
                            }
                        }
                        break;
                    }
                }
                break;
                case 1:
                    break;
                case 2:// WiFi 信息
                    Log.i(TAG, "JVN_WIFI_INFO: "
                            + what + ", " + arg1 + ", " + arg2 + ", " + obj);
                    String wifilist = result.getString("wifi");
                    handleWiFiListData(wifilist);
                    break;
                case 3:// 请求WiFi列表
                    Jni.sendString(connectChannel.getIndex(), (byte) 81, true,
                            2, 8, null);
                    break;
                case 11:// 保存WiFi设置的结果
                    int saveResult = result.getInt("result");
                    if (0 == saveResult) {
                        showTextToast(R.string.set_complete);
                    } else {
                        showTextToast(R.string.set_failed);
                    }
                    break;
                case 8:// 当前WiFi设置
                    // genMsgMap splits the key=value pairs; curSSID changes only when WIFI_ID is
                    // present and non-empty, so an empty ID keeps the previous SSID.
                    HashMap<String, String> wifiInfo = genMsgMap(result.getString("msg"));

                    if ((wifiInfo.get("WIFI_ID") != null)
                            && !"".equalsIgnoreCase(wifiInfo.get("WIFI_ID"))) {
                        curSSID = wifiInfo.get("WIFI_ID");
                    }
                    break;
                case 20: {
                    int extendType = result.getInt("extend_type");
                    if (3 == extendType) {
                        // 用户列表：按 "ID" 拆分出每个用户
                        String[] users = result.getString("extend_msg").replaceAll("ID", "+ID").split("\\+");
                        // Putting + before every "ID" and splitting on + leaves any text before
                        // the first ID at index 0, which this loop skips. Example:
                        // "ID=admin;POWER=7;ID=guest;POWER=1;" becomes ["", "ID=admin;POWER=7;",
                        // "ID=guest;POWER=1;"].
                        for (int i = 1; i < users.length; i++) {
                            if (users[i] != null && !users[i].equals("")) {
                                HashMap<String, String> userInfo = genMsgMap(users[i]);
                                int userPower = Integer.parseInt(userInfo.get("POWER"));
                                String userDescript = userInfo.get("DESCRIPT");
                                // Only the admin entry with bit 4 set in POWER is kept. POWER=7
                                // gives 7&4=4 and is stored; POWER=3 gives 0 and leaves power
                                // unchanged.
                                if (userInfo.get("ID").equals("admin") && 4 == (userPower & 4)) {
                                    Log.e("power-", "" + power);
                                    power = userPower;
                                    if (userDescript != null && !"".equals(userDescript)) {
                                        descript = userDescript;
                                    } else {
                                        descript = "";
                                    }
                                }
                            }
                        }
                    } else if (6 == extendType) {
                        modifyPasswordOKCallback();
                    }
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the pass-through message and its extend_arg3 length; it is protected, so a
     * subclass can override it to act on the data.
     */
    protected void uartCallback(JSONObject jsonObject) throws JSONException {
        String msg = jsonObject.getString("msg");

        Log.v(TAG, "sendCmd 透传回调数据--" + msg + "；透传回调长度--" + jsonObject.getInt("extend_arg3"));

    }

    /**
     * Runs when text flag 20 arrives with extend_type 6, the reply to the record sent by
     * modifypass.
     */
    protected void modifyPasswordOKCallback() {
        showTextToast(R.string.modifypass_success);
    }

    /**
     * Replaces wifiLists with the new array and sets wifiSignal to the quality of curSSID, or 0 if
     * it is not listed, or 100 in AP mode. A value below 40 shows a warning: quality 35 warns and
     * 40 does not.
     */
    protected void handleWiFiListData(String wifilist) {
        try {
            wifiLists = new JSONArray(wifilist);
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
     * 初始化设置
     */
    @Override
    protected void initSettings() {
        // The MyAudio instance is kept in the static playAudio, which the talk handlers and
        // stopVoiceCall use; both gate flags start false so that connecting waits for new events.
        playAudio = MyAudio.getIntance(38, this, 8000);

        apConnect = getIntent().getBooleanExtra("APConnect", false);
        isSearchLan = getIntent().getBooleanExtra("searchLan", false);
        wifiAdmin = new WifiAdmin(FHControlPage.this);
        isCreateSurfaceComplete = false;
        isSearchLanComplete = false;

        PlayUtil.openBroadCast();
    }

    @Override
    protected void initUi() {
        // Window features have to be requested before setContentView, which runs further down in
        // this method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        productid = getIntent().getStringExtra("productid");

        // Allows up to 10 streams at once; the four sounds loaded in this order are played by the
        // sample IDs noted beside them, which playAlertSound and playTrimSound use directly.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundPool.load(this, R.raw.photo, 1);// 1
        soundPool.load(this, R.raw.plus, 1);// 2
        soundPool.load(this, R.raw.center, 1);// 3
        soundPool.load(this, R.raw.sub, 1);// 4

        // The listener is registered before the layout exists, which is why its callback checks
        // controlSurface for null.
        enableGSensor();

        this.setContentView(R.layout.fh_control_page);

        vr_bg = (LinearLayout) findViewById(R.id.vr_bg);
        vr_bg.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent arg1) {
                refreshHideClock();
                return false;
            }
        });
        playSurface = (SurfaceView) findViewById(R.id.playSurface);
        controlSurface = (FHAircraftControlView) findViewById(R.id.controlSurface);
        controlSurface.setZOrderOnTop(true);// 超级遥控器置于surfaceview之上
        controlSurface.setProductID(productid);

        linkState = (TextView) findViewById(R.id.linkstate);
        wifiSetLayout = (LinearLayout) findViewById(R.id.wifisetlayout);
        ytLayout = (LinearLayout) findViewById(R.id.ytlayout);
        wifiName = (EditText) findViewById(R.id.wifiname);
        wifiPass = (EditText) findViewById(R.id.wifipass);
        // The eight click buttons share myOnClickListener; the nine direction, zoom and scale
        // buttons each get their own LongClickListener, which sends a press and a release command.
        for (int id : new int[] { R.id.checkremote, R.id.fluent, R.id.hd, R.id.sd, R.id.modifypass,
                R.id.netinfo, R.id.saveset, R.id.wifiset })
            findViewById(id).setOnClickListener(myOnClickListener);
        for (int id : new int[] { R.id.upArrow, R.id.downArrow, R.id.leftArrow, R.id.rightArrow, R.id.zoomin,
                R.id.zoomout, R.id.scaleAddImage, R.id.scaleSmallImage, R.id.autoimage })
            findViewById(id).setOnTouchListener(new LongClickListener());
        linkState.setTextColor(Color.GREEN);


        context = this.getApplicationContext();
        // Returning false lets the touch go on to the view's own handling after the clock is
        // reset.
        playSurface.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent arg1) {
                refreshHideClock();
                return false;
            }
        });
        this.holder = playSurface.getHolder();
        // Whenever a surface is created, including when the page is shown again, the channel is
        // connected or resumed on it; surfaceDestroyed does nothing, because pausing is done in
        // onPause.
        holder.addCallback(new SurfaceHolder.Callback() {

            public void surfaceCreated(SurfaceHolder holder) {
                createSurfaceViewCallBack();
                if (!isPlayVideo) {
                    isPlayVideo = true;
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        // Outside AP mode, the task checks both flags every second, starting one second from now,
        // and cancels itself right after posting MSG_CONNECT once.
        if (!apConnect) {
            connectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isSearchLanComplete && isCreateSurfaceComplete) {
                        handler.obtainMessage(MSG_CONNECT).sendToTarget();
                        cancel();
                    }
                }
            }, 1000, 1000);
        }
    }


    /**
     * Opens the remote list only for a connected channel, passing its index, its channel number
     * and the device flags set in recvFrameCallBack; otherwise a long toast shows.
     */
    public void startRemote() {
        if (null != connectChannel && connectChannel.isConnected()) {
            Intent intent = new Intent();
            intent.setClass(FHControlPage.this, RemoteListActivity.class);
            intent.putExtra("IndexOfChannel", connectChannel.getIndex());
            intent.putExtra("ChannelOfChannel", connectChannel.getChannel());
            intent.putExtra("is05", connectChannel.getParent().is05());
            intent.putExtra("DeviceType", connectChannel.getParent().getType());
            intent.putExtra("isJFH", connectChannel.getParent().isJFH());
            startActivity(intent);
        } else {
            Toast.makeText(FHControlPage.this, R.string.not_connected, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Teardown: recycles the control view's bitmaps, stops sensor updates, cancels all three
     * timers and releases the SoundPool. A cancelled Timer cannot be scheduled again, so this
     * suits only the end of the page's life.
     */
    @Override
    protected void freeMe() {
        if (controlSurface != null) {
            controlSurface.recycleBitmap();
        }

        if (sensorMgr != null) {
            sensorMgr.unregisterListener(lsn);
        }
        connectTimer.cancel();
        hideCtrlUI.cancel();
        fpsTimer.cancel();
        soundPool.release();
    }

    /**
     * Registers the accelerometer again after onPause removed it, and passes the control view's
     * current size to its initUI after onPause recycled its bitmaps; before the first layout both
     * sizes are 0.
     */
    @Override
    protected void onResume() {
        super.onResume();

        enableGSensor();

        if (controlSurface != null) {
            int width = controlSurface.getWidth();
            int height = controlSurface.getHeight();
            controlSurface.initUI(width, height);
        }

    }

    @Override
    protected void onPause() {
        // Sends byte 117 to the device only when the channel is connected and not yet paused,
        // marking it paused first, and then pauses the native player in either case.
        // createSurfaceViewCallBack later undoes this with byte 112 and Jni.resume.
        try {
            if (sensorMgr != null) {
                sensorMgr.unregisterListener(lsn);
            }

            if (connectChannel != null) {
                if (connectChannel.isConnected() && !connectChannel.isPaused()) {
                    connectChannel.setPaused(true);
                    boolean pauseSent = Jni.sendBytes(connectChannel.getIndex(),
                            (byte) 117, new byte[0], 8);
                    Log.v(TAG, "onPause=" + pauseSent);
                }
                boolean pauseRes = Jni.pause(connectChannel.getIndex());
                Log.v(TAG, "pauseRes=" + pauseRes);
            }

            if (controlSurface != null) {
                controlSurface.recycleBitmap();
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
     * 断开连接并退出
     */
    public void close() {
        // Shows a dialog, then disconnects channel SelectTonPage.channelIndex on a worker thread.
        // DISMISS_DIALOG is posted before 40, so the dialog is closed before finish() runs.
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
        // Stops the control view's play flag, then cancels, purges and clears its sendCMDTask
        // before the disconnect starts.
        this.controlSurface.isPlay = false;

        if (this.controlSurface.sendCMDTask != null) {
            this.controlSurface.sendCMDTask.cancel();
            this.controlSurface.sendCMDTask.purge();
            this.controlSurface.sendCMDTask = null;
        }

        close();
    }

    /**
     * Builds a dialog with a disabled user field and a password field, keeping both in userET and
     * pswET; the Sure button calls modifypass, which reads them. msg is tips1 when reached from
     * the default-account check and tips2 from the button.
     */
    protected void modifyDialog(int msg) {
        View textEntryView = LayoutInflater.from(FHControlPage.this).inflate(R.layout.dialog_layout325, null);
        userET = (EditText) textEntryView.findViewById(R.id.devname);
        userET.setEnabled(false);
        pswET = (EditText) textEntryView.findViewById(R.id.devpass);

        AlertDialog.Builder ab = new AlertDialog.Builder(FHControlPage.this);
        ab.setTitle(R.string.alert).setMessage(msg).setView(textEntryView)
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
        ab.show();
    }

    public void modifypass() {
        // Without admin power learned from the user list, no request is sent.
        if (0 == power) {
            return;
        } else {
            String name = userET.getText().toString();
            String pass = pswET.getText().toString();
            String disc = descript;
            // The user record is a fixed 72-byte block. The name starts at byte 0, the password at
            // byte 20 and the description (GBK) at byte 40; each is cut to its field (20, 20 and
            // 32 bytes). A new array is all zero, so every field is zero-padded: "admin" fills
            // bytes 0–4 and bytes 5–19 stay 0.
            byte[] info = new byte[72];

            // The name and password use the platform default charset and the description uses GBK.
            // Copy lengths are capped at the field size, so a 25-byte name keeps only bytes 0 to
            // 19.
            byte[] bname = name.getBytes();
            byte[] bpass = pass.getBytes();
            byte[] bdisc;
            try {
                // If GBK is not available, getBytes throws, the catch prints it, and nothing is
                // sent.
                bdisc = disc.getBytes("GBK");
                // 用户名USER_NAME 长度20
                System.arraycopy(bname, 0, info, 0, Math.min(bname.length, 20));
                // 用户密码USER_PASS 长度20
                System.arraycopy(bpass, 0, info, 20, Math.min(bpass.length, 20));
                // 用户描述USER_DESCRIPT
                System.arraycopy(bdisc, 0, info, 40, Math.min(bdisc.length, 32));
                // The whole 72-byte record goes as the payload with power as an argument; success
                // comes back as text flag 20 with extend_type 6.
                Jni.sendSuperBytes(connectChannel.getIndex(),
                        (byte) 81, true,
                        4, 6, power, 0, 0, info, info.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存WiFi
     *
     * @param name
     * @param pass
     */
    public void saveWifi(String name, String pass) {

        // Sends a station configuration only when name exactly matches a listed network, and
        // copies that network's auth and enc; names not in the list send nothing. The result
        // arrives as text flag 11.
        JSONObject json = new JSONObject();

        try {
            for (int i = 0; wifiLists != null && i < wifiLists.length(); i++) {
                JSONObject wifiInfo = wifiLists.getJSONObject(i);
                if (wifiInfo.getString("name").equals(name)) {
                    json.put("wifiSsid", name);
                    json.put("wifiPwd", pass);
                    json.put("nPacketType", 6);
                    json.put("packetCount", 2);
                    json.put("nType", 11);
                    json.put("wifiAuth", wifiInfo.getInt("auth"));
                    json.put("wifiEncryp", wifiInfo.getInt("enc"));
                    json.put("wifiIndex", 0);
                    json.put("wifiChannel", 0);
                    json.put("wifiRate", 0);
                    Log.i("配置wifi请求", "wifiSsid=" + name);
                    Jni.setAccessPoint(connectChannel.getIndex(), (byte) 81, json.toString());
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search that returns the quality of the first entry with that name, or 0 when there is
     * no match or a JSON error occurs.
     */
    public int getWiFiQ(String name) {
        JSONObject json = new JSONObject();
        int quality = 0;
        try {
            for (int i = 0; i < wifiLists.length(); i++) {
                JSONObject wifiInfo = wifiLists.getJSONObject(i);
                if (wifiInfo.getString("name").equals(name)) {
                    quality = wifiInfo.getInt("quality");

                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return quality;
    }

    /**
     * 保存隐式WiFi
     *
     * @param name
     * @param pass
     * @param auth
     * @param encryp
     */
    public void saveHiddenWifi(String name, String pass, String auth, String encryp) {
        // Sends the same message as saveWifi. For a name not in the list, the auth and encryption
        // values come from the string arguments, which have to be decimal integers because
        // Integer.valueOf throws NumberFormatException otherwise.
        JSONObject json = new JSONObject();

        try {
            boolean found = false;
            for (int i = 0; wifiLists != null && i < wifiLists.length(); i++) {
                JSONObject wifiInfo = wifiLists.getJSONObject(i);
                if (wifiInfo.getString("name").equals(name)) {
                    json.put("wifiSsid", name);
                    json.put("wifiPwd", pass);
                    json.put("nPacketType", 6);
                    json.put("packetCount", 2);
                    json.put("nType", 11);
                    json.put("wifiAuth", wifiInfo.getInt("auth"));
                    json.put("wifiEncryp", wifiInfo.getInt("enc"));
                    json.put("wifiIndex", 0);
                    json.put("wifiChannel", 0);
                    json.put("wifiRate", 0);
                    Log.i("配置wifi请求", "wifiSsid=" + name);
                    Jni.setAccessPoint(connectChannel.getIndex(), (byte) 81, json.toString());
                    found = true;
                    break;
                }
            }
            if (!found) {
                json.put("wifiSsid", name);
                json.put("wifiPwd", pass);
                json.put("nPacketType", 6);
                json.put("packetCount", 2);
                json.put("nType", 11);
                json.put("wifiAuth", Integer.valueOf(auth).intValue());
                json.put("wifiEncryp", Integer.valueOf(encryp).intValue());
                json.put("wifiIndex", 0);
                json.put("wifiChannel", 0);
                json.put("wifiRate", 0);
                Log.i("配置wifi请求", "wifiSsid=" + name);
                Jni.setAccessPoint(connectChannel.getIndex(), (byte) 81, json.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set when reply 66 opens a talk session and cleared when this side stops it; startSendVoice
     * requires it to be true.
     */
    public static boolean VOICECALLING;

    // 对讲
    public static void startVoiceCall(int iIndex, Channel channel) {
        // Only sends the byte 64 request; audio starts later, when reply 66 arrives in onHandler.
        Jni.sendBytes(iIndex, (byte) 64, new byte[0], 8);

    }

    /**
     * Shared instance created in initSettings; stopVoiceCall and the talk branches call it without
     * checking, so it must be set before any talk starts.
     */
    public static MyAudio playAudio;

    // 停止
    public static void stopVoiceCall(int iIndex) {
        // Sends byte 67 to the device, then stops both local playback and recording.
        Jni.sendBytes(iIndex, (byte) 67, new byte[0], 8);

        playAudio.stopPlay();
        playAudio.stopRec();
    }

    /**
     * 解析 key=value; 格式的消息
     *
     * @param result
     * @return
     */
    public HashMap<String, String> genMsgMap(String result) {
        // Returns null for null or empty input; otherwise every pair whose key and value contain
        // no = or ; goes into the map, and a later duplicate key wins. Example:
        // "WIFI_ID=abc;PW=;X=1" gives {WIFI_ID=abc, X=1}.
        if ((null == result) || "".equalsIgnoreCase(result)) {
            return null;
        }

        HashMap<String, String> map = new HashMap<String, String>();
        Pattern p = Pattern.compile("([^=;]+)=([^=;]+)");
        Matcher matcher = p.matcher(result);
        while (matcher.find()) {
            map.put(matcher.group(1), matcher.group(2));
        }
        return map;
    }

    // 开启音频监听
    public static boolean startAudio(int iIndex, int iAudioBit) {
        // Starts monitoring only if the channel is not already playing audio, returns true in
        // every case, and does not use iAudioBit.
        if (!PlayUtil.isPlayAudio(iIndex)) {
            PlayUtil.startAudioMonitor(iIndex);
        }
        return true;
    }

    /**
     * Stops monitoring only if it is running; returns true in every case.
     */
    public static boolean stopAudio(int iIndex) {
        if (PlayUtil.isPlayAudio(iIndex)) {
            PlayUtil.stopAudioMonitor(iIndex);
        }
        return true;
    }

    /**
     * True while the mic is held in speak(), and reset by voice(); it decides whether reply 66
     * records or plays, and whether messages 9 and 173 resume audio.
     */
    public static boolean VOICECALL_LONG_CLICK;

    /**
     * On confirm, sends command 12 with argument 0, the same command that handleTextData confirms
     * with argument 1.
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
            public void onClick(DialogInterface dialog, int arg1) {
                int openAp = 0;
                Jni.sendSuperBytes(connectChannel.getIndex(),
                        (byte) 81, true, 2,
                        12, openAp, 0, 0, null, 0);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 发送控制指令
     *
     * @param cmd
     */
    public void sendCMD(String cmd) {
        // Sends the bytes of cmd as pass-through data with the same 18 and 38 arguments as
        // sendCMD(byte[]), but only when connected and when cmd has an even, non-zero length. "L1"
        // sends 2 bytes, while "L" is dropped.
        Log.i("sendCMD 0", "sendCmd   " + cmd);
        if (null == connectChannel) {
            return;
        }
        if (!connectChannel.isConnected()) {
            return;
        }
        if (null == cmd || cmd.length() <= 0) {
            return;
        }
        if (cmd.length() % 2 != 0) {
            return;
        }
        byte[] cmdData = cmd.getBytes();
        Jni.sendSuperBytes(connectChannel.getIndex(), (byte) 81, true,
                18, 38, 0, 0, cmdData.length, cmdData,
                cmdData.length);
    }

    /**
     * Returns lowercase hex with two digits per byte, padding single digits with a leading 0;
     * {0x66, 0x0A} gives "660a".
     */
    public static String byteArrayToString(byte[] b) {
        StringBuffer resultSb = new StringBuffer("");
        for (int i = 0; i < b.length; i++) {
            String cc = byteToString(b[i]);
            if (cc.length() == 1) {
                resultSb.append("0").append(cc);  // 只有一位十六进制时前面补0
            } else {
                resultSb.append(cc);
            }
        }
        return resultSb.toString();
    }

    /**
     * Without the mask, byte -1 would widen to the int -1 and print as ffffffff; with it, -1
     * becomes 255 and prints as ff.
     */
    private static String byteToString(byte b) {
        //将该字节转换成整型，并与0xff进行二进制与运算
        int s = b & 0xff;
        //返回整型的16进制
        return Integer.toHexString(s);
    }

    public void sendCMD(byte[] cmdData) {
        // Logging is skipped only when the bytes equal this one fixed pattern; every other command
        // is logged before it is sent.
        if (!(byteArrayToString(cmdData).equals("6680808080000099"))) {
            Log.i("sendCMD", "sendCmd sendTofly " + byteArrayToString(cmdData));
        }

        Jni.sendSuperBytes(connectChannel.getIndex(), (byte) 81, true,
                18, 38, 0, 0, cmdData.length, cmdData,
                cmdData.length);
    }

    /**
     * Plays sample 1, creates the save folder if it is missing, then asks the native layer to
     * write a JPEG named by the current time in milliseconds.
     */
    public void photo() {
        playAlertSound();

        String photoPath = Singleton.SAVE_ROOT_PATH + File.separator;
        File folder = new File(photoPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        Jni.screenshot(connectChannel.getIndex(), photoPath + System.currentTimeMillis() + ".JPG", 100);
    }

    /**
     * Starts an mp4 recording named by the current time in milliseconds only if none is running;
     * the pressed state of the vr button is passed as the last argument.
     */
    public void startRecord() {
        boolean isVR = controlSurface.getButton("vr").isPress;
        String recordPath = Singleton.SAVE_ROOT_PATH + File.separator;
        File folder = new File(recordPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (!Jni.checkRecord(connectChannel.getIndex())) {
            Jni.startRecord(connectChannel.getIndex(), recordPath + File.separator + System.currentTimeMillis()
                    + ".mp4", true, true, 0, isVR);
        }
    }

    public void endRecord() {

        // Stops recording only if the native layer reports one running.
        if (Jni.checkRecord(connectChannel.getIndex())) {
            Jni.stopRecord();
        }

    }

    /**
     * Handles press and release of the talk button. It is refused while listening, and also for an
     * encoding type other than 3 with 8-bit audio. A press sends the start request; a release
     * sends stop, pauses native audio and sets realStop, so the 67 reply that follows does not
     * show the busy toast.
     */
    public void voice(boolean isDown) {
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

        if (!isDown) {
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
     * Toggles listening but is refused during a talk session; isLisening records the requested
     * state after the start or stop call.
     */
    public void audio(boolean isLisening) {
        if (connectChannel.isVoiceCall()) {
            showTextToast(R.string.please_close_speaking);
            return;
        }
        if (!isLisening) {
            stopAudio(connectChannel.getIndex());
            Jni.pauseAudio(connectChannel.getIndex());
        } else {
            startAudio(connectChannel.getIndex(), connectChannel.getAudioByte());
        }
        this.isLisening = isLisening;
    }

    /**
     * Push-to-talk within an open session. A press starts recording, at 16 bits for encoding type
     * 3, and sends "L1". A release posts 8 to stop gathering, starts TalkThread with param 0,
     * which posts 9 after 2 s, also posts 9 after 2 s itself, stops recording and sends "L0".
     */
    public void speak(boolean isDown) {
        if (!connectChannel.isVoiceCall()) {
            showTextToast(R.string.opening_speaking);
            return;
        }
        VOICECALL_LONG_CLICK = isDown;
        if (isDown) {// 按下麦克风时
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
            TalkThread t = new TalkThread(connectChannel.getIndex(), 0);
            t.start();
            handler.sendMessageDelayed(handler.obtainMessage(9), 2000);
            playAudio.stopRec();
            sendCMD("L0");

        }
    }

    /**
     * TalkThread with param 1 pauses native audio on its own thread while the mic is held, but
     * only in single-voice mode with an active call.
     */
    protected void startSendVoice() {
        if (connectChannel.isSingleVoice() && VOICECALLING) {
            TalkThread t = new TalkThread(connectChannel.getIndex(), 1);
            t.start();
        }
    }

    /**
     * Toggles the talk session. forcechange first stops listening, and the encoding check is the
     * same as in voice(). An active session is stopped as in voice(); otherwise a dialog shows and
     * the start request is sent, and case 164 closes that dialog when the reply arrives.
     */
    public void audio(boolean audioBtn, boolean forcechange) {
        if (forcechange) {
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
     * Sends the same text command as the stream buttons for channel 1 with rcMode 1, putting
     * maxkbps into nMBPH.
     */
    protected void setResolution(int width, int height, int maxkbps, int fps) {
        Jni.sendString(connectChannel.getIndex(), (byte) 81, false, 0, 3, String.format("[CH%d];width=%d;height=%d;nMBPH=%d;framerate=%d;rcMode=%d;",
                1, width, height, maxkbps, fps, 1));
    }

    /**
     * Shows five bitrates, with the item checked from the resolution key of settings (default
     * 128kbps). Tapping a row saves its text at once, so Cancel does not restore the previous
     * choice. OK maps the saved text to a resolution, for example 600kbps to 1280x720 at 600 and
     * 10 fps.
     */
    public void setDatarare() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.leo_set_datarate, null);
        final ListView list = (ListView) view.findViewById(R.id.datarate);
        list.setBackgroundColor(Color.BLACK);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter(getApplicationContext(),
                android.R.layout.simple_list_item_single_choice, new String[]{
                "800kbps", "600kbps", "400kbps", "256kbps", "128kbps"}));
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String res = prefs.getString("resolution", "128kbps");
        if (res.equalsIgnoreCase("800kbps")) {
            list.setItemChecked(0, true);
        }
        if (res.equalsIgnoreCase("600kbps")) {
            list.setItemChecked(1, true);
        }
        if (res.equalsIgnoreCase("400kbps")) {
            list.setItemChecked(2, true);
        }
        if (res.equalsIgnoreCase("256kbps")) {
            list.setItemChecked(3, true);
        }
        if (res.equalsIgnoreCase("128kbps")) {
            list.setItemChecked(4, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The saved text is the row label itself, so the labels must stay identical to the
                // strings the OK handler compares.
                editor.putString("resolution",
                        ((CheckedTextView) view).getText().toString());
                editor.commit();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set resolution.");
        builder.setView(view);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                String res = prefs.getString("resolution", "128kbps");
                if (res.equalsIgnoreCase("800kbps")) {
                    setResolution(1280, 720, 800, 15);
                }
                if (res.equalsIgnoreCase("600kbps")) {
                    setResolution(1280, 720, 600, 10);
                }
                if (res.equalsIgnoreCase("400kbps")) {
                    setResolution(720, 480, 400, 15);
                }
                if (res.equalsIgnoreCase("256kbps")) {
                    setResolution(352, 288, 256, 15);
                }
                if (res.equalsIgnoreCase("128kbps")) {
                    setResolution(352, 288, 128, 5);
                }
            }
        });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();

    }

    /**
     * Each call unregisters the listener it replaces, then creates and registers a new one as lsn.
     * onPause and freeMe unregister the current one.
     */
    private void enableGSensor() {

        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (lsn != null) {
            sensorMgr.unregisterListener(lsn);
        }

        lsn = new SensorEventListener() {
            public void onSensorChanged(SensorEvent e) {
                // DATA_X, DATA_Y and DATA_Z are the older index constants for positions 0, 1 and 2
                // of the values array; each reading goes straight to the control view.
                x = e.values[SensorManager.DATA_X];
                y = e.values[SensorManager.DATA_Y];
                z = e.values[SensorManager.DATA_Z];

                if (controlSurface != null) {
                    controlSurface.controlByGSensor(x, y, z);
                }
            }

            public void onAccuracyChanged(Sensor s, int accuracy) {
            }
        };

        sensorMgr.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    // 声音：音效编号与 initUi 中的加载顺序对应
    private SoundPool soundPool;

    // 提醒声音
    public void playAlertSound() {
        // Plays sample 1 at full volume on both sides, with priority 0, no loop and normal rate.
        soundPool.play(1, 1, 1, 0, 0, 1);
    }

    // 微调加
    // 微调减
    // 微调中
    public void playTrimSound(int mode) {
        // mode above 0 plays sample 2 (plus), below 0 sample 4 (sub), and exactly 0 sample 3
        // (center).
        if (mode > 0)
            soundPool.play(2, 1, 1, 0, 0, 1);
        if (mode < 0)
            soundPool.play(4, 1, 1, 0, 0, 1);
        if (mode == 0)
            soundPool.play(3, 1, 1, 0, 0, 1);
    }

    /**
     * Saves the control and g-sensor enable flags to Singleton, turns both off, and opens the file
     * list with request 100; onActivityResult restores both flags.
     */
    public void openReview() {
        Singleton.isOpeningReviewActivity = true;

        Singleton.controlSignBak = controlSurface.isEnableControl;
        controlSurface.isEnableControl = false;

        Singleton.gsensorSignBak = controlSurface.isEnabelGsensor;
        controlSurface.isEnabelGsensor = false;

        Intent intent = new Intent(FHControlPage.this, Mp4FileActivity.class);
        startActivityForResult(intent, 100);
        ((MainApplication) getApplication()).isInterLeave = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 100 restores the flags, whatever resultCode was returned.
        if (requestCode == 100) {
            Singleton.isOpeningReviewActivity = false;
            controlSurface.isEnableControl = Singleton.controlSignBak;
            controlSurface.isEnabelGsensor = Singleton.gsensorSignBak;
        }
    }

    /**
     * With param 1 it pauses native audio for index; with any other value it posts message 9 after
     * 2 s. Only speak() and startSendVoice create it.
     */
    class TalkThread extends Thread {
        private int index = 0;
        private int param = 0;

        TalkThread(int i, int p) {
            index = i;
            param = p;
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
     * 监听前后左右和加减速上下的长按动作
     */
    class LongClickListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int type;

            // Maps view id to a command type: up 1, down 2, left 3, right 4, scaleAdd 8,
            // scaleSmall 9, zoomout 10, zoomin 11, and 0 for any other view.
            switch (v.getId()) {
                case R.id.upArrow:
                    type = 1;
                    break;
                case R.id.rightArrow:
                    type = 4;
                    break;
                case R.id.downArrow:
                    type = 2;
                    break;
                case R.id.leftArrow:
                    type = 3;
                    break;
                // 剪切图标
                case R.id.scaleSmallImage:
                    type = 9;
                    break;
                case R.id.scaleAddImage:
                    type = 8;
                    break;

                // autoimage toggles on press: it sends 25 and clears auto if auto was on, or sends
                // 5 and sets it otherwise; any other action uses type 0.
                case R.id.autoimage:
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (connectChannel.isAuto()) {
                            type = 25;
                            connectChannel.setAuto(false);
                        } else {
                            type = 5;
                            connectChannel.setAuto(true);
                        }
                    } else {
                        type = 0;
                    }
                    break;
                case R.id.zoomout:
                    type = 10;
                    break;
                case R.id.zoomin:
                    type = 11;
                    break;
                default:
                    type = 0;
                    break;
            }

            try {
                // A press sends the type with true and a release sends it with false, only while
                // connected; other actions such as move are ignored. Returning false lets the
                // view's own touch handling run as well.
                if (action == MotionEvent.ACTION_DOWN) {
                    if ((null != connectChannel) && connectChannel.isConnected()) {

                        PlayUtil.sendCtrlCMDLongPush(connectChannel.getIndex(), type, true);
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    if ((null != connectChannel) && connectChannel.isConnected()) {
                        PlayUtil.sendCtrlCMDLongPush(connectChannel.getIndex(), type, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Sets hideClock back to 0; the Runnable posted to the UI thread has an empty body.
     */
    public void refreshHideClock() {
        hideClock = 0;
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Switches only to landscape; passing false leaves the orientation as it is.
     */
    public void turnRoundPlaySurface(boolean isLandscape) {
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Reads the screen size into Singleton first. With VR on, the video viewport is limited to the
     * middle four sixths of the height: on a 1920x1080 screen, y starts at 1080/6=180 with height
     * 1080*4/6=720. With VR off, the full screen is restored; setSurfaceStat gets 2 for on and 1
     * for off.
     */
    public void changeVRMode(boolean isDown) {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Singleton.screenW = dm.widthPixels;
        Singleton.screenH = dm.heightPixels;
        if (isDown) {
            Log.i("vr", "vr open");
            vr_bg.setVisibility(View.VISIBLE);
            Jni.setViewPort(connectChannel.getIndex(), 0, Singleton.screenH / 6, Singleton.screenW, Singleton.screenH * 4 / 6);
            Jni.setSurfaceStat(connectChannel.getIndex(), 2, 1);
        } else {
            Log.i("vr", "vr close");
            vr_bg.setVisibility(View.INVISIBLE);
            Jni.setViewPort(connectChannel.getIndex(), 0, 0, Singleton.screenW, Singleton.screenH);
            Jni.setSurfaceStat(connectChannel.getIndex(), 1, 1);
        }
    }

}
