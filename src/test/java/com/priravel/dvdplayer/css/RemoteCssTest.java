/*
 * Tests RemoteCss.execCmd against a one-shot TCP peer on port 9527 of a loopback address, which
 * reads one request frame, records it and writes back a prepared frame. frame() builds the wire
 * format both ways: the "@PU5" marker, the op code and the Base64 payload length as little-endian
 * ints, then the Base64 bytes. The tests check how the request is framed, that the answer's op
 * code goes to code[0] and its decoded payload is returned, that answers CssApi rejects give null,
 * and how code[1] tells a connect timeout from a refused connection.
 */
package com.priravel.dvdplayer.css;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteCssTest {

	/** One-shot peer on host:9527: records the request, then writes the given answer (a whole frame). */
	private static Thread peer(String host, byte[] answer, AtomicReference<byte[]> request) throws Exception {
		// The listening socket exists before the thread starts, so the client's connect cannot
		// race the peer's setup. Backlog 1 is enough for the single client.
		ServerSocket ss = new ServerSocket(9527, 1, InetAddress.getByName(host));
		Thread t = new Thread(() -> {
			try (ServerSocket s = ss; Socket c = s.accept()) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				byte[] head = new byte[12];
				in.readFully(head);
				// Bytes 8 to 11, read little-endian, are the payload length. The rest of the
				// request is read to exactly that length, so the recorded array is the whole
				// frame.
				int len = ByteBuffer.wrap(head, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				byte[] req = new byte[12 + len];
				System.arraycopy(head, 0, req, 0, 12);
				in.readFully(req, 12, len);
				request.set(req);
				// try-with-resources closes both sockets after the answer, so the client sees end
				// of stream after one frame.
				c.getOutputStream().write(answer);
			} catch (Exception e) {
				// the client closed the connection
			}
		});
		t.start();
		return t;
	}

	/**
	 * For example, payload "ab" encodes to "YWI=", so the frame is 12 + 4 = 16 bytes with 4 in the
	 * length field.
	 */
	private static byte[] frame(int op, byte[] payload) {
		byte[] b64 = Base64.getEncoder().encode(payload);
		ByteBuffer bb = ByteBuffer.allocate(12 + b64.length).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("@PU5".getBytes()).putInt(op).putInt(b64.length).put(b64);
		return bb.array();
	}

	@Test
	public void execCmdFramesTheRequestAndDecodesTheAnswer() throws Exception {
		AtomicReference<byte[]> req = new AtomicReference<>();
		Thread t = peer("127.0.0.2", frame(CssApi.CAOP_RESP_ECHO, "Living room".getBytes()), req);
		// code[0] receives the answer's op code and code[1] the timeout status. The starting value
		// -1 shows code[0] was overwritten.
		int[] code = { -1, 0 };
		byte[] msg = "phone#LGT".getBytes();
		byte[] res = RemoteCss.execCmd("127.0.0.2", code, CssApi.CAOP_REQ_ECHO, msg, msg.length);
		t.join();
		// The recorded request equals frame() of the same op and message, so execCmd
		// Base64-encodes the payload and writes a little-endian header.
		assertArrayEquals(frame(CssApi.CAOP_REQ_ECHO, msg), req.get());
		assertEquals("Living room", new String(res));
		assertEquals(CssApi.CAOP_RESP_ECHO, code[0]);
		assertEquals(0, code[1]);
	}

	@Test
	public void answersThatCssApiRejectsGiveNull() throws Exception {
		AtomicReference<byte[]> req = new AtomicReference<>();
		// QUERY_DISC_REGION must answer exactly two bytes
		Thread t = peer("127.0.0.2", frame(CssApi.CAOP_RESP_QUERY_DISC_REGION, new byte[3]), req);
		int[] code = { -1, 0 };
		assertNull(RemoteCss.execCmd("127.0.0.2", code, CssApi.CAOP_REQ_QUERY_DISC_REGION, null, 0));
		t.join();
		// A null payload with length 0 still sends the full 12-byte header, with zero in the
		// length field.
		assertEquals(12, req.get().length); // no payload: zero length
		// an error answer is a negative op code without payload
		t = peer("127.0.0.2", frame(CssApi.CAERR_SERVER_OCCUPIED_ERROR, new byte[0]), req);
		assertNull(RemoteCss.execCmd("127.0.0.2", code, CssApi.CAOP_REQ_LOCK_DISC, null, 0));
		t.join();
		assertEquals(CssApi.CAERR_SERVER_OCCUPIED_ERROR, code[0]);
	}

	@Test
	public void aConnectTimeoutSetsCode1AndARefusedConnectionDoesNot() throws Exception {
		InetAddress host = InetAddress.getByName("127.0.0.4");
		java.util.List<Socket> queued = new java.util.ArrayList<>();
		try (ServerSocket ss = new ServerSocket(9527, 1, host)) {
			// never accepted: fill the backlog until the next connection attempt hangs
			for (int i = 0; i < 16; i++) {
				Socket s = new Socket();
				queued.add(s);
				try {
					s.connect(new InetSocketAddress(host, 9527), 300);
				} catch (SocketTimeoutException full) {
					break;
				}
			}
			int[] code = { -1, 0 };
			// execCmd's own connect now hangs the same way, which it reports as
			// CATMOUT_CMD_TIMEOUT in code[1].
			assertNull(RemoteCss.execCmd("127.0.0.4", code, CssApi.CAOP_REQ_ECHO, new byte[] { 'x' }, 1));
			assertEquals(CssApi.CATMOUT_CMD_TIMEOUT, code[1]);
		} finally {
			// The queued sockets are closed only after the assertions, so the backlog stays full
			// while execCmd runs.
			for (Socket s : queued) s.close();
		}

		int[] code = { -1, 0 };
		assertNull(RemoteCss.execCmd("127.0.0.3", code, CssApi.CAOP_REQ_ECHO, new byte[] { 'x' }, 1));
		assertEquals(CssApi.CATMOUT_CMD_OK, code[1]);
	}
}
