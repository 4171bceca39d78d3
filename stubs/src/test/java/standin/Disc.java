/*
 * Stand-in for a DVD-Video disc: a small folder in DVD-Video layout (VIDEO_TS.IFO and
 * VTS_01_0.IFO with the headers that players read, VTS_01_1.VOB of known bytes), and the
 * UDF image of a folder made by genisoimage, as the disc in a drive.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class Disc {
	private Disc() {
	}

	/** The VOB's byte at an offset. */
	public static byte vobByte(long offset) {
		return (byte) (offset * 7 % 251);
	}

	/** Writes a DVD-Video folder with the given numbers of audio and sub-picture streams. */
	public static File folder(File dir, int audioStreams, int spicStreams, int vobBytes) throws IOException {
		File videoTs = new File(dir, "VIDEO_TS");
		videoTs.mkdirs();
		byte[] vmg = new byte[2048], vts = new byte[2048], vob = new byte[vobBytes];
		System.arraycopy("DVDVIDEO-VMG".getBytes(), 0, vmg, 0, 12);
		vmg[0x3F] = 1; // one title set
		System.arraycopy("DVDVIDEO-VTS".getBytes(), 0, vts, 0, 12);
		vts[0x203] = (byte) audioStreams;
		vts[0x255] = (byte) spicStreams;
		// The VOB holds this byte pattern, not MPEG program-stream packs, so nothing in it can be
		// decoded.
		for (int i = 0; i < vobBytes; i++) vob[i] = vobByte(i);
		Files.write(new File(videoTs, "VIDEO_TS.IFO").toPath(), vmg);
		Files.write(new File(videoTs, "VTS_01_0.IFO").toPath(), vts);
		Files.write(new File(videoTs, "VTS_01_1.VOB").toPath(), vob);
		return dir;
	}

	/** The UDF image of a folder (genisoimage -udf). */
	public static File image(File folder, File iso) throws IOException, InterruptedException {
		Process p = new ProcessBuilder("genisoimage", "-quiet", "-udf", "-o", iso.getPath(), folder.getPath())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IOException("genisoimage: " + out);
		return iso;
	}
}
