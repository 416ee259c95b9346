/*
 * Builds an 8-byte control frame in cmd. Byte 0 is 0x66 and byte 7 is 0x99. Bytes 1 to 4 hold four
 * channel values, byte 5 holds flag bits, and byte 6 holds an XOR check. Every setter rewrites its
 * byte and then recomputes the check, so cmd can be read as a complete frame after any call.
 */
package com.melvevel.ihawk.referenceR;

import android.util.Log;

public class SiJieCMD extends SiZhouCMD {
	public byte[] cmd = new byte[8];
	byte start = (byte) 0x66;
	byte end = (byte) 0x99;
	public int sendTimes = 60;
	public int cefei = 0;
	public int qianjin = 0;
	public int xuanzhuan = 0;
	public int youmen = 0;

	public SiJieCMD() {
		reset();
	}

	/**
	 * Adds the cefei offset and clamps to 0..255; an offset of 10 plus 250 gives 260, which is
	 * sent as 0xff.
	 */
	public void setAIL(int v) {
		int vv = cefei+v;
		if(vv>0xff){
			vv=0xff;
		}
		if(vv<0){
			vv=0;
		}
		cmd[1] = (byte) (vv&0xff);
		checksum();
	}

	public void setELE(int v) {
		int vv = qianjin+v;
		if(vv>0xff){
			vv=0xff;
		}
		if(vv<0){
			vv=0;
		}
		cmd[2] = (byte) (vv&0xff);
		checksum();
	}

	public void setTHR(int v) {
		int vv = youmen+v;
		if(vv>0xff){
			vv=0xff;
		}
		if(vv<0){
			vv=0;
		}
		cmd[3] = (byte) (vv&0xff);
		checksum();
	}

	public void setRUDD(int v) {
		int vv = xuanzhuan+v;
		if(vv>0xff){
			vv=0xff;
		}
		if(vv<0){
			vv=0;
		}
		cmd[4] = (byte) (vv&0xff);
		checksum();
	}

	public void setSign(int v) {
		cmd[5] = (byte) (v&0xff);
		checksum();
	}

	/**
	 * Only sets bit 0x04 or 0x08 and never clears the other one; resetMoto clears both.
	 */
	public void setMoto(boolean isStart) {
		if (isStart) {
			cmd[5] |= 0x04;
		} else {
			cmd[5] |= 0x08;
		}
		checksum();
	}

	public void setDinggao(boolean isStart) {
		if (isStart) {
			cmd[5] |= 0x01;
		} else {
			cmd[5] |= 0x02;
		}
		checksum();
	}



	/**
	 * 慢电 起飞标志位
	 */
	public void setSlowFlyToStart() {
		Log.i("setSlowFlyToStart", "sendTo setSlowFlyToStart");
		setAIL(0xa2);
		setELE(99);
		setTHR(23);
		setRUDD(98);
		cmd[5] = 0x00;
		checksum();
		cmd[0] = start;
		cmd[7] = end;
	}



	/**
	 * 急停设置
	 */
	public void setEmergencyStop() {
		cmd[5] |= 0x10;
		checksum();
	}

	public void resetEmergencyStop() {
		cmd[5] &= 0xEF;
		checksum();
	}

	public void setFangun(boolean enable) {
		if (enable) {
			cmd[5] |= 0x20;
		} else {
			cmd[5] &= 0xDF;
		}
		checksum();
	}


	/**
	 * Toggles bit 0x40 on each call.
	 */
	public void setWutou() {
		if ((cmd[5] & 0x40) != 0) {
			cmd[5] &= 0xBF;
		} else {
			cmd[5] |= 0x40;
		}
		checksum();
	}

	/**
	 * XOR over signed bytes keeps the same low 8 bits as XOR over the unsigned values.
	 */
	void checksum() {

		cmd[6] = (byte) ((cmd[1] ^ cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5]) & 0xff);
	}



	/**
	 * With zero offsets this gives 66 80 80 00 80 00 80 99, since the check is
	 * 0x80^0x80^0x00^0x80^0x00 = 0x80.
	 */
	public void reset() {
		setAIL(0x80);
		setELE(0x80);
		setTHR(0);
		setRUDD(0x80);
		cmd[5] = 0;
		cmd[0] = start;
		cmd[7] = end;
		checksum();
	}

	/**
	 * The plane case sets throttle to 0x80 instead of 0 and keeps the flags in byte 5.
	 */
	public void reset(boolean isPlane) {

		if (isPlane) {
			setAIL(0x80);
			setELE(0x80);
			setTHR(0x80);
			setRUDD(0x80);
			cmd[0] = start;
			cmd[7] = end;
		} else {
			reset();
		}
		checksum();
	}

	public void resetWeitiao() {
		setAIL(0x80);
		setELE(0x80);
		setRUDD(0x80);
		cmd[0] = start;
		cmd[7] = end;
		checksum();
	}

	@Override
	public String toString() {
		return String.format("%02x %02x %02x %02x %02x %02x %02x %02x",
				cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7]);
	}

	public void resetDinggao() {
		cmd[5] &= 0xFC;
		checksum();
	}

	public void resetMoto() {
		cmd[5] &= 0xF3;
		checksum();
	}
}
