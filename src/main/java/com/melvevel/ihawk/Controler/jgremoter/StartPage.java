/*
 * Shows a full-screen splash background, then opens SelectTonPage either 3000 ms after the page
 * resumes or at once when a touch is released. launchTimer is the state that the lifecycle methods
 * and the touch handler share. onResume schedules on it, and onPause cancels and replaces it. A
 * touch release or onDestroy cancels and clears it, which stops any later scheduling. The back key
 * ends the whole process.
 */
package com.melvevel.ihawk.Controler.jgremoter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvevel.ihawk.hd.R;

import java.util.Timer;
import java.util.TimerTask;

public class StartPage extends AppCompatActivity {

    private static final boolean D = true;
    private final static String TAG = "BluetoothCar";
    private final int WC = LinearLayout.LayoutParams.FILL_PARENT;
    private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FP, FP);
    @SuppressLint("HandlerLeak")
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (launchTimer != null) {
            // Opens the selection page 3000 ms after each resume, unless the page is paused first
            // or a touch or onDestroy has already cancelled and nulled the timer.
            launchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own background thread, not on the main thread.
                    Intent i = new Intent(StartPage.this, SelectTonPage.class);
                    startActivity(i);
                }
            }, 3000);
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (launchTimer != null) {
            // Drops a launch still pending; a cancelled Timer takes no new task, so the next
            // onResume schedules on a new one.
            launchTimer.cancel();
            launchTimer = new Timer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (launchTimer != null) {
            launchTimer.cancel();
        }
        launchTimer = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature and full-screen flag are set before setContentView, because
        // requestWindowFeature must come before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout mainLayout = new LinearLayout(this);

        mainLayout.setOrientation(LinearLayout.VERTICAL);
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();

        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        mainLayout.setBackgroundResource(R.drawable.fly_bg_main_p);
        TextView contentTextView = new TextView(this);
        contentTextView.setText(R.string.version);

        this.setContentView(mainLayout);
    }

    /**
     * Null after a touch release or onDestroy; each method that uses it checks for null first.
     */
    Timer launchTimer = new Timer();
    private boolean isInit = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
                if (launchTimer != null) {
                    launchTimer.cancel();
                }
                launchTimer = null;
                Intent i = new Intent(StartPage.this, SelectTonPage.class);
                startActivity(i);
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // System.exit ends the process instead of finishing the activity, so a pending timer task
        // does not fire afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.exit(0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
