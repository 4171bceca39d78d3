/*
 * Builds disk images with command-line tools (genisoimage, mkfs.fat and mtools, mkfs.exfat, mkntfs
 * and the ntfs tools, smbd) and mounts them through File.init, given a list of ScsiCmd drives.
 * VolFileCmd serves an image file as a drive with the given sector size, and Unpluggable wraps one
 * so its commands can fail. Data goes in and out through this package's File, FileInputStream and
 * FileOutputStream, or through lower-level BaseFile handles and directories. Results are checked
 * by mounting again, with the tools that made the image, or with fsck run read-only. Mounts are
 * held in static File state, which unmount() resets after each test.
 */
package jp.co.calvero.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.ByteArray;
import jp.co.calvero.fs.FatFs;
import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.ScsiFs;
import jp.co.calvero.fs.ScsiFsStatus;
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

	/**
	 * Byte i is (i * seed) mod 251; seed 3 at i = 100 gives 300 mod 251 = 49. 251 divides neither
	 * 512 nor 2048, so a block read from the wrong offset does not match.
	 */
	static byte[] pattern(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * seed % 251);
		return b;
	}

	/**
	 * stderr is merged into the returned output, and a nonzero exit fails the test with the
	 * command line and its output as the message.
	 */
	static String run(java.io.File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(String.join(" ", cmd) + ": " + out, 0, p.waitFor());
		return out;
	}

	/**
	 * File here is jp.co.calvero.io.File, not java.io.File. The loop stops on a full buffer or a
	 * read of zero or less, and the assertion turns a short read into a failure. IOExceptions from
	 * the stream are passed to the caller.
	 */
	static byte[] readAll(File f) throws IOException {
		try (FileInputStream in = new FileInputStream(f)) {
			byte[] b = new byte[(int) f.length()];
			int n = 0, r;
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
			assertEquals(b.length, n);
			return b;
		}
	}

	/**
	 * Goes through this package's FileOutputStream, so the data reaches the mounted drive, not the
	 * host's disk.
	 */
	static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	/**
	 * setLength gives a zero-filled file of megabytes MiB; 8 << 20 is 8388608 bytes.
	 */
	private java.io.File image(String name, int megabytes) throws Exception {
		java.io.File img = new java.io.File(tmp.getRoot(), name);
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(img, "rw")) {
			raf.setLength(megabytes << 20);
		}
		return img;
	}

	/**
	 * File keeps mounts and the ISO volume in static state. Without this reset, one test's drive
	 * would still be mounted in the next.
	 */
	@After
	public void unmount() {
		File.deleteIsoVolume();
		File.init(null);
	}

	@Test
	public void udfDiscFromGenisoimage() throws Exception {
		java.io.File disc = tmp.newFolder("disc");
		new java.io.File(disc, "VIDEO_TS").mkdir();
		// vob2 is 3 * 131072 = 393216 bytes, exactly three of the stream's 128 KiB buffers.
		byte[] ifo = pattern(6144, 3), vob = pattern(300000, 7), vob2 = pattern(3 * 131072, 5);
		Files.write(new java.io.File(disc, "VIDEO_TS/VIDEO_TS.IFO").toPath(), ifo);
		Files.write(new java.io.File(disc, "VIDEO_TS/VTS_01_1.VOB").toPath(), vob);
		Files.write(new java.io.File(disc, "VIDEO_TS/VTS_01_2.VOB").toPath(), vob2);
		run(tmp.getRoot(), "genisoimage", "-quiet", "-udf", "-o", "disc.iso", "disc");
		String iso = new java.io.File(tmp.getRoot(), "disc.iso").getPath();

		// The first drive's first partition mounts as "/USB#0.Part0". VolFileCmd reads the ISO in
		// 2048-byte sectors.
		File.init(new ScsiCmd[] { new VolFileCmd(iso, 2048, 5) });
		assertArrayEquals(new String[] { "/USB#0.Part0" }, File.getMountPath());
		File root = new File("/USB#0.Part0");
		assertEquals(FileSystem.fs_type_udf, root.getFsType());
		assertArrayEquals(new String[] { "VIDEO_TS" }, root.list());
		File dir = new File("/USB#0.Part0/VIDEO_TS");
		assertTrue(dir.isDirectory());
		String[] names = dir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "VIDEO_TS.IFO", "VTS_01_1.VOB", "VTS_01_2.VOB" }, names);
		assertFalse(new File(dir, "VIDEO_TS.IFO/VTS_01_1.VOB").exists()); // a file is no directory
		File f = new File(dir, "VTS_01_1.VOB");
		assertTrue(f.exists() && f.isFile());
		assertEquals(vob.length, f.length());
		assertFalse(new File(dir, "VTS_02_1.VOB").exists());
		assertArrayEquals(vob, readAll(f));
		assertArrayEquals(ifo, readAll(new File("/USB#0.Part0/VIDEO_TS/VIDEO_TS.IFO")));
		try (FileInputStream in = new FileInputStream(f)) {
			// After skipping 123457 bytes, the read returns bytes 123457 to 124456 of the file.
			assertEquals(123457, in.skip(123457));
			byte[] b = new byte[1000];
			assertEquals(1000, in.read(b));
			assertArrayEquals(Arrays.copyOfRange(vob, 123457, 124457), b);
		}
		StatFs st = new StatFs("/USB#0.Part0");
		// The block size reported is the 2048-byte sector size given to VolFileCmd.
		assertEquals(2048, st.getBlockSize());

		// reads across the stream's 128 KiB buffer, to the end of a file of three buffers
		File f2 = new File(dir, "VTS_01_2.VOB");
		byte[] b = new byte[vob2.length + 4096];
		try (FileInputStream in = new FileInputStream(f2)) {
			assertEquals(1000, in.read(b, 0, 1000));
			// 3096 + vob2.length bytes are requested, exactly the rest of b, but only 393216 -
			// 1000 = 392216 remain. The read returns that many, so it stops at end of file.
			assertEquals(vob2.length - 1000, in.read(b, 1000, vob2.length + 3096));
			assertArrayEquals(vob2, Arrays.copyOf(b, vob2.length));
		}
		try (FileInputStream in = new FileInputStream(f2)) {
			in.read(b, 0, 1000);
			// 1000 + 130072 = 131072, so the first buffer is used up exactly.
			in.read(b, 1000, 130072); // the first buffer is used up
			// This read is served from the second buffer, bytes 131072 to 262143.
			assertEquals(131072, in.read(b, 131072, 131072)); // read past the buffer
			// What remains is the third buffer: 393216 - 262144 = 131072 bytes.
			assertEquals(131072, in.available());
			// The skip moves to 262154, so the next 100 bytes are 262154 to 262253.
			assertEquals(10, in.skip(10));
			assertEquals(100, in.read(b, 0, 100));
			assertArrayEquals(Arrays.copyOfRange(vob2, 262154, 262254), Arrays.copyOf(b, 100));
		}
		// the drive reports its last block: the image's size in blocks
		ScsiDisk disk = new ScsiDisk(new VolFileCmd(iso, 2048, 5), 0);
		// readCapacity must run before getTotalSectorCount reports the drive's size.
		disk.readCapacity();
		assertEquals(new java.io.File(iso).length() / 2048, disk.getTotalSectorCount());

		// the same image as an ISO volume beside the drive
		File.addIsoVolume(iso);
		assertEquals("/ISO", File.getMountPath()[1]);
		assertArrayEquals(vob, readAll(new File("/ISO/VIDEO_TS/VTS_01_1.VOB")));
	}

	@Test
	public void fatReadWriteMkdirRenameDelete() throws Exception {
		java.io.File img = new java.io.File(tmp.getRoot(), "fat.img");
		// mkfs.fat -C creates the image file itself; 4096 is its size in 1 KiB blocks, so 4 MiB.
		run(tmp.getRoot(), "mkfs.fat", "-C", img.getPath(), "4096");
		java.io.File src = tmp.newFile("old.bin");
		byte[] old = pattern(70000, 11), fresh = pattern(150000, 13);
		Files.write(src.toPath(), old);
		run(tmp.getRoot(), "mmd", "-i", img.getPath(), "::/DIR");
		run(tmp.getRoot(), "mcopy", "-i", img.getPath(), src.getPath(), "::/DIR/OLD.BIN");

		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		// Any type value from fs_type_fat12 upward passes, whichever FAT variant mkfs.fat chose
		// for this size.
		assertTrue(new File("/USB#0.Part0").getFsType() >= FileSystem.fs_type_fat12);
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
		// mtools reading NEW.BIN back shows the bytes are on the image in a form another FAT
		// implementation reads.
		run(tmp.getRoot(), "mcopy", "-i", img.getPath(), "::/DIR/NEW.BIN", back.getPath());
		assertArrayEquals(fresh, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void exFatWriteThenReadBack() throws Exception {
		java.io.File img = image("exfat.img", 8);
		run(tmp.getRoot(), "mkfs.exfat", img.getPath());
		byte[] data = pattern(200000, 17);

		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		assertEquals(FileSystem.fs_type_exfat, new File("/USB#0.Part0").getFsType());
		write(new File("/USB#0.Part0/data.bin"), data);
		Thread.sleep(1500);

		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		assertArrayEquals(data, readAll(new File("/USB#0.Part0/data.bin")));
	}

	@Test
	public void ntfsReadsResidentAndNonResidentFilesAndRefusesWrites() throws Exception {
		java.io.File img = image("ntfs.img", 8);
		run(tmp.getRoot(), "mkntfs", "-F", "-q", "-f", img.getPath());
		byte[] small = pattern(300, 19), big = pattern(100000, 23), head = pattern(4096, 29);
		Files.write(tmp.newFile("small.txt").toPath(), small);
		Files.write(tmp.newFile("big.bin").toPath(), big);
		Files.write(tmp.newFile("head.bin").toPath(), head);
		run(tmp.getRoot(), "ntfscp", "-f", img.getPath(), "small.txt", "small.txt");
		run(tmp.getRoot(), "ntfscp", "-f", img.getPath(), "big.bin", "big.bin");
		// a sparse file: 4 KiB of data, then a hole to 1 MiB
		run(tmp.getRoot(), "ntfscp", "-f", img.getPath(), "head.bin", "sparse.bin");
		// The regex keeps only the number printed before "sparse.bin" in the ntfsls listing, which
		// is the inode ntfstruncate needs.
		String inode = run(tmp.getRoot(), "ntfsls", "-f", "-i", img.getPath()).replaceAll("(?s).*?(\\d+) sparse\\.bin.*", "$1");
		// Stretches the file's attribute of type 0x80 to 1048576 bytes. Reading it back must give
		// head followed by zeros up to 1 MiB.
		run(tmp.getRoot(), "ntfstruncate", "-f", img.getPath(), inode, "0x80", "", "1048576");

		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		assertEquals(FileSystem.fs_type_ntfs, new File("/USB#0.Part0").getFsType());
		assertFalse(new File("/USB#0.Part0/small.txt/x").exists()); // a file is no directory
		assertArrayEquals(small, readAll(new File("/USB#0.Part0/small.txt")));
		// A second open of the same file must give the same bytes as the first.
		assertArrayEquals(small, readAll(new File("/USB#0.Part0/small.txt"))); // opened again
		assertArrayEquals(big, readAll(new File("/USB#0.Part0/big.bin")));
		assertArrayEquals(Arrays.copyOf(head, 1048576), readAll(new File("/USB#0.Part0/sparse.bin")));
		// On NTFS the library refuses both creating a file and making a directory, and reports
		// each as false.
		assertFalse(new File("/USB#0.Part0/new.txt").createNewFile());
		assertFalse(new File("/USB#0.Part0/dir").mkdir());
	}

	/** A drive that answers until it is unplugged; a hard disk (512-byte sectors) may say it is not removable. */
	static class Unpluggable implements ScsiCmd {
		/**
		 * The wrapped drive. Every command passes through it unless the drive is unplugged.
		 */
		final VolFileCmd drive;
		/**
		 * volatile makes the test thread's change visible to any other thread that issues SCSI
		 * commands.
		 */
		volatile boolean plugged = true;
		boolean removable = true;
		/**
		 * The one-argument form reads 2048-byte sectors like the optical images. The two-argument
		 * form reads 512-byte sectors.
		 */
		Unpluggable(String path) { drive = new VolFileCmd(path, 2048, 5); }
		Unpluggable(String path, boolean removable) {
			drive = new VolFileCmd(path, 512, 0);
			this.removable = removable;
		}
		public boolean execScsiCommand(ScsiReqBlock srb) {
			// Unplugged, every command fails without reaching the image, which File sees as a
			// disconnected drive.
			if (!plugged || !drive.execScsiCommand(srb)) return false;
			if (!removable && srb.getCDBBuffer()[0] == 0x12) srb.getDataBuffer()[1] = 0; // INQUIRY: no RMB
			return true;
		}
		public int getState() { return 0; }
		public int getMaxLun() { return 1; }
	}

	@Test
	public void emptyDriveIsNoMediumAndUnpluggedDriveIsDisconnected() throws Exception {
		// none.iso is never created, so the drive answers but has no medium. It is removable, yet
		// neither disconnected nor ready.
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
		// Unplugging after mounting makes the same file report a disconnect, not a missing medium.
		drive.plugged = false;
		assertTrue(f.isDisconnect());
		assertFalse(f.isNoMedium());
	}

	/** The loaded directory of a path, as File hands it to the file systems. */
	static jp.co.calvero.fs.BaseDirectory dir(String path) {
		// load() fills m_dir, which the tests then use to create, move and delete entries
		// directly.
		File d = new File(path);
		assertTrue(d.exists());
		d.load();
		return d.m_dir;
	}

	/** A file opened on its own handle. */
	static BaseFile open(String path) {
		File f = new File(path);
		assertTrue(f.exists());
		// Opens the entry through its parent directory, so each call gets its own BaseFile handle,
		// separate from any stream.
		ScsiFsStatus st = f.m_parentDir.openFile(f.m_info);
		assertTrue(st.isSuccess());
		return st.getBaseFile();
	}

	/**
	 * The assertion requires the whole count, so a short read fails the test.
	 */
	static byte[] read(BaseFile f, long pos, int n) {
		byte[] b = new byte[n];
		f.seek(pos);
		assertEquals(n, f.read(b, 0, n).getReturnValue());
		return b;
	}

	/**
	 * A handle's partial read, partial write into another cluster and reads after it; then a second
	 * handle extends the file while the first stays open, and a third handle reads it all.
	 */
	static void handles(String path, byte[] data) {
		// The patch goes at 2 * cluster + 10, in the file's third cluster; with 512-byte clusters
		// that is offset 1034. data must be longer than 2 * cluster + 110.
		int cluster = new File(path).m_fs.getFs().getClusterSize();
		// expected tracks the file as the writes change it, so reads through any handle can be
		// compared to it.
		byte[] expected = data.clone(), patch = pattern(100, 31), more = pattern(300000, 37);
		BaseFile a = open(path);
		assertArrayEquals(Arrays.copyOf(data, 100), read(a, 0, 100));
		a.seek(2 * cluster + 10);
		assertTrue(a.write(patch, 0, 100).isSuccess());
		System.arraycopy(patch, 0, expected, 2 * cluster + 10, 100);
		// Reading 100 to 199 after the write still gives the original bytes, since the patch lies
		// in another cluster.
		assertArrayEquals(Arrays.copyOfRange(data, 100, 200), read(a, 100, 100));
		assertArrayEquals(expected, read(a, 0, data.length));

		BaseFile b = open(path);
		b.seek(data.length);
		// b writes at the old end of the file, growing it by 300000 bytes while a is still open.
		assertTrue(b.write(more, 0, more.length).isSuccess());
		byte[] all = Arrays.copyOf(expected, data.length + more.length);
		System.arraycopy(more, 0, all, data.length, more.length);
		// A third, fresh handle sees the patch from a and the extension from b together.
		assertArrayEquals(all, read(open(path), 0, all.length));
		a.flush();
		b.flush();
	}

	/** Fills a drive: a file takes all but ten clusters, the next write runs out midway, a new file finds no room twice. */
	static void fillUp(String dir) throws Exception {
		// The free cluster count is taken before writing, and the fill size is derived from it.
		ScsiFs fs = new File(dir).m_fs.getFs();
		int cluster = fs.getClusterSize(), free = fs.getFreeClusters(true).getReturnValue();
		try (FileOutputStream full = new FileOutputStream(new File(dir + "/FULL.BIN"));
				FileOutputStream empty = new FileOutputStream(new File(dir + "/EMPTY.BIN"))) {
			// (free - 10) * cluster bytes leave ten clusters free. With 512-byte clusters those
			// hold 5120 bytes, far short of the 131072 asked for next.
			full.write(new byte[(free - 10) * cluster]);
			assertThrows(IOException.class, () -> full.write(new byte[131072]));
			// A new file on the full drive fails, and fails again on a second try, so the first
			// failure leaves no state that lets the next one through.
			assertThrows(IOException.class, () -> empty.write(new byte[131072]));
			assertThrows(IOException.class, () -> empty.write(new byte[131072]));
		}
		// The flush still succeeds after the failed writes.
		assertTrue(fs.flush().isSuccess());
	}

	@Test
	public void localFilesBesideAMountedDrive() throws Exception {
		// local is a plain folder on the host, which File reaches by its host path beside the
		// mounted drive.
		java.io.File img = new java.io.File(tmp.getRoot(), "fat.img"), local = tmp.newFolder("local");
		run(tmp.getRoot(), "mkfs.fat", "-C", img.getPath(), "4096");
		byte[] data = pattern(70000, 11);
		Files.write(tmp.newFile("a.bin").toPath(), data);
		run(tmp.getRoot(), "mcopy", "-i", img.getPath(), "a.bin", "::/A.BIN");
		new java.io.File(local, "sub").mkdir();
		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });

		// A relative name with no directory part has no parent.
		assertNull(new File("a.bin").getParentFile());
		// Only "sub" was created in local, so filtering for directories must give just that one.
		File[] dirs = new File(local.getPath()).listFiles(f -> f.isDirectory());
		assertEquals(1, dirs.length);
		assertEquals("sub", dirs[0].getName());
		// moved from the drive to the phone's storage
		assertTrue(new File("/USB#0.Part0/A.BIN").renameTo(new File(new File(local.getPath()), "moved.bin")));
		assertArrayEquals(data, Files.readAllBytes(new java.io.File(local, "moved.bin").toPath()));
		assertFalse(new File("/USB#0.Part0/A.BIN").exists());
	}

	@Test
	public void fatShortNamesLabelsAndHandles() throws Exception {
		java.io.File img = new java.io.File(tmp.getRoot(), "fat.img");
		run(tmp.getRoot(), "mkfs.fat", "-C", img.getPath(), "4096");
		byte[] cafe = "café\n".getBytes(), data = pattern(10000, 7);
		Files.write(tmp.newFile("café au lait.txt").toPath(), cafe);
		Files.write(tmp.newFile("data.bin").toPath(), data);
		Files.write(tmp.newFile("LongName1.txt").toPath(), data);
		run(tmp.getRoot(), "mcopy", "-i", img.getPath(), "café au lait.txt", "data.bin", "LongName1.txt", "::/");
		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		String root = "/USB#0.Part0/";
		FatFs fs = (FatFs) new File(root).m_fs.getFs();

		// a file whose short name is not ASCII is read, written in place and keeps its long name
		assertArrayEquals(cafe, readAll(new File(root + "café au lait.txt")));
		BaseFile c = open(root + "café au lait.txt");
		// One byte written at position 0 replaces the first byte in place, without changing the
		// length.
		assertTrue(c.write("C".getBytes(), 0, 1).isSuccess());
		c.flush();
		assertFalse(new File(root + "data.bin/x").exists()); // a file is no directory
		// A 4096-byte file exists only so that deleteSubDirectory can be shown to refuse a file.
		write(new File(root + "Zero.bin"), new byte[4096]);
		assertFalse(dir(root).deleteSubDirectory("Zero.bin").isSuccess());
		// long names with the same start get short names of their own
		write(new File(root + "LongName2.txt"), pattern(100, 2));
		// Moving LongName1.txt onto the existing name LongName2.txt returns status 4, the same
		// status the exFAT test expects.
		assertEquals(4, dir(root).moveEntry("LongName1.txt", null, "LongName2.txt").getStatus());
		// 3L << 30 is 3221225472 bytes, far beyond the 4 MiB image, so creation reports a full
		// disk.
		assertEquals(ScsiFsStatus.FS_STATUS_DISK_FULL, dir(root).createFile("BIG.BIN", 3L << 30, false, false, false, false).getStatus());
		handles(root + "data.bin", data);
		// The label is flushed to the image before mlabel reads it.
		assertTrue(fs.setVolumeLabel("MYDISC").isSuccess());
		assertTrue(fs.flush().isSuccess());
		String list = run(tmp.getRoot(), "mdir", "-i", img.getPath(), "::");
		assertTrue(list, list.contains("café au lait.txt") && list.contains("LongName1.txt") && list.contains("LongName2.txt"));
		assertTrue(run(tmp.getRoot(), "mlabel", "-s", "-i", img.getPath(), "::").contains("MYDISC"));
		// fsck.fat -n only checks; run fails the test if it exits nonzero.
		run(tmp.getRoot(), "fsck.fat", "-n", img.getPath());
		// A null label removes the label, which mlabel then reports as "no label".
		assertTrue(fs.setVolumeLabel(null).isSuccess());
		assertTrue(fs.flush().isSuccess());
		assertTrue(run(tmp.getRoot(), "mlabel", "-s", "-i", img.getPath(), "::").contains("no label"));
	}

	@Test
	public void fullRootAndFullDiskLeaveNoLostClusters() throws Exception {
		java.io.File img = new java.io.File(tmp.getRoot(), "fat.img");
		// -r 16 fixes the root directory at 16 entries; 1024 is the image size in KiB. The loop
		// writes one-byte files until the root has no free entry.
		run(tmp.getRoot(), "mkfs.fat", "-C", "-r", "16", img.getPath(), "1024");
		run(tmp.getRoot(), "mmd", "-i", img.getPath(), "::/D");
		File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
		String root = "/USB#0.Part0/";
		ScsiFs fs = new File(root).m_fs.getFs();
		for (int i = 0; ; i++) { // up to the last entry of the fixed root
			try {
				write(new File(root + "F" + i + ".BIN"), new byte[1]);
			} catch (IOException e) {
				break;
			}
		}
		// Free clusters are measured after the root is full, as a baseline.
		int free = fs.getFreeClusters(true).getReturnValue();
		// Creating a 100000-byte file fails because the root is full, and the unchanged free count
		// shows no clusters were allocated for it.
		assertFalse(dir(root).createFile("EXTRA.BIN", 100000, false, false, false, false).isSuccess());
		assertEquals(free, fs.getFreeClusters(true).getReturnValue());
		// D is an ordinary subdirectory, which can grow, so filling it runs the disk itself out of
		// space.
		fillUp(root + "D");
		run(tmp.getRoot(), "fsck.fat", "-n", img.getPath());
	}

	@Test
	public void exFatBitmapDirectoriesAndTimes() throws Exception {
		java.io.File img = image("exfat.img", 8);
		run(tmp.getRoot(), "mkfs.exfat", "-c", "512", img.getPath()); // four bitmap clusters
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// The Berlin zone makes a July time fall in summer time. The finally block restores the
		// previous default zone.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
		try {
			File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
			String root = "/USB#0.Part0/";
			byte[] small = pattern(3000, 3), big = pattern(5 << 20, 5);
			assertTrue(new File(root + "D").mkdir());
			for (int i = 1; i <= 3; i++) write(new File(root + "a" + i), small);
			// 5 << 20 is 5242880 bytes.
			write(new File(root + "big.bin"), big); // its clusters go from one bitmap cluster to the next
			for (int i = 1; i <= 12; i++) write(new File(root + "D/f" + i), small); // D grows
			write(new File(root + "b1"), small);
			assertTrue(new File(root + "a1").delete());
			write(new File(root + "zero"), new byte[2048]);
			assertFalse(dir(root).deleteSubDirectory("zero").isSuccess()); // a file is no directory
			assertFalse(new File(root + "zero/x").exists());
			assertTrue(new File(root + "zero").isFile());
			// Same as in the FAT test: moving onto an existing name returns status 4.
			assertEquals(4, dir(root).moveEntry("a2", null, "big.bin").getStatus());
			// Calendar months start at 0, so 6 is July. The extra 500 ms must survive too, since
			// the value is compared exactly after mounting again.
			long when = new java.util.GregorianCalendar(2024, 6, 1, 12, 0, 3).getTimeInMillis() + 500; // summer time
			assertTrue(new File(root + "a2").setLastModified(when));
			handles(root + "a3", small);
			// Flushed before fsck, so the checker sees everything written so far.
			assertTrue(new File(root).m_fs.getFs().flush().isSuccess());
			run(tmp.getRoot(), "fsck.exfat", "-n", img.getPath());

			// Mounting again checks the big file, D's twelve entries and the timestamp as read
			// back from the image.
			File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
			assertArrayEquals(big, readAll(new File(root + "big.bin")));
			assertEquals(12, new File(root + "D").list().length);
			assertEquals(when, new File(root + "a2").lastModified());
			fillUp(root + "D");
			run(tmp.getRoot(), "fsck.exfat", "-n", img.getPath());
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aDriveThatFailsForAWhile() throws Exception {
		// The same steps run on a FAT and an exFAT image. The checker name comes from replacing
		// "mkfs", so mkfs.fat gives fsck.fat.
		for (String mkfs : new String[] { "mkfs.fat", "mkfs.exfat" }) {
			java.io.File img = image(mkfs + ".img", 8);
			run(tmp.getRoot(), mkfs, img.getPath());
			byte[] data = pattern(8192, 13);
			Files.write(new java.io.File(tmp.getRoot(), "data.bin").toPath(), data);
			File.init(new ScsiCmd[] { new VolFileCmd(img.getPath(), 512, 0) });
			assertTrue(new File("/USB#0.Part0/DIR").mkdir());
			write(new File("/USB#0.Part0/DIR/DATA.BIN"), data);
			assertTrue(new File("/USB#0.Part0").m_fs.getFs().flush().isSuccess());

			// The 512-byte-sector form, left removable, so the image mounts as before but can now
			// be unplugged.
			Unpluggable drive = new Unpluggable(img.getPath(), true);
			File.init(new ScsiCmd[] { drive });
			ScsiFs fs = new File("/USB#0.Part0").m_fs.getFs();
			drive.plugged = false;
			// Unplugged, the file does not exist; plugged in again, it reads back whole.
			assertFalse(new File("/USB#0.Part0/DIR/DATA.BIN").exists());
			drive.plugged = true;
			assertArrayEquals(data, readAll(new File("/USB#0.Part0/DIR/DATA.BIN")));
			// clusters allocated just before the drive goes away: the flush says it could not write them, and writes them later
			BaseFile f = open("/USB#0.Part0/DIR/DATA.BIN");
			f.seek(data.length);
			assertTrue(f.write(data, 0, data.length).isSuccess());
			drive.plugged = false;
			// The flush fails while the new clusters cannot be written, and succeeds once the
			// drive is back.
			assertFalse(fs.flush().isSuccess());
			drive.plugged = true;
			assertTrue(fs.flush().isSuccess());
			// The handle's own flush comes before the last file system flush, which fsck then
			// checks.
			f.flush();
			assertTrue(fs.flush().isSuccess());
			run(tmp.getRoot(), mkfs.replace("mkfs", "fsck"), "-n", img.getPath());
		}
	}

	@Test
	public void logicalPartitionsOfAFixedDisk() throws Exception {
		// an MBR with an extended partition of three logical FAT partitions, each behind its own EBR
		java.io.File img = image("disk.img", 8);
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(img, "rw")) {
			// Sector 0: entry 0, type 0x05, starts at sector 2048 and runs 14336 sectors, ending
			// at 16384 sectors, the image's 8 MiB of 512-byte sectors.
			entry(raf, 0, 0, 0x05, 2048, 14336);
			for (int i = 0; i < 3; i++) {
				// The EBRs are at sectors 2048, 6144 and 10240.
				long ebr = 2048 + i * 4096;
				// Each logical partition starts 2048 sectors after its EBR (4096, 8192, 12288) and
				// is 2048 sectors (1 MiB) long.
				entry(raf, ebr, 0, 0x01, 2048, 2048);
				// The link for i = 0 is 4096 past the extended start, 2048 + 4096 = 6144, the
				// second EBR. The last EBR has no link.
				if (i < 2) entry(raf, ebr, 1, 0x05, (i + 1) * 4096, 4096); // relative to the extended partition
			}
		}
		byte[] data = pattern(5000, 41);
		Files.write(tmp.newFile("p.bin").toPath(), data);
		for (int i = 0; i < 3; i++) {
			// --offset is in sectors and matches each logical partition's start; 1024 KiB fills
			// its 2048 sectors.
			run(tmp.getRoot(), "mkfs.fat", "--offset=" + (4096 + i * 4096), img.getPath(), "1024");
			// mtools takes the partition's byte offset after "@@", the sector offset times 512.
			run(tmp.getRoot(), "mcopy", "-i", img.getPath() + "@@" + (4096 + i * 4096) * 512L, "p.bin", "::/P" + i + ".BIN");
		}
		// A drive that says it is not removable is read as a partitioned disk, so each logical
		// partition gets its own mount path.
		File.init(new ScsiCmd[] { new Unpluggable(img.getPath(), false) });
		assertArrayEquals(new String[] { "/USB#0.Part0", "/USB#0.Part1", "/USB#0.Part2" }, File.getMountPath());
		assertArrayEquals(data, readAll(new File("/USB#0.Part2/P2.BIN")));
	}

	/**
	 * Writes a 16-byte partition record at byte 446 + 16 * index of the sector: type at byte 4,
	 * start and length as little-endian ints at bytes 8 and 12. 2048 is stored as 00 08 00 00.
	 * Bytes 510 and 511 get the 0x55 0xAA signature.
	 */
	static void entry(java.io.RandomAccessFile raf, long sector, int index, int type, long start, long length) throws IOException {
		byte[] e = new byte[16];
		e[4] = (byte) type;
		for (int i = 0; i < 4; i++) {
			e[8 + i] = (byte) (start >> (8 * i));
			e[12 + i] = (byte) (length >> (8 * i));
		}
		raf.seek(sector * 512 + 446 + 16 * index);
		raf.write(e);
		raf.seek(sector * 512 + 510);
		raf.write(new byte[] { 0x55, (byte) 0xaa });
	}

	@Test
	public void byteStringsCompareAndCopyAsInC() {
		// b holds "abc" at offset 0, "ABC" at 4 and "ab" at 8, each ending in a zero byte.
		byte[] b = "abc\0ABC\0ab\0".getBytes(), ab = "ab\0".getBytes();
		assertEquals(0, ByteArray.strcmpi(b, 0, b, 4)); // both in one buffer
		assertEquals(0, ByteArray.strncmpi(b, 0, b, 4, 3));
		assertEquals(1, ByteArray.strcmp(b, 0, ab, 0)); // "abc" is longer than "ab"
		assertEquals(1, ByteArray.strncmp(b, 0, ab, 0, 3));
		// This form compares two offsets in one buffer: "abc" at 0 against "ab" at 8.
		assertEquals(1, ByteArray.strcmp(b, 0, 8));
		assertEquals(1, ByteArray.strncmp(b, 0, 8, 3));
		assertEquals(0, ByteArray.strcmp(b, "abc")); // a Java string has no terminator
		assertEquals(0, ByteArray.strcmpi(b, 4, "abc"));
		assertEquals(0, ByteArray.strncmp(b, "abc", 5));
		byte[] d = new byte[8];
		// Copies "xyz" and zero-fills the rest of d.
		ByteArray.strcpy(d, "xyz");
		assertArrayEquals("xyz\0\0\0\0\0".getBytes(), d);
		// As in C, the copy is padded with zeros up to n = 5, so the 'z' left from the last copy
		// becomes 0.
		ByteArray.strncpy(d, "xy", 5);
		assertArrayEquals("xy\0\0\0\0\0\0".getBytes(), d);
		assertEquals(0, ByteArray.strncmpi(b, 4, "abc", 5));
		byte[] m = "abc\0\0\0\0\0".getBytes();
		// Source and destination overlap. The result "ababc" shows the whole source is copied as
		// it was, not re-read after being overwritten.
		ByteArray.strcpy(m, 2, 0); // to a higher offset in the same buffer
		assertArrayEquals("ababc\0\0\0".getBytes(), m);
		m = "abc\0\0\0\0\0".getBytes();
		// Copies two bytes, "ab", to offset 1; byte 3 was already zero, which gives "aab".
		ByteArray.strncpy(m, 1, 0, 2);
		assertArrayEquals("aab\0\0\0\0\0".getBytes(), m);
	}

	@Test
	@org.robolectric.annotation.Config(shadows = { standin.UsbDvdDrive.Connection.class, standin.UsbDvdDrive.Manager.class })
	public void aUsbDriveWorksAgainAfterAFailedTransfer() throws Exception {
		// The disc folder becomes an ISO image, which UsbDvdDrive serves as a USB device; the
		// Config shadows route Android's USB classes to it.
		java.io.File disc = standin.Disc.folder(tmp.newFolder("dvd"), 1, 1, 100000);
		standin.UsbDvdDrive drive = new standin.UsbDvdDrive("/dev/bus/usb/001/002", standin.UsbDvdDrive.VENDOR_ID,
				standin.UsbDvdDrive.PRODUCT_ID, standin.Disc.image(disc, new java.io.File(tmp.getRoot(), "dvd.iso")));
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		drive.attach(context, true);
		// UsbBotDev drives the attached device as the only SCSI drive.
		File.init(new ScsiCmd[] { new jp.co.calvero.fs.UsbBotDev(context, drive.device()) });
		File vob = new File("/USB#0.Part0/VIDEO_TS/VTS_01_1.VOB");
		byte[] data = Files.readAllBytes(new java.io.File(disc, "VIDEO_TS/VTS_01_1.VOB").toPath());
		assertTrue(vob.exists());
		// After the glitch one whole read fails with IOException, and the next read returns all
		// the data.
		drive.glitch();
		assertThrows(IOException.class, () -> readAll(vob));
		assertArrayEquals(data, readAll(vob));
	}

	/** Debian's smbd on 127.0.0.1:4450 with a private config, and jcifs 1.3.17 as the library's jcifs.dex. */
	@Test
	public void smbShareReadWriteListAndWrongPassword() throws Exception {
		// smbd gets its state folders inside the temporary root, so it uses no system paths.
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
		// With -s, smbpasswd reads the new password twice from stdin.
		Process p = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", "root").redirectErrorStream(true).start();
		p.getOutputStream().write("secret\nsecret\n".getBytes());
		p.getOutputStream().close();
		assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
		// Without --no-process-group smbd leads its own process group, which it signals when it stops.
		run(t, "smbd", "-s", conf.getPath(), "-D");
		java.io.File pid = new java.io.File(t, "pid/smbd.pid");
		try {
			// Waits until smbd accepts connections on port 4450.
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
			// The jcifs jar is copied as jcifs.dex into the folder given to File.setFilesDir.
			Files.copy(new java.io.File(jar.toURI()).toPath(), new java.io.File(ext, "jcifs.dex").toPath());
			File.setFilesDir(t, ext);
			// g_classLoader is set through reflection only when still null, to a URLClassLoader
			// over the jcifs jar whose parent is the platform loader.
			java.lang.reflect.Field loader = File.class.getDeclaredField("g_classLoader");
			loader.setAccessible(true);
			if (loader.get(null) == null)
				loader.set(null, new java.net.URLClassLoader(new java.net.URL[] { jar }, ClassLoader.getPlatformClassLoader()));
			// Credentials are matched by workgroup and host:port. Paths then take the form
			// /SMB/workgroup/host:port/share/.
			File.smb_init(new SmbPassword[] { new SmbPassword("WORKGROUP", "127.0.0.1:4450", "root", "secret") });
			// No SCSI drives are passed, so only the SMB paths are mounted.
			File.init(null, true, "", false);
			String base = "/SMB/WORKGROUP/127.0.0.1:4450/share/";

			assertEquals("hello smb\n", new String(readAll(new File(base + "readme.txt"))));
			try (FileInputStream in = new FileInputStream(new File(base + "readme.txt"))) {
				// Skipping 6 bytes of "hello smb\n" leaves "smb\n", which a single read returns.
				assertEquals(6, in.skip(6));
				byte[] b = new byte[16];
				assertEquals("smb\n", new String(b, 0, in.read(b)));
			}
			String[] names = new File(base + "VIDEO_TS").list();
			Arrays.sort(names);
			assertArrayEquals(new String[] { "VIDEO_TS.IFO", "VTS_01_0.IFO" }, names);
			byte[] data = pattern(100000, 11);
			write(new File(base + "NEW.BIN"), data);
			// The written file is read back from the host folder behind the share, so it really
			// reached smbd.
			assertArrayEquals(data, Files.readAllBytes(new java.io.File(share, "NEW.BIN").toPath()));

			// Initialising again with a wrong password makes the file look absent, and
			// getSmbNtStatus reports 0xc000006d.
			File.smb_init(new SmbPassword[] { new SmbPassword("WORKGROUP", "127.0.0.1:4450", "root", "wrong") });
			File denied = new File(base + "readme.txt");
			assertFalse(denied.exists());
			assertEquals(0xc000006d, denied.getSmbNtStatus());
		} finally {
			// smbd is stopped through the PID in its pid file, even when an assertion failed.
			ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).ifPresent(ProcessHandle::destroy);
		}
	}
}
