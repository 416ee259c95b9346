/*
 * Hosts a full-screen selection view, starts the native SDK through Jni, and asks for external
 * storage permission when the page is created. onResume builds a new SelectPageImageView each time
 * and onPause tears it down, so the view exists only while the page is resumed. openModule reads
 * the view's result code and routes on it. Two resolution codes open a socket to the device.
 * "info" opens an info page. An address in the 10.10.0. range sets up the shared static device and
 * opens the access-point control page. Three product codes open ControlPage.
 */
package com.melvevel.ihawk.Controler.jgremoter;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.leo.jg325.Controler.common.CommonHelper;
import com.leo.jg325.Controler.common.SelectPageImageView;
import com.leo.jg325.communicate.DeviceInfo;
import com.leo.jg325.communicate.SockToolkit;
import com.dratelor.Jni;
import com.dratelor.beans.Device;
import com.dratelor.tools.MainApplication;
import com.dratelor.tools.PlayUtil;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.callbcak.CheckRequestPermissionListener;

import java.io.IOException;

public class SelectTonPage extends Activity {

    private static final boolean D = true;
    private final static String TAG = "SelectTonPage";
    public static int channelIndex;
    private final int WC = LinearLayout.LayoutParams.FILL_PARENT;
    private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
    String message;
    SelectPageImageView baseImageView = null;
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FP, FP);
    /**
     * Set only on the access-point path of openModule and passed to PlayUtil.setHelperToDevice;
     * being static, it outlives this page instance.
     */
    public static Device device;
    static {
        // Both native libraries load once, when the class is first initialized, so they are
        // present before onCreate calls Jni.init.
        System.loadLibrary("alu");
        System.loadLibrary("play");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //全屏
        try {
            // Page setup goes on whatever initSDK returns; empty strings are passed as token and
            // licences.
            initSDK((MainApplication) getApplication(), "", "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        SoulPermission.getInstance().checkAndRequestPermission(permission.WRITE_EXTERNAL_STORAGE,
                new CheckRequestPermissionListener() {
                    @Override
                    public void onPermissionOk(Permission permission) {

                    }

                    @Override
                    public void onPermissionDenied(Permission permission) {

                    }

                });
    }
    /**
     * Returns exactly what Jni.init returned, or false if that call throws. The link helper and
     * native logging are switched on only after a successful init, but setStat(true) runs either
     * way; for example, init returning false logs enableHelper=false and gives a false result.
     * Every exception is caught and printed, so the declared IOException cannot escape this body.
     */
    public static boolean initSDK(Application app, String token, String licences)
            throws IOException {
        boolean initSdkRes = false;

        try {
            // sdk init
            boolean initRes = Jni.init(app, 9200, token, licences);
            initSdkRes = initRes;

            boolean enableHelper = false;

            if (initRes) {
                enableHelper = Jni.enableLinkHelper(true, 3, 10);
                Jni.enableLog(true);
            }

            Jni.setStat(true);
            Log.v(TAG, "initSDK:initSdkRes=" + initSdkRes + ";initRes=" + initRes
                    + ";enableHelper=" + enableHelper);
        }catch(Exception e){
            e.printStackTrace();
        }

        return initSdkRes;
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        baseImageView = new SelectPageImageView(this);
        setContentView(baseImageView);
        if (D)
            Log.e(TAG, "+ ON RESUME +");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (baseImageView != null) {
            // The surface teardown is called by hand before the reference is cleared, so the
            // view's drawing stops while paused; onResume builds a new view with new bitmaps.
            baseImageView.surfaceDestroyed(baseImageView.getHolder());
            baseImageView.recycleBitmap();
        }
        baseImageView = null;

        if (D)
            Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D)
            Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        // After onPause has run, baseImageView is already null, so this recycle runs only if a
        // view still exists at destruction.
        super.onDestroy();

        if (baseImageView != null) {
            baseImageView.recycleBitmap();
        }
    }

    /**
     * Needs the page to be resumed, since onPause sets baseImageView to null. "320x240" or
     * "640x480" opens a socket, and "info" opens InfoActivity. A local address in 10.10.0. leads
     * to FHControlPage. Otherwise "372", "379" or "380" opens ControlPage with that code, and any
     * other code starts nothing.
     */
    public void openModule(String productId) {
        if ("320x240".equals(baseImageView.getResultCode())) {
            // Both resolution branches open a socket to the same fixed address and ports. The
            // toolkit's error text, if any, is shown to the user.
            SockToolkit sockToolkit = new SockToolkit(SelectTonPage.this);
            DeviceInfo info = new DeviceInfo(CommonHelper.DEVICE_IP, "8150", "8196", "7070");
            sockToolkit.connect(info);
            message = sockToolkit.errorMessage;
            if (!message.equals(""))
                new CustomDialog(this).ShowOK("Prompt", message);
        } else if ("640x480".equals(baseImageView.getResultCode())) {
            SockToolkit sockToolkit = new SockToolkit(SelectTonPage.this);
            DeviceInfo info = new DeviceInfo(CommonHelper.DEVICE_IP, "8150", "8196", "7070");
            sockToolkit.connect(info);
            message = sockToolkit.errorMessage;
            if (!message.equals(""))
                new CustomDialog(this).ShowOK("Prompt", message);
        }else{
            if (baseImageView.getResultCode().equals("info")) {
                Intent i = new Intent(SelectTonPage.this, InfoActivity.class);
                startActivity(i);
                return;
            }
            String ip = CommonHelper.getLocalIpAddress(this);
            // connected to the device's own access point
            if (ip.contains("10.10.0.")) {
                String apPassword = "YOUR_AP_PASSWORD";
                String apUser = "jwifiApuser";

                device = new Device("10.10.0.1", 9101, "", -1,
                        apUser, apPassword, 1);

                Intent i = new Intent(SelectTonPage.this, FHControlPage.class);
                i.putExtra("APConnect", true);
                // The productId argument is forwarded only on this access-point path. The branches
                // below pass the result code instead.
                i.putExtra("productid", productId);

                // The device is registered with PlayUtil before the control page is started.
                PlayUtil.setHelperToDevice(device);

                startActivity(i);
                return;
            }
            CommonHelper.isConnectDevice(SelectTonPage.this);
            // Each product code is forwarded as the productid extra; a code outside these three
            // leaves the user on this page.
            if (baseImageView.getResultCode().equals("372")) {
                Intent i = new Intent(SelectTonPage.this,
                        ControlPage.class);
                i.putExtra("productid", "372");
                startActivity(i);
            } else if (baseImageView.getResultCode().equals("379")) {
                Intent i = new Intent(SelectTonPage.this,
                        ControlPage.class);
                i.putExtra("productid", "379");
                startActivity(i);
            } else if (baseImageView.getResultCode().equals("380")) {
                Intent i = new Intent(SelectTonPage.this,
                        ControlPage.class);
                i.putExtra("productid", "380");
                startActivity(i);
            }
        }

    }

}
