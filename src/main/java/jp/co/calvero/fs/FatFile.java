/*
 * Gives positioned byte-level read and write access to one FAT file by turning its cluster chain
 * into an array of cluster numbers. open walks the chain once, or reuses the array another handle
 * already published on the shared entry info. read and write map the current position to an index
 * in that array, and close writes the entry back. Whole-cluster spans at a cluster boundary move
 * straight between the caller's array and the disk, merging physically adjacent clusters into one
 * transfer. Partial clusters go through a one-cluster buffer, and the entry info counts its open
 * handles.
 */
package jp.co.calvero.fs;

public class FatFile implements BaseFile
{
    private boolean m_isOpened;
    private boolean m_isUpdated;
    /**
     * True when the chain's clusters run at consecutive numbers from the start cluster; the value
     * is shared with other handles through the entry info.
     */
    private boolean m_continual;
    /**
     * One-cluster scratch buffer for partial-cluster transfers; m_bufferClus holds the physical
     * cluster it contains, or -1 when it holds none.
     */
    private byte m_buffer[];
    private FatDirectory m_dir;
    private FatDirEntryInfo m_info;
    private FatFs m_fs;
    private int m_clusCount;
    /**
     * Maps each cluster index of the file (byte position / cluster size) to its physical cluster
     * number; after write grows it, the array can be longer than m_clusCount.
     */
    private int m_clusNumbers[];
    private int m_bufferClus;
    /**
     * Byte position for the next read or write; seek sets it without any check.
     */
    private long m_curPos;
    private long m_sequentialPos;

    public boolean isOpened() {
        return m_isOpened;
    }

    public ScsiFsStatus open(FatDirectory dir, String fname) {
        FatDirEntryInfo info;
        info = dir.searchDirEntryInfo(fname);
        // A name with no matching entry returns FILE_NOT_FOUND and leaves any file this handle
        // already has open untouched.
        if( info == null ) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
        }
        return open(dir, info);
    }

    public ScsiFsStatus open(FatDirectory dir, FatDirEntryInfo info) {
        int i, next;
        int clus;
        int bufSize;
        boolean cont;
        // Any file this handle already has open is closed first, so its entry is written back and
        // its open count drops.
        close();
        m_dir = dir;
        m_fs = m_dir.getFileSystem();
        m_info = info;
        bufSize = m_fs.getClusterSize();
        m_buffer = new byte[bufSize];
        if( m_buffer == null ) {
            close();
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
        }
        // Ceiling division: a 10000-byte file with 4096-byte clusters needs (10000+4095)/4096 = 3
        // clusters, and an empty file needs 0.
        m_clusCount = (int)((m_info.m_FileSize + bufSize - 1)/bufSize);
        // Only the first handle on an entry walks the FAT; later handles reuse the array that the
        // first one published.
        if( m_info.m_clusNumbers == null ) {
            if( m_clusCount != 0 ) {
                m_clusNumbers = new int[m_clusCount];
                if( m_clusNumbers == null ) {
                    close();
                    return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
                }
            }
            else {
                m_clusNumbers = null;
            }
            clus = m_info.m_StartClusterNumber;
            next = clus;
            cont = true;
            // Follows the chain for exactly m_clusCount links. cont stays true only while each
            // cluster equals the previous one plus one: the chain 5,6,7 keeps it true, while
            // 5,9,10 clears it at 9 because next is still 6.
            for(i=0;i<m_clusCount;i++) {
                if( !m_fs.isValidClusterNumber(clus) ) {
                    close();
                    return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
                }
                m_clusNumbers[i] = clus;
                if( clus != next ) {
                    cont = false;
                }
                else {
                    next++;
                }
                clus = m_fs.getNextClusterNumber(clus);
            }
            // After the last needed cluster the chain must end. A further valid link, or a valid
            // start cluster for an empty file, means the size and the chain disagree.
            if( m_fs.isValidClusterNumber(clus) ) {
                close();
                return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
            }
            m_continual = cont;
        }
        else {
            m_clusNumbers = m_info.m_clusNumbers;
            m_continual = m_info.m_continual;
        }
        m_bufferClus = -1;
        m_curPos = 0;
        m_isOpened = true;
        m_isUpdated = false;
        m_sequentialPos = 0;
        // Counts the handles open on the shared entry info; close decrements it and drops the
        // shared cluster array when the count reaches 0.
        m_info.m_open++;
        if( m_info.m_clusNumbers == null ) {
            m_info.m_clusNumbers = m_clusNumbers;
            m_info.m_continual = m_continual;
        }
        ScsiFsStatus ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        // The success status carries this handle, so the caller can get it back from the result.
        ret.setFatFile(this);
        return ret;
    }

    @Override
    public void flush() {
        // Writes the entry back only if a write happened since the last flush, and stamps both the
        // update time and the access time.
        if( isOpened() && m_isUpdated ) {
            m_info.m_UpdateDateTime = new DateTimeInfo(true);
            m_info.m_AccessDateTime = new DateTimeInfo(true);
            m_dir.setEntry(m_info);
            m_isUpdated = false;
        }
    }

    public void close() {
        if( isOpened() ) {
            // Every close of an open handle stamps the access time and rewrites the entry; the
            // update time is stamped only if data was written.
            if( m_isUpdated ) {
                m_info.m_UpdateDateTime = new DateTimeInfo(true);
            }
            m_info.m_AccessDateTime = new DateTimeInfo(true);
            m_dir.setEntry(m_info);
            m_info.m_open--;
            // The last handle to close clears the shared array, so the next open walks the chain
            // again.
            if( m_info.m_open == 0 ) {
                m_info.m_clusNumbers = null;
            }
        }
        // These resets also run for a handle that is not open; m_dir and m_fs are kept.
        m_isOpened = false;
        m_isUpdated = false;
        m_buffer = null;
        m_clusNumbers = null;
        m_clusCount = 0;
        m_info = null;
    }

    @Override
    public long getFileSize() {
        if( isOpened() ) {
            return m_info.m_FileSize;
        }
        else {
            // -1 marks a closed handle, because a real size is never negative.
            return -1L;
        }
    }

    @Override
    public void seek(long where) {
        // No range check is made: a position past the end makes read return END_OF_FILE and makes
        // write extend the file.
        m_curPos = where;
    }

    @Override
    public long getCurrentPos() {
        return m_curPos;
    }

    public ScsiFsStatus read(byte buf[], int len) {
        return read(buf, 0, len);
    }

    @Override
    public ScsiFsStatus read(byte buf[], int pos, int len) {
        int bufSize, clus, nclus;
        int ofs, pos2;
        int inBuf;
        int readLen, i;
        BytePtr bptr;

        if( !isOpened() ) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
        }
        // Reads start only inside the file, and len is cut to the bytes that remain, so the loop
        // never indexes past m_clusCount.
        if( m_curPos >= m_info.m_FileSize ) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
        }
        if( (m_curPos + len) > m_info.m_FileSize ) {
            len = (int)(m_info.m_FileSize - m_curPos);
        }
        bufSize = m_fs.getClusterSize();
        bptr = new BytePtr(buf, pos);
        ScsiFsStatus ret = null;
        inBuf = 0;
        // Cluster index and the offset within it: with 4096-byte clusters, position 10000 gives
        // index 2 and offset 1808.
        clus = (int)(m_curPos/bufSize);
        ofs = (int)(m_curPos%bufSize);
        while( len > 0 ) {
            nclus = m_clusNumbers[clus];
            // An aligned span of at least one whole cluster is read straight into the caller's
            // array. Example with 4096-byte clusters, chain 100,101,102,200, position 0 and len
            // 20000: 101 and 102 follow 100 but 200 does not, so one call reads 3 clusters (12288
            // bytes). The next pass reads cluster 200 alone (4096 bytes), and the last 3616 bytes
            // go through m_buffer.
            if( (ofs == 0) && (len >= bufSize) ) {
                // Gather physically consecutive clusters into one transfer
                pos2 = nclus + 1;
                i = clus + 1;
                readLen = bufSize;
                // Gathering stops at a gap in the cluster numbers, when less than a whole cluster
                // would remain, or once MAX_TRANSFER bytes are reached, so readLen never exceeds
                // len.
                if( (m_clusCount > i) && (bufSize < MaxTransfer.MAX_TRANSFER) && (bufSize < len) ) {
                    for( ; (i<m_clusCount) && (m_clusNumbers[i]==pos2) && (len-readLen >= bufSize); i++ ) {
                        pos2++;
                        readLen += bufSize;
                        if( readLen >= MaxTransfer.MAX_TRANSFER || readLen >= len ) {
                            break;
                        }
                    }
                }
                // Turns the next expected cluster number into the count of clusters gathered.
                nclus = pos2 - nclus;

                if( nclus==1 ) {
                    ret = m_fs.readCluster(m_clusNumbers[clus], bptr);
                }
                else {
                    ret = m_fs.readCluster(m_clusNumbers[clus], nclus, bptr);
                }
                // A failed read returns with 0 bytes reported and m_curPos unchanged, even if
                // earlier chunks were already copied.
                if( !ret.isSuccess() ) {
                    ret.setReturnValue(0);
                    return ret;
                }
                // Leaves clus on the last gathered index; the shared clus++ below moves past it.
                clus += nclus-1;
                pos2 = readLen;
            }
            else {
                // m_buffer keeps the last cluster read, so several small reads inside one cluster
                // read the disk only once.
                if( nclus != m_bufferClus ) {
                    ret = m_fs.readCluster(nclus, m_buffer);
                    if( !ret.isSuccess() ) {
                        ret.setReturnValue(0);
                        return ret;
                    }
                    m_bufferClus = nclus;
                }
                // Copies up to the end of this cluster or the end of the request, whichever comes
                // first.
                if( (ofs+len) < bufSize ) {
                    readLen = len;
                }
                else {
                    readLen = bufSize - ofs;
                }
                ByteArray.memcpy(bptr, m_buffer, ofs, readLen);
                pos2 = readLen;
            }
            bptr.add(pos2);
            len -= pos2;
            inBuf += pos2;
            clus++;
            // Only the first chunk can start in the middle of a cluster.
            ofs = 0;
        }
        m_curPos += inBuf;
        // ret stays null only when no cluster was read, which after the clamp above happens only
        // for len <= 0.
        if( ret == null ) {
            ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        }
        // The return value is the number of bytes read, which equals the clamped len.
        ret.setReturnValue(inBuf);
        return ret;
    }

    public ScsiFsStatus write(byte buf[], int len) {
        return write(buf, 0, len);
    }

    @Override
    public ScsiFsStatus write(byte buf[], int pos, int len) {
        int bufSize, clus, nclus;
        int ofs, pos2;
        int outBuf;
        long endPos;
        int writeLen, i;
        int addClusCount;
        int clusStart;
        int newClusCount;
        int newClusNumbers[];
        BytePtr bptr;
        ScsiFsStatus ret = null;
        if( !isOpened() ) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
        }
        // Read-only entries reject writes before any position or allocation work is done.
        if( m_info.m_IsReadOnly ) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
        }
        bufSize = m_fs.getClusterSize();
        bptr = new BytePtr(buf, pos);
        outBuf = 0;
        clus = (int)(m_curPos/bufSize);
        ofs = (int)(m_curPos%bufSize);
        endPos = m_curPos + len;
        // The end offset must stay below 2^32 bytes; otherwise nothing is written.
        if( endPos >= 0x1_0000_0000L ) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
        }
        // The number of clusters the file must have once the write ends: writing 5000 bytes at
        // position 4000 with 4096-byte clusters ends at 9000 and needs 3.
        newClusCount = (int)((endPos+bufSize-1)/bufSize);
        if( newClusCount > m_clusCount ) {
            addClusCount = newClusCount - m_clusCount;
            if( m_clusNumbers != null ) {
                if( m_clusNumbers.length < newClusCount ) {
                    // Grows the array with 256 spare slots, so later appends can add clusters
                    // without reallocating every time.
                    newClusNumbers = new int[newClusCount + 256];
                    System.arraycopy(m_clusNumbers, 0, newClusNumbers, 0, m_clusCount);
                    m_clusNumbers = newClusNumbers;
                }
                // The chain's last cluster (0 when the file has none) goes to allocateClusters
                // together with the first empty slot index, so the new numbers land after the old
                // ones.
                clusStart = (m_clusCount > 0) ? m_clusNumbers[m_clusCount-1] : 0;
            }
            else {
                m_clusNumbers = new int[newClusCount + 256];
                clusStart = 0;
            }
            // m_clusCount is raised before allocating and lowered again if the allocation fails.
            m_clusCount = newClusCount;
            ret = m_fs.allocateClusters(addClusCount, clusStart, m_clusNumbers, m_clusCount-addClusCount);
            if( !ret.isSuccess() ) {
                m_clusCount -= addClusCount;
                return ret;
            }
            // Refreshed because a file that was empty gets its first cluster here.
            m_info.m_StartClusterNumber = m_clusNumbers[0];
            // 後から同じファイルを開くハンドルにも新しいクラスタ番号を渡す
            m_info.m_clusNumbers = m_clusNumbers;
        }
        // The cluster buffer is reused and clusters are rewritten below, so the cached cluster is no longer valid
        m_bufferClus = -1;
        while( len > 0 ) {
            nclus = m_clusNumbers[clus];
            // Uses the same gathering as read, but the data flows from the caller's array to the
            // disk.
            if( (ofs == 0) && (len >= bufSize) ) {
                // Gather physically consecutive clusters into one transfer
                pos2 = nclus + 1;
                i = clus + 1;
                writeLen = bufSize;
                if( (m_clusCount > i) && (bufSize < MaxTransfer.MAX_TRANSFER) && (bufSize < len) ) {
                    for( ; (i<m_clusCount) && (m_clusNumbers[i]==pos2) && (len-writeLen >= bufSize); i++ ) {
                        pos2++;
                        writeLen += bufSize;
                        if( writeLen >= MaxTransfer.MAX_TRANSFER || writeLen >= len ) {
                            break;
                        }
                    }
                }
                nclus = pos2 - nclus;

                if( nclus==1 ) {
                    ret = m_fs.writeCluster(m_clusNumbers[clus], bptr);
                }
                else {
                    ret = m_fs.writeCluster(m_clusNumbers[clus], nclus, bptr);
                }
                if( !ret.isSuccess() ) {
                    ret.setReturnValue(0);
                    return ret;
                }
                clus += nclus - 1;
                pos2 = writeLen;
            }
            else {
                // A partial cluster is read, changed and written back, so the bytes outside the
                // written range keep their disk content.
                ret = m_fs.readCluster(m_clusNumbers[clus], m_buffer);
                if( !ret.isSuccess() ) {
                    ret.setReturnValue(0);
                    return ret;
                }
                if( (ofs+len) < bufSize ) {
                    writeLen = len;
                }
                else {
                    writeLen = bufSize - ofs;
                }
                ByteArray.memcpy(m_buffer, ofs, bptr, writeLen);
                ret = m_fs.writeCluster(m_clusNumbers[clus], m_buffer);
                if( !ret.isSuccess() ) {
                    ret.setReturnValue(0);
                    return ret;
                }
                pos2 = writeLen;
            }
            bptr.add(pos2);
            len -= pos2;
            outBuf += pos2;
            clus++;
            ofs = 0;
        }
        // The size only grows; writes inside the file leave it as it is.
        if( endPos > m_info.m_FileSize ) {
            m_info.m_FileSize = endPos;
        }
        // Marks the entry for flush or close, even for a zero-length write.
        m_isUpdated = true;
        m_curPos += outBuf;
        if( ret == null ) {
            ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        }
        ret.setReturnValue(outBuf);
        return ret;
    }
}
