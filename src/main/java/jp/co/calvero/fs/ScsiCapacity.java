/*
 * Holds a disk's sector count and sector size, filled in by decoding the big-endian reply of a
 * READ CAPACITY command.
 */
package jp.co.calvero.fs;

public class ScsiCapacity {
	private long m_TotalSectorCount;
	private int  m_SectorSize;



	/**
	 * 全セクタ数の取得
	 * @return
	 */
	public long getTotalSectorCount() {
		return m_TotalSectorCount;
	}

	/**
	 * セクタサイズの取得
	 * @return
	 */
	public int getSectorSize() {
		return m_SectorSize;
	}

	/**
	 * コンストラクタ
	 */
	public ScsiCapacity() {
		m_TotalSectorCount = 0;
		m_SectorSize = 0;
	}
	/**
	 * READ_CAPACITY_10(25h)とREAD_CAPACITY_16(9Eh)のSCSIコマンド結果からキャパシティを推定する
	 */
	public void evalScsiReqBlock(final ScsiReqBlock srb) {
		final byte[] cdb_buf = srb.getCDBBuffer();
		final byte[] data_buf = srb.getDataBuffer();
		switch( cdb_buf[0] & 0xff ){
			case ScsiCmd.SCSI_CMD_READ_CAPACITY_10:
				// The reply holds the last block address, hence the +1; the mask reads it
				// unsigned, so 0xFFFFFFFF gives 4294967296 sectors.
				m_TotalSectorCount = (Endian.getDwordAsBE(data_buf, 0) & 0x0ffffffffL) + 1;
				m_SectorSize = Endian.getDwordAsBE(data_buf, 4);
				break;
			case ScsiCmd.SCSI_CMD_SERVICE_ACTION_IN_16:
				m_TotalSectorCount = Endian.getQwordAsBE(data_buf, 0) + 1;
				m_SectorSize = Endian.getDwordAsBE(data_buf, 8);
				break;
			// Any other command zeroes both values rather than keeping stale ones.
			default:
				m_TotalSectorCount = 0;
				m_SectorSize = 0;
		}
	}
}
