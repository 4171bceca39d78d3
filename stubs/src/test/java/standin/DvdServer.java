/*
 * Stand-in for the DVD server (a PC program or a Wi-Fi DVD drive) that TrueDVD finds on the
 * local network. A plain Java program: it serves a folder as the disc in the drive, on the
 * address it is given (loopback in every run and test):
 * - the RemoteCss protocol on TCP 9527, framed as RemoteCss frames it ("@PU5", little-endian op
 *   code and length, Base64 payload; errors as a negative op code without payload): echo answers
 *   its name; the trial echo answers the trial as expired (it grants no trial); UPDATE_TRIAL is
 *   accepted; LOCK_DISC answers the disc ID (an empty answer without a disc), or "occupied" while
 *   another client address holds the lock (from its LOCK_DISC until that client's last connection,
 *   its session, closes); AUTHENTICATE answers the version for the right PIN; GET_VERSION_INFO
 *   answers the version. Anything else is an error code.
 * - the folder's files over HTTP on the port it is given: Range requests answered 206 with
 *   Content-Range, plain requests 200 with Content-Length, missing files 404.
 *
 *   java -cp target/test-classes standin.DvdServer ADDRESS HTTP_PORT FOLDER|- [NAME] [PIN] [VERSION]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DvdServer implements Closeable {
	public static final int CSS_PORT = 9527;
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File mDisc;
	private final String mName, mPin, mVersion;
	private final HttpServer mHttp;
	private final ServerSocket mCss;
	private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();
	private final List<String> mRequests = new ArrayList<String>();
	private InetAddress mLockHolder;

	/** disc: the folder served as the disc in the drive, or null for an empty drive. */
	public DvdServer(String host, int httpPort, File disc, String name, String pin, String version) throws IOException {
		mDisc = disc;
		mName = name;
		mPin = pin;
		mVersion = version;
		mHttp = HttpServer.create(new InetSocketAddress(host, httpPort), 16);
		mHttp.createContext("/", this::serveFile);
		mHttp.start();
		mCss = new ServerSocket(CSS_PORT, 64, InetAddress.getByName(host));
		Thread t = new Thread(this::acceptClients, "DvdServer " + host);
		t.setDaemon(true);
		t.start();
	}

	public DvdServer(String host, int httpPort, File disc) throws IOException {
		this(host, httpPort, disc, "DVD server", "0000", "1.0.0.1");
	}

	public static void main(String[] args) throws IOException {
		File disc = args[2].equals("-") ? null : new File(args[2]);
		new DvdServer(args[0], Integer.parseInt(args[1]), disc, args.length > 3 ? args[3] : "DVD server",
				args.length > 4 ? args[4] : "0000", args.length > 5 ? args[5] : "1.0.0.1");
		System.out.println("DVD server on " + args[0] + ": RemoteCss " + CSS_PORT + ", HTTP " + args[1]);
	}

	/** What clients asked, in order: "op-code payload". */
	public synchronized List<String> requests() {
		return new ArrayList<String>(mRequests);
	}

	private void acceptClients() {
		while (!mCss.isClosed()) {
			try {
				Socket c = mCss.accept();
				mClients.add(c); // before the next connection is accepted: a session's connection counts at once
				Thread t = new Thread(() -> serveClient(c));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serveClient(Socket c) {
		InetAddress client = c.getInetAddress();
		try (Socket s = c) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[12];
			while (true) {
				in.readFully(head);
				if (!new String(head, 0, 4).equals("@PU5")) {
					send(s.getOutputStream(), -3, null); // CAERR_SYNC_WORD_ERROR
					return;
				}
				ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				byte[] payload = new byte[bb.getInt(8)];
				in.readFully(payload);
				int[] op = { bb.getInt(4) };
				byte[] answer = answer(client, op, Base64.getDecoder().decode(payload));
				send(s.getOutputStream(), op[0], answer);
			}
		} catch (IOException | IllegalArgumentException e) {
			// the client closed its connection
		} finally {
			synchronized (this) {
				mClients.remove(c);
				if (client.equals(mLockHolder) && mClients.stream().noneMatch(o -> client.equals(o.getInetAddress())))
					mLockHolder = null;
			}
		}
	}

	private static void send(OutputStream out, int op, byte[] payload) throws IOException {
		byte[] b64 = (payload == null) ? new byte[0] : Base64.getEncoder().encode(payload);
		ByteBuffer bb = ByteBuffer.allocate(12 + b64.length).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("@PU5".getBytes()).putInt(op).putInt(b64.length).put(b64);
		out.write(bb.array());
		out.flush();
	}

	/** The answer to a request; op[0] becomes the answer's op code (negative: error, no payload). */
	private synchronized byte[] answer(InetAddress client, int[] op, byte[] payload) throws IOException {
		String request = new String(payload);
		mRequests.add(op[0] + " " + request);
		switch (op[0]) {
		case 0x8001: // ECHO
			op[0] = 0x8002;
			return mName.getBytes();
		case 0x801b: // ECHO_TRIAL: no trial is granted
			op[0] = 0x801c;
			return ("0#-1#" + mName).getBytes();
		case 0x801d: // UPDATE_TRIAL
			op[0] = 0x801e;
			return new byte[0];
		case 0x8003: // LOCK_DISC
			if (mLockHolder != null && !mLockHolder.equals(client)) {
				op[0] = -4; // CAERR_SERVER_OCCUPIED_ERROR
				return null;
			}
			mLockHolder = client;
			op[0] = 0x8004;
			return (mDisc == null) ? new byte[0] : discId();
		case 0x8017: // AUTHENTICATE
			if (!request.equals(mPin))
				break;
			op[0] = 0x8018;
			return mVersion.getBytes();
		case 0x8019: // GET_VERSION_INFO
			op[0] = 0x801a;
			return mVersion.getBytes();
		default:
			break;
		}
		op[0] = -2; // CAERR_REQUEST_ERROR
		return null;
	}

	/** MD5 (hex) of the disc's files: their paths and contents. */
	private byte[] discId() throws IOException {
		try (Stream<Path> files = Files.walk(mDisc.toPath())) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (Path p : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				md5.update(mDisc.toPath().relativize(p).toString().getBytes());
				md5.update(Files.readAllBytes(p));
			}
			StringBuilder id = new StringBuilder();
			for (byte b : md5.digest())
				id.append(String.format("%02x", b));
			return id.toString().getBytes();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private void serveFile(HttpExchange ex) throws IOException {
		File f = mDisc == null ? null : new File(mDisc, ex.getRequestURI().getPath());
		if (f == null || !f.isFile() || !f.getCanonicalPath().startsWith(mDisc.getCanonicalPath())) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m != null && m.matches()) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
			ex.sendResponseHeaders(206, to - from + 1);
		} else {
			ex.sendResponseHeaders(200, len == 0 ? -1 : len);
		}
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[65536];
			for (long left = to - from + 1; left > 0; ) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) break;
				out.write(buf, 0, n);
				left -= n;
			}
		} catch (IOException e) {
			// the reader closed the connection early
		}
		ex.close();
	}

	@Override
	public void close() {
		mHttp.stop(0);
		try {
			mCss.close();
			for (Socket c : mClients)
				c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
