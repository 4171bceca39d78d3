/*
 * Mounts an exFAT volume on a SCSI disk and serves it as clusters: init reads and checks the boot
 * sector, finds the allocation bitmap through the root directory, and starts a background scan for
 * free clusters. Reads and writes go through three write-back layers: a one-cluster data cache, a
 * one-sector FAT buffer in front of a multi-sector FAT cache, and a one-cluster bitmap buffer in
 * front of a multi-cluster bitmap cache. Allocation takes cluster numbers from a list that
 * scanFreeClusters refills; it links them in the FAT and sets their bitmap bits together. flush
 * pushes every layer to disk in order, and each layer is guarded by its own one-permit semaphore.
 */
package jp.co.calvero.fs;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class ExFatFs extends ScsiFs {

	/**
	 * FAT entry values; stored as unsigned 32-bit words, END and BAD are 0xFFFFFFFF and
	 * 0xFFFFFFF7, so isValidClusterNumber rejects them as out of range.
	 */
	static final int  CLUSTER_NUMBER_START = 2;
	static final int  CLUSTER_NUMBER_MAX   = -10;
	static final int  CLUSTER_NUMBER_EMPTY = 0;
	static final int  CLUSTER_NUMBER_END   = -1;
	static final int  CLUSTER_NUMBER_BAD   = -9;
	
	/**
	 * Volume geometry read from the boot sector in init; offsets and lengths are in sectors,
	 * cluster numbers start at CLUSTER_NUMBER_START.
	 */
	private long     m_partitionOffset;
	private long     m_volumeLength;
	private int      m_fatOffset;
	private int      m_fatLength;
	private int      m_clusterHeapOffset;
	private int      m_clusterCount;
	private int      m_firstClusterOfRootDirectory;                 
	private int      m_sectorsPerCluster;
	private int      m_bytesPerSector;
	private int      m_bytesPerCluster;
	private int      m_numberOfFat;

	/**
	 * m_fatCache holds one contiguous run of FAT sectors starting at m_fatCacheLBA and
	 * m_fatCacheContinual sectors long, at most m_fatCacheCNT; an LBA of 0 means the cache is
	 * empty.
	 */
	private byte[]	 m_bootSector;                       
	private byte[]   m_fatCache;
	private int      m_fatCacheCNT;
	private long     m_fatCacheLBA;
	private int      m_fatCacheContinual;

	/**
	 * m_bitmapChain maps each bitmap cluster index to its cluster number; the bitmap cache works
	 * like the FAT cache but counts in clusters, and cluster 0 means empty.
	 */
	private int      m_freeClusters;
	private int[]    m_bitmapChain;
	private byte[]   m_bitmapCache;
	private int      m_bitmapCacheCNT;
	private int      m_bitmapCacheCluster;
	private int      m_bitmapCacheContinual;
	
	/**
	 * Free cluster numbers found by the last scan; 0 marks a slot that is empty or already handed
	 * out.
	 */
	private int[]    m_freeClusterNumbers; 
	final int FREE_CLUSTER_NUMBERS_MAX =  1024;	
	/**
	 * Scan position as a zero-based index (cluster number minus CLUSTER_NUMBER_START), wrapping at
	 * m_clusterCount.
	 */
	private     int      m_freeScan; 

	/**
	 * Free count as last written to the boot sector; -1 after init so the first flush always
	 * writes it.
	 */
	private     int      m_freeClustersOrg;
	private     ExFatDirectory  m_root;
	
	/**
	 * One FAT sector being read or changed; when dirty it is moved into m_fatCache before another
	 * sector is loaded.
	 */
	private	 byte[]   m_fatBuffer;
	private      boolean  m_isDirtyFatBuffer;
	private 	 long     m_fatBufferLBA;
	
	/**
	 * One bitmap cluster being read or changed, with the same dirty rule as the FAT buffer.
	 */
	private	 byte[]   m_bitmapBuffer;
	private      boolean  m_isDirtyBitmapBuffer;
	private 	 int       m_bitmapBufferCluster;
	
	/**
	 * Write-back cache for a single data cluster; m_cacheCluster is -1 when nothing is held.
	 */
	private	 byte[]   m_cache;
	private      int		  m_cacheCluster;

    /**
     * One-permit semaphores used as locks for the bitmap layers, the FAT layers, the data cluster
     * cache and the free-cluster scan.
     */
    private     Semaphore m_bitmapCacheSemaphore;
    private	    Semaphore m_fatCacheSemaphore;
    private     Semaphore m_cacheSemaphore;
    private     Semaphore m_scanSemaphore;
    
	/**
	 * Only the free list is set up here; every other buffer, cache and semaphore is created in
	 * init, so init must succeed before any other call.
	 */
	public ExFatFs(ScsiDisk dev, long offset) {
		super(dev, offset);
		m_freeClusterNumbers = new int[FREE_CLUSTER_NUMBERS_MAX];
		Arrays.fill(m_freeClusterNumbers,0);
		m_freeScan = 0;
	}
	@Override
	public ExFatDirectory getRootDirectory() {
		return m_root;
	}

	@Override
	public int getClusterSize() {
		return m_bytesPerCluster;
	}
	
	public int getSectorsPerCluster() {
		return m_sectorsPerCluster;
	}

	public int getFsSectorSize() {
		return m_bytesPerSector;
	}
	
	/**
	 * Compares as unsigned 32-bit values, so negative markers fail; with 1000 clusters only 2 to
	 * 1001 pass.
	 */
	public boolean isValidClusterNumber(int clusterNumber) {
		long clusterNo = clusterNumber;
		clusterNo &= 0xFFFFFFFFL; 
		return (clusterNo >= CLUSTER_NUMBER_START && clusterNo < (CLUSTER_NUMBER_START + m_clusterCount & 0xFFFFFFFFL)); 
	}	

	/**
	 * Serves the cached cluster from m_cache, because its newest data may not be on disk yet; any
	 * other cluster is read straight from the cluster heap.
	 */
	public  ScsiFsStatus readCluster(int clusterNumber,BytePtr buffer) {

		ScsiFsStatus result;
		try {
			m_cacheSemaphore.acquire();
			if (clusterNumber != m_cacheCluster) {
				result = readSector((clusterNumber - CLUSTER_NUMBER_START) * m_sectorsPerCluster
						+ m_clusterHeapOffset, m_sectorsPerCluster, buffer);
			} else {
				ByteArray.memcpy(buffer, m_cache, m_bytesPerCluster);
				result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);	
			}
			m_cacheSemaphore.release();
		} catch (InterruptedException e) {
			result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			e.printStackTrace();
		}		
		return result;
	}

	public  ScsiFsStatus readCluster(int clusterNumber, byte[] buffer){
		return readCluster(clusterNumber,new BytePtr(buffer,0));
	}


	/**
	 * Reads cnt clusters in one disk read, then lays the cached cluster over its slot when it lies
	 * inside the range, since the disk copy may be older.
	 */
	public  ScsiFsStatus readCluster(int clusterNumber, int cnt, BytePtr buffer ) {
		ScsiFsStatus result;
		try {
			m_cacheSemaphore.acquire();
			result = readSector((clusterNumber - CLUSTER_NUMBER_START) * m_sectorsPerCluster
					+ m_clusterHeapOffset, m_sectorsPerCluster * cnt, buffer);
			// a cluster whose write is still held in the cache is returned from the cache
			if (result.isSuccess() && (clusterNumber <= m_cacheCluster)
					&& (clusterNumber + cnt > m_cacheCluster) && (m_cacheCluster != -1)) {
				// For clusters 10 to 13 with cluster 12 cached, the cache is copied in at 2 *
				// m_bytesPerCluster into the buffer.
				ByteArray.memcpy(buffer.m_base, buffer.m_ofs + (m_cacheCluster - clusterNumber) * m_bytesPerCluster,
						m_cache, 0, m_bytesPerCluster);
			}
			m_cacheSemaphore.release();
		} catch (InterruptedException e) {
			result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			e.printStackTrace();
		}	
		return result;

	}
	/**
	 * Holds a single-cluster write in m_cache instead of writing it; only a held write for a
	 * different cluster is sent to disk first.
	 */
	public  ScsiFsStatus writeCluster(int clusterNumber, BytePtr buffer) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		try {
			m_cacheSemaphore.acquire();
			// If the held cluster cannot be written, the cache keeps it and the new data is not
			// taken, so the status reports the failure.
			if ((clusterNumber != m_cacheCluster) && (m_cacheCluster != -1)) {
				status = writeSector((m_cacheCluster - CLUSTER_NUMBER_START) * m_sectorsPerCluster
						+ m_clusterHeapOffset, m_sectorsPerCluster, m_cache);
			}
			if (status.isSuccess()) {
				m_cacheCluster = clusterNumber;
				ByteArray.memcpy(m_cache, buffer, m_bytesPerCluster);
			}
			setWA();
			m_cacheSemaphore.release();
		} catch (InterruptedException e) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
			e.printStackTrace();
		}
		return status;
	}

	public  ScsiFsStatus writeCluster(int clusterNumber, byte[]buffer) {
		return writeCluster(clusterNumber,new BytePtr(buffer,0));
	}
	
	/**
	 * Multi-cluster writes go straight to disk; a held cluster inside the range is written and
	 * then dropped, so a later readCluster cannot lay older cached bytes over the new data.
	 */
	public  ScsiFsStatus writeCluster(int clusterNumber, int cnt, BytePtr buffer) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		try {
			m_cacheSemaphore.acquire();
			if ((clusterNumber <= m_cacheCluster)
					&& (clusterNumber + cnt > m_cacheCluster)
					&& (m_cacheCluster != -1)) {
				status = writeSector((m_cacheCluster - CLUSTER_NUMBER_START)
						* m_sectorsPerCluster + m_clusterHeapOffset,
						m_sectorsPerCluster, m_cache);
				m_cacheCluster = -1;
			}
			if (status.isSuccess()) {
				status = writeSector((clusterNumber - CLUSTER_NUMBER_START)
						* m_sectorsPerCluster + m_clusterHeapOffset,
						m_sectorsPerCluster * cnt, buffer);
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
	 * Loads the FAT sector for clusterNumber into m_fatBuffer: it keeps the buffer when the sector
	 * is already there, otherwise it moves the dirty buffer into the cache and copies the sector
	 * from m_fatCache when the run covers it, or reads it from disk.
	 */
	private ScsiFsStatus readFatSector(int clusterNumber) {
		// Each entry takes four bytes; with 512-byte sectors, cluster 300 is at byte 1200, which
		// is sector 2 after m_fatOffset.
		long fatLBA = (clusterNumber * 4) / m_bytesPerSector + m_fatOffset;
		ScsiFsStatus result = null;

		try {
			m_fatCacheSemaphore.acquire();
			if (m_fatBufferLBA == fatLBA) {    
			 	result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			 } else {
				writeBackFatSector();
				if (m_isDirtyFatBuffer) {
					// the FAT could not be written back: keep the buffer
					result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
				} else if (m_fatCacheLBA == 0 
				|| (fatLBA < m_fatCacheLBA )
				|| (fatLBA + 1 > m_fatCacheLBA + m_fatCacheContinual )) {
					result = readSector(fatLBA,1,m_fatBuffer,0,true);
					if (result.isSuccess()) {
						m_isDirtyFatBuffer = false;
						m_fatBufferLBA = fatLBA;
					}
				} else {
					ByteArray.memcpy(m_fatBuffer , 0 , m_fatCache , (int)((fatLBA - m_fatCacheLBA)* m_bytesPerSector) , m_bytesPerSector);
					m_isDirtyFatBuffer = false;
					m_fatBufferLBA = fatLBA;
					result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
				}
			}
			m_fatCacheSemaphore.release();
		} catch (InterruptedException e) {
			result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			e.printStackTrace();
		}
		return result;

	}
	/**
	 * Moves a dirty m_fatBuffer into m_fatCache without disk I/O where possible: it starts a run
	 * when the cache is empty, overwrites a sector already in the run, or appends the next sector
	 * while room remains.
	 */
	private void writeBackFatSector() {
		long wLBA;
		if (m_isDirtyFatBuffer ) {
			wLBA = m_fatBufferLBA;
			// LBA 0 means no sector has been loaded yet, so there is nothing to keep.
			if (m_fatBufferLBA != 0) {
				m_isDirtyFatBuffer = false;
				if (m_fatCacheLBA == 0) {
					ByteArray.memcpy(m_fatCache, 0 ,m_fatBuffer, 0,m_bytesPerSector);
					m_fatCacheLBA = wLBA;
					m_fatCacheContinual = 1;
				} else if ((m_fatBufferLBA >= m_fatCacheLBA) && (m_fatBufferLBA + 1 <= m_fatCacheLBA + m_fatCacheContinual)) {
					ByteArray.memcpy(m_fatCache, (int)(wLBA - m_fatCacheLBA) * m_bytesPerSector , m_fatBuffer, 0,m_bytesPerSector);
				} else if ((m_fatCacheLBA + m_fatCacheContinual == wLBA) && (m_fatCacheContinual + 1 <= m_fatCacheCNT)) {
					ByteArray.memcpy(m_fatCache,m_fatCacheContinual * m_bytesPerSector, m_fatBuffer, 0,m_bytesPerSector);
					m_fatCacheContinual ++;
				} else {
					// When the run cannot be written, the buffer stays dirty; callers check
					// m_isDirtyFatBuffer to see this.
					if (!writeBackFatCache().isSuccess()) {
						m_isDirtyFatBuffer = true;
						return;
					}
					ByteArray.memcpy(m_fatCache,0,m_fatBuffer,0,m_bytesPerSector);
					m_fatCacheLBA = wLBA;
					m_fatCacheContinual = 1;
				}
				setWA();
			}
		}
	}
	
	/**
	 * Writes the whole run in one call and marks the cache empty only on success, so a failed run
	 * is kept for the next try.
	 */
	private ScsiFsStatus writeBackFatCache() {
		long wLBA;
		int cnt;
		ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		wLBA = m_fatCacheLBA;
		cnt = m_fatCacheContinual;
		if (wLBA != 0 && cnt != 0) {
			result = writeSector(wLBA,cnt,m_fatCache,0,true);
			// the cache is kept when it could not be written
			if (result.isSuccess()) {
				m_fatCacheLBA = 0;
				m_fatCacheContinual = 0;
			}
		}
		return result;
	}
	
	/**
	 * Loads the bitmap cluster that holds the bit for clusterNumber into m_bitmapBuffer, from
	 * m_bitmapCache when the run covers it, otherwise from disk after the dirty buffer has been
	 * stored.
	 */
	private ScsiFsStatus readBitmapClusterInUse(int clusterNumber) {
		ScsiFsStatus result = null;

		try {		
			// Each bitmap cluster covers m_bytesPerCluster * 8 clusters; with 4096-byte clusters,
			// cluster 10000 gives (9998 / 8) / 4096 = 0, the first bitmap cluster.
			int clusterIndex=((clusterNumber - CLUSTER_NUMBER_START) / 8 / m_bytesPerCluster);
			int bitmapCluster = m_bitmapChain[clusterIndex];
			
			m_bitmapCacheSemaphore.acquire();
			if (m_bitmapBufferCluster == bitmapCluster) {
				result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			} else if (m_bitmapCacheCluster == 0
					|| (bitmapCluster < m_bitmapCacheCluster)
					|| (bitmapCluster + 1 > m_bitmapCacheCluster
							+ m_bitmapCacheContinual)) {
				writeBackBitmapClusterInUse();

				// the bitmap could not be written back: keep the buffer
				result = m_isDirtyBitmapBuffer ? new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR) : readCluster(bitmapCluster, m_bitmapBuffer);
				
				if (result.isSuccess()) {
					m_isDirtyBitmapBuffer = false;
					m_bitmapBufferCluster = bitmapCluster;
				}
			} else {    // bitmapCluster in m_bitmapCache, but not in m_bitmapBuffer...
				writeBackBitmapClusterInUse();
				if (m_isDirtyBitmapBuffer) {
					result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
				} else {
					ByteArray.memcpy(m_bitmapBuffer, 0, m_bitmapCache,
							(bitmapCluster - m_bitmapCacheCluster)
									* m_bytesPerCluster, m_bytesPerCluster);
					m_isDirtyBitmapBuffer  = false;
					m_bitmapBufferCluster  = bitmapCluster;
					result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
				}
			}
			m_bitmapCacheSemaphore.release();
		} catch (InterruptedException e) {
			result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			e.printStackTrace();			
		} catch(IndexOutOfBoundsException e){
			result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			e.printStackTrace();	
		} catch(NullPointerException e) {
			result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			e.printStackTrace();		
		}
		return result;
	}
	
	/**
	 * Same placement rules as writeBackFatSector, but counted in clusters and writing through
	 * writeCluster.
	 */
	private void writeBackBitmapClusterInUse()  {
		int wCluster;
		if (m_isDirtyBitmapBuffer) {
			wCluster = m_bitmapBufferCluster;
			if (wCluster != 0) {
				m_isDirtyBitmapBuffer = false;
				// Large clusters have no bitmap cache, so the buffer is written at once and lands
				// in the single-cluster data cache.
				if (m_bitmapCache == null) { 
					if (!writeCluster(wCluster,m_bitmapBuffer).isSuccess()) {
						m_isDirtyBitmapBuffer = true;
						return;
					}
				} else {
					if (m_bitmapCacheCluster == 0) {
						ByteArray.memcpy(m_bitmapCache,0,m_bitmapBuffer, 0,m_bytesPerCluster);
						m_bitmapCacheCluster = wCluster ;
						m_bitmapCacheContinual = 1;
					} else if ((wCluster >=  m_bitmapCacheCluster ) && (wCluster + 1 <= m_bitmapCacheCluster + m_bitmapCacheContinual)) {
						ByteArray.memcpy(m_bitmapCache,(wCluster - m_bitmapCacheCluster) * m_bytesPerCluster , m_bitmapBuffer, 0, m_bytesPerCluster);
					} else if ((m_bitmapCacheCluster + m_bitmapCacheContinual == wCluster) && (m_bitmapCacheContinual + 1 <= m_bitmapCacheCNT)) {
						ByteArray.memcpy(m_bitmapCache , (m_bitmapCacheContinual * m_bytesPerCluster) , m_bitmapBuffer, 0,m_bytesPerCluster);
						m_bitmapCacheContinual ++;
					} else {
						if (!writeBackBitmapCache().isSuccess()) {
							m_isDirtyBitmapBuffer = true;
							return;
						}
						ByteArray.memcpy(m_bitmapCache,0,m_bitmapBuffer,0,m_bytesPerCluster);
						m_bitmapCacheCluster = wCluster;
						m_bitmapCacheContinual = 1;
					}
				}
				setWA();
			}
		}
	}

	/**
	 * Writes the whole run through the multi-cluster writeCluster and empties the cache only on
	 * success.
	 */
	private ScsiFsStatus writeBackBitmapCache() {
		int wCluster;
		int cnt;
		ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		wCluster = m_bitmapCacheCluster;
		cnt = m_bitmapCacheContinual;
		if (wCluster != 0 && cnt != 0) {
			result = writeCluster(wCluster,cnt,new BytePtr(m_bitmapCache,0));
			// the cache is kept when it could not be written
			if (result.isSuccess()) {
				m_bitmapCacheCluster = 0;
				m_bitmapCacheContinual = 0;
			}
		}
		return result;
	}

	/**
	 * The bitmap stores one bit per cluster, lowest bit first: cluster 10000 with 4096-byte
	 * clusters is byte 1249, bit 6.
	 */
	private ScsiFsStatus setBitmapClusterInUse(int clusterNumber) {
		ScsiFsStatus result = readBitmapClusterInUse(clusterNumber);
		if (!result.isSuccess()) {
		 	return result;
		}
		int byteNum = (clusterNumber - CLUSTER_NUMBER_START) / 8 % m_bytesPerCluster;
		int byteBit = (clusterNumber - CLUSTER_NUMBER_START) % 8;
		m_bitmapBuffer[byteNum] = (byte)(m_bitmapBuffer[byteNum] | (0x01 << byteBit));
		m_isDirtyBitmapBuffer = true;
		
		return result;
	}
	
	private ScsiFsStatus resetBitmapClusterInUse(int clusterNumber) {
		ScsiFsStatus result = readBitmapClusterInUse(clusterNumber);
		if (!result.isSuccess()) {
			return result;
		}

		int byteNum = (clusterNumber - CLUSTER_NUMBER_START) / 8 % m_bytesPerCluster;
		int byteBit = (clusterNumber - CLUSTER_NUMBER_START) % 8;
		m_bitmapBuffer[byteNum] = (byte) (m_bitmapBuffer[byteNum] & ~(0x01 << byteBit));
		m_isDirtyBitmapBuffer = true;
		
		return result;
	}

	/**
	 * Reports through the return value: 0 when the cluster's bit is clear (free), 1 when set.
	 */
	private ScsiFsStatus checkBitmapClusterInUse(int clusterNumber) {
		ScsiFsStatus status = readBitmapClusterInUse(clusterNumber);
		if (status.isSuccess()) {
			int byteNum = (clusterNumber - CLUSTER_NUMBER_START) / 8 % m_bytesPerCluster;
			int byteBit = (clusterNumber - CLUSTER_NUMBER_START) % 8;
			boolean isZero = ((m_bitmapBuffer[byteNum] & (0x01 << byteBit)) == 0);
			status.setReturnValue(isZero ? 0 : 1);
		}

		return status;
	}
	
	/**
	 * Returns the entry for clusterNumber as the status's cluster number, read little-endian at
	 * (clusterNumber * 4) % m_bytesPerSector in the loaded sector.
	 */
	public  ScsiFsStatus  getClusterNumberInFat(int clusterNumber) {

		ScsiFsStatus status;
		status = readFatSector(clusterNumber);
		if (!status.isSuccess()) {
			return status;
		}
		int FatOffset = ((clusterNumber * 4) % m_bytesPerSector);
		status.setClusterNumber(Endian.getDwordAsLE(m_fatBuffer,FatOffset));

		return status;
	}

	/**
	 * The get call is made for its side effect of loading the right sector into m_fatBuffer before
	 * it is changed.
	 */
	private ScsiFsStatus setClusterNumberInFat(int clusterNumber, int value) {
		ScsiFsStatus status;
		status = getClusterNumberInFat(clusterNumber);
		if (!status.isSuccess()) {
			return status;
		}	
		int FatOffset = ((clusterNumber * 4) % m_bytesPerSector);
		Endian.setDwordAsLE(m_fatBuffer, FatOffset, value);
		m_isDirtyFatBuffer = true;
		// The bitmap follows the FAT entry: any nonzero value, END included, marks the cluster in
		// use, and 0 marks it free.
		return value != 0 ? setBitmapClusterInUse(clusterNumber) :  resetBitmapClusterInUse(clusterNumber);
	}

	/**
	 * Maps an invalid input to END and a failed read to BAD, so a caller walking a chain stops in
	 * both cases.
	 */
	public  int getNextClusterNumber(int clusterNumber) {
		ScsiFsStatus status;
		
		if (!isValidClusterNumber(clusterNumber)) {
			return CLUSTER_NUMBER_END;
		}
		status = getClusterNumberInFat(clusterNumber);
		if (!status.isSuccess()) {
			return CLUSTER_NUMBER_BAD;
		}
		return status.getClusterNumber();
	}

	/**
	 * Walks the bitmap a whole bitmap cluster at a time from the end of the volume backwards and
	 * returns the start of the first block holding any set bit, or 0 if none does.
	 */
	private ScsiFsStatus scanLastNonZeroCluster() {
		ScsiFsStatus status = null;
		int lastCluster = 0;
		boolean nonzero = false;
		// Rounds down to a block boundary: 100000 clusters with 4096-byte clusters give blocks of
		// 32768, so the walk tries 98304, 65536, 32768 and 0.
		int startCluster = (m_clusterCount) / (m_bytesPerCluster * 8) * (m_bytesPerCluster * 8);

		while (startCluster >= 0) {
			status = readBitmapClusterInUse(startCluster);
			if (!status.isSuccess()) {
				break;
			}
			nonzero = false;
			for (int byteIndex = 0; byteIndex < m_bytesPerCluster; byteIndex++) {
				if (m_bitmapBuffer[byteIndex] != 0x00) {
					nonzero = true;
					lastCluster = startCluster;
					break;
				}
			}
			if (nonzero) {
				break;
			}
			startCluster -= m_bytesPerCluster * 8;
		}	
		if (status.isSuccess()) {
			status.setClusterNumber(lastCluster);
		}
		return status;
	}

	/**
	 * Refills m_freeClusterNumbers with up to FREE_CLUSTER_NUMBERS_MAX free clusters; with force
	 * it first counts every free cluster into m_freeClusters.
	 */
	private ScsiFsStatus scanFreeClusters(boolean force) {

		ScsiFsStatus result = null;
		try {
			// A scan is already running, so this waits for it to end and returns, relying on that
			// scan's results.
			if (m_scanSemaphore.availablePermits() == 0) {
				m_scanSemaphore.acquire();
				m_scanSemaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			}
			// Asks the device for priority for the length of the scan; every exit path releases
			// both the scan permit and this priority.
			m_dev.acquirePriority();
			m_scanSemaphore.acquire();

			int freeMapIndex=0;
			
			int clusterNumber;
			int i;
			int freeCount;
			
			// The count loop checks every cluster, and a cancel leaves the count at 0, so the next
			// allocation or getFreeClusters call forces a new count.
			if (force) {
				freeCount = 0;
				for (i = 0; i < m_clusterCount; i++) {
					if (isCanceled()) {
						clearCanceled();
						m_freeClusters = 0;
						m_freeScan=0;
						result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
						m_scanSemaphore.release();
						m_dev.releasePriority();
						return result;
					}
					result = checkBitmapClusterInUse(i + CLUSTER_NUMBER_START);
					if (result.isSuccess()) {
						if ( result.getReturnValue() == 0)
							freeCount++;
					}
				}
				m_freeClusters = freeCount;
				m_freeScan = 0;
			}

			// Without a saved position, the search starts at the last block holding used clusters,
			// where free clusters are most likely to follow.
			if (m_freeScan == 0) {
				result = scanLastNonZeroCluster();
				if (result.isSuccess()) {
					m_freeScan = result.getClusterNumber();	
				}
			}

			Arrays.fill(m_freeClusterNumbers,0);
			freeCount=0;

			for (i = 0; i < m_clusterCount; i++) {
				if (isCanceled()) {
					clearCanceled();
					result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
					m_scanSemaphore.release();
					m_dev.releasePriority();
					return result;
				}
				// Converts the saved index to a cluster number and advances it, so the next scan
				// continues where this one stopped.
				clusterNumber = (m_freeScan + CLUSTER_NUMBER_START);
				m_freeScan++;
				if (m_freeScan >= m_clusterCount) {
					m_freeScan = 0;
				}
				result = checkBitmapClusterInUse(clusterNumber);
				if (result.isSuccess()) {
						if (result.getReturnValue() == 0 ) {
						freeCount++;
						m_freeClusterNumbers[freeMapIndex++] = clusterNumber;
						// The list is full; the remaining clusters are found by a later scan.
						if (freeMapIndex >= FREE_CLUSTER_NUMBERS_MAX) {
							break;
						}
					}
				}
			}
			// No free cluster was found in the whole volume, so the count is set to 0, which
			// allocateCluster reports as a full disk.
			if (freeCount == 0 )  m_freeClusters=0;
			m_scanSemaphore.release();
			m_dev.releasePriority();
		} catch (InterruptedException e) {
			result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
			e.printStackTrace();
		}		
		return result;

	}

	public ScsiFsStatus allocateCluster(int currentClusterNumber){
		return allocateCluster(currentClusterNumber,true);
	}
	/**
	 * Takes the first listed free cluster, links it after currentClusterNumber (0 starts a new
	 * chain) and ends the chain with it; the status's return value is the new cluster.
	 */
	public ScsiFsStatus allocateCluster(int currentClusterNumber,boolean scan) {
		ScsiFsStatus result;

		try {
			// Waits for a running scan so the free list is not read while it is being refilled.
			if (m_scanSemaphore.availablePermits() == 0) {
				m_scanSemaphore.acquire();
				m_scanSemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
		for (int i = 0; i < FREE_CLUSTER_NUMBERS_MAX; i++) {
			if ( m_freeClusterNumbers[i] == 0)
				continue;
			int newClusterNumber = m_freeClusterNumbers[i];
			
			if (currentClusterNumber != 0) {
				result = setClusterNumberInFat(currentClusterNumber,
						newClusterNumber);
				if (!result.isSuccess()) {
					return result;
				}
			}
			result = setClusterNumberInFat(newClusterNumber,
					CLUSTER_NUMBER_END);
			if (!result.isSuccess()) {
				return result;
			}
			m_freeClusterNumbers[i] = 0;
			// The count is kept in step without a rescan; flush compares it with the stored count
			// to update the boot sector.
			m_freeClusters--;
			result.setReturnValue(newClusterNumber);
			return result;
		}
		// count the free clusters too while their number is not known yet
		result = scanFreeClusters(m_freeClusters == 0);
		if (!result.isSuccess())
			return result;
		if (m_freeClusters == 0) {
			result.setStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
			return result;
		} else {
			// A second call with scan false tries the refilled list once and stops the recursion,
			// reporting a full disk if it is still empty.
			if (scan)
				return allocateCluster(currentClusterNumber,false);
			else {
				result.setStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
				return result;
			}
		}
	}
	
	/**
	 * Allocates as usual, then moves the dirty FAT sector into the FAT cache so the new links are
	 * no longer held only in m_fatBuffer.
	 */
	public ScsiFsStatus allocateClusterWithWriteBack(
			int currentClusterNumber) {

		ScsiFsStatus result;
		result = allocateCluster(currentClusterNumber);
		if (result.isSuccess()) {
			try {
				m_fatCacheSemaphore.acquire();
				writeBackFatSector();
				m_fatCacheSemaphore.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Extends the chain ending at clusterNumberEOF by clusterCount clusters, storing each number
	 * at clusterNumbers[start + i] when the array is given; the return value is the first new
	 * cluster.
	 */
	public ScsiFsStatus allocateClusters(int clusterCount, int clusterNumberEOF, int[] clusterNumbers, int start) {
		ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		int firstClusterNumber = 0;
		int chainEnd = clusterNumberEOF;

		for (int i = 0; i < clusterCount; i++) {
			// Each call links the previous end to the new cluster, so the chain grows one link at
			// a time.
			result = allocateCluster(clusterNumberEOF);
			if (!result.isSuccess()) {
				if (firstClusterNumber != 0) {
					deallocateClusters(firstClusterNumber, 0);
					/* the old end of the chain ends it again */
					if (chainEnd != 0)
						setClusterNumberInFat(chainEnd, CLUSTER_NUMBER_END);
				}
				return result;
			} else {
				// The cluster number carried by the status becomes the end that the next
				// allocation links from.
				clusterNumberEOF = result.getClusterNumber();
				if (firstClusterNumber == 0)
					firstClusterNumber = clusterNumberEOF;
				if (clusterNumbers != null)
					clusterNumbers[i + start] = clusterNumberEOF;
			}
		}
		result.setReturnValue(firstClusterNumber);
		return result;
	}
	
	public ScsiFsStatus allocateClusters(int count,int clusterNumberEOF,  int[] clusterNumbers) {
		return allocateClusters(count,clusterNumberEOF, clusterNumbers, 0);
	}	
	
	/**
	 * Frees clusters, clearing their FAT entries and bitmap bits and adding each to
	 * m_freeClusters; a count of 0 follows the FAT chain, any other count frees that many
	 * consecutive clusters.
	 */
	public ScsiFsStatus deallocateClusters(int startClusterNumber,
			int clusterCount) {
		ScsiFsStatus result;
		int clusterNumber;
		try {
			if (m_scanSemaphore.availablePermits() == 0) {
				m_scanSemaphore.acquire();
				m_scanSemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		// The walk stops at the first number that is not a valid cluster, which includes the END
		// marker at the chain's tail.
		if (clusterCount == 0) {
			clusterNumber = startClusterNumber;
			while (isValidClusterNumber(clusterNumber)) {
				result = getClusterNumberInFat(clusterNumber);
				if (!result.isSuccess()) {
					break;
				}
				m_freeClusters++;
				setClusterNumberInFat(clusterNumber, CLUSTER_NUMBER_EMPTY);  	
				clusterNumber = result.getClusterNumber();
			}
		} else {  
			// Consecutive mode does not read the FAT, so it suits chains laid out contiguously; it
			// stops early at the end of the volume.
			clusterNumber = startClusterNumber;
			while (isValidClusterNumber(clusterNumber) && (clusterCount > 0)) {
				m_freeClusters++;
				setClusterNumberInFat(clusterNumber, CLUSTER_NUMBER_EMPTY);  
				clusterNumber++;
				clusterCount--;
			}
		}
		try {
			m_fatCacheSemaphore.acquire();
			writeBackFatSector();
			m_fatCacheSemaphore.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public ScsiFsStatus getTotalClusters(){
		ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		result.setReturnValue(m_clusterCount);
		return result;
	}
	
	@Override
	public ScsiFsStatus getFreeClusters(boolean force) {
		ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		if (m_freeClusters == 0 || force ) {
			result = scanFreeClusters(true);
		}		
		if (result.isSuccess()) {
			result.setReturnValue(m_freeClusters);
		}
		return result;
	}
	
	/**
	 * Writes the boot sector with a new percent-in-use byte to sector 0 and to sector 12, where
	 * exFAT keeps its backup boot region.
	 */
	private ScsiFsStatus writePercentInUse() {
		byte[] sBuff = new byte[m_bootSector.length];	
		ByteArray.memcpy(sBuff,m_bootSector,m_bootSector.length);
		// With 1000 clusters and 250 free, (1000 - 250) * 100 / 1000 = 75; the long product avoids
		// int overflow on large volumes.
		Endian.setByteAsLE(sBuff, 112,(byte)((m_clusterCount - m_freeClusters) * 100L / m_clusterCount));
		ScsiFsStatus result = writeSector(0,1,sBuff);
		if (!result.isSuccess()) return result;
		return writeSector(12,1,sBuff);
	}
	

	@Override
	public void close() {
		super.close();
	}
	
	@Override
	public ScsiFsStatus flush(){
		ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		ScsiFsStatus cacheResult = result;
		
		try {
			// Buffer before cache: writeBackFatSector puts the dirty sector into the cache, and
			// writeBackFatCache then writes the run.
			m_fatCacheSemaphore.acquire();
			writeBackFatSector();
			cacheResult = writeBackFatCache();
			m_fatCacheSemaphore.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Bitmap writes can place data in m_cache, so this must come before the data cluster cache
		// is flushed.
		try {
			m_bitmapCacheSemaphore.acquire();
			writeBackBitmapClusterInUse();
			ScsiFsStatus bitmapResult = writeBackBitmapCache();
			if (cacheResult.isSuccess()) cacheResult = bitmapResult;
			m_bitmapCacheSemaphore.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The boot sector is rewritten only when the free count changed since the last write.
		if (m_freeClusters != m_freeClustersOrg) {
			writePercentInUse();
			m_freeClustersOrg = m_freeClusters;
		}

		// Done last so that bitmap clusters held here by the steps above reach the disk too.
		if (m_cacheCluster != -1) {
			try {
				m_cacheSemaphore.acquire();
				result = writeSector((m_cacheCluster - CLUSTER_NUMBER_START)
						* m_sectorsPerCluster + m_clusterHeapOffset,
						m_sectorsPerCluster, m_cache);
				if (result.isSuccess()) {
					m_cacheCluster = -1;
				}
				m_cacheSemaphore.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return cacheResult.isSuccess() ? result : cacheResult;
	}

	
	private boolean isAllZero(byte[] buffer, int offset, int size){
		for (int i=0;i<size;i++){
			if (buffer[offset+i] != 0x00 )
				return false;
		}
		return true;
	}
	
	/**
	 * Sets m_FsMode to exFAT only when every boot sector check passes; any mismatch leaves it
	 * unknown.
	 */
	private void inspectFileSystem(){
		byte[] ID = new byte[]{(byte)0xEB,(byte)0x76,(byte)0x90};

		byte[] DATA;
        
		m_FsMode = FSMODE_UNKNOWN;
		
		// The first three bytes must equal ID, and bytes 3 to 10 the name "EXFAT   ".
		if (ByteArray.memcmp(m_bootSector, 0  ,ID  ,ID.length) != 0) return;
		
		DATA = "EXFAT   ".getBytes();
		if (ByteArray.memcmp(m_bootSector, 3  ,DATA,DATA.length)!= 0) return;
		// exFAT requires bytes 11 to 63 and 113 to 119 to be zero.
		if (!isAllZero(m_bootSector,11,53)) return;
		if (!isAllZero(m_bootSector,113,7))  return; 
		if (Endian.getWordAsLE(m_bootSector, 510) != 0xAA55 ) return;		//boot signature ng
		
		m_FsMode = FSMODE_EXFAT;
		
	}
	
	/**
	 * Computes the exFAT boot checksum over sectors 0 to 10 and compares it with the first dword
	 * of sector 11.
	 */
	private boolean isCorrectChecksum(){
		int dataSize = getSectorSize();
		int csum=0;
		byte[] sectorBuff;
		ScsiFsStatus result;
		sectorBuff = new byte[dataSize];
		// boot region checksum over sectors 0-10, stored in sector 11
		for (int i=0;i<11;i++){	
			result = readSector(i,1,sectorBuff);
			if (!result.isSuccess()  )
				return false;
			for (int k=0;k<dataSize;k++){
				// Bytes 106, 107 and 112 hold volume flags and percent in use, which change at run
				// time; writePercentInUse rewrites byte 112, so these bytes are left out of the
				// sum.
				if (i==0  &&  (k==106 || k==107 ||k==112)) continue;
				// Rotates the 32-bit sum right by one bit and adds the unsigned byte; >>> keeps
				// the shift unsigned.
				csum = ((csum & 1) != 0 ? 0x80000000 : 0x00) + (csum >>> 1) + (sectorBuff[k] & 0xFF);
			}
		}
		result = readSector(11,1,sectorBuff);
		if (!result.isSuccess() )
			return false;
		
		return (Endian.getDwordAsLE(sectorBuff,0)==csum);
		
	}
	
	@Override
	public ScsiFsStatus init() {
		
		ScsiFsStatus  result;
		
		m_bootSector = new byte[getSectorSize()];
		result =readSector(0,1,m_bootSector);
		if (!result.isSuccess() ) {
			close();
			return result;		
		}
		
		inspectFileSystem();
		if (!isEXFAT() ) {
			close();
			result.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return result;			
		}
		
		int bytesPerSectorShift    = Endian.getByteAsLE(m_bootSector, 108);
		int sectorsPerClusterShift = Endian.getByteAsLE(m_bootSector, 109);
		// Sectors of 512 to 4096 bytes; sectorsPerClusterShift may not exceed 25 -
		// bytesPerSectorShift, so a cluster is at most 32 MiB.
		if (bytesPerSectorShift < 9 || bytesPerSectorShift > 12
				|| sectorsPerClusterShift < 0
				|| sectorsPerClusterShift > 25 - bytesPerSectorShift) {
			close();
			result.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return result;
		}
		m_bytesPerSector      =  1 << bytesPerSectorShift;
		m_sectorsPerCluster   =  1 << sectorsPerClusterShift;
		m_bytesPerCluster = m_bytesPerSector * m_sectorsPerCluster;
		m_partitionOffset     =  Endian.getQwordAsLE( m_bootSector,  64);
		m_volumeLength        =  Endian.getQwordAsLE( m_bootSector,  72);
		m_fatOffset           =  Endian.getDwordAsLE( m_bootSector,  80);
		m_fatLength           =  Endian.getDwordAsLE( m_bootSector,  84);
		m_clusterHeapOffset   =  Endian.getDwordAsLE( m_bootSector,  88);
		m_clusterCount        =  Endian.getDwordAsLE( m_bootSector,  92);
		m_firstClusterOfRootDirectory 
		                      =  Endian.getDwordAsLE( m_bootSector,  96);
		
		m_numberOfFat         =  Endian.getByteAsLE(  m_bootSector, 110); 
		// The checksum is checked only when the FAT count is not 1.
		if ((m_numberOfFat != 1) && (!isCorrectChecksum())) {
			close();
			result.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return result;
		}
		if (m_clusterCount <= 0 || !isValidClusterNumber(m_firstClusterOfRootDirectory)) {
			close();
			result.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return result;
		}

		m_fatBuffer = new byte[m_bytesPerSector];
		m_bitmapBuffer = new byte[m_bytesPerCluster];
		if (m_fatBuffer == null
				|| m_bitmapBuffer == null) {			
			close();
			result.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
			return result;
		}
		m_fatBufferLBA = 0;

		// With 512-byte sectors the 32768-byte cache holds a run of 64 FAT sectors.
		m_fatCache = new byte[32768];
		m_fatCacheCNT = m_fatCache.length / m_bytesPerSector;
		m_fatCacheLBA = 0;
		m_fatCacheContinual = 0;
		m_fatCacheSemaphore = new Semaphore(1);

		m_cacheCluster = -1;
		m_cache = new byte[m_bytesPerCluster];
		m_cacheSemaphore = new Semaphore(1);

		if (m_cache == null) {
			close();
			result.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
			return result;			
		}
		
		// A one-element array lets the value be set after the declaration while the anonymous
		// Runnable below can still read it.
		final boolean[] forceScan = {true};
		// A stored percentage from 0 to 100 gives an estimate of the free count and skips the
		// forced count; any other value forces a full count.
		int percentInUse = Endian.getByteAsLE(m_bootSector, 112);
		if (percentInUse>=0 && percentInUse <=100){
			forceScan[0] = false;
			if (percentInUse == 100)
				m_freeClusters = 0;
			else
				m_freeClusters = (int)((long)m_clusterCount * (100 - percentInUse ) / 100);
		} 
		m_freeClustersOrg = -1;

		int bitmapFirstCluster = 0;
		long bitmapLength =0;

		byte[] buffer = new byte[m_bytesPerCluster];
		// Only the first cluster of the root directory is searched for the bitmap entry.
		result = readCluster(m_firstClusterOfRootDirectory,buffer);
		if (!result.isSuccess() ) {
			close();
			return result;	
		}
		ExFatDirEnt de;
		de = new ExFatDirEnt(buffer,0);
		for (int i = 0; i < buffer.length / ExFatDirEnt.EXFAT_DIRENT_SIZE; i++) {
			
			int entryType =  de.getEntryType() & 0xFF;
			
			// allocation bitmap directory entry
			if (entryType == 0x81) {				
				bitmapFirstCluster = de.getFirstCluster();
				bitmapLength = de.getDataLength();
				break;
			}
			de.inc();
		}
		// The bitmap needs one bit per cluster, and its length may reach the next whole cluster
		// but no further: 1000 clusters need 125 bytes, and with 4096-byte clusters at most 4096.
		long bitmapBytesNeeded = ((long) m_clusterCount + 7) / 8;
		long bitmapBytesMax = (bitmapBytesNeeded + m_bytesPerCluster - 1) / m_bytesPerCluster * m_bytesPerCluster;
		if (bitmapLength < bitmapBytesNeeded || bitmapLength > bitmapBytesMax) {
			close();
			result.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return result;
		}
		m_bitmapChain = new int [(int)(( bitmapLength + m_bytesPerCluster - 1) / m_bytesPerCluster)];
		Arrays.fill(m_bitmapChain, 0);

		boolean isValueError=false;
		if ( (!isValidClusterNumber(bitmapFirstCluster) || (bitmapLength < (m_clusterCount + 7 ) / 8 ) )) {
			isValueError=true;
		} else {
			int clusterNo = bitmapFirstCluster;
			int clusterIndex = 0;
			// Follows the FAT from the first bitmap cluster and records each cluster in
			// m_bitmapChain, taking off one cluster's worth of length each step; length left over
			// means the chain was too short or broken.
			while ((bitmapLength > 0)) {
				if (!isValidClusterNumber(clusterNo) || clusterIndex >= m_bitmapChain.length) break;
				m_bitmapChain[clusterIndex++]=clusterNo;
				result = getClusterNumberInFat(clusterNo);
				if (!result.isSuccess() )	break;
				clusterNo = result.getClusterNumber();
				bitmapLength -= (bitmapLength > m_bytesPerCluster ? m_bytesPerCluster
						: bitmapLength);
			}
			if (bitmapLength != 0 )
				isValueError=true;
		}

		if (isValueError) {
			close();
			result.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return result;
		}
		
		m_bitmapCacheSemaphore = new Semaphore(1);

		// Clusters of 32 KiB or more get no bitmap cache, and the bitmap buffer is written through
		// writeCluster instead.
		if (m_bytesPerCluster >= 32768) {
			m_bitmapCache = null;
		} else {
			m_bitmapCache = new byte[32768];
			m_bitmapCacheCNT = m_bitmapCache.length / m_bytesPerCluster;
			m_bitmapCacheCluster = 0;
			m_bitmapCacheContinual = 0;
		}

		m_scanSemaphore = new Semaphore(1);
		// The free-cluster scan runs on its own thread; its semaphore is created first so
		// allocations and deallocations can wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				scanFreeClusters(forceScan[0]);
			}
		}).start();

		// The root directory has no parent and is opened from its first cluster alone.
		m_root = new ExFatDirectory(this,null);
		if (m_root == null) {
			close();
			result.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
			return result;	
		}
		m_root.setIsRoot(true);
		ExFatDirEntryInfo entryInfo;
		entryInfo = new ExFatDirEntryInfo();
		entryInfo.m_clusterFirst = m_firstClusterOfRootDirectory;
		result = m_root.open(entryInfo);
		if (!result.isSuccess()) {
			close();
		}
		return result;
	}
}
