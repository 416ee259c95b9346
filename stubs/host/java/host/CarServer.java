/*
 * Stand-in for the car's Wi-Fi board, which cannot be had here: its three services on this
 * machine (the ihawk.device.ip setting points the app at 127.0.0.1). The control socket (8150)
 * keeps every byte it receives; the camera (8196) serves an MJPEG multipart stream of JPEG frames
 * it makes; the web form (80, /boafrm/formSysCmd) checks basic auth and keeps what is posted.
 */
package host;

import com.dratelor.Jni;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CarServer {
	public static final int CONTROL_PORT = 8150, VIDEO_PORT = 8196, WEB_PORT = 80;
	/** The web form's account. */
	public String user = "YOUR_USERNAME", password = "YOUR_PASSWORD";
	/** When set, the camera answers 503 instead of streaming. */
	public volatile boolean refuseVideo = false;
	public final List<String> forms = Collections.synchronizedList(new ArrayList<String>());
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ServerSocket control;
	private final HttpServer video, web;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	private final AtomicInteger streams = new AtomicInteger();
	private volatile boolean running = true;

	public static CarServer start() throws IOException {
		return new CarServer();
	}

	private CarServer() throws IOException {
		control = new ServerSocket();
		control.setReuseAddress(true);
		control.bind(new InetSocketAddress("127.0.0.1", CONTROL_PORT));
		Thread accept = new Thread(this::acceptLoop, "car-control");
		accept.setDaemon(true);
		accept.start();
		video = HttpServer.create(new InetSocketAddress("127.0.0.1", VIDEO_PORT), 0);
		video.createContext("/", this::stream);
		video.start();
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", WEB_PORT), 0);
		web.createContext("/boafrm/formSysCmd", this::form);
		web.start();
	}

	/** Everything the control socket has received, in order. */
	public String received() {
		synchronized (received) {
			return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
		}
	}

	public int clients() {
		return clients.size();
	}

	/** Camera streams being served now. */
	public int streams() {
		return streams.get();
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = control.accept();
				synchronized (clients) {
					if (!running) { // accepted while stopping: the car is off
						s.close();
						return;
					}
					clients.add(s);
				}
				Thread t = new Thread(() -> readLoop(s), "car-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void readLoop(Socket s) {
		byte[] buf = new byte[256];
		try (InputStream in = s.getInputStream()) {
			int n;
			while ((n = in.read(buf)) > 0) {
				synchronized (received) {
					received.write(buf, 0, n);
				}
			}
		} catch (IOException e) {
		} finally {
			clients.remove(s);
		}
	}

	private void stream(HttpExchange ex) throws IOException {
		if (refuseVideo) {
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		streams.incrementAndGet();
		try (OutputStream out = ex.getResponseBody()) {
			ex.sendResponseHeaders(200, 0);
			while (running) {
				byte[] jpeg = Jni.frame();
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
		} finally {
			streams.decrementAndGet();
		}
	}

	private void form(HttpExchange ex) throws IOException {
		String expected = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"car\"");
			ex.sendResponseHeaders(401, -1);
			ex.close();
			return;
		}
		forms.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] body = "OK".getBytes(StandardCharsets.US_ASCII);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public void stop() {
		running = false;
		try {
			control.close();
		} catch (IOException e) {
		}
		synchronized (clients) {
			for (Socket s : clients)
				try {
					s.close();
				} catch (IOException e) {
				}
		}
		video.stop(0);
		web.stop(0);
	}
}
