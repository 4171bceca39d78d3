/*
 * Wraps one LUN of a ScsiCmd as a block device. exec stamps the LUN on each request block and
 * turns the outcome into a ScsiResult. The helper commands build INQUIRY, READ CAPACITY,
 * READ/WRITE, SYNCHRONIZE CACHE and MODE SENSE blocks on top of exec. A capacity read must succeed
 * before read or write, since transfer splits the work by the cached sector size and fails while
 * that size is not positive.
 */
package jp.co.calvero.fs;

import java.util.concurrent.locks.ReentrantLock;

/**
 * ScsiCmd の 1 つの LUN をディスクとして扱う
 */
public class ScsiDisk {
	private ScsiCmd m_cmd;
	private int m_lun;
	private ScsiDiskMediaChecker m_checker;
	private Void m_param;
	private ScsiCapacity m_capacity;
	/**
	 * Removable-medium bit, taken from bit 7 of INQUIRY byte 1; it stays false until an INQUIRY
	 * succeeds.
	 */
	private boolean m_rmb;
	private ReentrantLock m_priority;

	public ScsiDisk(ScsiCmd cmd, int lun) {
		m_cmd = cmd;
		m_lun = lun;
		m_capacity = new ScsiCapacity();
		m_priority = new ReentrantLock();
		// RMB はメディアが無くても分かるので先に調べておく
		checkDeviceType();
	}

	public void registerMediaChecker(ScsiDiskMediaChecker checker, Void param) {
		m_checker = checker;
		m_param = param;
	}

	/**
	 * コマンド実行。execScsiCommand 自体の失敗はステータス -1 の ScsiResult
	 */
	public ScsiResult exec(ScsiReqBlock srb) {
		ScsiResult res = new ScsiResult();
		// Overwrites any LUN the caller set, so blocks built elsewhere, such as in
		// SDLActivity.SCSICommand, go to this disk's LUN.
		srb.setLun(m_lun);
		if (m_cmd.execScsiCommand(srb)) {
			res.evalScsiReqBlock(srb);
		}
		return res;
	}

	public ScsiResult testUnitReady() {
		ScsiReqBlock srb = new ScsiReqBlock();
		srb.testUnitReady();
		return exec(srb);
	}

	public ScsiResult getInquiry(byte[] buf) {
		ScsiReqBlock srb = new ScsiReqBlock();
		srb.setDataBuffer(buf, buf.length);
		// The allocation length is fixed at 36; checkDeviceType passes a buffer of exactly that
		// size.
		srb.inquiry(36);
		return exec(srb);
	}

	public ScsiResult checkDeviceType() {
		byte[] inq = new byte[36];
		ScsiResult res = getInquiry(inq);
		if (res.getStatusCode() == 0) {
			m_rmb = (inq[1] & 0x80) != 0;
		}
		return res;
	}

	public ScsiResult readCapacity() {
		ScsiReqBlockDisk srb = new ScsiReqBlockDisk();
		srb.readCapacity10();
		return capacity(srb);
	}

	public ScsiResult readCapacity16() {
		ScsiReqBlockDisk srb = new ScsiReqBlockDisk();
		srb.readCapacity16();
		return capacity(srb);
	}

	private ScsiResult capacity(ScsiReqBlockDisk srb) {
		ScsiResult res = exec(srb);
		if (res.getStatusCode() == 0) {
			m_capacity.evalScsiReqBlock(srb);
		}
		return res;
	}

	public int getSectorSize() {
		return m_capacity.getSectorSize();
	}

	public long getTotalSectorCount() {
		return m_capacity.getTotalSectorCount();
	}

	public ScsiResult read(long lba, int count, byte[] buf, int ofs) {
		return transfer(false, lba, count, buf, ofs);
	}

	public ScsiResult write(long lba, int count, byte[] buf, int ofs) {
		return transfer(true, lba, count, buf, ofs);
	}

	/**
	 * 絶対 LBA で読み書き。MAX_TRANSFER ごとに分割し、LBA が 32bit に収まる間は 10 バイト CDB
	 */
	private ScsiResult transfer(boolean out, long lba, int count, byte[] buf, int ofs) {
		int size = getSectorSize();
		// With no capacity read yet, or after unload, this returns a fresh ScsiResult, the same
		// kind exec returns when the command cannot be sent.
		if (size <= 0) {
			return new ScsiResult();
		}
		int max = TransferSetting.MAX_TRANSFER / size;
		ScsiResult res = new ScsiResult();
		// Preset to success, so a count of 0 returns status 0 without sending anything.
		res.setResult(0);
		while (count > 0) {
			// If max is 32 sectors, a count of 70 goes as chunks of 32, 32 and 6.
			int n = (count < max) ? count : max;
			int len = n * size;
			ScsiReqBlockDisk srb = new ScsiReqBlockDisk();
			// The CDB size is chosen for each chunk from the LBA it starts at.
			if (lba <= 0xffffffffL) {
				if (out) srb.write10((int)lba, n); else srb.read10((int)lba, n);
			} else {
				if (out) srb.write16(lba, n); else srb.read16(lba, n);
			}
			// Only a chunk that starts at offset 0 uses buf itself. After it ofs is non-zero, so
			// later chunks go through a temporary array, copied in for writes and copied out for
			// reads.
			byte[] data = (ofs == 0) ? buf : new byte[len];
			if (out && ofs != 0) {
				ByteArray.memcpy(data, 0, buf, ofs, len);
			}
			srb.setDataBuffer(data, len);
			res = exec(srb);
			// The first failing chunk stops the loop and its result is returned; chunks before it
			// stay transferred.
			if (res.getStatusCode() != 0) {
				break;
			}
			if (!out && ofs != 0) {
				ByteArray.memcpy(buf, ofs, data, 0, len);
			}
			lba += n;
			ofs += len;
			count -= n;
		}
		return res;
	}

	public void flush() {
		ScsiReqBlockDisk srb = new ScsiReqBlockDisk();
		srb.synchronizeCache10();
		exec(srb);
	}

	/**
	 * メディアを忘れる (トレイは排出しない)。次の readCapacity まで容量は 0
	 */
	public void unload() {
		m_capacity = new ScsiCapacity();
	}

	public boolean isWP() {
		ScsiReqBlock srb = new ScsiReqBlock(8);
		// Only the 8-byte parameter header is requested, and bit 7 of its byte 3 is read as the
		// write-protect flag.
		srb.setCDB(ScsiCmd.SCSI_CMD_MODE_SENSE_10, 0, 0x3f, 0, 0, 0, 0, 0, 8, 0);	// MODE SENSE(10) 全ページ
		srb.setDataDirection(false);
		return exec(srb).getStatusCode() == 0 && (srb.getDataBuffer()[3] & 0x80) != 0;
	}

	public boolean isRMB() {
		return m_rmb;
	}

	public boolean isVolFileCmd() {
		return m_cmd instanceof VolFileCmd;
	}

	public boolean isOwnScsiCmd(ScsiCmd c) {
		return m_cmd == c;
	}

	/**
	 * バックグラウンドのクラスタ走査を 1 つずつにする。同じスレッドからは再入可
	 */
	public void acquirePriority() throws InterruptedException {
		// lockInterruptibly throws InterruptedException if the thread is interrupted while it
		// waits; each acquire needs one releasePriority from the same thread.
		m_priority.lockInterruptibly();
	}

	public void releasePriority() {
		m_priority.unlock();
	}
}
