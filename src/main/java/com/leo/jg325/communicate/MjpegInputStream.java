package com.leo.jg325.communicate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The camera's MJPEG video: an HTTP multipart stream of JPEG pictures.
 */
public class MjpegInputStream extends DataInputStream {
	private static final int TIMEOUT = 3000;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, 64 * 1024));
	}

	/** Opens the stream at url, or returns null when it cannot be opened. */
	public static MjpegInputStream read(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return new MjpegInputStream(conn.getInputStream());
		} catch (IOException e) {
			return null;
		}
	}

	/** The next picture of the stream: the bytes from a JPEG start marker to its end marker. */
	public Bitmap readMjpegFrame() throws IOException {
		int prev = -1, b;
		while ((b = read()) != -1) {
			if (prev == 0xFF && b == 0xD8)
				break;
			prev = b;
		}
		if (b == -1)
			throw new IOException("end of stream");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write(0xFF);
		jpeg.write(0xD8);
		prev = -1;
		while ((b = read()) != -1) {
			jpeg.write(b);
			if (prev == 0xFF && b == 0xD9)
				break;
			prev = b;
		}
		if (b == -1)
			throw new IOException("end of stream");
		byte[] data = jpeg.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
