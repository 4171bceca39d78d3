package jp.co.calvero.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiReqBlock;
import jp.co.calvero.fs.VolFileCmd;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mounts images made by Debian's tools through jp.co.calvero.io, as the app does. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] pattern(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * seed % 251);
		return b;
	}

	static void run(java.io.File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(String.join(" ", cmd) + ": " + out, 0, p.waitFor());
	}

	static byte[] readAll(File f) throws IOException {
		try (FileInputStream in = new FileInputStream(f)) {
			byte[] b = new byte[(int) f.length()];
			int n = 0, r;
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
			assertEquals(b.length, n);
			return b;
		}
	}

	static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	private java.io.File image(String name, int megabytes) throws Exception {
		java.io.File img = new java.io.File(tmp.getRoot(), name);
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(img, "rw")) {
			raf.setLength(megabytes << 20);
		}
		return img;
	}

	@After
	public void unmount() {
		File.deleteIsoVolume();
		File.init(null);
	}

	@Test
	public void udfDiscFromGenisoimage() throws Exception {
		java.io.File disc = tmp.newFolder("disc");
		new java.io.File(disc, "VIDEO_TS").mkdir();
		byte[] ifo = pattern(6144, 3), vob = pattern(300000, 7);
		Files.write(new java.io.File(disc, "VIDEO_TS/VIDEO_TS.IFO").toPath(), ifo);
		Files.write(new java.io.File(disc, "VIDEO_TS/VTS_01_1.VOB").toPath(), vob);
		run(tmp.getRoot(), "genisoimage", "-quiet", "-udf", "-o", "disc.iso", "disc");
		String iso = new java.io.File(tmp.getRoot(), "disc.iso").getPath();

		File.init(new ScsiCmd[] { new VolFileCmd(iso, 2048, 5) });
		assertArrayEquals(new String[] { "/USB#0.Part0" }, File.getMountPath());
		File root = new File("/USB#0.Part0");
		assertEquals(8, root.getFsType());
		assertArrayEquals(new String[] { "VIDEO_TS" }, root.list());
		File dir = new File("/USB#0.Part0/VIDEO_TS");
		assertTrue(dir.isDirectory());
		String[] names = dir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "VIDEO_TS.IFO", "VTS_01_1.VOB" }, names);
		File f = new File(dir, "VTS_01_1.VOB");
		assertTrue(f.exists() && f.isFile());
		assertEquals(vob.length, f.length());
		assertFalse(new File(dir, "VTS_02_1.VOB").exists());
		assertArrayEquals(vob, readAll(f));
		assertArrayEquals(ifo, readAll(new File("/USB#0.Part0/VIDEO_TS/VIDEO_TS.IFO")));
		try (FileInputStream in = new FileInputStream(f)) {
			assertEquals(123457, in.skip(123457));
			byte[] b = new byte[1000];
			assertEquals(1000, in.read(b));
			assertArrayEquals(Arrays.copyOfRange(vob, 123457, 124457), b);
		}
		StatFs st = new StatFs("/USB#0.Part0");
		assertEquals(2048, st.getBlockSize());

		// the same image as an ISO volume beside the drive
		File.addIsoVolume(iso);
		assertEquals("/ISO", File.getMountPath()[1]);
		assertArrayEquals(vob, readAll(new File("/ISO/VIDEO_TS/VTS_01_1.VOB")));
	}

	@Test
	public void fatReadWriteMkdirRenameDelete() throws Exception {
		java.io.File img = new java.io.File(tmp.getRoot(), "fat.img");
		run(tmp.getRoot(), "mkfs.fat", "-C", img.getPath(), "4096");
		java.io.File src = tmp.newFile("old.bin");
		byte[] old = pattern(70000, 11), fresh = pattern(150000, 13);
		Files.write(src.toPath(), old);
		run(tmp.getRoot(), "mmd", "-i", img.getPath(), "::/DIR");
		run(tmp.getRoot(), "mcopy", "-i", img.getPath(), src.getPath(), "::/DIR/OLD.BIN");

		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		assertTrue(new File("/USB#0.Part0").getFsType() >= 2);
		assertArrayEquals(old, readAll(new File("/USB#0.Part0/DIR/OLD.BIN")));
		write(new File("/USB#0.Part0/DIR/NEW.BIN"), fresh);
		assertTrue(new File("/USB#0.Part0/SUB").mkdir());
		assertTrue(new File("/USB#0.Part0/DIR/OLD.BIN").renameTo(new File("/USB#0.Part0/DIR/MOVED.BIN")));
		assertTrue(new File("/USB#0.Part0/DIR/NEW.BIN").exists());
		Thread.sleep(1500); // the library flushes once writes have paused

		// mounted again, and read by mtools: what was written is on the image
		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		assertArrayEquals(fresh, readAll(new File("/USB#0.Part0/DIR/NEW.BIN")));
		assertArrayEquals(old, readAll(new File("/USB#0.Part0/DIR/MOVED.BIN")));
		assertFalse(new File("/USB#0.Part0/DIR/OLD.BIN").exists());
		assertTrue(new File("/USB#0.Part0/SUB").isDirectory());
		assertTrue(new File("/USB#0.Part0/DIR/MOVED.BIN").delete());
		assertFalse(new File("/USB#0.Part0/DIR/MOVED.BIN").exists());
		java.io.File back = new java.io.File(tmp.getRoot(), "back.bin");
		run(tmp.getRoot(), "mcopy", "-i", img.getPath(), "::/DIR/NEW.BIN", back.getPath());
		assertArrayEquals(fresh, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void exFatWriteThenReadBack() throws Exception {
		java.io.File img = image("exfat.img", 8);
		run(tmp.getRoot(), "mkfs.exfat", img.getPath());
		byte[] data = pattern(200000, 17);

		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		assertEquals(5, new File("/USB#0.Part0").getFsType());
		write(new File("/USB#0.Part0/data.bin"), data);
		Thread.sleep(1500);

		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		assertArrayEquals(data, readAll(new File("/USB#0.Part0/data.bin")));
	}

	@Test
	public void ntfsReadsResidentAndNonResidentFilesAndRefusesWrites() throws Exception {
		java.io.File img = image("ntfs.img", 8);
		run(tmp.getRoot(), "mkntfs", "-F", "-q", "-f", img.getPath());
		byte[] small = pattern(300, 19), big = pattern(100000, 23);
		Files.write(tmp.newFile("small.txt").toPath(), small);
		Files.write(tmp.newFile("big.bin").toPath(), big);
		run(tmp.getRoot(), "ntfscp", "-f", img.getPath(), "small.txt", "small.txt");
		run(tmp.getRoot(), "ntfscp", "-f", img.getPath(), "big.bin", "big.bin");

		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		assertEquals(6, new File("/USB#0.Part0").getFsType());
		assertArrayEquals(small, readAll(new File("/USB#0.Part0/small.txt")));
		assertArrayEquals(small, readAll(new File("/USB#0.Part0/small.txt"))); // opened again
		assertArrayEquals(big, readAll(new File("/USB#0.Part0/big.bin")));
		assertFalse(new File("/USB#0.Part0/new.txt").createNewFile());
		assertFalse(new File("/USB#0.Part0/dir").mkdir());
	}

	/** A drive that answers until it is unplugged. */
	static class Unpluggable implements ScsiCmd {
		final VolFileCmd drive;
		volatile boolean plugged = true;
		Unpluggable(String path) { drive = new VolFileCmd(path, 2048, 5); }
		public boolean execScsiCommand(ScsiReqBlock srb) { return plugged && drive.execScsiCommand(srb); }
		public int getState() { return 0; }
		public int getMaxLun() { return 1; }
	}

	@Test
	public void emptyDriveIsNoMediumAndUnpluggedDriveIsDisconnected() throws Exception {
		File.init(new ScsiCmd[] { new VolFileCmd(new java.io.File(tmp.getRoot(), "none.iso").getPath(), 2048, 5) });
		File empty = new File("/USB#0.Part0");
		assertTrue(empty.isRMB());
		assertTrue(empty.isNoMedium());
		assertFalse(empty.isDisconnect());
		assertFalse(empty.isReady());

		java.io.File disc = tmp.newFolder("d");
		Files.write(new java.io.File(disc, "A.BIN").toPath(), pattern(5000, 5));
		run(tmp.getRoot(), "genisoimage", "-quiet", "-udf", "-o", "d.iso", "d");
		Unpluggable drive = new Unpluggable(new java.io.File(tmp.getRoot(), "d.iso").getPath());
		File.init(new ScsiCmd[] { drive });
		File f = new File("/USB#0.Part0/A.BIN");
		assertTrue(f.isReady() && f.exists());
		assertFalse(f.isDisconnect());
		drive.plugged = false;
		assertTrue(f.isDisconnect());
		assertFalse(f.isNoMedium());
	}

	/** Debian's smbd on 127.0.0.1:4450 with a private config, and jcifs 1.3.17 as the library's jcifs.dex. */
	@Test
	public void smbShareReadWriteListAndWrongPassword() throws Exception {
		java.io.File t = tmp.getRoot(), share = tmp.newFolder("share");
		for (String d : new String[] { "private", "lock", "state", "cache", "pid", "ncalrpc", "ext" }) tmp.newFolder(d);
		Files.write(new java.io.File(share, "readme.txt").toPath(), "hello smb\n".getBytes());
		new java.io.File(share, "VIDEO_TS").mkdir();
		Files.write(new java.io.File(share, "VIDEO_TS/VIDEO_TS.IFO").toPath(), pattern(2048, 3));
		Files.write(new java.io.File(share, "VIDEO_TS/VTS_01_0.IFO").toPath(), pattern(2048, 5));
		java.io.File conf = new java.io.File(t, "smb.conf");
		Files.writeString(conf.toPath(), "[global]\nserver role = standalone server\nserver min protocol = NT1\n"
				+ "ntlm auth = yes\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = 4450\n"
				+ "private dir = " + t + "/private\nlock directory = " + t + "/lock\nstate directory = " + t + "/state\n"
				+ "cache directory = " + t + "/cache\npid directory = " + t + "/pid\nncalrpc dir = " + t + "/ncalrpc\n"
				+ "log file = " + t + "/log\npassdb backend = tdbsam:" + t + "/passdb.tdb\ndisable spoolss = yes\n"
				+ "load printers = no\n[share]\npath = " + share + "\nread only = no\nvalid users = root\n");
		Process p = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", "root").redirectErrorStream(true).start();
		p.getOutputStream().write("secret\nsecret\n".getBytes());
		p.getOutputStream().close();
		assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
		// Without --no-process-group smbd leads its own process group, which it signals when it stops.
		run(t, "smbd", "-s", conf.getPath(), "-D");
		java.io.File pid = new java.io.File(t, "pid/smbd.pid");
		try {
			standin.Launcher.waitUntil(() -> {
				try (java.net.Socket s = new java.net.Socket("127.0.0.1", 4450)) {
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			// The phone loads jcifs.dex with DexClassLoader; on the JVM a URLClassLoader over the jar does it.
			java.net.URL jar = ((java.net.JarURLConnection) getClass().getClassLoader()
					.getResource("jcifs/smb/SmbFile.class").openConnection()).getJarFileURL();
			java.io.File ext = new java.io.File(t, "ext");
			Files.copy(new java.io.File(jar.toURI()).toPath(), new java.io.File(ext, "jcifs.dex").toPath());
			File.setFilesDir(t, ext);
			java.lang.reflect.Field loader = File.class.getDeclaredField("g_classLoader");
			loader.setAccessible(true);
			if (loader.get(null) == null)
				loader.set(null, new java.net.URLClassLoader(new java.net.URL[] { jar }, ClassLoader.getPlatformClassLoader()));
			File.smb_init(new SmbPassword[] { new SmbPassword("WORKGROUP", "127.0.0.1:4450", "root", "secret") });
			File.init(null, true, "", false);
			String base = "/SMB/WORKGROUP/127.0.0.1:4450/share/";

			assertEquals("hello smb\n", new String(readAll(new File(base + "readme.txt"))));
			try (FileInputStream in = new FileInputStream(new File(base + "readme.txt"))) {
				assertEquals(6, in.skip(6));
				byte[] b = new byte[16];
				assertEquals("smb\n", new String(b, 0, in.read(b)));
			}
			String[] names = new File(base + "VIDEO_TS").list();
			Arrays.sort(names);
			assertArrayEquals(new String[] { "VIDEO_TS.IFO", "VTS_01_0.IFO" }, names);
			byte[] data = pattern(100000, 11);
			write(new File(base + "NEW.BIN"), data);
			assertArrayEquals(data, Files.readAllBytes(new java.io.File(share, "NEW.BIN").toPath()));

			File.smb_init(new SmbPassword[] { new SmbPassword("WORKGROUP", "127.0.0.1:4450", "root", "wrong") });
			File denied = new File(base + "readme.txt");
			assertFalse(denied.exists());
			assertEquals(0xc000006d, denied.getSmbNtStatus());
		} finally {
			ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).ifPresent(ProcessHandle::destroy);
		}
	}
}
