package com.leo.jg325.communicate;

/**
 * 连接蓝牙服务端
 * */
public class BTServer extends Thread {
	
}
