/*
 * Runs TcpClient against a real loopback ServerSocket. It checks that TcpPack frames come out
 * whole however their bytes arrive, that a client can connect again after disconnecting or
 * failing, and that TcpCenter.stop is harmless with nothing started. packs() builds the wire bytes
 * with TcpPack.encode, so the tests rest on encode and readPack agreeing.
 */
package com.dorvotra.powerapp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TcpClientTest {
	/**
	 * Encodes one push pack per parameter and joins them, giving several frames back to back in
	 * one buffer.
	 */
	private static ByteArrayOutputStream packs(String... params) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String param : params) {
			TcpPack pack = new TcpPack();
			pack.setAction("push");
			pack.setJsonParam(param);
			bytes.writeBytes(pack.encode());
		}
		return bytes;
	}

	@Test
	public void splitAndMergedPacksComeOutOnceEachAndWhole() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// connect completes into the server's backlog of 1 before accept is called.
			TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort(), 3000);
			client.connect();
			try (Socket sock = server.accept()) {
				OutputStream os = sock.getOutputStream();
				byte[] ab = packs("{\"msg\":\"first\"}", "b").toByteArray();
				// A second thread writes so readPack can block on the partial frame while the rest
				// is still 300 ms away.
				new Thread(() -> {
					try {
						os.write(ab, 0, 30); // header and part of the first pack's data
						Thread.sleep(300);
						os.write(ab, 30, ab.length - 30); // its rest and the whole second pack
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}).start();
				// readPack must wait for the rest of the first frame and keep the second frame's
				// bytes for the next call.
				assertEquals("{\"msg\":\"first\"}", client.readPack().getJsonParam());
				assertEquals("b", client.readPack().getJsonParam());
				packs("c", "d").writeTo(os); // two packs in one read
				assertEquals("c", client.readPack().getJsonParam());
				assertEquals("d", client.readPack().getJsonParam());
				packs("e").writeTo(os);
				assertEquals("e", client.readPack().getJsonParam());
			}
			client.disconnect();
		}
	}

	@Test
	public void connectsAgainAfterDisconnectOrFailure() throws Exception {
		TcpClient client;
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			client = new TcpClient("127.0.0.1", server.getLocalPort(), 3000);
			client.connect();
			// The server closes the first connection at once; disconnect then connect must open a
			// new socket, which the backlog of 2 holds until the second accept.
			server.accept().close();
			client.disconnect();
			client.connect();
			try (Socket sock = server.accept()) {
				packs("again").writeTo(sock.getOutputStream());
				assertEquals("again", client.readPack().getJsonParam());
			}
			client.disconnect();
		}
		assertThrows(RuntimeException.class, client::connect); // the server is gone
		assertThrows(RuntimeException.class, client::connect); // tried again, not kept as connected
	}

	@Test
	public void centerStopsBeforeAnyClientAndTwice() {
		// Two calls with no client ever started; the test passes if neither throws.
		TcpCenter.stop();
		TcpCenter.stop();
	}
}
