package jp.co.calvero.fs;

/**
 * ExFat file class
 */
public class ExFatFile implements BaseFile {
	/*------------------------------------------------------------------------
	| Instance variables
	-------------------------------------------------------------------------*/
	/* exFAT Information */
	private ExFatFs m_fs;

	/* ExFAT Directory */
	private ExFatDirectory m_dir;

	/* Directory entry information */
	private ExFatDirEntryInfo m_info;

	private boolean m_isOpened;
	private boolean m_isUpdated;

	/* Single-cluster work buffer */
	private byte[] m_buffer;
	private int m_bufferClus;

	private long m_curPos;

	private int[] m_clusNumbers;
	private int m_clusCount;

	/*------------------------------------------------------------------------
	| Public methods
	-------------------------------------------------------------------------*/

	/**
	 *Determine if the file is open
	 */
	public boolean isOpened() {
		return m_isOpened;
	}

	/**
	 * Open a file
	 *
	 * @param
		dir	The directory pointed to by the file
	 * @return
		Status
	 */
	public ScsiFsStatus open(ExFatDirectory dir, String fileName) {
		// A name that is not found returns FILE_NOT_FOUND before close(), so a file already open
		// on this handle stays open.
		ExFatDirEntryInfo info = dir.searchInfo(fileName);
		if (info == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		return open(dir, info);
	}

	/**
	 * Open a file
	 *
	 * @param
		dir	The directory pointed to by the file
	 * @param
		info	Directory entry information
	 * @return
		Status
	 */
	public ScsiFsStatus open(ExFatDirectory dir, ExFatDirEntryInfo info) {
		// Releases any file already open on this handle, so that entry's open count is decremented
		// before the new entry is taken.
		close();

		m_dir = dir;
		m_fs = m_dir.getFileSystem();

		m_info = info;
		int clusSize  = m_fs.getClusterSize();

		m_buffer = new byte[clusSize];
		if (m_buffer == null) {
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		}
		// Round up to whole clusters, e.g. 10000 bytes with 4096-byte clusters gives 3; an empty
		// file gives 0. A size near Long.MAX_VALUE overflows the sum and goes negative, which the
		// check below rejects.
		long clusCount = (m_info.m_fileSize + clusSize - 1) / clusSize;
		/* A file cannot span more clusters than the volume holds (cluster numbers start at 2) */
		if (m_info.m_fileSize < 0 || clusCount < 0 || clusCount > Integer.MAX_VALUE - 1
				|| (clusCount != 0 && !m_fs.isValidClusterNumber((int)clusCount + 1))) {
			// Failure paths here run before m_open is incremented; close() sees the handle as not
			// open and only resets fields.
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		}
		m_clusCount  = (int)clusCount;

		// Another handle already open on this entry supplies the list; otherwise it is built here
		// and shared below.
		if (m_info.m_clusNumbers == null) {
			if (m_clusCount != 0) {
				m_clusNumbers = new int[m_clusCount];
				if (m_clusNumbers == null) {
					close();
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
				}
			} else {
				m_clusNumbers = null;
			}
			int clus = m_info.m_clusterFirst;
			/* Bit 1 of the secondary flags: clusters are contiguous (no FAT chain) */
			if ((m_info.m_generalSecondaryFlags & 2) == 0) {
				// Walk the FAT chain, checking each cluster before storing it. The number fetched
				// after the last cluster is unused.
				for (int i = 0; i < m_clusCount; i++) {
					if (!m_fs.isValidClusterNumber(clus)) {
						close();
						return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
					}
					m_clusNumbers[i] = clus;
					clus = m_fs.getNextClusterNumber(clus);
				}
			} else {
				// Only the first and last clusters of the run are checked; the ones between lie in
				// that range.
				if (m_clusCount != 0
						&& (!m_fs.isValidClusterNumber(clus)
							|| !m_fs.isValidClusterNumber(clus + m_clusCount - 1))) {
					close();
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
				}
				for (int i = 0; i < m_clusCount; i++) {
					m_clusNumbers[i] = clus;
					clus++;
				}
			}
		} else {
			m_clusNumbers = m_info.m_clusNumbers;
		}

		/* Cluster held in the work buffer */
		m_bufferClus = -1;

		/* Start at the beginning of the file */
		m_curPos = 0;

		m_isOpened = true;
		m_isUpdated = false;

		// Counted only on success, so each close of an open handle balances exactly one increment.
		m_info.m_open++;
		if (m_info.m_clusNumbers == null) {
			m_info.m_clusNumbers = m_clusNumbers;
		}

		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		status.setExFatFile(this);
		return status;
	}

	/**
	 * Update file information
	 */
	public void flush() {
		// Unlike close, flush keeps the handle open and does nothing when no write happened.
		if (isOpened() && m_isUpdated) {
			/* Has it been rewritten? Then the date and time for last modification */
			/* Set to the current time */
			m_info.m_dateTimeLastModified = new DateTimeInfo(true);
			m_info.m_dateTimeLastAccessed = new DateTimeInfo(true);
			if (m_info.m_clusNumbers == null) {
				m_info.m_clusNumbers = m_clusNumbers;
			}
			m_dir.setEntry(m_info);

			m_isUpdated = false;
		}
	}

	/**
	 * Close the file
	 */
	public void close() {
		if (isOpened()) {
			if (m_isUpdated) {
				/* Rewrites the date and time last updated */
				m_info.m_dateTimeLastModified = new DateTimeInfo(true);
			}
			// The access time is refreshed on every close, the modified time only after a write.
			m_info.m_dateTimeLastAccessed = new DateTimeInfo(true);
			if (m_info.m_clusNumbers == null) {
				m_info.m_clusNumbers = m_clusNumbers;
			}
			m_dir.setEntry(m_info);

			m_info.m_open--;
			// The last handle to close drops the shared list, so the next open rebuilds it from
			// the entry.
			if (m_info.m_open == 0) {
				m_info.m_clusNumbers = null;
			}
		}

		// Reset unconditionally so close() can be called on a handle that is not open, as open's
		// failure paths do.
		m_isOpened = false;
		m_isUpdated = false;
		m_buffer = null;
		m_clusNumbers = null;
		m_clusCount = 0;
		m_info = null;
	}


	/**
	 * Gets file size
	 */
	public long getFileSize() {
		// -1 marks a closed handle.
		return (isOpened()) ? m_info.m_fileSize : -1;
	}

	/**
	 * Move read/write pointer
	 *
	 * @param pos read/write Pointer
	 */
	public void seek(long pos) {
		// Not range-checked; a position at or past the file size makes read return END_OF_FILE.
		m_curPos = pos;
	}

	/**
	 * Gets the current read/write Position
	 */
	public long getCurrentPos() {
		return m_curPos;
	}

	/**
	 * Read file
	 *
	 * @param dstBuff	Copy destination buffer (from offset 0)
	 * @param length	Number of bytes
	 * @return Status
	 */
	public ScsiFsStatus read(byte[] dstBuff, int length) {
		return read(dstBuff, 0, length);
	}


	/**
	 * Read file
	 *
	 * @param dstBuff	Copy destination buffer
	 * @param ofs			Offset
	 * @param length	Number of bytes
	 * @return Status
	 */
	public ScsiFsStatus read(byte[] dstBuff, int ofs, int length)   {
		if (!isOpened()) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		}

		if (m_curPos >= m_info.m_fileSize) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
		}
		ScsiFsStatus status = null;

		int clusSize = m_fs.getClusterSize();

		BytePtr buffPtr = new BytePtr(dstBuff, ofs);
		// e.g. position 5000 with 4096-byte clusters gives cluster index 1, offset 904.
		int clusIdx = (int)(m_curPos / clusSize);
		int clusOfs = (int)(m_curPos % clusSize);

		if (m_curPos + length > m_info.m_fileSize) {
			length = (int)(m_info.m_fileSize - m_curPos);
		}

		int readCount = 0;
		while(length > 0) {
			int clus = m_clusNumbers[clusIdx];
			int ncopy = 0;
			// Aligned, with at least a whole cluster left: transfer straight into the caller's
			// buffer, extended over clusters whose numbers run consecutively in the list.
			if (clusOfs == 0 && length >= clusSize) {

				int clus2 = clus + 1;
				int clusIdx2 = clusIdx + 1;
				ncopy = clusSize;

				/* Bulk transfers are limited to 128 KB */
				if (   (clusIdx2 < m_clusCount)
					&& (clusSize < MaxTransfer.MAX_TRANSFER)
					&& (clusSize < length)) {

					// Only whole clusters join the run; a trailing partial cluster goes through
					// the work buffer on the next pass.
					while (   (clusIdx2 < m_clusCount)
							&& (m_clusNumbers[clusIdx2] == clus2)
							&& (length - ncopy >= clusSize)) {

						clus2++;
						clusIdx2++;
						ncopy += clusSize;
						if (ncopy >= MaxTransfer.MAX_TRANSFER) {
							break;
						}
						if (ncopy >= length) {
							break;
						}
					}
				}
				int clusCount = clus2 - clus;

				/* ダイレクト読み込み */
				if (clusCount == 1) {
					status = m_fs.readCluster(clus, buffPtr);
				} else {
					status = m_fs.readCluster(clus, clusCount, buffPtr);
				}
				// On failure m_curPos is left unchanged, even if earlier clusters were already
				// copied.
				if (!status.isSuccess()) {
					status.setReturnValue(0);
					return status;
				}
				// Skip the extra clusters of the run; the loop end adds the last one.
				clusIdx += (clusCount - 1);
			} else {

				/* Load the cluster into the work buffer */
				if (m_bufferClus != clus) {
					// m_bufferClus lets successive small reads within one cluster skip the device
					// read.
					status = m_fs.readCluster(clus, m_buffer);
					if (!status.isSuccess()) {
						status.setReturnValue(0);
						return status;
					}
					m_bufferClus = clus;
				}

				/* Copy the data out of the work buffer */
				ncopy = (clusOfs + length < clusSize) ? length : clusSize - clusOfs;
				// ncopy is the smaller of length and the rest of the cluster, e.g. offset 904,
				// length 5000 and 4096-byte clusters give 3192.
				ByteArray.memcpy(buffPtr, m_buffer, clusOfs, ncopy);
			}
			buffPtr.add(ncopy);
			length -= ncopy;
			readCount += ncopy;
			clusIdx++;
			clusOfs = 0;
		}

		m_curPos += readCount;
		// status stays null when no device read ran, e.g. every byte came from the cached cluster.
		if (status == null) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		}
		status.setReturnValue(readCount);
		return status;
	}


	/**
	 * To write to a file
	 *
	 * @param srcBuff	Copy source buffer (from offset 0)
	 * @param length	Number of bytes
	 * @return Status
	 */
	public ScsiFsStatus write(byte[] srcBuff, int length) {
		return write(srcBuff, 0, length);
	}

	/**
	 * To write to a file
	 *
	 * @param srcBuff	Copy source buffer
	 * @param ofs			Offset
	 * @param length	Number of bytes
	 * @return Status
	 */
	public ScsiFsStatus write(byte[] srcBuff, int ofs, int length) {
		if (!isOpened()) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		}
		// The entry's read-only attribute rejects every write, even on an open handle.
		if (m_info.m_isReadOnly) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
		}
		ScsiFsStatus status = null;

		int clusSize = m_fs.getClusterSize();

		BytePtr buffPtr = new BytePtr(srcBuff, ofs);
		int clusIdx = (int)(m_curPos / clusSize);
		int clusOfs = (int)(m_curPos % clusSize);
		long endPos = m_curPos + length;

		/*
		| Check the number of clusters needed
		*/
		int clusNeed = (int)((endPos + clusSize - 1) / clusSize);
		// e.g. 100 bytes at position 8190 with 4096-byte clusters end at 8290 and need 3 clusters.
		if (clusNeed > m_clusCount) {
			/* Shortage */
			int spaceClusCount = clusNeed - m_clusCount;
			int lastClusNumber = 0;
			if (m_clusNumbers != null) {
				if (m_clusNumbers.length < clusNeed) {
					// 256 spare slots so repeated appends do not reallocate each time; only the
					// first m_clusCount entries are meaningful.
					int[] newNumbers = new int[clusNeed + 256];
					System.arraycopy(m_clusNumbers, 0, newNumbers, 0, m_clusCount);
					m_clusNumbers = newNumbers;
				}
				// Allocation continues from the current last cluster; 0 when the file has none
				// yet.
				lastClusNumber = (m_clusCount > 0) ? m_clusNumbers[m_clusCount - 1] : 0;
			} else {
				m_clusNumbers = new int[clusNeed + 256];
			}
			m_clusCount = clusNeed;
			/* Distribution of sufficient clusters */
			status = m_fs.allocateClusters(spaceClusCount, lastClusNumber, m_clusNumbers, m_clusCount - spaceClusCount);
			if (!status.isSuccess()) {
				// Restore the count so the clusters that were not obtained are not treated as part
				// of the file.
				m_clusCount -= spaceClusCount;
				return status;
			}
			// An empty file gets its first cluster here, so the entry's start cluster must follow.
			m_info.m_clusterFirst = m_clusNumbers[0];
			/* Later opens of the entry use the new cluster list */
			m_info.m_clusNumbers = m_clusNumbers;
		}

		/* The work buffer is reused below, so the cached cluster is no longer valid */
		m_bufferClus = -1;

		/* Write buffer writing process */
		int writeCount = 0;
		while(length > 0) {
			int clus = m_clusNumbers[clusIdx];
			int ncopy = 0;
			if (clusOfs == 0 && length >= clusSize) {

				int clus2 = clus + 1;
				int clusIdx2 = clusIdx + 1;
				ncopy = clusSize;
				/* Bulk transfers are limited to 128 KB */
				if (   (clusIdx2 < m_clusCount)
					&& (clusSize < MaxTransfer.MAX_TRANSFER)
					&& (clusSize < length)) {

					while (   (clusIdx2 < m_clusCount)
							&& (m_clusNumbers[clusIdx2] == clus2)
							&& (length - ncopy >= clusSize)) {
						clus2++;
						clusIdx2++;
						ncopy += clusSize;
						if (ncopy >= MaxTransfer.MAX_TRANSFER) {
							break;
						}
						if (ncopy >= length) {
							break;
						}
					}
				}

				/* ダイレクト書き込み */
				int clusCount = clus2 - clus;
				if (clusCount == 1) {
					status = m_fs.writeCluster(clus, buffPtr);
				} else {
					status = m_fs.writeCluster(clus, clusCount, buffPtr);
				}
				// An error returns with m_curPos and the file size unchanged, though earlier
				// clusters may already be written.
				if (!status.isSuccess()) {
					status.setReturnValue(0);
					return status;
				}
				clusIdx += (clusCount - 1);
			} else {

				/* Load the cluster into the work buffer */
				status = m_fs.readCluster(clus, m_buffer);
				if (!status.isSuccess()) {
					status.setReturnValue(0);
					return status;
				}

				/* Copy the data into the work buffer */
				ncopy = (clusOfs + length < clusSize) ? length : clusSize - clusOfs;
				// Patch only ncopy bytes into the whole cluster just read, so the rest of the
				// cluster keeps its data.
				ByteArray.memcpy(m_buffer, clusOfs, buffPtr, ncopy);

				/* Save the work buffer to the cluster */
				status = m_fs.writeCluster(clus, m_buffer);
				if (!status.isSuccess()) {
					status.setReturnValue(0);
					return status;
				}
			}
			buffPtr.add(ncopy);
			length -= ncopy;
			writeCount += ncopy;
			clusIdx++;
			clusOfs = 0;
		}
		/* Update file information */
		/* Save the final file size */
		if (endPos > m_info.m_fileSize) {
			// The size only grows; overwriting inside the file leaves it unchanged.
			m_info.m_fileSize = endPos;
		}
		// Makes flush and close rewrite the modified timestamp and the entry.
		m_isUpdated = true;

		/* Read/Write Pointer */
		m_curPos += writeCount;

		if (status == null) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		}
		status.setReturnValue(writeCount);
		return status;
	}

}
