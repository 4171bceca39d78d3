/*
 * Stand-in for the DVD server (a PC program or a Wi-Fi DVD drive) that TrueDVD finds on the
 * local network. It serves a folder as the disc in the drive: its files over HTTP (Range
 * requests answered 206 with Content-Range, plain requests 200, missing files 404).
 * Only loopback addresses are used with it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DvdServer implements Closeable {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File mDisc;
	private final HttpServer mHttp;

	/** disc: the folder served as the disc in the drive, or null for an empty drive. */
	public DvdServer(String host, int httpPort, File disc) throws IOException {
		mDisc = disc;
		mHttp = HttpServer.create(new InetSocketAddress(host, httpPort), 16);
		mHttp.createContext("/", this::serveFile);
		mHttp.start();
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
	}
}
