/*
 * Keeps one shared instance per sample rate: asking for a different rate replaces it, while a
 * request at the same rate reuses it and ignores its type. Playback and recording are independent
 * of each other. Each start call first stops and releases the previous track or recorder, and
 * every start and stop is synchronized on the instance. Recording runs on its own thread, which
 * reads fixed-size frames and passes each to Jni.sendAudio until stopRec clears the flag.
 */
package com.dratelor.tools;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.dratelor.Jni;

/**
 * Talk-back audio: plays what the device sends through an AudioTrack, and records the microphone
 * with an AudioRecord, handing each recorded frame to the SDK.
 */
public class MyAudio {
	private static MyAudio instance;
	/** The SDK's player type. */
	private final int type;
	private final int sampleRate;
	private AudioTrack track;
	private AudioRecord record;
	private Thread recThread;
	private volatile boolean recording = false;

	private MyAudio(int type, Context context, int sampleRate) {
		this.type = type;
		this.sampleRate = sampleRate;
	}

	public static synchronized MyAudio getIntance(int type, Context context, int sampleRate) {
		if (instance == null || instance.sampleRate != sampleRate)
			instance = new MyAudio(type, context, sampleRate);
		return instance;
	}

	private static int encoding(int bit) {
		// Any value other than 8 selects 16-bit PCM.
		return bit == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
	}

	public synchronized void startPlay(int bit, boolean start) {
		stopPlay();
		int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, encoding(bit));
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				encoding(bit), Math.max(size, 1024), AudioTrack.MODE_STREAM);
		if (start)
			track.play();
	}

	public synchronized void stopPlay() {
		if (track != null) {
			track.stop();
			track.release();
		}
		track = null;
	}

	/** Records frames of block bytes and sends each to the device on the given window. */
	public synchronized void startRec(final int index, int encType, int bit, final int block, boolean start) {
		stopRec();
		int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, encoding(bit));
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
				encoding(bit), Math.max(size, block * 2));
		if (!start)
			return;
		record.startRecording();
		recording = true;
		final AudioRecord rec = record;
		recThread = new Thread("talk-record") {
			@Override
			public void run() {
				byte[] frame = new byte[block];
				while (recording) {
					int n = rec.read(frame, 0, block);
					// A read of zero or a negative error code waits 20 ms before trying again,
					// instead of spinning.
					if (n > 0)
						Jni.sendAudio(index, frame, n);
					else
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							return;
						}
				}
			}
		};
		recThread.start();
	}

	public synchronized void stopRec() {
		recording = false;
		if (recThread != null)
			recThread.interrupt();
		recThread = null;
		if (record != null) {
			// stop is called only while recording, because a recorder created with start false was
			// never started.
			if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				record.stop();
			record.release();
		}
		record = null;
	}
}
