/*
 * Part of the stand-in servers (see README): a WebSocket server on this machine's loopback address
 * whose start returns once it listens.
 */
package club.syrotor.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class LoopbackSocket extends WebSocketServer {

	private final CountDownLatch started = new CountDownLatch(1);

	LoopbackSocket(int port) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		setReuseAddr(true);
	}

	void startListening() throws IOException, InterruptedException {
		start();
		if (!started.await(10, TimeUnit.SECONDS)) throw new IOException(getClass().getSimpleName() + " did not start");
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.err.println(getClass().getSimpleName() + ": " + ex);
	}

	@Override
	public void onStart() {
		started.countDown();
	}
}
