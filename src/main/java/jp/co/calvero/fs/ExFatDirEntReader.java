/*
 * Walks the entries of a directory cluster by cluster and finds room for a new entry set, working
 * through an ExFatDirectory that owns the cluster buffer, the current and next cluster numbers,
 * and the reading, writing and allocation. init must run first: it resets the index, takes the
 * directory's buffer and computes the entries per cluster, then reads the starting cluster.
 * getExFatDirEnt then returns views into that shared buffer, one index at a time. Once the index
 * reaches one and a half times the entries per cluster, it reads the next cluster and subtracts
 * the entries per cluster from the index; with 4096-byte clusters, index 192 becomes 64. It
 * returns null at the end of the chain or on a read error, and because its entries view the shared
 * buffer, a later cluster read changes what they show.
 */
package jp.co.calvero.fs;

// ディレクトリの内容を読み取るクラス
public class ExFatDirEntReader {
    private ExFatDirectory m_dir;// このクラスが読み取るディレクトリ
    private ExFatFs m_fs;       // このクラスが所属するファイルシステム
    /**
     * Set by init from the directory; it is null before init.
     */
    private byte[] m_buffer;    // ディレクトリ内容を保持するバッファ
    private int m_index;        // ディレクトリエントリのインデックス
    /**
     * Cluster size divided by 32, for example 128 for a 4096-byte cluster; it is 0 until init.
     */
    private int m_entryCount;   // クラスタ内のディレクトリエントリ数
    /**
     * Only recorded by init; getCluster reports the directory's current cluster instead.
     */
    private int m_cluster;      // 読み込み開始クラスタ番号
    ////////////////////////////////////////////////////////////
    // ディレクトリ内容を読み取るクラスのコンストラクタ
    // dir 読み取るディレクトリ
    ////////////////////////////////////////////////////////////
    public ExFatDirEntReader(ExFatDirectory dir) {
        m_dir = dir;
        m_fs = m_dir.getFileSystem();
        m_buffer = null;        // ディレクトリ内容を保持するバッファ
        m_index = 0;            // ディレクトリエントリのインデックス
        m_entryCount = 0;       // クラスタ内のディレクトリエントリ数
        m_cluster = 0;          // 読み込み対象クラスタ番号
    }
    ////////////////////////////////////////////////////////////
    // 現在のインデックスを取得
    // return インデックス
    ////////////////////////////////////////////////////////////
    public int getIndex() {
        return m_index;
    }
    ////////////////////////////////////////////////////////////
    // 現在のクラスタ番号を取得
    // return クラスタ番号
    ////////////////////////////////////////////////////////////
    public int getCluster() {
        return m_dir.getClusterCurrent();
    }
    ////////////////////////////////////////////////////////////
    // 次のクラスタ番号を取得
    // return 次クラスタ番号
    ////////////////////////////////////////////////////////////
    public int getClusterNext() {
        return m_dir.getClusterNext();
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリを読み取るための初期化
    //    clusNo 読み込みを開始するクラスタ番号
    // return 読み込み結果
    ////////////////////////////////////////////////////////////
    public ScsiFsStatus init(int clusNo) {
        // 開始指定クラスタ
        m_cluster = clusNo;
        // Reset before reading, so a reader can be initialised again to rescan from another
        // cluster.
        m_index = 0;                // 対象インデックス
        m_buffer = m_dir.getBuffer();
        m_entryCount = m_fs.getClusterSize() / ExFatDirEnt.EXFAT_DIRENT_SIZE; // クラスタ内のエントリ数

        // Returns the directory's read status; the index and the entry count are already set even
        // when the read fails.
        return m_dir.readCluster(m_cluster);
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリから1つのエントリを取得
    // return ディレクトリエントリ、終端または読み込み失敗の場合はnull
    ////////////////////////////////////////////////////////////
    public ExFatDirEnt getExFatDirEnt(ScsiFsStatus fsStatus) {
        // 現在のエントリがバッファの限界を超えている場合
        if (m_index >= ((m_entryCount / 2) * 3)) {
            // 続くクラスタがあるかどうかを調べる
            int clusNo = m_dir.getClusterNext();

            // 続くクラスタ番号が有効な場合は読み込み対象を更新して続きを読み取る
            if (m_fs.isValidClusterNumber(clusNo)) {
                // 次のクラスタを読み取り
                if (!m_dir.readCluster(clusNo).isSuccess())
                    return null;

                // インデックスを設定クラスタの先頭に再設定
                m_index -= m_entryCount;
            } else {
                // ディレクトリの最後に達した
                return null;
            }
        }
        // 現在のディレクトリエントリのコピーを作りインデックスを更新
        return new ExFatDirEnt(m_buffer, m_index++);
    }
    ////////////////////////////////////////////////////////////
    // needEntriesの数だけ連続した空きエントリを検索する 
    //    needEntries 必要なエントリ数
    //    statusInfo 見つかったエントリの位置情報の格納先
    // 空きエントリがクラスタをまたぐ場合は次のクラスタを割り当てる
    // return 処理結果(空きエントリを含む)
    ////////////////////////////////////////////////////////////
    public ScsiFsStatus searchFreeEntry(int needEntries, ExFatDirEntryInfo statusInfo) {
        // Starts at 0 and, after each cluster searched without a fit, holds that cluster's number.
        // allocateCluster receives this value when a match is found while the current cluster
        // number is 0.
        int newClusNum = 0;
        // Returned when a fit is found without needing any allocation.
        ScsiFsStatus fsStatus = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);

        // read_current_directory_cluster
        m_index = 0;
        // ディレクトリ内全域を探索
        do {
            // 空き要素を見つける
            ExFatDirEnt freeEntry = searchFreeEntry(needEntries, m_entryCount);

            // Once a run is found in the buffer, this decides whether a cluster must be added. One
            // is added when the directory has no cluster yet, or when the run spills past the
            // buffer's valid end and there is no following cluster.
            if (freeEntry != null) {
                // 空き要素の直後のエントリを取得
                BytePtr afterFreeEntryPtr = freeEntry.getBytePtr(needEntries);

                // エントリ配置前のバッファの直後を取得
                BytePtr validBufferLimit = m_dir.getBufferPtrNext();

                // クラスタ番号の記録：現在のクラスタ
                statusInfo.m_ExFatDirEntCluster = m_dir.getClusterCurrent();

                // クラスタ番号の記録：続くクラスタ番号
                statusInfo.m_ExFatDirEntClusterNext = m_dir.getClusterNext();

                // ディレクトリ作成によってクラスタ割り当てが必要な場合
                if (statusInfo.m_ExFatDirEntCluster == 0) {
                    // ディレクトリ作成に使用可能な未使用クラスタを決める、
                    ScsiFsStatus exFatStatus = m_dir.allocateCluster(newClusNum);

                    // On success, the directory's size grows by one cluster and the new cluster
                    // becomes the entry's cluster, with no next cluster recorded.
                    if (exFatStatus.isSuccess()) {
                        // 空き要素の配置先クラスタのクラスタ番号を取得
                        int newEntryClusNo = exFatStatus.getClusterNumber();

                        // ファイル/ディレクトリ容量を一クラスタ増やす
                        fsStatus = m_dir.expandOwnFileSize();

                        if (fsStatus.isSuccess()) {
                            // クラスタ番号の記録：空きエントリ配置先のクラスタ番号
                            statusInfo.m_ExFatDirEntCluster = newEntryClusNo;
                            // クラスタ番号の記録：続くクラスタ番号を無効値に設定
                            statusInfo.m_ExFatDirEntClusterNext = 0;
                        } else {
                            // A failure to grow the size returns at once with that status.
                            return fsStatus;
                        }
                    } else {
                        return exFatStatus;
                    }
                } else if ((afterFreeEntryPtr.m_base == validBufferLimit.m_base) && (afterFreeEntryPtr.m_ofs <= validBufferLimit.m_ofs)) {
                    // 空きエントリが現在のクラスタ内に収まる場合
                    // クラスタ番号の記録：続くクラスタ番号を無効値に設定
                    statusInfo.m_ExFatDirEntClusterNext = 0;
                } else if (statusInfo.m_ExFatDirEntClusterNext == 0) {
                    // 続くクラスタを割り当てる
                    ScsiFsStatus exFatStatus = m_dir.allocateClusterNext(statusInfo.m_ExFatDirEntCluster);
                    // Here the run starts in the current cluster but ends past the buffer's valid
                    // end, and the chain has no next cluster, so one is appended. Its number is
                    // recorded as the next cluster, which receives the spill-over.
                    if (exFatStatus.isSuccess()) {
                        // 空き要素の配置先クラスタのクラスタ番号を取得
                        int newEntryClusNo = exFatStatus.getClusterNumber();

                        // ファイル/ディレクトリ容量を一クラスタ増やす
                        fsStatus = m_dir.expandOwnFileSize();

                        if (fsStatus.isSuccess())
                            // クラスタ番号の記録：次の（空きエントリ配置先の）クラスタ番号を設定
                            statusInfo.m_ExFatDirEntClusterNext = newEntryClusNo;
                        else
                            return fsStatus;
                    } else {
                        // An allocation failure returns at once with that status.
                        return exFatStatus;
                    }
                }

                // 空き要素を見つけた場合、クラスタ内のインデックスを登録
                if (freeEntry != null)
                    statusInfo.m_ExFatDirEntIndex = freeEntry.getIndex();

                // When the run spills into a next cluster that already exists, the recorded next
                // cluster is kept as it was read. The status carries the first free entry, which
                // views the shared buffer.
                fsStatus.setExFatDirEnt(freeEntry);

                return fsStatus;
            } else {
                // メモリ上のクラスタに空き要素が見当たらなかったので、続くクラスタがないか調べる
                newClusNum = m_dir.getClusterCurrent();

                // 続く未探索のクラスタを読み込む
                fsStatus = m_dir.readCluster(m_dir.getClusterNext());
            }
        } while (fsStatus.isSuccess());

        // Reached only when reading a following cluster fails, and returns that failure status.
        return fsStatus;
    }
    ////////////////////////////////////////////////////////////
    // newEntryNumの数だけ連続した空きエントリをバッファ内から検索する
    //    newEntryNum New Entryの数（ファイル名のエントリ数も含む）
    //    dirBaseRemain 探索するエントリ数
    // return 見つからないときはnull
    ////////////////////////////////////////////////////////////
    private ExFatDirEnt searchFreeEntry(int newEntryNum, int dirBaseRemain) {
        // 空きエントリが見つかるか、該当クラスタの最後に達するまで探索
        ExFatDirEnt freeDir = new ExFatDirEnt(m_buffer);
        ExFatDirEnt nextDir = null;

        // Tries each of the first dirBaseRemain entries as a start. The inner check is not bounded
        // by that count, so a run found near the end can reach beyond the cluster, which the
        // caller checks against getBufferPtrNext.
        for (int i = 0; i < dirBaseRemain; i++) {
            // getEntryType returns a signed byte, so in-use types such as 0x85 arrive here as
            // negative numbers; the bit 7 test and the comparison with 0 still hold for them.
            int entryType;

            // エントリ型特定
            entryType = freeDir.getEntryType();

            // 終端エントリ以降はすべて空きとみなす
            if (entryType == 0x00)
                return freeDir;

            // A clear bit 7 marks an entry not in use. With three entries needed and types 85 c0
            // c1 05 05 85, start 3 sees entries 3 and 4 free but 5 in use, start 4 fails the same
            // way, and the scan moves on.
            if ((entryType & 0x80) == 0) {
                // 空きエントリ  Type Code InUse (bit 7) が 0 の場合
                boolean noEmptyEntry = false;
                // A copy walks ahead so that freeDir still marks the start if the run succeeds;
                // the check begins at the candidate itself.
                nextDir = freeDir.dup();

                // 必要数だけ空きエントリが連続しているか調べる
                for (int j = 0; j < newEntryNum; j++) {
                    // エントリ型特定
                    entryType = nextDir.getEntryType();

                    // 終端エントリ以降はすべて空きとみなす
                    if (entryType == 0x00)
                        return freeDir;

                    if ((entryType & 0x80) == 0) {
                        // 空きエントリ -> 新規エントリとして認める
                        nextDir.inc();
                    } else {
                        // 使用中のエントリがあるので連続していない
                        noEmptyEntry = true;
                        // A used entry ends this candidate, and the outer loop resumes at the very
                        // next entry rather than past the used one.
                        break;
                    }
                }

                if (!noEmptyEntry)
                    return freeDir;
            }

            // 次のエントリ
            freeDir.inc();
        }

        // No free start was found within the first dirBaseRemain entries.
        return null;
    }
    ////////////////////////////////////////////////////////////
    // バッファの内容を書き込む
    //    flush ディレクトリの更新を確定する場合にtrue
    // return 書き込み結果
    ////////////////////////////////////////////////////////////
    public ScsiFsStatus save(boolean flush) {
        // Passes the flush flag on to the directory's own cluster write.
        return m_dir.writeCluster(flush);
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリ用クラスタバッファを書き戻す 
    // clusNo 書き戻すクラスタ番号
    // buffer 書き戻すディレクトリ用スペースの先頭アドレス
    // return 書き戻し結果
    ////////////////////////////////////////////////////////////
    private ScsiFsStatus save(int clusNo, BytePtr buffer) {
        // Only a valid cluster number is written; for any other number, success is returned and
        // nothing is written.
        if (m_fs.isValidClusterNumber(clusNo)) {
            return m_fs.writeCluster(clusNo, buffer);
        } else {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        }
    }
}
