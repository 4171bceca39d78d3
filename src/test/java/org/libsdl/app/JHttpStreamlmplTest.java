/*
 * Tests the HTTP reader JHttpStreamlmpl against three servers: a DvdServer holding one generated
 * VOB file, and two HttpServer instances built inside tests, one answering with chunked bodies and
 * one that ignores ranges. The class setup writes the byte pattern and starts DvdServer once, and
 * every test shares it until stop closes it. Each test opens a reader, checks GetLength, compares
 * Read results with slices of data, and expects -1 from Open, Seek or Read when they fail.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DvdServer;

@RunWith(RobolectricTestRunner.class)
public class JHttpStreamlmplTest {
	private static final String HOST = "127.0.0.5";
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	private static byte[] data = new byte[300000];
	private static DvdServer server;
	private static String base;

	@BeforeClass
	public static void serve() throws Exception {
		// Each byte depends on its offset, so a read from the wrong place shows up as a mismatch;
		// for example byte 36 is 252 % 251 = 1.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 % 251);
		File disc = tmp.newFolder("disc");
		new File(disc, "VIDEO_TS").mkdir();
		Files.write(new File(disc, "VIDEO_TS/VTS_01_1.VOB").toPath(), data);
		server = new DvdServer(HOST, SDLActivity.HTTP_PORT, disc);
		base = "http://" + HOST + ":" + SDLActivity.HTTP_PORT + "/";
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	private static byte[] read(JReaderInterface r, int n) {
		byte[] buf = new byte[n];
		// A short read fails here, so callers always get exactly n checked bytes.
		assertEquals(n, r.Read(buf, n));
		return buf;
	}

	@Test
	public void readsAndSeeksBackAndForthWithRanges() {
		JHttpStreamlmpl r = new JHttpStreamlmpl(base + "VIDEO_TS/VTS_01_1.VOB");
		assertNotEquals(-1, r.Open());
		assertEquals(data.length, r.GetLength());
		assertArrayEquals(Arrays.copyOfRange(data, 0, 5000), read(r, 5000));
		// Seek returns the new position, which the test compares with the requested offset.
		assertEquals(200000, r.Seek(200000));
		assertArrayEquals(Arrays.copyOfRange(data, 200000, 210000), read(r, 10000));
		assertEquals(17, r.Seek(17));
		assertArrayEquals(Arrays.copyOfRange(data, 17, 2065), read(r, 2048));
		assertEquals(299990, r.Seek(299990));
		byte[] tail = new byte[100];
		assertEquals(10, r.Read(tail, 100)); // only what is left
		// Seeking to the length itself is refused, so the last valid position is length - 1.
		assertEquals(-1, r.Seek(data.length));
		r.Close();
		// After Close the reader refuses further reads with -1.
		assertEquals(-1, r.Read(tail, 1));
	}

	@Test
	public void probeExistAndMissingFiles() {
		assertTrue(JHttpStreamlmpl.probeExist(base + "VIDEO_TS/VTS_01_1.VOB"));
		// VIDEO_TS.IFO was never written, so probing it and opening it must both fail.
		assertFalse(JHttpStreamlmpl.probeExist(base + "VIDEO_TS/VIDEO_TS.IFO"));
		assertEquals(-1, new JHttpStreamlmpl(base + "VIDEO_TS/VIDEO_TS.IFO").Open());
	}

	@Test
	public void aDiscImageOverTwoGigabytesAndAnAnswerWithoutLength() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, 0), 4);
		server.createContext("/", ex -> {
			if (ex.getRequestURI().getPath().equals("/big.iso")) // 3 GB: only its start is sent
				ex.getResponseHeaders().set("Content-Range", "bytes 0-2999999999/3000000000");
			// A response length of 0 makes HttpServer send a chunked body with no Content-Length;
			// only big.iso gets 206 and a range header, so every other path gives a bare 200 with
			// no length.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/big.iso") ? 206 : 200, 0); // chunked
			try (OutputStream out = ex.getResponseBody()) {
				// Only 8192 bytes are sent whatever was asked, which covers the 4096 the test
				// reads.
				out.write(data, 0, 8192);
			} catch (java.io.IOException e) {
				// the reader closed early
			}
		});
		server.start();
		try {
			String url = "http://" + HOST + ":" + server.getAddress().getPort();
			JHttpStreamlmpl r = new JHttpStreamlmpl(url + "/big.iso");
			assertNotEquals(-1, r.Open());
			assertEquals(3000000000L, r.GetLength());
			assertArrayEquals(Arrays.copyOfRange(data, 0, 4096), read(r, 4096));
			r.Close();
			// Without Content-Length or Content-Range the length is unknown, and Open fails.
			assertEquals(-1, new JHttpStreamlmpl(url + "/chunked").Open());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aServerIgnoringRangeAnswers200() throws Exception {
		HttpServer plain = HttpServer.create(new InetSocketAddress(HOST, 0), 4);
		plain.createContext("/", ex -> {
			// The Range request is ignored and the whole file is sent with Content-Length, which
			// is where the reader must take the length from.
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		});
		plain.start();
		try {
			JHttpStreamlmpl r = new JHttpStreamlmpl("http://" + HOST + ":" + plain.getAddress().getPort() + "/f");
			assertNotEquals(-1, r.Open());
			assertEquals(data.length, r.GetLength());
			assertArrayEquals(Arrays.copyOfRange(data, 0, 4096), read(r, 4096));
			r.Close();
		} finally {
			plain.stop(0);
		}
	}
}
