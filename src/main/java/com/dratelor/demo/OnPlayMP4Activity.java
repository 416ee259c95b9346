/*
 * Builds a full-screen layout in code, with a SurfaceView under a centred caption. It then
 * prepares the MediaPlayer asynchronously and starts playback once the player reports it is
 * prepared. The surface callbacks attach and detach the player's display as the surface comes and
 * goes. A setup or playback error replaces the caption with a failure message.
 */
package com.dratelor.demo;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Plays the video file named by the "URL" extra with Android's MediaPlayer.
 */
public class OnPlayMP4Activity extends Activity implements SurfaceHolder.Callback {
	private MediaPlayer player;
	private TextView info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		root.addView(surface);
		info = new TextView(this);
		info.setTextColor(Color.WHITE);
		info.setGravity(Gravity.CENTER);
		root.addView(info);
		setContentView(root);

		String url = getIntent().getStringExtra("URL");
		// String.valueOf turns a missing extra into "null", so building the caption does not throw
		// when the extra is absent.
		info.setText(new File(String.valueOf(url)).getName());
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				cannotPlay(url);
				// Returning true marks the error as handled, so MediaPlayer does not go on to
				// report completion.
				return true;
			}
		});
		try {
			player.setDataSource(url);
			// Returns at once, and playback starts in the prepared listener, so onCreate never
			// blocks while the file is read.
			player.prepareAsync();
		} catch (Exception e) {
			cannotPlay(url);
		}
	}

	private void cannotPlay(String url) {
		info.setText("Cannot play " + url);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		player.setDisplay(null);
	}

	@Override
	protected void onDestroy() {
		player.release();
		super.onDestroy();
	}
}
