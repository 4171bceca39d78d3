/*
 * Builds one exFAT directory entry set for a file in a private buffer, then copies that set to or
 * from other buffers. The set holds a File entry (type 0x85) at index 0, a Stream Extension entry
 * (0xc0) at index 1, and one File Name entry (0xc1) per 15 name characters from index 2 on. Calls
 * must run in the order init, setFileName, setParameters. init sizes and zeroes the buffer from
 * the name length and fixes m_entries; setFileName fills the name and stream fields; setParameters
 * writes the remaining fields and ends with the set checksum, which covers every byte written
 * before it. m_entries also decides how many bytes each copy method moves.
 */
package jp.co.calvero.fs;

// ディレクトリに書き込むディレクトリエントリの作成クラス
public class ExFatDirEntMaker {
    /**
     * Holds the whole entry set at 32 bytes per entry; it is null until init runs.
     */
    private byte[] m_buffer;
    /**
     * Number of File Name entries in the set. It is -1 before init, which getDirEntUsed would
     * report as a single entry.
     */
    private int m_entries;
    ////////////////////////////////////////////////////////////
    // ディレクトリに書き込むディレクトリエントリの作成クラス
    ////////////////////////////////////////////////////////////
    public ExFatDirEntMaker() {
        m_buffer = null;
        m_entries = -1;
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリ内容バッファを確保
    // ディレクトリエントリ作成オブジェクトを使って何かを設定する前に1回だけ実行する
    // sFileName ファイル名(拡張子も含む)
    // return 成功の場合はtrueを戻す
    ////////////////////////////////////////////////////////////
    public boolean init(String sFileName) {
        // Stays 0 for a null name, which gives a two-entry set with no File Name entries.
        int fileNameEntries = 0;
        // ファイル名の長さをチェック
        // 255文字までOK
        if (sFileName != null) {
            // Names longer than 255 characters are refused before any buffer is allocated, so a
            // failed init leaves the earlier state untouched.
            if (sFileName.length() > ExFatDirEnt.EXFAT_MAX_NAME_LENGTH)
                return false;

            // 15文字×ディレクトリエントリ数
            // 21文字で2個、30文字で2個、36文字で3個、255文字で17個
            fileNameEntries = (sFileName.length() + ExFatDirEnt.EXFAT_MAX_FILE_NAME_IN_ENTRY - 1) / ExFatDirEnt.EXFAT_MAX_FILE_NAME_IN_ENTRY;
        }

        // File Directory Entry + Stream Extension Entry +
        // File Name Directory Entry(n(≤17))の個数
        m_buffer = new byte[(1 + 1 + fileNameEntries) * ExFatDirEnt.EXFAT_DIRENT_SIZE];
        if (m_buffer == null)
            return false;

        // バッファクリア
        ByteArray.memclr(m_buffer);

        // Recorded only after the buffer is ready; every later size computation uses this count.
        m_entries = fileNameEntries;
        return true;
    }
    ////////////////////////////////////////////////////////////
    // ファイル名を設定し、File Name Entryのセットを作成する。
    // あわせてStream Extension Entryのエントリタイプ、ファイル名の長さ、
    // ファイル名ハッシュ値、GeneralSecondaryFlagsを設定する。
    // sFileName ファイル名
    // return ファイル名に無効な文字が含まれる場合はfalse
    ////////////////////////////////////////////////////////////
    public boolean setFileName(String sFileName) {
        // Starts on the Stream Extension slot with index preset to 15, so the first character
        // forces inc() to slot 2, the first File Name entry. The name should be the one given to
        // init, because the buffer was sized from that length.
        ExFatDirEnt fileNameEnt = new ExFatDirEnt(m_buffer, 1);

        // 現在のFile Name Entryに書き込んだファイル名の文字数
        int index = ExFatDirEnt.EXFAT_MAX_FILE_NAME_IN_ENTRY;

        // ファイル名を15文字ごとに区切って、File Name Entryのセットを作成
        for (int i = 0; i < sFileName.length(); i++) {
            // A new entry begins every 15 characters. A 21-character name puts characters 0-14 in
            // slot 2 and 15-20 in slot 3, and the rest of slot 3 keeps the zeros written by init.
            if (index >= ExFatDirEnt.EXFAT_MAX_FILE_NAME_IN_ENTRY) {
                // 次のFile Name Entryを書き込むために，ポインタをインクリメント
                fileNameEnt.inc();

                // File Name Entryのタイプコードを設定
                fileNameEnt.setEntryType((byte)0xc1);

                // 現在のエントリ内の文字位置を元に戻す 
                index = 0;
            }

            //  ファイル名の有効性をチェック
            if (!ExFatDirEnt.isValidFileNameChar(sFileName.charAt(i)))
                return false;

            // ファイル名の文字を設定
            fileNameEnt.setFileName(index, sFileName.charAt(i));
            index++;
        }

        // Reached only when every character passed the check. An invalid character returns false
        // earlier, leaving the File Name entries partly written and the Stream Extension entry
        // unset. An empty name writes no File Name entries but still sets these fields.
        ExFatDirEnt streamEnt = new ExFatDirEnt(m_buffer, 1);
        streamEnt.setEntryType((byte)0xc0);
        // The length is stored in one byte, so 255 fits. getNameLength returns it as a signed
        // byte, however, so lengths over 127 read back negative.
        streamEnt.setNameLength((byte)sFileName.length());
        // The hash is computed over the upper-cased name, so names that differ only in case get
        // the same hash.
        streamEnt.setNameHash(ExFatDirEnt.getNameHash(sFileName));
        // Sets bit 0 of the flags; setParameters may later widen this to 0x03 by adding bit 1
        // (NoFatChain).
        streamEnt.setGeneralSecondaryFlags((byte)0x01); // GeneralSecondaryFlags = 0x01
        return true;
    }
    ////////////////////////////////////////////////////////////
    // 引数dirEntInfoに定義されたディレクトリエントリ情報から、
    // このオブジェクトのディレクトリエントリ配列にパラメータを設定する
    // クラスタが物理的に連続している場合はNoFatChainフラグを設定し、
    // 最後にSetCheckSumを計算して設定する
    ////////////////////////////////////////////////////////////
    public void setParameters(ExFatDirEntryInfo dirEntInfo) {
        // Directory Entry buffer pointer pointing to File Directory Entry
        ExFatDirEnt fileEnt = new ExFatDirEnt(m_buffer, 0);

        // ディレクトリエントリタイプを設定し、ファイル属性セットをビットにマップする。
        byte fileAttr = 0;
        // Attributes combine as bits; for example, a hidden directory marked archive gives
        // 0x02|0x10|0x20 = 0x32.
        if (dirEntInfo.m_isReadOnly)  // Read Only Attribute
            fileAttr |= (byte)0x01;
        if (dirEntInfo.m_isHidden)    // Hidden Attribute
            fileAttr |= (byte)0x02;
        if (dirEntInfo.m_isSystem)    // System Attribute
            fileAttr |= (byte)0x04;
        if (dirEntInfo.m_isDirectory) // Directory Attribute
            fileAttr |= (byte)0x10;
        if (dirEntInfo.m_isArchive)   // Archive Attribute
            fileAttr |= (byte)0x20;

        // ディレクトリエントリタイプを設定
        fileEnt.setEntryType((byte)0x85);
        // Secondary Countを設定する。
        fileEnt.setSecondaryCount((byte)(m_entries + 1));
        // ファイル属性を設定する。
        fileEnt.setFileAttribute(fileAttr);

        // These one-element arrays act as out-parameters: getExFatDateTime returns the 32-bit
        // timestamp and fills the 10ms increment and the UTC offset into them. The pair is reused
        // for the next conversion, so its values must be stored before that call overwrites them.
        byte [] increment10ms = new byte[1];
        byte [] utcOffset = new byte[1];
        fileEnt.setCreateTimestamp(dirEntInfo.m_dateTimeCreate.getExFatDateTime(increment10ms, utcOffset));
        fileEnt.setCreate10msIncrement(increment10ms[0]);
        fileEnt.setCreateUtcOffset(utcOffset[0]);

        fileEnt.setLastModifiedTimestamp(dirEntInfo.m_dateTimeLastModified.getExFatDateTime(increment10ms, utcOffset));
        fileEnt.setLastModified10msIncrement(increment10ms[0]);
        fileEnt.setLastModifiedUtcOffset(utcOffset[0]);

        fileEnt.setLastAccessedTimestamp(dirEntInfo.m_dateTimeLastModified.getExFatDateTime(increment10ms, utcOffset));
        fileEnt.setLastAccessedUtcOffset(utcOffset[0]);

        // Stream Extension DirectoryEntry Buffer Pointer
        ExFatDirEnt streamEnt = new ExFatDirEnt(m_buffer, 1);
        streamEnt.setFirstCluster(dirEntInfo.m_clusterFirst);
        // The data length and the valid data length are both set to the same file size.
        streamEnt.setDataLength(dirEntInfo.m_fileSize);
        streamEnt.setValidDataLength(dirEntInfo.m_fileSize);

        // 得られたクラスタが物理的に連続している場合
        if (dirEntInfo.m_clusNumbers != null) {
            // Checks that the allocated clusters are numbered consecutively from the first
            // cluster, with a 0 ending the list early. With first cluster 100, the list {100, 101,
            // 102, 0} counts as contiguous, while {100, 102} fails at its second element. A null
            // list leaves the flags as setFileName set them.
            int currentCluster = dirEntInfo.m_clusterFirst;
            boolean bContinuousCluster = true;
            for (int allocatedCluster : dirEntInfo.m_clusNumbers) {
                // 0 はクラスタ番号の終端
                if (allocatedCluster == 0)
                    break;
                if (allocatedCluster != currentCluster) {
                    bContinuousCluster = false;
                    break;
                }
                currentCluster++;
            }

            // The checksum line below runs after this flag change, so the NoFatChain bit and every
            // other field above are covered by it.
            if (bContinuousCluster) {
                // 連続しているのでNoFatChainフラグを立てる。
                streamEnt.setGeneralSecondaryFlags((byte)0x03);
            }
        }

        // Set the SetCheckSum Field
        fileEnt.setSetCheckSum(fileEnt.getEntrySetCheckSum());
    }
    ////////////////////////////////////////////////////////////
    // バッファ内のディレクトリエントリ数を取得する
    // return ディレクトリエントリ数
    ////////////////////////////////////////////////////////////
    public int getDirEntUsed() {
        // Counts the File entry, the Stream Extension entry and the File Name entries; a
        // 21-character name gives 1 + 1 + 2 = 4.
        return 1 + 1 + m_entries;
    }
    ////////////////////////////////////////////////////////////
    // 作成したディレクトリエントリをバッファにコピーする
    // p コピー先のバッファ
    ////////////////////////////////////////////////////////////
    public void setDirEntry(BytePtr p) {
        // Copies exactly getDirEntUsed() * 32 bytes, so the destination needs room for that many
        // bytes from its position.
        ByteArray.memcpy(p, m_buffer, (1 + 1 + m_entries) * ExFatDirEnt.EXFAT_DIRENT_SIZE);
    }
    ////////////////////////////////////////////////////////////
    // 作成したディレクトリエントリをバッファにコピーする
    // p コピー先のバッファ
    // index コピー先のバッファの位置
    ////////////////////////////////////////////////////////////
    public void setDirEntry(byte[] p, int index) {
        ByteArray.memcpy(p, index, m_buffer, (1 + 1 + m_entries) * ExFatDirEnt.EXFAT_DIRENT_SIZE);
    }
    ////////////////////////////////////////////////////////////
    // 作成したディレクトリエントリをバッファにコピーする
    // p コピー先のバッファ
    ////////////////////////////////////////////////////////////
    public void setDirEntry(byte[] p) {
        ByteArray.memcpy(p, m_buffer, (1 + 1 + m_entries) * ExFatDirEnt.EXFAT_DIRENT_SIZE);
    }
    ////////////////////////////////////////////////////////////
    // バッファからディレクトリエントリを読み込む
    // p 読み込み元のバッファ
    ////////////////////////////////////////////////////////////
    public void readDirEntry(BytePtr p) {
        // Reads back into the buffer sized by init, so the source set must have as many File Name
        // entries as the name given to init.
        ByteArray.memcpy(m_buffer, p, (1 + 1 + m_entries) * ExFatDirEnt.EXFAT_DIRENT_SIZE);
    }
    ////////////////////////////////////////////////////////////
    // バッファからディレクトリエントリを読み込む
    // p 読み込み元のバッファ
    // index 読み込み元のバッファの位置
    ////////////////////////////////////////////////////////////
    public void readDirEntry(byte[] p, int index) {
        ByteArray.memcpy(m_buffer, 0, p, index, (1 + 1 + m_entries) * ExFatDirEnt.EXFAT_DIRENT_SIZE);
    }
    ////////////////////////////////////////////////////////////
    // バッファからディレクトリエントリを読み込む
    // p 読み込み元のバッファ
    ////////////////////////////////////////////////////////////
    public void readDirEntry(byte[] p) {
        ByteArray.memcpy(m_buffer, p, (1 + 1 + m_entries) * ExFatDirEnt.EXFAT_DIRENT_SIZE);
    }
}
