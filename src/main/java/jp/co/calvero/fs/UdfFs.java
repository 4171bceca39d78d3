/*
 * Detects a UDF volume on a SCSI disk and finds its root directory so init can open it.
 * findUdfRootDirectory scans the volume recognition area for NSR02 or NSR03 and reads the anchor
 * pointer at sector 256. It then walks the main volume descriptor sequence for the partition and
 * logical volume descriptors, and reads the metadata file entry when a metadata partition map
 * exists. Last, it reads the file set descriptor naming the root extent. getLBA turns a partition
 * reference and logical block into a disk sector, and the search itself depends on it.
 */
package jp.co.calvero.fs;

public class UdfFs extends ScsiFs
{
	/**
	 * Most sectors per readSector call, and the size in sectors of the shared read buffer.
	 */
	static final int MAX_BLOCK_COUNT = 32;
	
	// ディスクイメージ用の疑似パーティション参照番号（論理ブロック番号をそのまま LBA とする）
	static final int VIRTUAL_PART_NUM_FOR_DISC_IMAGE = -2;

	static final long VOLUME_RECOGNITION_AREA_BYTE_OFFSET = 32768; // VRA開始オフセット位置
	static final long ANCHOR_VOLUME_LBA = 256; // Anchor Volume Descriptor Pointer (tag: 2) の LBA

	// パーティション開始LBA
	private long m_partitionLBA;
	
	private int m_partitionNumber;
	private int m_partitionRefNumber;
	private int m_metadataPartRefNumber;
	private UdfAllocDesc[] m_metadataFileAllocDescList;
	private int m_rootDirExtPartRefNumber;
	private long m_rootDirExtLocation;
	private int m_rootDirExtLength;

	// ボリューム（パーティション）のクラスタ数
	private long m_totalClusters;

	// ボリュームの未使用クラスタ数
	private long m_freeClusters;

	// ボリューム（パーティション）の用意されているクラスタサイズバイト数
	private int m_bytesPerCluster;

	// ルートディレクトリ
	private UdfDirectory m_root;

	public UdfFs(ScsiDisk disk, long startLba) {
		super(disk, startLba);
	}
	
	// 初期化処理
	@Override
	public ScsiFsStatus init() {
		
		m_FsMode = FSMODE_UNKNOWN;

		// セクタサイズ
		m_bytesPerCluster = getSectorSize();

		// ディスク容量（セクタ数）
		m_totalClusters = 0;
		// Nothing in this class changes it afterwards, so getFreeClusters reports 0.
		m_freeClusters = 0;
		
		// ルート探索
		boolean bFound = findUdfRootDirectory();
		if (!bFound) {
			// UDF root directory not found.
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		}

		m_FsMode = FSMODE_UDF;
		
		// ルート(トップ)ディレクトリの読み込みと、関連情報の設定
		m_root = new UdfDirectory(this, null);

		UdfDirEntryInfo rootDirInfo = new UdfDirEntryInfo();
		rootDirInfo.m_ExtPartRefNumber = m_rootDirExtPartRefNumber;
		rootDirInfo.m_ExtLocation = m_rootDirExtLocation;
		rootDirInfo.m_ExtLength = m_rootDirExtLength;
		
		ScsiFsStatus status = m_root.open(rootDirInfo);
		return status;
	}

	// FS リソース解放
	@Override
	public void close() {
		super.close();
	}

	@Override
	public ScsiFsStatus flush() {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}
	
	// ルートディレクトリを指すディレクトリインスタンスを取得
	@Override
	public UdfDirectory getRootDirectory() {
		return m_root;
	}
	
	@Override
	public int getClusterSize() {
		return m_bytesPerCluster;
	}

	@Override
	public ScsiFsStatus getFreeClusters(boolean bForce) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		// Both counts are values stored during init, not queried from the disk.
		status.setReturnValue(m_freeClusters);
		return status;
	}

	@Override
	public ScsiFsStatus getTotalClusters() {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		status.setReturnValue(m_totalClusters);
		return status;
	}

	/**
	 * Returns -1 for an unknown reference or a block past the metadata extents. For the main
	 * partition the block is an offset from the partition start. For the metadata partition it
	 * walks the metadata file's extents, subtracting each m_Length until the block falls inside
	 * one: with lengths 100 and 50, block 120 maps to partition start + second location + 20.
	 */
	public long getLBA(int partRef, long logicalBlockNumber) {
		if (partRef == m_partitionRefNumber) {
			return m_partitionLBA + logicalBlockNumber;
		} else if (partRef == m_metadataPartRefNumber) {
			for (UdfAllocDesc allocDesc: m_metadataFileAllocDescList) {
				final long to = allocDesc.m_Location;
				final int length = allocDesc.m_Length;
				// An extent with a nonzero start offset, as getAllocDescList makes for inline
				// data, ends the walk and gives -1.
				if (allocDesc.m_StartOffset != 0) {
					break;
				}
				if (length > logicalBlockNumber) {
					return m_partitionLBA + to + logicalBlockNumber;
				}
				logicalBlockNumber -= length;
			}
		} else if (partRef == VIRTUAL_PART_NUM_FOR_DISC_IMAGE) {
			return logicalBlockNumber;
		}
		return -1;
	}

	// UDF ルートディレクトリ検索
	//
	private boolean findUdfRootDirectory() {

		// One buffer is reused for every read below, so each descriptor must be used before the
		// next readSector overwrites it.
		byte[] base = new byte[getSectorSize() * MAX_BLOCK_COUNT];
		
		// ボリューム認識領域アクセス
		final int plugBlockSectorSize = getSectorSize();

		// ボリューム認識領域開始LBA
		final long vraSectorLBA = VOLUME_RECOGNITION_AREA_BYTE_OFFSET / plugBlockSectorSize;
		// 検索サイズ（セクタ数）
		final int vraSectorCount = (int)(ANCHOR_VOLUME_LBA - vraSectorLBA);
		
		// ボリューム認識領域に NSR02/NSR03 が存在すれば ECMA-167 であり、UDF

		boolean bFound = false;
		// 検索サイズ（セクタ数）で検索
		for (int sectors = 0; sectors < vraSectorCount && !bFound; sectors += MAX_BLOCK_COUNT) {
			// アクセス単位に分割して実行
			int remains = vraSectorCount - sectors;    // 検索セクタ数
			// With 2048-byte sectors the scan starts at sector 16 and covers the 240 sectors
			// before the anchor at 256: seven full chunks of 32, then 16.
			int blocksectors    = MAX_BLOCK_COUNT;  // 単位後分セクタ数
			if (remains < blocksectors) {
				blocksectors = remains; // 最後尾の不足分処理
			}
			ScsiFsStatus status = readSector(vraSectorLBA + sectors, blocksectors, base);
			if (!status.isSuccess()) {
				break;
			}
			// 検索単位
			int b;
			for (b = 0; b < blocksectors; b++) {
				// Each volume structure descriptor has its identifier at byte 1 of its sector.
				// TEA01 ends only the current chunk; the outer loop still reads the next one.
				if (ByteArray.memcmp(base, 1 + plugBlockSectorSize * b, "TEA01", 5) == 0) {
					break; // TEAを検出したら、この読み込み単位の検索を終える
				}
				// "NSR0"検索(NSR02/NSR03)
				if (ByteArray.memcmp(base, 1 + plugBlockSectorSize * b, "NSR02", 5) == 0
				||  ByteArray.memcmp(base, 1 + plugBlockSectorSize * b, "NSR03", 5) == 0) {
					bFound = true;
					break;
				}
			}
			if (bFound) {
				break;
			}
		}
		if (bFound == false) {
			// ECMA-167 ではなく UDFボリュームではない
			return false;
		}
		
		// アンカーボリュームディスクリプタポインタを読み込む
		ScsiFsStatus anchorStatus = readSector(ANCHOR_VOLUME_LBA, 1, base);
		if (!anchorStatus.isSuccess()) {
			return false;
		}
		UdfDescriptor anchorDesc = new UdfDescriptor(base);
		if (anchorDesc.getTagID() != UdfDescriptor.TAGID_ANCHOR_VOLUME_DESC_PTR) {
			return false;
		}

		// MainVolumeDescriptor ExtentLocation
		final long mainVolExtLocation = anchorDesc.getMainVolumeExtLocation();
		// MainVolumeDescriptor ExtentLength
		final int mainVolExtLength = anchorDesc.getMainVolumeExtLength();
		if (mainVolExtLength == 0) {
			return false;
		}

		// メインボリュームディスクリプタシーケンスのセクタ数
		final int readSectors = (mainVolExtLength + plugBlockSectorSize - 1) / plugBlockSectorSize;

		long partitionLBA = 0;
		long fsdExtLocation = 0;
		int fsdExtLength = 0;
		// ディスク上の論理ブロックサイズ
		int logicalBlockSize = 0;
		int partitionLength = 0;
		int partitionNumber = -1;
		int partitionRefNumber = -1;
		boolean bMetadataPartition = false;
		int metadataFileLocation = 0;
		int fsdExtPartRefNumber = 0;
		int metadataPartRefNumber = -1;

		// ブロック単位で検索
		for (int blocks = 0; blocks < readSectors; blocks += MAX_BLOCK_COUNT) {
			// アクセス単位に分割して実行
			int currentBlockSetSectors;
			// readSectors rounds the extent length up, e.g. 2049 bytes at 2048 per sector is 2
			// sectors; each read covers at most 32 of them.
			final int remains = readSectors - blocks;    // 検索セクタ数
			if (remains < MAX_BLOCK_COUNT) {
				currentBlockSetSectors = remains;
			} else {
				currentBlockSetSectors = MAX_BLOCK_COUNT;
			}
			ScsiFsStatus status = readSector(mainVolExtLocation + blocks, currentBlockSetSectors, base);
			if (!status.isSuccess()) {
				break;
			}
			
			// Each sector is treated as one descriptor, and desc advances a whole sector per step.
			// A terminating descriptor ends only the current chunk.
			UdfDescriptor desc = new UdfDescriptor(base);
			for (int sectors = 0; sectors < currentBlockSetSectors; ++sectors) {
				final int TagID = desc.getTagID();
				if (TagID == UdfDescriptor.TAGID_TERMINATING_DESC) {
					// ターミネートディスクリプタだったら終了
					break;
				}
				switch(TagID) {
				case UdfDescriptor.TAGID_PARTITION_DESC:
					// Only the first allocated partition descriptor is kept; once partitionLength
					// is nonzero, later ones are ignored.
					if (partitionLength == 0
					&& (desc.getPartitionFlags() & UdfDescriptor.PARTITION_FLAG_ALLOCATED) != 0) {
						partitionNumber = desc.getPartitionNumber();
						partitionLBA = desc.getPartitionLBA();
						partitionLength = desc.getPartitionLength();
					}
					break;
				case UdfDescriptor.TAGID_LOGICAL_VOLUME_DESC:
				{
					logicalBlockSize = desc.getLogicalBlockSize();
					fsdExtPartRefNumber = desc.getFSDExtPartRefNumber();
					fsdExtLocation = desc.getFSDExtLocation();
					fsdExtLength = desc.getFSDExtLength();
					// パーティションマップを調べる
					final int numOfPartitionMaps = desc.getNumOfPartitionMaps();
					// Partition maps follow the logical volume descriptor in the same buffer, and
					// each is stepped over by its own length. A map's index in this list is the
					// partition reference number that extents use.
					UdfPartitionMap map = new UdfPartitionMap(base, desc.getPartMapOffset());
					for (int mapIndex = 0; mapIndex < numOfPartitionMaps; mapIndex++) {
						final int mapType = map.getPartitionMapType();
						if (mapType == UdfPartitionMap.PART_MAP_TYPE_1) {
							partitionRefNumber = mapIndex;
						} else if (mapType == UdfPartitionMap.PART_MAP_TYPE_2 && map.getPartitionMapLength() == 64
						&& ByteArray.memcmp(base, map.getType2PartitionTypeIDOffset() + 1, "*UDF Metadata Partition", 23) == 0) {
							metadataFileLocation = map.getType2MetadataFileLocation();
							metadataPartRefNumber = mapIndex;
							bMetadataPartition = true;
						}
						map.toward(map.getPartitionMapLength());
					}
					break;
				}
				}
				desc.toward(plugBlockSectorSize);
			}
		}
		// ブロックセクタサイズが、ディスクのそれと合っているかチェック
		if (logicalBlockSize != plugBlockSectorSize) {
			return false;
		}

		if (partitionLength == 0 && fsdExtLength == 0) {
			return false;
		}

		m_partitionLBA = partitionLBA;
		m_partitionNumber = partitionNumber;
		m_partitionRefNumber = partitionRefNumber;
		
		//----------------------------------------------------------------------------------------------
		// ルートディレクトリ取得
		//----------------------------------------------------------------------------------------------
		
		// メタデータファイルのファイルエントリを読み込む
		if (bMetadataPartition) {
			// The metadata file entry lies at metadataFileLocation inside the partition. It is
			// accepted only as the main metadata file, and its extents then drive getLBA for the
			// metadata reference.
			long mpLocation = metadataFileLocation;
			ScsiFsStatus status = readSector(partitionLBA + mpLocation, 1, base);
			if (status.isSuccess()) {
				UdfFileEntry fileEntry = new UdfFileEntry(base);
				fileEntry.setFileEntryLocation(mpLocation);
				final int TagID = fileEntry.getTagID();
				if (TagID == UdfDescriptor.TAGID_EX_FILE_ENTRY || TagID == UdfDescriptor.TAGID_FILE_ENTRY) {
					int FileType = fileEntry.getICBTagFileType();
					if(FileType == UdfFileEntry.FILE_TYPE_METADATA_FILE_MAIN) {
						m_metadataPartRefNumber = metadataPartRefNumber;
						m_metadataFileAllocDescList = fileEntry.getAllocDescList();
					}
				}
			}
		}
		
		long fsdLBA = getLBA(fsdExtPartRefNumber, fsdExtLocation);
		
		if (fsdLBA == -1) {
			return false;
		}

		final int readSectorFSD = (fsdExtLength + logicalBlockSize - 1) / logicalBlockSize;

		int rootDirExtPartRefNumber = 0;
		long rootDirExtLocation = 0;
		int rootDirExtLength = 0;

		for (int sectors = 0; sectors < readSectorFSD; sectors += MAX_BLOCK_COUNT) {
			// アクセス単位に分割して実行
			int remains = readSectorFSD - sectors;              // 検索セクタ数
			final int blocksectors = (remains < MAX_BLOCK_COUNT)? remains : MAX_BLOCK_COUNT;
			ScsiFsStatus status = readSector(fsdLBA + sectors, blocksectors, base);
			if (!status.isSuccess()) {
				break;
			}
			UdfDescriptor desc = new UdfDescriptor(base);
			for (int b = 0; b < blocksectors; ++b) {
				final int TagID = desc.getTagID();
				if (TagID == UdfDescriptor.TAGID_TERMINATING_DESC) {
					break;
				}
				// The first file set descriptor found gives the root extent; its nonzero length
				// then ends the outer loop too.
				if (TagID == UdfDescriptor.TAGID_FILE_SET_DESC) {
					rootDirExtPartRefNumber	= desc.getRootDirPartRefNumber();
					rootDirExtLocation		= desc.getRootDirExtLocation();
					rootDirExtLength		= desc.getRootDirExtLength();
					break;
				}
				desc.toward(logicalBlockSize);
			}
			if (rootDirExtLength != 0) {
				break;
			}
		}

		if (rootDirExtLength == 0) {
			return false;
		}

		m_rootDirExtPartRefNumber = rootDirExtPartRefNumber;
		m_rootDirExtLocation = rootDirExtLocation;
		m_rootDirExtLength = rootDirExtLength;
		m_totalClusters = partitionLength;
		
		return true;
	}

	/**
	 * Check if file system is write-protected
	 */
	public boolean isWP() {
		// The volume is always reported as write-protected.
		return true;
	}

}
