package jp.co.calvero.fs;

/**
 * NTFS の DataRun 1 つ分
 */
public class NtfsDataRun {
	public long m_offset;	// 先頭の論理クラスタ番号 (LCN)。0 はスパース
	public int m_length;	// クラスタ数

	public NtfsDataRun(long lcn, int clusterCount) {
		m_offset = lcn;
		m_length = clusterCount;
	}
}
