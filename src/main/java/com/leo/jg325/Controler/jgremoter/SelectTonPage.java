/*
 * Shows a five-button menu screen and starts the native video SDK behind it. The static block
 * loads both native libraries before any Jni call. initUi starts the SDK, enables its LAN helper
 * and wires the buttons it finds to one shared click listener. freeMe stops the broadcast and
 * shuts down the SDK and the application.
 */
package com.leo.jg325.Controler.jgremoter;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melvevel.ihawk.hd.R;
import com.dratelor.Consts;
import com.dratelor.Jni;
import com.dratelor.beans.Device;
import com.dratelor.demo.BaseActivity;
import com.dratelor.tools.MainApplication;
import com.dratelor.tools.PlayUtil;
import com.leo.jg325.Controler.common.SelectPageImageView;

public class SelectTonPage extends BaseActivity {
	/**
	 * Static, so the selected device and channel are shared across instances and readable from
	 * other classes without a reference.
	 */
	public static Device device;
	public static int channelIndex;
	private static final boolean D=true;
	private static final String TAG="SelectTonPage";
	Button safety;
	Button info;
	Button local;
	Button setWifi;
	Button inter;
	Button dni;
	String message;
	// 子界面嵌入
    private final int WC = LinearLayout.LayoutParams.FILL_PARENT;
    private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	SelectPageImageView baseImageView = null;
    LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(FP, FP);
    static {
		// Runs once when the class loads, so the native code behind Jni is present before initUi
		// calls it.
		System.loadLibrary("alu");
		System.loadLibrary("play");
	}

	@Override
	protected void initUi() {
		setContentView(R.layout.leo_select_page);
		// The init result only decides whether native logging is disabled and the version logged;
		// the layout, the LAN helper and the buttons are set up either way.
		boolean initSuc = Jni.init(
				((MainApplication) getApplication()),
				9200, Consts.LOG_PATH,
				"");
		//使能局域网搜索
		boolean enableHelper=Jni.enableLinkHelper(true,3,10);
		Log.e("enableHeler",enableHelper+"");
		if (initSuc) {
			Jni.enableLog(false);
			Log.e("SDK_VERSION", Jni.getVersion());
		}else {
			Log.e("initSDK", "initSDK--failed");
		}
		// 视频监控按钮
		safety = (Button) this.findViewById(R.id.button1);
		safety.setOnClickListener(buttonClickListener);
		// wifi设置按钮
		setWifi = (Button) this.findViewById(R.id.button2);
		setWifi.setOnClickListener(buttonClickListener);
		//　dni 设备登陆信息
		dni = (Button) this.findViewById(R.id.button3);
		dni.setOnClickListener(buttonClickListener);
		//local 信息
		local = (Button) this.findViewById(R.id.button4);
		local.setOnClickListener(buttonClickListener);
		// 设备信息
		info = (Button) this.findViewById(R.id.button5);
		info.setOnClickListener(buttonClickListener);
	}

	@Override
	protected void initSettings() {
		
	}

	@Override
	protected void saveSettings() {
		
	}

	@Override
	protected void freeMe() {
		// The broadcast is stopped and the log deleted while the SDK is still live, before
		// Jni.deinit; the application is flagged as shut down before it is closed.
		PlayUtil.stopBroadCast();
		Jni.deleteLog();
		Jni.deinit();
		((MainApplication) getApplication()).isShutdown = true;
		((MainApplication) getApplication()).close();
	}

	@Override
	public void onHandler(int arg0, int arg1, int arg2, Object arg3) {
	}

	@Override
	public void onNotify(int arg0, int arg1, int arg2, Object arg3) {
	}
	
	public void openModule(){
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v==info){
			}else if (v==local) {
			}else if(v==setWifi){
			}else if(v==safety){
			}else if(v==inter){
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns true so the key is consumed; every other key goes
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish(); 
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
