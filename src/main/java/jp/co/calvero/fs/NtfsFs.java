package jp.co.calvero.fs;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * NTFSファイルシステム
 *
 * 起動セクタ検査は簡略チェックのみ
 * */

public class NtfsFs extends ScsiFs {
	public NtfsFs(ScsiDisk dev, long startingLogicalSector) {
		super(dev, startingLogicalSector);
	}

	private byte[] m_bootSector;

	private int m_bytesPerSector;
	private int m_sectorsPerCluster;
	private int m_bytesPerCluster;
	private long m_totalSectors;
	private long m_lcnOfSMFT;
	private long m_lcnOfSMFTMirr;
	private int m_clustersPerFileRecordSegment;
	private int m_clustersPerIndexBuffer;
	private int m_fileRecordSize;
	private int m_sectorsPerFileRecord;
	private int m_indexBufferSize;
	private int m_sectorsPerIndexBuffer;
	private long m_totalClusters;
	private long m_freeClusters;

	private byte[] m_bitmapBuffer;
	private byte[] m_bitmapZero;
	private byte[] m_bitmapAllOne;

	// 各バイト値に含まれる0ビットの数
	static final int[] bitcnt = {
			8, 7, 7, 6, 7, 6, 6, 5, 7, 6, 6, 5, 6, 5, 5, 4,
			7, 6, 6, 5, 6, 5, 5, 4, 6, 5, 5, 4, 5, 4, 4, 3,
			7, 6, 6, 5, 6, 5, 5, 4, 6, 5, 5, 4, 5, 4, 4, 3,
			6, 5, 5, 4, 5, 4, 4, 3, 5, 4, 4, 3, 4, 3, 3, 2,
			7, 6, 6, 5, 6, 5, 5, 4, 6, 5, 5, 4, 5, 4, 4, 3,
			6, 5, 5, 4, 5, 4, 4, 3, 5, 4, 4, 3, 4, 3, 3, 2,
			6, 5, 5, 4, 5, 4, 4, 3, 5, 4, 4, 3, 4, 3, 3, 2,
			5, 4, 4, 3, 4, 3, 3, 2, 4, 3, 3, 2, 3, 2, 2, 1,
			7, 6, 6, 5, 6, 5, 5, 4, 6, 5, 5, 4, 5, 4, 4, 3,
			6, 5, 5, 4, 5, 4, 4, 3, 5, 4, 4, 3, 4, 3, 3, 2,
			6, 5, 5, 4, 5, 4, 4, 3, 5, 4, 4, 3, 4, 3, 3, 2,
			5, 4, 4, 3, 4, 3, 3, 2, 4, 3, 3, 2, 3, 2, 2, 1,
			6, 5, 5, 4, 5, 4, 4, 3, 5, 4, 4, 3, 4, 3, 3, 2,
			5, 4, 4, 3, 4, 3, 3, 2, 4, 3, 3, 2, 3, 2, 2, 1,
			5, 4, 4, 3, 4, 3, 3, 2, 4, 3, 3, 2, 3, 2, 2, 1,
			4, 3, 3, 2, 3, 2, 2, 1, 3, 2, 2, 1, 2, 1, 1, 0
		};

	/**
	 * クラスタサイズ
	 * @return クラスタサイズ(byte単位)
	 * */
	@Override
	public int getClusterSize() { return m_bytesPerCluster; }

	public int getSectorsPerCluster() { return m_sectorsPerCluster; }

	/**
	 * ファイルシステムセクタサイズ
	 * @return セクタサイズ(byte単位)
	 * */
	public int getFsSectorSize() { return m_bytesPerSector; }

	/**
	 * ファイルレコードサイズ
	 * @return ファイルレコードサイズ
	 */
	public int getFileRecordSize() { return m_fileRecordSize; }

	public int getSectorsPerFileRecord() { return m_sectorsPerFileRecord; }

	/**
	 * インデックスバッファサイズ
	 * @return インデックスバッファサイズ
	 * */
	public int getIndexBufferSize() { return m_indexBufferSize; }

	/**
	 * Valid numbers run from 0 up to m_totalClusters - 1.
	 */
	public boolean isValidClusterNumber(long lcluster) { return (lcluster >= 0 && lcluster < m_totalClusters); }


	/**
	 * 論理クラスタ読み取り
	 * @param lcluster         論理クラスタ番号
	 * @param buffer           論理クラスタのデータ読み込み先
	 * @return ScsiFsStatus
	 * */
	public ScsiFsStatus readCluster(long lcluster, BytePtr buffer) {
		long lsec = lcluster * m_sectorsPerCluster;

		// A start sector at or past m_totalSectors gives READ_ERROR without touching the device.
		if (lsec >= m_totalSectors) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
		}

		return readSector(lsec, m_sectorsPerCluster, buffer);
	}


	public ScsiFsStatus readCluster(long lcluster, byte[] buffer) {
		return readCluster(lcluster, new BytePtr(buffer, 0));
	}


	/**
	 * 論理クラスタ読み取り(複数クラスタ連続)
	 * @param lcluster         論理クラスタ番号
	 * @param clusterCount     クラスタ数
	 * @param buffer           論理クラスタのデータ読み込み先
	 * @return ScsiFsStatus
	 * */
	public ScsiFsStatus readCluster(long lcluster, int clusterCount, BytePtr buffer) {
		long lsec = lcluster * m_sectorsPerCluster;

		if (lsec >= m_totalSectors) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
		}

		// Sector count is clusters times sectors per cluster, e.g. 3 clusters of 8 sectors read 24
		// sectors.
		return readSector(lsec, m_sectorsPerCluster * clusterCount, buffer);
	}


	/**
	 * ファイルレコード読み取り
	 * @param frn     ファイルレコード番号
	 * @param buffer  ファイルレコード読み込み先
	 * @return        ScsiFsStatus
	 * */
	public ScsiFsStatus readFileRecord(long frn, BytePtr buffer) {
		// Position of the record as a sector count into the MFT, mapped onto its runs below. E.g.
		// 2 sectors per record and 8 per cluster put record 100 at MFT sector 200; with a first
		// run of 16 clusters (128 sectors) it lands 72 sectors into the second run.
		long lsec = (frn * m_sectorsPerFileRecord);

		for (int i = 0; i < m_mftRuns.length; i++) {
			long sectorsNumberInRun = m_sectorsPerCluster * m_mftRuns[i].m_length;

			if (lsec < sectorsNumberInRun) {
				// Run offsets are absolute LCNs, so the run's first sector is added to the
				// position inside it.
				lsec += m_sectorsPerCluster * m_mftRuns[i].m_offset;
				if (lsec >= m_totalSectors)
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
				else
					return readSector(lsec, m_sectorsPerFileRecord, buffer);
			}

			lsec -= sectorsNumberInRun;
		}

		// A record past the end of every run gives FS_STATUS_ERROR, unlike READ_ERROR for a sector
		// outside the volume.
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);

	}


	public ScsiFsStatus readFileRecord(long frn, byte[] buffer) {
		return readFileRecord(frn, new BytePtr(buffer, 0));
	}


	/**
	 * インデックスバッファ読み取り
	 * @param lcn              INDEX_ALLOCATIONのデータランのLCN
	 * @param index            INDEX_ALLOCATIONのエントリ
	 * @param buffer           インデックスバッファ読み取り先
	 * @return ScsiFsStatus
	 * */
	public ScsiFsStatus readIndexHeader(long lcn, int index, BytePtr buffer) {
		// E.g. index 3 with 8 sectors per index buffer starts 24 sectors after the first sector of
		// lcn.
		long lsec = lcn * m_sectorsPerCluster + index * m_sectorsPerIndexBuffer;
		if (lsec >= m_totalSectors){
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
		}
		return readSector(lsec, m_sectorsPerIndexBuffer, buffer);
	}


	public ScsiFsStatus readIndexHeader(long lcn, int index, byte[] buffer) {
		return readIndexHeader(lcn, index, new BytePtr(buffer, 0));
	}


	@Override
	public void close() {
		super.close();
	}

	/**
	 * Sets FSMODE_NTFS only if every check passes; the first mismatch leaves FSMODE_UNKNOWN.
	 */
	private void inspectFileSystem() {
		m_FsMode = FSMODE_UNKNOWN;

		if (0 != ByteArray.memcmp(m_bootSector, 0, new byte[]{(byte)0xeb, 0x52, (byte)0x90}, 3))
			return;     // ジャンプ命令検査

		if (0 != ByteArray.memcmp(m_bootSector, 3, "NTFS    ", 8))
			return;	// OEMID検査

		// Bytes per sector and sectors per cluster must be nonzero because init divides by both.
		if (Endian.getWordAsLE(m_bootSector, 0xB)==0)
			return;	// BPB検査

		if (Endian.getByteAsLE(m_bootSector, 0xD)==0)
			return;	// BPB検査

		if (Endian.getQwordAsLE(m_bootSector, 0x28)==0)
			return;	// TOTALSECTORS検査

		if (Endian.getQwordAsLE(m_bootSector, 0x30)==0)
			return;	// LCNOFSMFT検査

		if (Endian.getQwordAsLE(m_bootSector, 0x38)==0)
			return;	// LCNOFSMFTMIRR検査

		if (Endian.getDwordAsLE(m_bootSector, 0x50)!=0)
			return;	// RESERVED検査

		if (Endian.getWordAsLE(m_bootSector, 0x1FE)!=0xAA55)
			return;	// ブートセクタシグニチャ検査

		m_FsMode = FSMODE_NTFS;	// これでなんとかNTFSだろ
		return;
	}


	/**
	 * FS初期化処理
	 * @return       ScsiFsStatus
	 * */
	@Override
	public ScsiFsStatus init() {
		// Sized by the device sector size, since the file system sector size is read from this
		// very sector.
		m_bootSector = new byte[getSectorSize()];
		ScsiFsStatus status = readSector(0, 1, m_bootSector);
		if (!status.isSuccess()){
			close();
			return status;
		}

		inspectFileSystem();
		if (!isNTFS()){
			close();
			status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return status;
		}

		m_bytesPerSector = Endian.getWordAsLE(m_bootSector, 0xB);
		m_sectorsPerCluster = Endian.getByteAsLE(m_bootSector, 0xD);
		// E.g. 512 bytes times 8 sectors gives 4096-byte clusters.
		m_bytesPerCluster = m_bytesPerSector * m_sectorsPerCluster;
		m_totalSectors = Endian.getQwordAsLE(m_bootSector, 0x28);
		m_lcnOfSMFT = Endian.getQwordAsLE(m_bootSector, 0x30);
		m_lcnOfSMFTMirr = Endian.getQwordAsLE(m_bootSector, 0x38);
		// Values above 128 encode a byte size of 2 to the power (128 - (value & 127)) rather than
		// a cluster count: 246 gives 1 << 10 = 1024 bytes.
		m_clustersPerFileRecordSegment = Endian.getDwordAsLE(m_bootSector,0x40);
		// Same encoding as the file record field; 1 means one cluster per index buffer.
		m_clustersPerIndexBuffer = Endian.getByteAsLE(m_bootSector,0x44);

		// Integer division drops a trailing partial cluster: 1000005 sectors at 8 per cluster
		// gives 125000.
		m_totalClusters = m_totalSectors / m_sectorsPerCluster;
		// -1 means not yet counted; getFreeClusters scans while it is still -1.
		m_freeClusters = -1;

		m_bitmapBuffer = new byte[m_bytesPerCluster];	// ローカルバッファ確保
		m_bitmapZero = new byte[m_bytesPerCluster];	// ローカルバッファ確保
		ByteArray.memclr(m_bitmapZero);
		m_bitmapAllOne = new byte[m_bytesPerCluster];	// ローカルバッファ確保
		ByteArray.memset(m_bitmapAllOne, (byte)0xFF);

		// MFTレコードサイズ
		if (m_clustersPerFileRecordSegment > 128)
			m_fileRecordSize = 1 << (128 - (m_clustersPerFileRecordSegment & 127));
		else
			m_fileRecordSize = m_bytesPerCluster * m_clustersPerFileRecordSegment;

		// MFTレコードのセクタ数
		m_sectorsPerFileRecord = m_fileRecordSize / m_bytesPerSector;

		// INDEX_ALLOCATIONのレコード(INDX)サイズ
		if (m_clustersPerIndexBuffer > 128)
			m_indexBufferSize = 1 << (128 - (m_clustersPerIndexBuffer & 127));
		else
			m_indexBufferSize = m_bytesPerCluster * m_clustersPerIndexBuffer;

		// INDXレコードのセクタ数
		m_sectorsPerIndexBuffer = m_indexBufferSize / m_bytesPerSector;

		// レコードナンバー0はbootstrapを使うのに対し、MFTのLCNを直接指定
		m_mftRuns = new NtfsDataRun[]{new NtfsDataRun(m_lcnOfSMFT, m_sectorsPerCluster > m_sectorsPerFileRecord ? 1 : m_sectorsPerFileRecord / m_sectorsPerCluster)};

		// レコードナンバーNTFS_INODE_MFTイノード($MFT)のDATA属性(0x80)からDataRun抽出
		NtfsFileRecord mftRecord = new NtfsFileRecord(this, NTFS_INODE_MFT);
		NtfsAttribute mftAttribute = mftRecord.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_DATA);

		// Replaces the single run built from the boot sector, so later readFileRecord calls follow
		// the run list stored in the MFT record itself.
		m_mftRuns = ((null!=mftAttribute) ? mftAttribute.getDataRunList() : null);

		if (null == m_mftRuns) {
			close();
			status.setStatus(ScsiFsStatus.FS_STATUS_ERROR);
			return status;
		}

		// レコードナンバーNTFS_INODE_Bitmapイノード($Bitmap)のDATA属性(0x80)からDataRun抽出
		NtfsFileRecord bitmapRecord = new NtfsFileRecord(this, NTFS_INODE_Bitmap);
		NtfsAttribute bitmapAttribute = bitmapRecord.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_DATA);

		// readBitmapCluster walks this list; init fails without it.
		m_bitmapRuns = ((null!=bitmapAttribute) ? bitmapAttribute.getDataRunList() : null);
		if (null == m_bitmapRuns) {
			close();
			status.setStatus(ScsiFsStatus.FS_STATUS_ERROR);
			return status;
		}

		// FREECLUSTER数を調べるのは劇重なので状態を見てバックグランドで調査する
		m_scanSemaphore = new Semaphore(1);

		// The semaphore created above must exist before this thread starts, so that a
		// getFreeClusters call during the scan waits for it instead of starting a second count.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				scanFreeClusters();
			}
		});
		thread.start();

		// ルートディレクトリを確保
		m_root = new NtfsDirectory(this, null);
		NtfsDirEntryInfo info = new NtfsDirEntryInfo();
		info.m_fileRecordNumber = NTFS_INODE_Dot;

		// Record NTFS_INODE_Dot is opened as the root; init returns the status of that open.
		return m_root.open(info);
	}

	private NtfsDirectory m_root;

	/**
	 * ルートディレクトリ取得
	 * @return    ルートNtfsDirectory
	 * */
	@Override
	public NtfsDirectory getRootDirectory() {
		return m_root;
	}


	/**
	 * 空きクラスタ数取得
	 * @return ScsiFsStatus
	 * */
	@Override
	public ScsiFsStatus getFreeClusters(boolean waitScanning) {
		if (m_freeClusters == -1) {
			scanFreeClusters();
		}
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		status.setReturnValue(m_freeClusters);
		return status;
	}


	/**
	 * 総クラスタ数取得
	 * @return ScsiFsStatus
	 * */
	@Override
	public ScsiFsStatus getTotalClusters() {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		status.setReturnValue(m_totalClusters);
		return status;
	}


	/**
	 * Flush処理
	 * @return ScsiFsStatus
	 * */
	@Override
	public ScsiFsStatus flush() {
		// NTFSは何もしない
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}


	/**
	 * index counts clusters of $Bitmap data, mapped through m_bitmapRuns to an LCN and loaded into
	 * m_bitmapBuffer.
	 */
	private ScsiFsStatus readBitmapCluster(int index) {
		long offset = 0;
		boolean sparse = false;

		for (NtfsDataRun run : m_bitmapRuns) {
			if (index >= run.m_length) {
				offset = run.m_offset + run.m_length;
				index -= run.m_length;
				continue;
			}

			// A run with offset 0 is taken as sparse: the buffer is zero-filled, so its clusters
			// count as free.
			if (run.m_offset == 0) {
				sparse = true;
				offset += index;
			} else {
				offset = run.m_offset + index;
			}

			break;
		}

		if (sparse) {
			ByteArray.memclr(m_bitmapBuffer);
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		} else
			return readCluster(offset, m_bitmapBuffer);
	}


	private ScsiFsStatus scanFreeClusters() {
		ScsiFsStatus status;

		try {
			// When another scan holds the permit, wait for it to end and return; its result is
			// already in m_freeClusters.
			if (0 == m_scanSemaphore.availablePermits()) {
				// スキャン中なら完了を待つ
				m_scanSemaphore.acquire();
				m_scanSemaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			} else {
				// Device priority is taken before the permit and released after it on each normal
				// exit.
				m_dev.acquirePriority();
				m_scanSemaphore.acquire();
			}
			status = null;

			int freeClusters = 0;
			int lastIndexOfBitmapCluster = -1;

			for (int i = 0; i < m_totalClusters; ) {
				if (isCanceled()) {
					clearCanceled();
					// A canceled scan stores 0, not -1, so later getFreeClusters calls return 0
					// without rescanning.
					m_freeClusters = 0;
					m_scanSemaphore.release();
					m_dev.releasePriority();
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
				}
				int indexOfBitmapCluster = (i + 7) / 8 / m_bytesPerCluster;
				// When the bitmap cluster for i is already loaded, bits are tested one at a time;
				// a clear bit is a free cluster.
				if (lastIndexOfBitmapCluster == indexOfBitmapCluster) {
					int bit = 1 << (i % 8);
					int bytePosition = i / 8 % m_bytesPerCluster;
					if ((m_bitmapBuffer[bytePosition] & bit) == 0)
						freeClusters++;
					i++;
					continue;
				}
				if (!(status = readBitmapCluster(indexOfBitmapCluster)).isSuccess())
					break;

				// Whole bitmap bytes still to count, capped at one cluster: 100000 clusters left
				// with 4096-byte clusters gives 12500, capped to 4096 bytes, i.e. 32768 clusters
				// per read.
				int bytes = (int)((m_totalClusters - i) / 8);
				if (bytes > m_bytesPerCluster)
					bytes = m_bytesPerCluster;

				// Shortcuts: an all-ones buffer adds nothing, an all-zero one adds bytes * 8.
				if (!Arrays.equals(m_bitmapBuffer, m_bitmapAllOne)) {
					if (!Arrays.equals(m_bitmapBuffer, m_bitmapZero)) {
						for (int j = 0; j < bytes; j++) {
							// bitcnt gives the zero bits of a byte, e.g. 0x0F adds 4 free
							// clusters.
							freeClusters += bitcnt[m_bitmapBuffer[j] & 0xff];
						}
					} else
						freeClusters += bytes * 8;
				}

				i += bytes * 8;
				lastIndexOfBitmapCluster = indexOfBitmapCluster;
			}

			m_freeClusters = freeClusters;
			m_scanSemaphore.release();
			m_dev.releasePriority();
		} catch (InterruptedException e) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
			e.printStackTrace();
		}

		return status;
	}


	private Semaphore m_scanSemaphore;

	private NtfsDataRun[] m_mftRuns;
	private NtfsDataRun[] m_bitmapRuns;

	static final int NTFS_INODE_MFT =  0;		// MFT
	static final int NTFS_INODE_MFTMirr =  1;	// MFTミラー,過去のもの,MFTと異なる場合があり
	static final int NTFS_INODE_LogFile =  2;	// ジャーナル
	static final int NTFS_INODE_Volume =  3;	// ボリューム
	static final int NTFS_INODE_AttrDef =  4;	// $AttrDef
	static final int NTFS_INODE_Dot =  5;		// .
	static final int NTFS_INODE_Bitmap =  6;	// ビットマップ
	static final int NTFS_INODE_Boot =  7;		// ブートセクタ
	static final int NTFS_INODE_BadClus =  8;	// 不良クラスタ
	static final int NTFS_INODE_Quota =  9;		// クォータ
	static final int NTFS_INODE_Secure =  0;	// セキュリティ
	static final int NTFS_INODE_UpCase = 10;	// 大文字を特殊変換するためのcase table
	static final int NTFS_INODE_Extend = 11;
	static final int NTFS_INODE_FileDir = 12;


	@Override
	public boolean isWP() { return true; }
}
