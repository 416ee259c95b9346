/*
 * Holds one channel's state as plain mutable fields, with no checks and no locking. Device creates
 * each channel with its window index and channel number, then links it back through setParent. The
 * connection, audio and talk-back fields stay false or zero until a setter changes them.
 */
package com.dratelor.beans;

/**
 * One video channel of a device: its window index for the SDK, its channel number, and the state
 * of its connection, audio and talk-back.
 */
public class Channel {
	/**
	 * Zero-based. Device gives channel i the index i, so it is also the channel's position in the
	 * device's list.
	 */
	private int index;
	/**
	 * One-based: Device sets it to index + 1, so window 0 is channel 1.
	 */
	private int channel;
	/**
	 * Null until setParent is called. Device's constructor sets it on every channel it builds, so
	 * each channel points back to its owner.
	 */
	private Device parent;
	private boolean connected;
	private boolean paused;
	private int audioType;
	private int audioByte;
	private int audioEncType;
	/** Bytes of one recorded audio frame handed to the SDK. */
	private int audioBlock = 640;
	private boolean voiceCall;
	private boolean singleVoice;
	private boolean supportVoice;
	private boolean agreeTextData;
	private boolean auto;

	public Channel(int index, int channel) {
		this.index = index;
		this.channel = channel;
	}

	public int getIndex() {
		return index;
	}

	public int getChannel() {
		return channel;
	}

	public Device getParent() {
		return parent;
	}

	public void setParent(Device parent) {
		this.parent = parent;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setAudioType(int audioType) {
		this.audioType = audioType;
	}

	public int getAudioByte() {
		return audioByte;
	}

	public void setAudioByte(int audioByte) {
		this.audioByte = audioByte;
	}

	public int getAudioEncType() {
		return audioEncType;
	}

	public void setAudioEncType(int audioEncType) {
		this.audioEncType = audioEncType;
	}

	public int getAudioBlock() {
		return audioBlock;
	}

	public boolean isVoiceCall() {
		return voiceCall;
	}

	public void setVoiceCall(boolean voiceCall) {
		this.voiceCall = voiceCall;
	}

	public boolean isSingleVoice() {
		return singleVoice;
	}

	public void setSingleVoice(boolean singleVoice) {
		this.singleVoice = singleVoice;
	}

	public void setSupportVoice(boolean supportVoice) {
		this.supportVoice = supportVoice;
	}

	public void setAgreeTextData(boolean agreeTextData) {
		this.agreeTextData = agreeTextData;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}
}
