/*
 * Mounts a FAT12, FAT16 or FAT32 volume on a SCSI disk and provides cluster I/O, FAT chain lookup
 * and update, and cluster allocation for the directory and file code. Data clusters pass through a
 * one-cluster write-back cache (m_cache), so writeCluster defers the disk write until another
 * cluster is written or flush runs. FAT entries are edited in m_FatBuffer, which holds the one or
 * three sectors containing the current entry; dirty sectors move into a 32 KB staging cache and
 * reach every FAT copy only when that cache is evicted or flushed. Free clusters come from a list
 * refilled by scanFreeClusters, which init starts on a background thread and which m_scanSemaphore
 * serializes with allocation and freeing. init must succeed before any other method is used,
 * because it sizes the buffers and creates the semaphores.
 */
package jp.co.calvero.fs;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class FatFs extends ScsiFs {
	/**
	 * Lowest data cluster number. Cluster N starts at sector (N - 2) * SectorsPerCluster +
	 * ClusterStartLba, so with 4 sectors per cluster and a start of 33, cluster 5 starts at sector
	 * 45.
	 */
	final static int CLUSTER_NUMBER_START = 2;
	final static int	CLUSTER_NUMBER_END = 0xFFFFFFF;	// EOF
	final static int	CLUSTER_NUMBER_MAX =	0xFFFFFF6;
	/**
	 * Returned by getNextClusterNumber when the FAT read fails; FAT12 and FAT16 bad markers are
	 * also widened to this value.
	 */
	final static int	CLUSTER_NUMBER_BAD = 0xFFFFFF7;

	//bpb
	private int m_bpb_BytesPerSector;
	private int m_bpb_SectorsPerCluster;
	private int m_bpb_ReservedSectors;
	private int m_bpb_SectorsPerFat;
	private int m_bpb_FatCopies;
	private int m_bpb_RootDirEntries;
	private int m_bpb_TotalSectors;
	private int m_bpb_HiddenSectors;
	private int m_bpb_RootDirCluster;
	/**
	 * First sector of the data region, counted from the start of the partition: reserved sectors,
	 * then all FAT copies, then the fixed FAT12/16 root directory.
	 */
	private long m_bpb_ClusterStartLba;

	//private
	private long m_RootDirLBA;
	private FatDirectory m_dirRoot;
	/**
	 * In-memory copy of the fixed FAT12/16 root directory region; it is sized in init only when
	 * the volume is not FAT32.
	 */
	private byte[] m_RootDirBuffer;
	private int m_TotalClusters;
	/**
	 * Running free-cluster count: allocation decrements it, freeing increments it, and a forced
	 * scan resets it. A value of 0 makes the next allocation or query force a full recount.
	 */
	private int m_FreeClusters;
	/**
	 * Count last written to FSInfo; flush saves FSInfo only when m_FreeClusters differs from it.
	 */
	private int m_FreeClustersOrg;
	/**
	 * Holds the FAT sectors containing the entry last looked up. It is one sector for FAT16/32 and
	 * three for FAT12. m_FatBufferLba gives their absolute sector (0 means empty), and
	 * m_FatBufferCnt gives how many sectors are valid.
	 */
	private byte[] m_FatBuffer;
	private int m_FatBufferCnt;
	private long m_FatBufferLba;
	/**
	 * Set by setClusterNumberInFat. While true, the buffer must be moved into m_fatCache before it
	 * can be reused.
	 */
	private boolean m_IsDirtyFatBuffer;
	/**
	 * Staging area for modified FAT sectors. It holds m_fatCacheContinual sectors starting at
	 * m_fatCacheLba (0 means empty), with room for m_fatCacheCnt sectors. Its contents exist only
	 * in memory until writeBackFatCache copies them to each FAT.
	 */
	private byte[] m_fatCache;
	private int m_fatCacheCnt;
	private long m_fatCacheLba;
	/**
	 * Guards m_FatBuffer and m_fatCache across readFatSector, flush and the write-back callers.
	 */
	private Semaphore m_fatCacheSemaphore;
	private int m_fatCacheContinual;
	/**
	 * Single permit held while a free-cluster scan runs; other callers wait by acquiring and
	 * immediately releasing it.
	 */
	private Semaphore m_scanSemaphore;

	//FAT32 only
	private int m_bpb_FsInfoSector;
	private int m_bpb_BackupBootSector;

	//cluster cache
	private int m_cacheClus;
	/**
	 * Holds the one cluster whose write is deferred, identified by m_cacheClus. A value of -1
	 * means nothing is pending.
	 */
	private byte[] m_cache;
	private Semaphore m_cacheSemaphore;

	static boolean	disp_on;

	/**
	 * Capacity of the free-cluster list filled by each scan; a slot holding 0 is empty.
	 */
	final int	FREE_CLUSTER_NUMBERS_MAX = 1024;
	/**
	 * FAT12 loads three sectors at a time. Each pair of 12-bit entries fills 3 bytes, and 3 *
	 * BytesPerSector is a multiple of 3, so no pair is split across a load.
	 */
	final int FAT12_BUFFER_MAX = (3);
	final int FAT16_BUFFER_MAX = (1);
	final int FAT32_BUFFER_MAX = (1);
	private int[] m_FreeClusterNumbers = new int[FREE_CLUSTER_NUMBERS_MAX];
	/**
	 * Position, relative to cluster 2, where the next scan resumes. It wraps to 0 at
	 * m_TotalClusters so later scans continue past clusters already handed out.
	 */
	private int m_FreeScan = 0;

	public FatFs(ScsiDisk dev, long baseLba) {
		super(dev, baseLba);
	}

	@Override
	public FatDirectory getRootDirectory() {
		return m_dirRoot;
	}

	public long getRootDirEntryLBA() {
		return m_RootDirLBA;
	}

	public int getRootDirEntries() {
		return m_bpb_RootDirEntries;
	}

	/**
	 * Returns the pending cached copy when it is the requested cluster. Otherwise it reads from
	 * disk, because only a cluster that differs from m_cacheClus is guaranteed to be current on
	 * disk.
	 */
	public ScsiFsStatus readCluster(int cluster, BytePtr buffer) {
		ScsiFsStatus status;
		try {
			m_cacheSemaphore.acquire();
			if (cluster == m_cacheClus) {
				ByteArray.memcpy(buffer,m_cache,m_bpb_BytesPerSector * m_bpb_SectorsPerCluster);
				status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			}else{
				status = readSector((cluster - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba, m_bpb_SectorsPerCluster, buffer);
			}
			m_cacheSemaphore.release();
		} catch (InterruptedException e) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			e.printStackTrace();
		}
		return status;
	}

	public ScsiFsStatus readCluster(int cluster, byte[] buffer) {
		return readCluster(cluster, new BytePtr(buffer, 0));
	}

	/**
	 * Reads cnt consecutive clusters with one disk command, then overlays the cached cluster if it
	 * falls in the range, so a deferred write is not hidden by stale disk data.
	 */
	public ScsiFsStatus readCluster(int cluster, int cnt, BytePtr buffer) {
		ScsiFsStatus status;
		try {
			m_cacheSemaphore.acquire();
			status = readSector((cluster - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba, m_bpb_SectorsPerCluster * cnt, buffer);
			// 書き込みを保留しているクラスタはキャッシュの内容を返す
			if(status.isSuccess() && cluster <= m_cacheClus && cluster + cnt > m_cacheClus && m_cacheClus != -1){
				// Example: reading clusters 10 through 13 while cluster 12 is cached copies the
				// cache to byte offset (12 - 10) * clusterSize in the caller's buffer.
				ByteArray.memcpy(buffer.m_base, buffer.m_ofs + (m_cacheClus - cluster) * getClusterSize(), m_cache, 0, getClusterSize());
			}
			m_cacheSemaphore.release();
		} catch (InterruptedException e) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Defers the write by storing the data in m_cache. The previously cached cluster, if it is a
	 * different one, is written to disk first. If that write fails, the old data stays cached and
	 * the new data is not taken.
	 */
	public ScsiFsStatus writeCluster(int cluster, BytePtr buffer) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		try {
			m_cacheSemaphore.acquire();
			if ((cluster != m_cacheClus) && (m_cacheClus != -1)) {
				status = writeSector((m_cacheClus - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba, m_bpb_SectorsPerCluster, m_cache);
			}
			if(status.isSuccess()){
				m_cacheClus = cluster;
				ByteArray.memcpy(m_cache,buffer,m_bpb_BytesPerSector * m_bpb_SectorsPerCluster);
			}
			setWA();
			m_cacheSemaphore.release();
		} catch (InterruptedException e) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
			e.printStackTrace();
		}
		return status;
	}

	public ScsiFsStatus writeCluster(int cluster, byte[] buffer) {
		return writeCluster(cluster, new BytePtr(buffer, 0));
	}

	public ScsiFsStatus writeCluster(int cluster, int cnt, BytePtr buffer) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		try {
			m_cacheSemaphore.acquire();
			// When the cached cluster lies inside the range, it is written out and invalidated
			// before the bulk write, so the caller's newer data lands last and is not later
			// overwritten by the stale cache.
			if(cluster <= m_cacheClus && cluster + cnt > m_cacheClus && m_cacheClus != -1){
				status = writeSector((m_cacheClus - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba, m_bpb_SectorsPerCluster, m_cache);
				m_cacheClus = -1;
			}
			if(status.isSuccess()){
				status = writeSector((cluster - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba, m_bpb_SectorsPerCluster * cnt, buffer);
			}
			setWA();
			m_cacheSemaphore.release();
		} catch (InterruptedException e) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Compares as unsigned, so negative values and the widened end and bad markers fail. Valid
	 * numbers run from 2 to TotalClusters + 1; with 100 clusters, 2 through 101 are valid.
	 */
	public boolean isValidClusterNumber(int clusterNumber) {
		return ((long)clusterNumber & 0xFFFFFFFFL) >= 2 && ((long)clusterNumber & 0xFFFFFFFFL) < (0xFFFFFFFFL & (m_TotalClusters + 2L));
	}

	/**
	 *
	 * @return bytes per cluser
	 */
	@Override
	public int getClusterSize() {
		return m_bpb_SectorsPerCluster * m_bpb_BytesPerSector;
	}

	/**
	 * Loads the FAT sectors containing the entry for cluster into m_FatBuffer. It gets them from
	 * the buffer itself, from the staging cache, or from disk, in that order of preference.
	 */
	private ScsiFsStatus readFatSector(int cluster) {
		int cnt = 1;
		long lba = 0;
		long	fat_idx;

		// FAT12 example with 512-byte sectors: cluster 5 has its entry at byte 5 / 2 * 3 = 6, so
		// it lies in block 6 / 1536 = 0, and the load covers FAT sectors 0 through 2.
		if (isFAT12()) {
			/* calculate fat offset from clustor */
			fat_idx = (cluster / 2 * 3) / (m_bpb_BytesPerSector * FAT12_BUFFER_MAX);
			/* calculate buffer data size */
			cnt = FAT12_BUFFER_MAX;

			lba = fat_idx * FAT12_BUFFER_MAX;
		} else if (isFAT16()){
			/* calculate fat offset from clustor */
			fat_idx = (cluster * 2) / (m_bpb_BytesPerSector * FAT16_BUFFER_MAX);
			/* calculate buffer data size */
			cnt = FAT16_BUFFER_MAX;

			// FAT16 example: cluster 300 sits at byte 600, which is in FAT sector 1.
			lba = fat_idx * FAT16_BUFFER_MAX;
		} else if (isFAT32()){
			/* calculate fat offset from clustor */
			fat_idx = (cluster * 4) / (m_bpb_BytesPerSector * FAT32_BUFFER_MAX);
			/* calculate buffer data size */
			cnt = FAT32_BUFFER_MAX;

			lba = fat_idx * FAT32_BUFFER_MAX;
		} else {
			// Unknown mode yields a zero-length load at the start of the FAT.
			lba = 0;
			cnt = 0;
		}

		//clip max offset
		if ((lba + cnt) > m_bpb_SectorsPerFat) {
			// Trims a FAT12 load at the end of the FAT. With 7 sectors per FAT and a load starting
			// at sector 6, cnt drops from 3 to 1.
			cnt = m_bpb_SectorsPerFat - (int)lba;
		}

		// Turns the sector number within the FAT into a partition sector for the first FAT copy.
		// init rejects zero reserved sectors, so a real address is never 0, which keeps 0 free to
		// mean empty.
		lba += m_bpb_ReservedSectors;

		ScsiFsStatus status = null;
		try {
			m_fatCacheSemaphore.acquire();
			// The buffer already holds these sectors, so no I/O is done and pending edits are
			// kept.
			if (m_FatBufferLba == lba) {
				status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			}else{
				// The buffer is about to be replaced, so its pending edits are pushed into the
				// staging cache first.
				writeBackFatSector();
				// Still dirty only when the cache could not be written to disk; the buffer is kept
				// so those edits are not lost.
				if(m_IsDirtyFatBuffer){
					// FAT を書き戻せなかったのでバッファを入れ替えない
					status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
				}else if(m_fatCacheLba != 0 && lba >= m_fatCacheLba && lba + cnt <= m_fatCacheLba + m_fatCacheContinual){
					// Serves the load from the staging cache when it covers the whole range, so
					// entries changed but not yet written are seen.
					ByteArray.memcpy(m_FatBuffer,0,m_fatCache,(int)(lba - m_fatCacheLba) * m_bpb_BytesPerSector,m_bpb_BytesPerSector * cnt);
					m_IsDirtyFatBuffer = false;
					m_FatBufferLba = lba;
					m_FatBufferCnt = cnt;
					status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
				} else {
					// Tries each FAT copy in turn, moving one FAT length further each time, and
					// stops at the first successful read.
					for (int i=0; i<m_bpb_FatCopies; ++i) {
						status = readSector(lba, cnt, m_FatBuffer, 0, true);
						if (status.isSuccess()) {
							m_IsDirtyFatBuffer = false;
							m_FatBufferLba = lba;
							m_FatBufferCnt = cnt;
							break;
						}
						lba += m_bpb_SectorsPerFat;
					}
				}
			}
			m_fatCacheSemaphore.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}



		return status;
	}

	/**
	 * Moves the dirty buffer into m_fatCache. It overwrites sectors the cache already covers,
	 * appends directly after the run if room remains, or otherwise writes the cache to disk and
	 * restarts it with this buffer.
	 */
	private void writeBackFatSector(){
		if(! m_IsDirtyFatBuffer || m_FatBufferLba == 0) return;
		m_IsDirtyFatBuffer = false;
		int cnt = m_FatBufferCnt;
		long lba = m_FatBufferLba;
		if(m_fatCacheLba == 0){
			ByteArray.memcpy(m_fatCache,0,m_FatBuffer,0,m_bpb_BytesPerSector * cnt);
			m_fatCacheLba = lba;
			m_fatCacheContinual = cnt;
		}else if(lba >= m_fatCacheLba && lba + cnt <= m_fatCacheLba + m_fatCacheContinual){
			ByteArray.memcpy(m_fatCache,(int)(lba - m_fatCacheLba) * m_bpb_BytesPerSector,m_FatBuffer,0,m_bpb_BytesPerSector * cnt);
		}else if(m_fatCacheLba + m_fatCacheContinual == lba && m_fatCacheContinual + cnt <= m_fatCacheCnt){
			ByteArray.memcpy(m_fatCache,m_fatCacheContinual * m_bpb_BytesPerSector,m_FatBuffer,0,m_bpb_BytesPerSector * cnt);
			m_fatCacheContinual += cnt;
		}else{
			if(! writeBackFatCache().isSuccess()){
				m_IsDirtyFatBuffer = true;
				return;
			}
			ByteArray.memcpy(m_fatCache,0,m_FatBuffer,0,m_bpb_BytesPerSector * cnt);
			m_fatCacheLba = lba;
			m_fatCacheContinual = cnt;
		}
		setWA();
	}

	/**
	 * Writes the staged run to the same offset in every FAT copy, each copy SectorsPerFat further
	 * on, and empties the cache only after all copies succeed.
	 */
	private ScsiFsStatus writeBackFatCache(){
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		if(m_fatCacheLba == 0 || m_fatCacheContinual == 0) return status;
		long lba = m_fatCacheLba;
		int cnt = m_fatCacheContinual;
		for (int i=0; i<m_bpb_FatCopies; ++i) {
			status = writeSector(lba,cnt,m_fatCache,0,true);
			// 書けなかった場合はキャッシュを残す
			if(! status.isSuccess()) return status;
			lba += m_bpb_SectorsPerFat;
		}
		m_fatCacheLba = 0;
		m_fatCacheContinual = 0;
		return status;
	}

	/**
	 * From clustor, we search in FAT for the link clustor.
	 * @param clustor
	 * @return scsi status, we pass link clustor and fat as return value to scsi status
	 */
	public synchronized ScsiFsStatus getClusterNumberInFat(int clustor) {
		// Loads the entry's sectors and decodes the entry. Values below 2 come back as 0 (free).
		// FAT12 and FAT16 end and bad markers are widened to their 28-bit forms. FAT32 entries are
		// returned as stored.
		ScsiFsStatus status;
		/* read fat sector, we will find clustor inside this sectors */
		status = readFatSector(clustor);

		/* if failed, we return immeditaly */
		if (! status.isSuccess()) {
			return status;
		}

		int clustorInFat = 0;
		if (isFAT12()) {
			/* set fat offset from clustor */
			int fat_offset = (clustor / 2 * 3) % (m_bpb_BytesPerSector * FAT12_BUFFER_MAX);
			int clustorInFat12;
			// Even clusters use byte offset plus the low nibble of the next byte. Odd clusters use
			// the high nibble of offset + 1 plus byte offset + 2 shifted left by 4. For cluster 5
			// (offset 6), that is byte 7 high nibble and byte 8.
			if ((clustor & 1) == 0) {
				clustorInFat12 = (0xFF & (int)m_FatBuffer[fat_offset++]);
				clustorInFat12 |= ((0xFF & (int)m_FatBuffer[fat_offset]) << 8);
			} else {
				clustorInFat12 = ((0xFF & (int)m_FatBuffer[fat_offset + 1]) >> 4) & 0xF;
				clustorInFat12 |= ((0xFF & (int)m_FatBuffer[fat_offset + 2]) << 4);
			}

			clustorInFat12 &= 0xFFF;
			//clip when it is less than Link clustor starts or Link clustor area
			if (clustorInFat12 < CLUSTER_NUMBER_START) {
				clustorInFat = 0;
			} else if (clustorInFat12 <= 0xFF6) {
				clustorInFat12 &= 0xFFFFFF;
				clustorInFat = clustorInFat12;
			} else {
				 // Widens FAT12 markers: 0xFFF becomes 0xFFFFFFF (CLUSTER_NUMBER_END) and 0xFF7
				 // becomes 0xFFFFFF7 (CLUSTER_NUMBER_BAD).
				 clustorInFat12 |= 0xFFFFF00;
				 clustorInFat12 |= 0x000000F0;
				 clustorInFat = clustorInFat12;
			}
		} else if (isFAT16()) {
			/* set fat offset from clustor */
			int fat_offset = (clustor * 2) % (m_bpb_BytesPerSector * FAT16_BUFFER_MAX);

			/* read FAT16 size clustor from fat offset */
			clustorInFat = Endian.getWordAsLE(m_FatBuffer, fat_offset);
			//clip when it is less than Link clustor starts or Link clustor area
			if (clustorInFat < CLUSTER_NUMBER_START) {
				clustorInFat = 0;
			} else if (clustorInFat > 0xFFF6) {
				// Widens FAT16 markers the same way: 0xFFFF becomes 0xFFFFFFF and 0xFFF7 becomes
				// 0xFFFFFF7.
				clustorInFat |= 0xFFFFFF0;
			}
		} else if (isFAT32()) {
			/* set fat offset from clustor */
			int fat_offset = (clustor * 4) % (m_bpb_BytesPerSector * FAT32_BUFFER_MAX);

			/* read FAT32 32bit clustor from fat offset */
			clustorInFat = Endian.getDwordAsLE(m_FatBuffer, fat_offset);
		}

		status.setClusterNumber(clustorInFat);

		return status;
	}

	/**
	 * Writes clustorNext as the FAT entry of clustor.
	 *
	 * @param clustor
	 * @param clustorNext
	 * @return scsi status of reading the FAT sector
	 */
	private synchronized ScsiFsStatus setClusterNumberInFat(int clustor, int clustorNext) {
		/* read fat sector, we will find clustor inside this sectors */
		ScsiFsStatus status = getClusterNumberInFat(clustor);

		/* if failed, we return immeditaly */
		if (! status.isSuccess()) {
			// The lookup is done only to bring the entry's sectors into m_FatBuffer; the status
			// returned carries the entry's old value.
			return status;
		}

		if (isFAT12()) {
			/* set fat offset from clustor */
			int fat_offset = (clustor / 2 * 3) % (m_bpb_BytesPerSector * FAT12_BUFFER_MAX);



			// Writes the 12 bits into the same nibble layout that getClusterNumberInFat reads. The
			// masks preserve the neighbouring entry's half of the shared byte.
			if ((clustor & 1) == 0){
				m_FatBuffer[fat_offset + 0] = (byte)((clustorNext >> 0) & 0xFF);
				m_FatBuffer[fat_offset + 1] &= 0xF0;
				m_FatBuffer[fat_offset + 1] |= (byte)((clustorNext >> 8) & 0xF);
			} else {
				m_FatBuffer[fat_offset + 1] &= 0x0F;
				m_FatBuffer[fat_offset + 1] |= (byte)((clustorNext << 4) & 0xF0);
				m_FatBuffer[fat_offset + 2] = (byte)((clustorNext >> 4) & 0xFF);
			}
		} else if (this.isFAT16()) {
			/* set fat offset from clustor */
			int fat_offset = (clustor * 2) % (m_bpb_BytesPerSector * FAT16_BUFFER_MAX);

			/* write FAT16 size clustor at fat offset */
			Endian.setWordAsLE(m_FatBuffer, fat_offset, clustorNext);
		} else if (this.isFAT32()) {
			/* set fat offset from clustor */
			int fat_offset = (clustor * 4) % (m_bpb_BytesPerSector * FAT32_BUFFER_MAX);

			/* write FAT32 32bit clustor at fat offset */
			Endian.setDwordAsLE(m_FatBuffer, fat_offset, clustorNext);
		}

		// The edit stays in memory until writeBackFatSector and writeBackFatCache run.
		m_IsDirtyFatBuffer = true;

		return status;
	}

	/**
	 * Returns CLUSTER_NUMBER_END for an out-of-range cluster and CLUSTER_NUMBER_BAD when the FAT
	 * cannot be read, so chain walkers stop in either case.
	 */
	public int getNextClusterNumber(int clustor) {
		if (! isValidClusterNumber(clustor)) {
			return CLUSTER_NUMBER_END;
		}

		ScsiFsStatus status = getClusterNumberInFat(clustor);

		if (! status.isSuccess()) {
			return CLUSTER_NUMBER_BAD;
		}

		return status.getClusterNumber();
	}


	/**
	 * When forceScan is true, recounts every free cluster. In either case it then refills
	 * m_FreeClusterNumbers with up to 1024 free clusters, starting at m_FreeScan. The status
	 * returned is that of the last FAT read.
	 */
	private ScsiFsStatus scanFreeClusters(boolean forceScan){
		ScsiFsStatus status = null;
		try {
			// A scan is already running: this waits for it to finish and reports success without
			// scanning again.
			if(m_scanSemaphore.availablePermits() == 0){
				m_scanSemaphore.acquire();
				m_scanSemaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			}
			m_dev.acquirePriority();
			m_scanSemaphore.acquire();
			if(forceScan){
				int count = 0;
				for (int i=0; i<m_TotalClusters; ++i) {
					if (isCanceled()) {
						clearCanceled();
						// A cancelled full count leaves the count at 0, so the next allocation or
						// query starts a full recount.
						m_FreeClusters = 0;
						m_FreeScan = 0;
						m_scanSemaphore.release();
						m_dev.releasePriority();
						return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
					}
					status = getClusterNumberInFat(i + CLUSTER_NUMBER_START);
					if (status.isSuccess() && status.getClusterNumber() == 0) {
						count++;
					}
				}
				m_FreeClusters = count;
				m_FreeScan = 0;
			}

			Arrays.fill(m_FreeClusterNumbers, 0);
			int cnt = 0;
			for (int i=0; i<m_TotalClusters; ++i) {
				if (isCanceled()) {
					clearCanceled();
					m_scanSemaphore.release();
					m_dev.releasePriority();
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
				}
				// Example: with 100 clusters and m_FreeScan at 98, clusters 100 and 101 are
				// checked, then the position wraps and clusters 2, 3 and onward follow.
				int clusterNumber = CLUSTER_NUMBER_START + m_FreeScan;
				if (++m_FreeScan >= m_TotalClusters) {
					m_FreeScan = 0;
				}
				status = getClusterNumberInFat(clusterNumber);
				if (status.isSuccess() && status.getClusterNumber() == 0) {
					m_FreeClusterNumbers[cnt++] = clusterNumber;
					if (cnt >= FREE_CLUSTER_NUMBERS_MAX) {
						break;
					}
				}
			}
			m_scanSemaphore.release();
			m_dev.releasePriority();
		} catch (InterruptedException e) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
			e.printStackTrace();
		}
		return status;
	}

	public ScsiFsStatus allocateCluster(int clusterNumberLast) {
		return allocateCluster(clusterNumberLast, true);
	}

	/**
	 * Takes the first nonzero slot of the free list, links clusterNumberLast to it (skipped when
	 * clusterNumberLast is 0), marks it end of chain, and returns it. If the list is empty, it
	 * rescans and retries once.
	 */
	public ScsiFsStatus allocateCluster(int clusterNumberLast, boolean scan) {

		try {
			// Waits for any running scan so the free list is not read while it is being refilled.
			if(m_scanSemaphore.availablePermits() == 0){
				m_scanSemaphore.acquire();
				m_scanSemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		int clusterNumberFree = 0;
		for (int cnt = 0; cnt < FREE_CLUSTER_NUMBERS_MAX; ++cnt) {
			clusterNumberFree = m_FreeClusterNumbers[cnt];
			if(clusterNumberFree == 0) continue;
			if (clusterNumberLast != 0) {
				ScsiFsStatus status = setClusterNumberInFat(clusterNumberLast, clusterNumberFree);
				if(! status.isSuccess()){
					return status;
				}
			}
			ScsiFsStatus status = setClusterNumberInFat(clusterNumberFree, CLUSTER_NUMBER_END);
			if(! status.isSuccess()){
				return status;
			}
			// Clears the slot so the same cluster cannot be handed out twice before the next scan.
			m_FreeClusterNumbers[cnt] = 0;
			m_FreeClusters--;
			status.setReturnValue(clusterNumberFree);
			return status;
		}

		// no free cluster cached, rescan the FAT (counting the free clusters while their number is not known yet)
		ScsiFsStatus status = scanFreeClusters(m_FreeClusters == 0);
		// The scan forces a full count only when the count is 0, then refills the list. A count
		// that stays 0 means the disk is full.
		if(! status.isSuccess()){
			return status;
		}

		if (m_FreeClusters == 0) {
			status.setStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
			return status;
		}

		// The retry passes scan=false, so a second empty list gives DISK_FULL instead of scanning
		// again.
		if(scan) return allocateCluster(clusterNumberLast, false);

		status.setStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
		return status;
	}

	/**
	 * Also pushes the FAT buffer into the staging cache, so the new chain links survive a later
	 * reload of the buffer.
	 */
	public ScsiFsStatus allocateClusterWithWriteBack(int clusterNumberLast) {
		ScsiFsStatus status = allocateCluster(clusterNumberLast);
		if(status.isSuccess()){
			try {
				m_fatCacheSemaphore.acquire();
				writeBackFatSector();
				m_fatCacheSemaphore.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Appends clusterCnt clusters after last, one at a time. It returns the first new cluster and
	 * optionally records each new cluster at clusterNumberFreeList[offset + i].
	 */
	public ScsiFsStatus allocateClusters(int clusterCnt, int last, int[] clusterNumberFreeList, int offset) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		int free = 0;
		int chainEnd = last;
		for (int i=0; i<clusterCnt; ++i) {
			status = allocateCluster(last);
			if (! status.isSuccess()) {
				 // On failure, frees the clusters already added and marks the original last
				 // cluster as the chain end again, undoing the partial extension.
				 if (free != 0) {
					 deallocateClusters(free);
					 // 元のチェーンの終端を戻す
					 if (chainEnd != 0) setClusterNumberInFat(chainEnd, CLUSTER_NUMBER_END);
				 }
				 return status;
			}
			last = status.getClusterNumber();
			if (free == 0) {
				free = last;
			}
			if (clusterNumberFreeList != null) {
				clusterNumberFreeList[i + offset] = last;
			}
		}
		status.setReturnValue(free);
		return status;
	}

	public ScsiFsStatus allocateClusters(int clusterCnt, int last, int[] clusterNumberFreeList) {
		return allocateClusters(clusterCnt, last, clusterNumberFreeList, 0);
	}

	/**
	 * Walks the chain from clusterNumberFree, reading each next link before zeroing its entry. It
	 * stops at any number outside the valid range, such as an end marker or 0, or at a read error.
	 * Freed clusters raise the count but are not added to the free list.
	 */
	public ScsiFsStatus deallocateClusters(int clusterNumberFree) {

		try {
			if(m_scanSemaphore.availablePermits() == 0){
				m_scanSemaphore.acquire();
				m_scanSemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		while (isValidClusterNumber(clusterNumberFree)) {
			status = getClusterNumberInFat(clusterNumberFree);
			if (! status.isSuccess()) {
				break;
			}
			m_FreeClusters++;
			setClusterNumberInFat(clusterNumberFree, 0);
			clusterNumberFree = status.getClusterNumber();
		}

		// Pushes the last dirty FAT buffer into the staging cache. The disk write happens only on
		// cache eviction or flush.
		try {
			m_fatCacheSemaphore.acquire();
			writeBackFatSector();
			m_fatCacheSemaphore.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	* get total clusters
	*
 	* @return scsi_fs_status access error otherwise total clusters in return_value
	*/
	@Override
	public ScsiFsStatus getTotalClusters() {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		if (isFAT()) {
			status.setReturnValue(m_TotalClusters);
		} else {
			status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		}
		return status;
	}

	/**
	 * get free clusters. The FAT is scanned when the count is not known yet
	 * or a rescan is requested.
	 *
	 * @param isZeroClear
	 * @return scsi status with free clusters in return value
	 */
	@Override
	public ScsiFsStatus getFreeClusters(boolean isZeroClear) {
		// Uses the running count unless it is 0 or a rescan is requested. A scan triggered here
		// recounts every cluster.
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		if (m_FreeClusters != 0 && ! isZeroClear) {
			//do nothing
		} else {
			status = scanFreeClusters(true);
		}
		if (status.isSuccess()) {
			status.setReturnValue(m_FreeClusters);
		}
		return status;
	}

	private ScsiFsStatus SaveFsInfo(int freeClusters, int nextFreeClusterNumber) {
		return SaveFsInfo(m_bpb_FsInfoSector, m_bpb_BackupBootSector, freeClusters, nextFreeClusterNumber);
	}

	/**
	 * Builds an FSInfo sector from the signature words, the free count at byte 488 and the
	 * next-free hint at byte 492. It writes the backup copy at fsInfoSector + backupBootSector
	 * before the primary.
	 */
	private ScsiFsStatus SaveFsInfo(long fsInfoSector, int backupBootSector, int freeClusters, int nextFreeClusterNumber){
		byte[] tmp = new byte[getSectorSize()];
		ByteArray.memclr(tmp);
		Endian.setDwordAsLE(tmp, 0, 0x41615252);
		Endian.setDwordAsLE(tmp,484, 0x61417272);
		Endian.setDwordAsLE(tmp,488, freeClusters);
		Endian.setDwordAsLE(tmp,492, nextFreeClusterNumber);
		Endian.setWordAsLE(tmp,510, 0xAA55);
		ScsiFsStatus status = writeSector(fsInfoSector + backupBootSector, 1, tmp);
		if(! status.isSuccess()) return status;
		return writeSector(fsInfoSector, 1, tmp);
	}

	private int inspectFileSystemMode(byte[] bootSector) {
		// does partion start with FAT12
		if (ByteArray.memcmp(bootSector, 0x36, "FAT12   ", 8) == 0) {
			// FAT12 and FAT16 type strings sit at 0x36 of the boot sector; FAT32 keeps its type
			// string at 0x52.
			return FSMODE_FAT12;
		}

		// does partion start with FAT16
		if (ByteArray.memcmp(bootSector, 0x36, "FAT16   ", 8) == 0) {
			return FSMODE_FAT16;
		}

		// does partion start with FAT32
		if (ByteArray.memcmp(bootSector, 0x52, "FAT32   ", 8) == 0) {
			return FSMODE_FAT32;
		}

		// unknown file system
		return FSMODE_UNKNOWN;
	}

	@Override
	public void close() {
		super.close();

	}

	@Override
	public ScsiFsStatus flush() {
		// Writes FAT changes first, then FSInfo, then the pending data cluster. If the FAT write
		// fails, that error is returned instead of the later status.
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		ScsiFsStatus fatStatus = status;
		try {
			m_fatCacheSemaphore.acquire();
			writeBackFatSector();
			fatStatus = writeBackFatCache();
			m_fatCacheSemaphore.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// save free cluster count to FSInfo
		if (this.isFAT32() && m_FreeClusters != m_FreeClustersOrg) {
			// m_FreeClustersOrg starts as 0xFFFFFFFF, so the first FAT32 flush saves FSInfo unless
			// the count equals that value.
			status = getFreeClusters(false);
			// The next-free hint is whatever sits in the first list slot; this is 0 once that
			// cluster has been allocated.
			int nextFree = m_FreeClusterNumbers[0];
			if(! status.isSuccess()){
				// 不明 (空きクラスタの一覧は変えない)
				nextFree = 0xFFFFFFFF;
				// On a failed count, FSInfo records 0xFFFFFFFF for both the count and the hint;
				// init treats a stored 0xFFFFFFFF count as unknown.
				status.setReturnValue(0xFFFFFFFF);
			}
			SaveFsInfo(status.getReturnValue(), nextFree);
			m_FreeClustersOrg = m_FreeClusters;
		}

		// The cache marker is reset only after a successful write, so a failed write stays pending
		// for the next flush.
		if(m_cacheClus != -1){
			try {
				m_cacheSemaphore.acquire();
				status = writeSector((m_cacheClus - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba, m_bpb_SectorsPerCluster, m_cache);
				if(status.isSuccess()) m_cacheClus = -1;
				m_cacheSemaphore.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return fatStatus.isSuccess() ? status : fatStatus;
	}

	/**
	 * Updates the label entry in the root directory, then copies the same 11-byte name into the
	 * boot sector. The field is at 0x47 on FAT32 and 0x2B otherwise.
	 */
	public ScsiFsStatus setVolumeLabel(String label) {
		ScsiFsStatus status = m_dirRoot.setVolumeLabel(label);
		if (! status.isSuccess()) {
			return status;
		}

		byte[] tmp = new byte[VfatDirEnt.FAT_DIRENT_SIZE];

		if(label != null){
			if (! VfatDirEntMaker.setVolumeLabel(label, new VfatDirEnt(tmp))) {
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR);
			}
		} else {
			// Without a label, the boot sector gets the 11-character placeholder, padded with
			// spaces.
			ByteArray.strcpy(tmp,"NO LABEL   ");
		}

		byte[] work = new byte[m_dev.getSectorSize()];

		status = readSector(0, 1, work);
		if (! status.isSuccess()) {
			return status;
		}

		if (isFAT32()) {
			ByteArray.memcpy(work, 0x47, tmp, 11);
		} else {
			ByteArray.memcpy(work, 0x2B, tmp, 11);
		}

		return writeSector(0, 1, work);
	}

	public ScsiFsStatus getVolumeLabel() {
		return m_dirRoot.getVolumeLabel();
	}

	@Override
	public ScsiFsStatus init() {
		ScsiFsStatus status;
		// Parses and validates the boot sector, computes the layout, creates the caches, starts
		// the free-cluster scan and opens the root directory. Every failure calls close before
		// returning.
		byte[] sector = new byte[m_dev.getSectorSize()];

		// read boot sector
		status = readSector(0, 1, sector);
		if (! status.isSuccess()) {
			this.close();
			return status;
		}
		// determine file system type
		m_FsMode = this.inspectFileSystemMode(sector);

		if (! this.isFAT()) {
			this.close();
			status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return status;
		}

		// BPB_BytsPerSec (Bytes per Sector)
		if (isFAT32()) {
			// BPB_BytsPerSec -> offset 0x0B
			m_bpb_BytesPerSector = Endian.getWordAsLE(sector, 0x0B);
			// BPB_SecPerClus (sectors per cluster)
			m_bpb_SectorsPerCluster = Endian.getByteAsLE(sector, 0x0D);
			// BPB_RsvdSecCnt (Reserved Sectors)
			m_bpb_ReservedSectors = Endian.getWordAsLE(sector, 0x0E);
			// BPB_NumFATs (Number of FATs)
			m_bpb_FatCopies = Endian.getByteAsLE(sector, 0x10);
			// FAT32 has no fixed root region; its root is an ordinary cluster chain starting at
			// m_bpb_RootDirCluster.
			m_bpb_RootDirEntries = 0;
			// NPB_RootClus (Root Cluster Number)
			m_bpb_RootDirCluster = Endian.getDwordAsLE(sector, 0x2C);
			// BPB_TotSec16 (Total sector count)
			m_bpb_TotalSectors = Endian.getWordAsLE(sector, 0x13);
			// A 16-bit field of 0 means the 32-bit total at 0x20 applies.
			if (m_bpb_TotalSectors == 0) {
				// BPB_TotSec32 (Total sector count)
				m_bpb_TotalSectors = Endian.getDwordAsLE(sector, 0x20);
			}
			// BPB_FATSz16
			m_bpb_SectorsPerFat = Endian.getWordAsLE(sector, 0x16);
			// FAT32 volumes normally store 0 here and keep the FAT size in the 32-bit field at
			// 0x24.
			if( m_bpb_SectorsPerFat == 0 ){
				// BPB_FATSz32
				m_bpb_SectorsPerFat = Endian.getDwordAsLE(sector, 0x24);
			}
			// BPB_FsInfo
			 m_bpb_FsInfoSector = Endian.getWordAsLE(sector, 0x30);
			 // BPB_BkBootSec
			 m_bpb_BackupBootSector = Endian.getWordAsLE(sector, 0x32);
		} else
		{
			// BPB_BytsPerSec -> offset 0x0B
			m_bpb_BytesPerSector = Endian.getWordAsLE(sector, 0x0B);
			// BPB_SecPerClus (sectors per cluster)
			m_bpb_SectorsPerCluster = Endian.getByteAsLE(sector, 0x0D);
			// BPB_RsvdSecCnt (Reserved Sectors)
			m_bpb_ReservedSectors = Endian.getWordAsLE(sector, 0x0E);
			// BPB_NumFATs (Number of FATs)
			m_bpb_FatCopies = Endian.getByteAsLE(sector, 0x10);
			// BPB_HiddSec
			m_bpb_HiddenSectors = Endian.getDwordAsLE(sector, 0x1C);
			// BPB_RootEntCnt (Root Directory Entry count)
			m_bpb_RootDirEntries = Endian.getWordAsLE(sector, 0x11);
			// NPB_RootClus (Root Cluster Number)
			m_bpb_RootDirCluster = Endian.getDwordAsLE(sector, 0x2C);
			// BPB_TotSec16 (Total sector count)
			m_bpb_TotalSectors = Endian.getWordAsLE(sector, 0x13);
			if (m_bpb_TotalSectors == 0) {
				// BPB_TotSec32 (Total sector count)
				m_bpb_TotalSectors = Endian.getDwordAsLE(sector, 0x20);
			}
			// BPB_FATSz16
			m_bpb_SectorsPerFat = Endian.getWordAsLE(sector, 0x16);
			// FAT12/16 mode sets Root Cluster Num to Zero
			m_bpb_RootDirCluster = 0;
			// The fixed root region starts right after the last FAT copy.
			m_RootDirLBA = m_bpb_ReservedSectors + (m_bpb_SectorsPerFat * m_bpb_FatCopies);
		}

		// Zero values would cause divisions by zero and empty-buffer markers in the code above, so
		// they are rejected.
		if (m_bpb_BytesPerSector == 0
		 || m_bpb_SectorsPerCluster == 0
		 || m_bpb_ReservedSectors == 0
		 || m_bpb_FatCopies == 0
		 || m_bpb_SectorsPerFat == 0
		 ) {
			this.close();
			status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return status;
		}

		/* Determine the first secotr of the first data clustor */
		int root_dir_sectors = 0;
		if (! isFAT32()) {
			// Rounds up to whole sectors: 512 entries of 32 bytes at 512 bytes per sector take 32
			// sectors.
			root_dir_sectors = (	m_bpb_RootDirEntries * VfatDirEnt.FAT_DIRENT_SIZE +
									m_bpb_BytesPerSector      - 1
				 ) / m_bpb_BytesPerSector;

			/* note:allocate buffer for root dir sectors */
			m_RootDirBuffer = new byte[root_dir_sectors * m_bpb_BytesPerSector];
			if (m_RootDirBuffer == null) {
				this.close();
				status.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
				return status;
			}
		}

		// Example: 1 reserved sector, 9 sectors per FAT, 2 copies and 14 root sectors put cluster
		// 2 at sector 33.
		m_bpb_ClusterStartLba = m_bpb_ReservedSectors + (m_bpb_SectorsPerFat * m_bpb_FatCopies) + root_dir_sectors;

		/* Determine the count of clustor for the data region */
		if (m_bpb_TotalSectors <= m_bpb_ClusterStartLba) {
			this.close();
			status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return status;
		}

		//get total clusters
		m_TotalClusters = (m_bpb_TotalSectors - (int)m_bpb_ClusterStartLba) / m_bpb_SectorsPerCluster;

		// Buffer size matches the per-type load count used by readFatSector.
		if (isFAT12()) {
			m_FatBuffer = new byte[m_bpb_BytesPerSector * FAT12_BUFFER_MAX];
		} else if (isFAT16()){
			m_FatBuffer = new byte[m_bpb_BytesPerSector * FAT16_BUFFER_MAX];
		}else if (isFAT32()){
			m_FatBuffer = new byte[m_bpb_BytesPerSector * FAT32_BUFFER_MAX];
		}

		if (m_FatBuffer == null) {
			this.close();
			status.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
			return status;
		}

		m_FatBufferLba = 0;

		// With 512-byte sectors, the 32 KB staging cache holds 64 sectors.
		m_fatCache = new byte[32768];
		m_fatCacheCnt = m_fatCache.length/m_bpb_BytesPerSector;
		m_fatCacheLba = 0;
		m_fatCacheContinual = 0;
		m_fatCacheSemaphore = new Semaphore(1);

		// -1 marks the cluster cache empty; cluster numbers start at 2.
		m_cacheClus = -1;
		m_cache = new byte[m_bpb_BytesPerSector * m_bpb_SectorsPerCluster];
		m_cacheSemaphore = new Semaphore(1);

		if(m_cache == null){
			this.close();
			status.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
			return status;
		}

		// a full scan is needed unless FSInfo holds a valid free cluster count
		final boolean[] forceScan = new boolean[1];
		// Held in an array so the anonymous Runnable below can read it. A full count is skipped
		// only when the FAT32 FSInfo holds a known count.
		forceScan[0] = true;

		if(isFAT32()){
			byte[] work = new byte[this.getSectorSize()];
			status = readSector(m_bpb_FsInfoSector, 1, work);
			// Trusts FSInfo only when all three signature words that SaveFsInfo writes are
			// present.
			if(status.isSuccess() && Endian.getDwordAsLE(work, 0) == 0x41615252 && Endian.getDwordAsLE(work, 484)== 0x61417272 && Endian.getWordAsLE(work, 510) == 0xAA55){
				m_FreeClusters = Endian.getDwordAsLE(work, 488);
				if(m_FreeClusters == 0xFFFFFFFF){
					m_FreeClusters = 0;
				}else{
					forceScan[0] = false;
				}
			}
		}


		m_FreeClustersOrg = 0xFFFFFFFF;
		m_scanSemaphore = new Semaphore(1);


		// The scan runs in the background. Allocation, freeing and scanning wait on
		// m_scanSemaphore while a scan holds it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				scanFreeClusters(forceScan[0]);
			}
		}).start();



		// alloc Root directory
		m_dirRoot = new FatDirectory(this);
		if (m_dirRoot == null) {
			this.close();
			status.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
			return status;
		}

		// FAT32 opens the root as a cluster chain; FAT12/16 use the fixed region that follows the
		// FATs.
		if (this.isFAT32()) {
			FatDirEntryInfo dirEnt = new FatDirEntryInfo();

			dirEnt.m_StartClusterNumber = m_bpb_RootDirCluster;

			status = m_dirRoot.open(dirEnt);
		} else {
			status = m_dirRoot.openRootDirForFat16();
		}
		if (! status.isSuccess()) {
			this.close();
			return status;
		}

		m_dirRoot.setIsRoot(true);




		return status;
	}

	public byte[] getRootDirectoryEntryBuffer() {
		if (! this.isFAT()) {
			return null;
		} else {
			return m_RootDirBuffer;
		}
	}

	/**
	 * Wraps the fixed root buffer at index. Returns null when the volume was not recognized as
	 * FAT.
	 */
	public VfatDirEnt getRootDirectoryEntryBuffer(int index) {
		if (! this.isFAT()) {
			return null;
		} else {
			return new VfatDirEnt(m_RootDirBuffer, index);
		}
	}

	public ScsiFsStatus writeRootDirectoryEntryBuffer() {
		int max = m_bpb_RootDirEntries;
		int bps = getSectorSize();

		// Uses the same rounding as init, so the whole fixed root region is rewritten from
		// m_RootDirBuffer.
		int num = (max * VfatDirEnt.FAT_DIRENT_SIZE + bps -1) / bps;

		return writeSector(m_RootDirLBA, num, getRootDirectoryEntryBuffer());
	}
}
