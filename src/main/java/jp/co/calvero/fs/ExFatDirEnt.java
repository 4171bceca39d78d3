package jp.co.calvero.fs;

/**
 * exFATディレクトリエントリ
 */
public class ExFatDirEnt {
    /**
     * Every entry is 32 bytes. The field offsets used below are relative to the start of the
     * current entry, and index-based positioning keeps m_ofs a multiple of 32.
     */
    static final int EXFAT_DIRENT_SIZE = 32;                /*!< ディレクトリエントリのサイズ */
    static final int EXFAT_MAX_NAME_LENGTH = 255;           /*!< ファイル名の最大長 */
    /**
     * A File Name entry holds its 15 UTF-16 units in bytes 2 to 31, at 2 bytes each.
     */
    static final int EXFAT_MAX_FILE_NAME_IN_ENTRY = 15;     /*!< １個のエントリに保存できるファイル名の最大長 */
    /**
     * 17 is 255 divided by 15, rounded up.
     */
    static final int EXFAT_MAX_NAME_ENTRIES = 17;           /*!< ファイル名を格納するためのディレクトリエントリの最大数 */

    /**
     * The array is shared, not copied. Every instance built on it, including dup() results, sees
     * writes made through any other.
     */
    private byte[] m_base;                  // ディレクトリエントリ位置を含むバッファ
    private int m_ofs;                      // ディレクトリエントリのバッファ先頭からのオフセット
    ////////////////////////////////////////////////////////////
    // ディレクトリエントリのバイトオフセットを取得
    // ofs ディレクトリエントリのオフセット
    ////////////////////////////////////////////////////////////
    private int getDirEntOffset(int ofs) {
        // There is no bounds check, so an ofs past 31 reaches into the following entry.
        return m_ofs + ofs;
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリエントリの内容をホストコンソールにダンプ
    ////////////////////////////////////////////////////////////
    public void dump() {
        ByteArray.dump(m_base, m_ofs, EXFAT_DIRENT_SIZE);
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリエントリの内容をコピー
    // return コピーされたディレクトリエントリ
    ////////////////////////////////////////////////////////////
    public ExFatDirEnt dup() {
        // The copy shares m_base and only gets its own position. Field writes through either
        // instance show up in both.
        return new ExFatDirEnt(m_base, m_ofs / EXFAT_DIRENT_SIZE);
    }
    ////////////////////////////////////////////////////////////
    // バッファを指定してディレクトリエントリのインスタンスを生成
    // p ディレクトリのデータが格納されたバッファ
    ////////////////////////////////////////////////////////////
    public ExFatDirEnt(byte[] p) {
        m_base = p;
        m_ofs = 0;
    }
    ////////////////////////////////////////////////////////////
    // バッファと位置を指定してディレクトリエントリのインスタンスを生成
    // p ディレクトリのデータが格納されたバッファ
    // index ディレクトリエントリのインデックス
    ////////////////////////////////////////////////////////////
    public ExFatDirEnt(byte[] p, int index) {
        m_base = p;
        m_ofs = index * EXFAT_DIRENT_SIZE;
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリエントリに位置を設定
    // index ディレクトリエントリのインデックス
    ////////////////////////////////////////////////////////////
    public void setEntryOffset(int index) {
        m_ofs = index * EXFAT_DIRENT_SIZE;
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリエントリのインデックスをインクリメント
    ////////////////////////////////////////////////////////////
    public void inc() {
        m_ofs += EXFAT_DIRENT_SIZE;
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリエントリのインデックスをデクリメント
    ////////////////////////////////////////////////////////////
    public void dec() {
        // There is no lower limit here; moving before index 0 makes the next field access throw.
        m_ofs -= EXFAT_DIRENT_SIZE;
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリエントリのオフセットを指定量加算
    // index 加算に設定するディレクトリエントリ数
    ////////////////////////////////////////////////////////////
    public void add(int index) {
        m_ofs += index * EXFAT_DIRENT_SIZE;
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリエントリのオフセットを指定量減算
    // index 減算に設定するディレクトリエントリ数
    ////////////////////////////////////////////////////////////
    public void sub(int index) {
        m_ofs -= index * EXFAT_DIRENT_SIZE;
    }
    ////////////////////////////////////////////////////////////
    // 現在のディレクトリエントリの位置を参照するBytePtrインスタンスを取得
    // return BytePtrインスタンス
    ////////////////////////////////////////////////////////////
    public BytePtr getBytePtr() {
        return new BytePtr(m_base, m_ofs);
    }
    ////////////////////////////////////////////////////////////
    // 現在のディレクトリエントリから指定数進んだ位置を参照するBytePtrインスタンスを取得
    // index 加算数
    // return BytePtrインスタンス
    ////////////////////////////////////////////////////////////
    public BytePtr getBytePtr(int index) {
        return new BytePtr(m_base, m_ofs + index * EXFAT_DIRENT_SIZE);
    }
    ////////////////////////////////////////////////////////////
    // ディレクトリエントリのインデックスを取得
    // return ディレクトリエントリのインデックス
    ////////////////////////////////////////////////////////////
    public int getIndex() {
        return m_ofs / EXFAT_DIRENT_SIZE;
    }
    ////////////////////////////////////////////////////////////
    //    Type Code取得 
    ////////////////////////////////////////////////////////////
    public byte getEntryType()            // Entry Type
    {
        // The result is a signed byte, so in-use type codes such as 0x85 come back negative. Bit
        // tests like & 0x80 still work after widening.
        return m_base[getDirEntOffset(0)];
    }
    ////////////////////////////////////////////////////////////
    //    Type Code設定 
    // v Type Code
    ////////////////////////////////////////////////////////////
    public void setEntryType(byte v) {
        m_base[getDirEntOffset(0)] = v;
    }
    ////////////////////////////////////////////////////////////
    // Secondary Count取得 
    // return Secondary Count
    ////////////////////////////////////////////////////////////
    public byte getSecondaryCount() {
        // Byte 1 is also read by getGeneralSecondaryFlags and getVolumeLabelLength. Which meaning
        // applies depends on the entry type.
        return m_base[getDirEntOffset(1)];
    }
    ////////////////////////////////////////////////////////////
    //  Secondary Count設定 
    // v Secondary Count
    ////////////////////////////////////////////////////////////
    public void setSecondaryCount(byte v) {
        m_base[getDirEntOffset(1)] = v;
    }
    ////////////////////////////////////////////////////////////
    // [Stream Extension Entry] General SecondaryFlags 取得 
    // return General SecondaryFlags
    ////////////////////////////////////////////////////////////
    public byte getGeneralSecondaryFlags() {
        return m_base[getDirEntOffset(1)];
    }
    ////////////////////////////////////////////////////////////
    // [Stream Extension Entry] General SecondaryFlags 設定 
    // v General SecondaryFlags
    ////////////////////////////////////////////////////////////
    public void setGeneralSecondaryFlags(byte v) {
        m_base[getDirEntOffset(1)] = v;
    }
    ////////////////////////////////////////////////////////////
    //    SetCheckSum 取得 
    // return SetCheckSum の値
    ////////////////////////////////////////////////////////////
    public int getSetCheckSum() {
        return Endian.getWordAsLE(m_base, getDirEntOffset(2));
    }
    ////////////////////////////////////////////////////////////
    //    SetCheckSum に指定値を設定する 
    // v 設定する値
    ////////////////////////////////////////////////////////////
    public void setSetCheckSum(int v) {
        Endian.setWordAsLE(m_base, getDirEntOffset(2), v);
    }
    ////////////////////////////////////////////////////////////
    // [Directory Entry] File Attribute取得 
    // return File Attribute
    ////////////////////////////////////////////////////////////
    public int getFileAttribute() {
        // Bytes 4 and 5 are also read by getGeneralPrimaryFlags and getNameHash. Which one applies
        // depends on the entry type.
        return Endian.getWordAsLE(m_base, getDirEntOffset(4));
    }
    ////////////////////////////////////////////////////////////
    // [Directory Entry] File Attribute設定 
    // v File Attribute
    ////////////////////////////////////////////////////////////
    public void setFileAttribute(int v) {
        Endian.setWordAsLE(m_base, getDirEntOffset(4), v);
    }
    ////////////////////////////////////////////////////////////
    // [Stream Extension Entry] General PrimaryFlags 取得 
    // return General PrimaryFlags
    ////////////////////////////////////////////////////////////
    public int getGeneralPrimaryFlags() {
        return Endian.getWordAsLE(m_base, getDirEntOffset(4));
    }
    ////////////////////////////////////////////////////////////
    // [Stream Extension Entry] General PrimaryFlags 設定 
    // v General PrimaryFlags
    ////////////////////////////////////////////////////////////
    public void setGeneralPrimaryFlags(int v) {
        Endian.setWordAsLE(m_base, getDirEntOffset(4), v);
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 作成日時取得
    // return 作成日時
    ////////////////////////////////////////////////////////////
    public int getCreateTimestamp() {
        return Endian.getDwordAsLE(m_base, getDirEntOffset(8));
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 作成日時設定
    // v 作成日時
    ////////////////////////////////////////////////////////////
    public void setCreateTimestamp(int v) {
        Endian.setDwordAsLE(m_base, getDirEntOffset(8), v);
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終更新日時取得
    // return 最終更新日時
    ////////////////////////////////////////////////////////////
    public int getLastModifiedTimestamp() {
        return Endian.getDwordAsLE(m_base, getDirEntOffset(12));
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終更新日時設定
    // v 最終更新日時
    ////////////////////////////////////////////////////////////
    public void setLastModifiedTimestamp(int v) {
        Endian.setDwordAsLE(m_base, getDirEntOffset(12), v);
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終アクセス日時取得
    // return 最終アクセス日時
    ////////////////////////////////////////////////////////////
    public int getLastAccessedTimestamp() {
        return Endian.getDwordAsLE(m_base, getDirEntOffset(16));
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終アクセス日時設定
    // v 最終アクセス日時
    ////////////////////////////////////////////////////////////
    public void setLastAccessedTimestamp(int v) {
        Endian.setDwordAsLE(m_base, getDirEntOffset(16), v);
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 作成日時の10ms以下取得(0から199) 
    // return 10ms単位のインクリメント値
    ////////////////////////////////////////////////////////////
    public byte getCreate10msIncrement() {
        // Values from 128 to 199 come back negative from this byte getter; mask with 0xff to get 0
        // to 199.
        return m_base[getDirEntOffset(20)];
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 作成日時の10ms以下設定(0から199) 
    // v 10ms単位のインクリメント値
    ////////////////////////////////////////////////////////////
    public void setCreate10msIncrement(byte v) {
        m_base[getDirEntOffset(20)] = v;
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終更新日時の10ms以下取得(0から199) 
    // return 10ms単位のインクリメント値
    ////////////////////////////////////////////////////////////
    public byte getLastModified10msIncrement() {
        return m_base[getDirEntOffset(21)];
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終更新日時の10ms以下設定(0から199)
    // v 10ms単位のインクリメント値
    ////////////////////////////////////////////////////////////
    public void setLastModified10msIncrement(byte v) {
        m_base[getDirEntOffset(21)] = v;
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 作成日時のUTCオフセット取得 
    // return UTCオフセット値
    ////////////////////////////////////////////////////////////
    public byte getCreateUtcOffset() {
        return m_base[getDirEntOffset(22)];
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 作成日時のUTCオフセット設定 
    // v UTCオフセット値
    ////////////////////////////////////////////////////////////
    public void setCreateUtcOffset(byte v) {
        m_base[getDirEntOffset(22)] = v;
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終更新日時のUTCオフセット取得 
    // return UTCオフセット値
    ////////////////////////////////////////////////////////////
    public byte getLastModifiedUtcOffset() {
        return m_base[getDirEntOffset(23)];
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終更新日時のUTCオフセット設定 
    // v UTCオフセット値
    ////////////////////////////////////////////////////////////
    public void setLastModifiedUtcOffset(byte v) {
        m_base[getDirEntOffset(23)] = v;
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終アクセス日時のUTCオフセット取得 
    // return UTCオフセット値
    ////////////////////////////////////////////////////////////
    public byte getLastAccessedUtcOffset() {
        return m_base[getDirEntOffset(24)];
    }
    ////////////////////////////////////////////////////////////
    //    [File Entry] 最終アクセス日時のUTCオフセット設定 
    // v UTCオフセット値
    ////////////////////////////////////////////////////////////
    public void setLastAccessedUtcOffset(byte v) {
        m_base[getDirEntOffset(24)] = v;
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry] ファイル名の長さを取得 
    // return ファイル名の長さ(文字数)
    ////////////////////////////////////////////////////////////
    public byte getNameLength() {
        // Names can be up to 255 units long, so a length above 127 comes back negative; mask with
        // 0xff.
        return m_base[getDirEntOffset(3)];
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry] ファイル名の長さを設定
    // v ファイル名の長さ(文字数)
    ////////////////////////////////////////////////////////////
    public void setNameLength(byte v) {
        m_base[getDirEntOffset(3)] = v;
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry] ファイル名ハッシュ値を取得
    // return ファイル名ハッシュ値
    ////////////////////////////////////////////////////////////
    public int getNameHash() {
        return Endian.getWordAsLE(m_base, getDirEntOffset(4));
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry] ファイル名ハッシュ値を設定
    // v ファイル名ハッシュ値
    ////////////////////////////////////////////////////////////
    public void setNameHash(int v) {
        Endian.setWordAsLE(m_base, getDirEntOffset(4), v);
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry] ValidDataLength 取得 
    //
    // exFAT仕様書：シーケンスの終わりまで有効なデータベースの計量(バイト単位)．
    // 必ず，DataLength以下であること．
    // return ValidDataLength (バイト単位)
    ////////////////////////////////////////////////////////////
    public long getValidDataLength() {
        // ValidDataLength occupies bytes 8 to 15, FirstCluster bytes 20 to 23 and DataLength bytes
        // 24 to 31.
        return Endian.getQwordAsLE(m_base, getDirEntOffset(8));
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry]  ValidDataLength 設定 
    //
    // exFAT仕様書：シーケンスの終わりまで有効なデータベースの計量(バイト単位)．
    // 必ず，DataLength以下であること．
    // v 設定するValidDataLength (バイト単位)
    ////////////////////////////////////////////////////////////
    public void setValidDataLength(long v) {
        Endian.setQwordAsLE(m_base, getDirEntOffset(8), v);
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry]  FirstCluster 取得 
    // return 先頭クラスタ番号
    ////////////////////////////////////////////////////////////
    public int getFirstCluster() {
        return Endian.getDwordAsLE(m_base, getDirEntOffset(20));
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry]  FirstCluster 設定 
    // v 先頭クラスタ番号
    ////////////////////////////////////////////////////////////
    public void setFirstCluster(int v) {
        Endian.setDwordAsLE(m_base, getDirEntOffset(20), v);
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry]  DataLength 取得
    //
    // exFAT仕様書：ファイルのバイト単位で計量．
    // NoFatChain が0のときは，FatChainと同じものを参照する．
    // return DataLength
    ////////////////////////////////////////////////////////////
    public long getDataLength() {
        return Endian.getQwordAsLE(m_base, getDirEntOffset(24));
    }
    ////////////////////////////////////////////////////////////
    //    [Stream Extension Entry]  DataLength 設定 
    // v 設定するDataLength
    //
    // exFAT仕様書：ファイルのバイト単位で計量．
    // NoFatChain が0のときは，FatChainと同じものを参照する．
    ////////////////////////////////////////////////////////////
    public void setDataLength(long v) {
        Endian.setQwordAsLE(m_base, getDirEntOffset(24), v);
    }
    ////////////////////////////////////////////////////////////
    //    [File Name Entry]  FileName N文字目 取得 (NはUTF-16単位)
    // n FileName N文字目 (0から14)
    // return FileName N文字目
    ////////////////////////////////////////////////////////////
    public char getFileName(int n) {
        // n from 0 to 14 maps to byte offsets 2 to 30. For example, n=14 reads bytes 30 and 31,
        // and n=15 would read the first two bytes of the next entry.
        return (char)Endian.getWordAsLE(m_base, getDirEntOffset(2 + n * 2));
    }
    ////////////////////////////////////////////////////////////
    //    [File Name Entry]  FileName N文字目 設定 (NはUTF-16単位)
    // n FileName N文字目 (0から14)
    // v FileName N文字目
    ////////////////////////////////////////////////////////////
    public void setFileName(int n, char v) {
        Endian.setWordAsLE(m_base, getDirEntOffset(2 + n * 2), v);
    }
    ////////////////////////////////////////////////////////////
    //    [Volume Label Entry] VolumeLabelLength 取得 
    // return VolumeLabelLengthの値
    ////////////////////////////////////////////////////////////
    public byte getVolumeLabelLength() {
        return m_base[getDirEntOffset(1)];
    }
    ////////////////////////////////////////////////////////////
    //    [Volume Label Entry] VolumeLabelLength 設定 
    // v VolumeLabelLengthの値
    ////////////////////////////////////////////////////////////
    public void setVolumeLabelLength(byte v) {
        m_base[getDirEntOffset(1)] = v;
    }
    ////////////////////////////////////////////////////////////
    //    ディレクトリエントリのセットのチェックサムを取得する. 
    // return チェックサムの値
    ////////////////////////////////////////////////////////////
    public int getEntrySetCheckSum() {
        int checksum = 0;
        // This must be called on the primary entry. The sum covers it plus SecondaryCount
        // secondary entries; for example, a SecondaryCount of 2 sums 96 bytes.
        for (int i = 0; i < (getSecondaryCount() + 1) * EXFAT_DIRENT_SIZE; i++) {
            // Bytes 2 and 3 of the first entry hold the stored checksum. They are skipped so that
            // storing the result does not change it.
            if (i == 2 || i == 3)    // SetCheckSumフィールドをスキップ
                continue;

            // The 16-bit value is rotated right by one, so bit 0 moves to bit 15, and then the
            // next byte is added. For example, 0x0001 becomes 0x8000 before the add. A carry into
            // bit 16 is dropped by the next rotation or by the final mask.
            checksum =  (((checksum << 15) & 0x8000) + ((checksum >> 1) & 0x7fff)
                        + ((int)m_base[getDirEntOffset(i)] & 0xff));
        }

        return 0xffff & checksum;
    }
    ////////////////////////////////////////////////////////////
    //    DirEntryNameHash フィールドを計算で求める. 
    // sName ファイル名
    // return sNameのハッシュ値
    ////////////////////////////////////////////////////////////
    public static int getNameHash(String sName) {
        // toUpperCase() uses the JVM default locale. Some characters uppercase to more than one
        // unit, so the hash follows the uppercased length, not sName's.
        String sUpperName = sName.toUpperCase();
        int hash = 0;
        // Each UTF-16 unit feeds two bytes, low byte first. For example, 'A' (0x0041) adds 0x41
        // and then 0x00.
        for (int i = 0; i < sUpperName.length() * 2; i++) {
            char c1 = sUpperName.charAt(i / 2);
            hash = (((hash << 15) & 0x8000) + ((hash >> 1) & 0x7fff)
                        + ((int)((i & 1) == 0 ? c1 >> 0 : c1 >> 8) & 0xff));
        }
        return 0xffff & hash;
    }
    ////////////////////////////////////////////////////////////
    //    有効なファイル名の文字の判定
    // c チェックする文字
    // return 有効な文字であればtrue
    //
    // U+0000からU+001Fまでのコードポイントと，次のキャラクタを無効とする．
    //    ・　Quotation mark 「"」 ("\"", 0x0022)
    //    ・　Asterisk 「*」   ("*", 0x002A)
    //    ・　Forward slash『/』   ("/", 0x002F)
    //    ・　Colon『:』    (":", 0x003A)
    //    ・　Less-than sign 「<」 ("<", 0x003C)
    //    ・　Greater-than sign 「>」  (">", 0x003E)
    //    ・　Question mark 「?」    ("?", 0x003F)
    //    ・　Backslash 『\』    ("\", 0x005C)
    //    ・　Vertical bar 「|」   ("|", 0x007C)
    ////////////////////////////////////////////////////////////
    public static boolean isValidFileNameChar(char c) {
        final String invalidCharTable = "\"*/:<>?\\|";
        // char is unsigned, so the first test is never true; only units above 0x001F reach the
        // table check.
        if ((c < 0x0000) || (c > 0x001f)) {
            if (invalidCharTable.indexOf((int)c) == -1)
                return true;
        }
        return false;
    }
}
