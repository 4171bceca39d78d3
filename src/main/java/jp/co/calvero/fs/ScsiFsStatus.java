/*
 * Carries the outcome of a file-system call: a status code, optionally the SCSI result it came
 * from, a numeric return value and one result object. Building it from a ScsiResult maps the sense
 * ASC/ASQ pair to a status code, while the int constructor or setStatus sets the code directly.
 * The numeric slot and the object slot are independent of the code, so one status can hold a value
 * next to any code. getStatusString turns the code into its constant name for messages.
 */
package jp.co.calvero.fs;

public class ScsiFsStatus {
    /**
     * The codes run from 0 to 31 without gaps; a new code needs its own case in getStatusString,
     * or it prints as unknown.
     */
    public static final int FS_STATUS_SUCCESS                     = ( 0); /* 失敗以外の場合には本定数を使用 */
    public static final int FS_STATUS_ERROR                       = ( 1); /* エラー発生。固有エラー以外の場合使用 */
    public static final int FS_STATUS_MEDIA_NOT_PRESENT           = ( 2); /* デバイスがインストールされていない */
    public static final int FS_STATUS_FILE_NOT_FOUND              = ( 3); /* 該当するファイルが存在しない */
    public static final int FS_STATUS_ALREADY_SAME_FILENAME       = ( 4); /* 既に同じ名前のファイルが存在する */
    public static final int FS_STATUS_DISK_FULL                   = ( 5); /* デバイスの空き容量が足りない */
    public static final int FS_STATUS_INVALID_HANDLE              = ( 6); /* ファイルポインタが不正 */
    public static final int FS_STATUS_INVALID_FILE_CHAR           = ( 7); /* ファイル名に無効な文字が指定された */
    public static final int FS_STATUS_INVALID_FILE_PARAMETER      = ( 8); /* ファイル指定の引数が異常 */
    public static final int FS_STATUS_CREATE_ERROR                = ( 9); /* 作成エラー */
    public static final int FS_STATUS_READ_ERROR                  = (10); /* Readエラー */
    public static final int FS_STATUS_WRITE_ERROR                 = (11); /* Writeエラー */
    public static final int FS_STATUS_END_OF_FILE                 = (12); /* 読み取りファイルのEOF。FS_STATUS_SUCCESSと同じ扱いで良い */
    public static final int FS_STATUS_NOT_EMPTY_SUB_DIRECTORY     = (13); /* サブディレクトリが空っぽではない */
    public static final int FS_STATUS_INVALID_PARAMETER           = (14); /* ファイル指定以外の引数が異常 */
    public static final int FS_STATUS_INVALID_VOLUME_FILE         = (15); /* ボリュームファイルとして認識できなかった */
    public static final int FS_STATUS_UNKNOWN_FILE_SYSTEM         = (16); /* ファイルシステムとして認識できなかった */
    public static final int FS_STATUS_NOT_ENOUGH_MEMORY           = (17); /* メモリが足りなかった */
    public static final int FS_STATUS_SCSI_ERROR                  = (18); /* SCSIエラー */
    public static final int FS_STATUS_INVALID_ENCMODE             = (19); /* 暗号化モードが GetInfo()の EncModes と違っている */
    public static final int FS_STATUS_INVALID_PASSWORD            = (20); /* パスワードが間違っている */
    public static final int FS_STATUS_NOT_FOUND_DRIVER            = (21); /* VFFS の場合、VFFSドライバが組み込まれていない */
    public static final int FS_STATUS_TOO_LARGE_STRING            = (22); /* 文字列が長すぎる */
    public static final int FS_STATUS_TOO_LARGE_VOLUME            = (23); /* ボリューム領域が上限を越えている */
    public static final int FS_STATUS_TOO_SMALL_VOLUME            = (24); /* ボリューム領域が下限を下回っている */
    public static final int FS_STATUS_OVER_MAX_MOUNT_COUNT        = (25); /* 最大マウント数を超えた */
    public static final int FS_STATUS_NOT_MOUNTED                 = (26); /* マウントされていない */
    public static final int FS_STATUS_SET_PASSWORD_FAILURE        = (27); /* SetPassword() の対象が、サポート対象外 */
    public static final int FS_STATUS_SET_HINT_FAILURE            = (28); /* SetHint() の対象が、サポート対象外 */
    public static final int FS_STATUS_MOUNT_ERROR                 = (29); /* マウントエラー */
    public static final int FS_STATUS_REMOVAL_PREVENTED           = (30); /* PreventAllowMediumRemoval()の prevent = true で sendIfBCY = OFF の場合 */
    public static final int FS_STATUS_WRITE_PROTECTED             = (31); /* 書き込み不可 */

    /**
     * Only FS_STATUS_SUCCESS counts in isSuccess(), so FS_STATUS_END_OF_FILE reports false there
     * even though its note says it may be treated like success.
     */
    private int m_stat;
    /**
     * SCSI result behind m_stat, or null when the code was set directly.
     */
    private ScsiResult m_res;
    /**
     * Stored as a long; the int setters widen into it and getReturnValue() narrows it back.
     */
    private long m_ret;
    /**
     * Single slot shared by every object setter: the last setter wins, and each getter casts it
     * without checking.
     */
    private Object m_obj;

    public String getStatusString() {
        // Each known code maps to its constant's name; String.format with no arguments just
        // returns the literal. Any other value prints as eight hex digits, so 40 gives
        // FS_STATUS_UNKNOWN(00000028).
        String str = "";

        switch (m_stat) {
        case FS_STATUS_SUCCESS:
            str = String.format("FS_STATUS_SUCCESS");
            break;
        case FS_STATUS_ERROR:
            str = String.format("FS_STATUS_ERROR");
            break;
        case FS_STATUS_MEDIA_NOT_PRESENT:
            str = String.format("FS_STATUS_MEDIA_NOT_PRESENT");
            break;
        case FS_STATUS_FILE_NOT_FOUND:
            str = String.format("FS_STATUS_FILE_NOT_FOUND");
            break;
        case FS_STATUS_ALREADY_SAME_FILENAME:
            str = String.format("FS_STATUS_ALREADY_SAME_FILENAME");
            break;
        case FS_STATUS_DISK_FULL:
            str = String.format("FS_STATUS_DISK_FULL");
            break;
        case FS_STATUS_INVALID_HANDLE:
            str = String.format("FS_STATUS_INVALID_HANDLE");
            break;
        case FS_STATUS_INVALID_FILE_CHAR:
            str = String.format("FS_STATUS_INVALID_FILE_CHAR");
            break;
        case FS_STATUS_INVALID_FILE_PARAMETER:
            str = String.format("FS_STATUS_INVALID_FILE_PARAMETER");
            break;
        case FS_STATUS_CREATE_ERROR:
            str = String.format("FS_STATUS_CREATE_ERROR");
            break;
        case FS_STATUS_READ_ERROR:
            str = String.format("FS_STATUS_READ_ERROR");
            break;
        case FS_STATUS_WRITE_ERROR:
            str = String.format("FS_STATUS_WRITE_ERROR");
            break;
        case FS_STATUS_END_OF_FILE:
            str = String.format("FS_STATUS_END_OF_FILE");
            break;
        case FS_STATUS_NOT_EMPTY_SUB_DIRECTORY:
            str = String.format("FS_STATUS_NOT_EMPTY_SUB_DIRECTORY");
            break;
        case FS_STATUS_INVALID_PARAMETER:
            str = String.format("FS_STATUS_INVALID_PARAMETER");
            break;
        case FS_STATUS_INVALID_VOLUME_FILE:
            str = String.format("FS_STATUS_INVALID_VOLUME_FILE");
            break;
        case FS_STATUS_UNKNOWN_FILE_SYSTEM:
            str = String.format("FS_STATUS_UNKNOWN_FILE_SYSTEM");
            break;
        case FS_STATUS_NOT_ENOUGH_MEMORY:
            str = String.format("FS_STATUS_NOT_ENOUGH_MEMORY");
            break;
        case FS_STATUS_SCSI_ERROR:
            str = String.format("FS_STATUS_SCSI_ERROR");
            break;
        case FS_STATUS_INVALID_ENCMODE:
            str = String.format("FS_STATUS_INVALID_ENCMODE");
            break;
        case FS_STATUS_INVALID_PASSWORD:
            str = String.format("FS_STATUS_INVALID_PASSWORD");
            break;
        case FS_STATUS_NOT_FOUND_DRIVER:
            str = String.format("FS_STATUS_NOT_FOUND_DRIVER");
            break;
        case FS_STATUS_TOO_LARGE_STRING:
            str = String.format("FS_STATUS_TOO_LARGE_STRING");
            break;
        case FS_STATUS_TOO_LARGE_VOLUME:
            str = String.format("FS_STATUS_TOO_LARGE_VOLUME");
            break;
        case FS_STATUS_TOO_SMALL_VOLUME:
            str = String.format("FS_STATUS_TOO_SMALL_VOLUME");
            break;
        case FS_STATUS_OVER_MAX_MOUNT_COUNT:
            str = String.format("FS_STATUS_OVER_MAX_MOUNT_COUNT");
            break;
        case FS_STATUS_NOT_MOUNTED:
            str = String.format("FS_STATUS_NOT_MOUNTED");
            break;
        case FS_STATUS_SET_PASSWORD_FAILURE:
            str = String.format("FS_STATUS_SET_PASSWORD_FAILURE");
            break;
        case FS_STATUS_SET_HINT_FAILURE:
            str = String.format("FS_STATUS_SET_HINT_FAILURE");
            break;
        case FS_STATUS_MOUNT_ERROR:
            str = String.format("FS_STATUS_MOUNT_ERROR");
            break;
        case FS_STATUS_REMOVAL_PREVENTED:
            str = String.format("FS_STATUS_REMOVAL_PREVENTED");
            break;
        case FS_STATUS_WRITE_PROTECTED:
            str = String.format("FS_STATUS_WRITE_PROTECTED");
            break;
        default:
            str = String.format("FS_STATUS_UNKNOWN(%08X)", m_stat);
            break;
        }

        return str;
    }

    private int getStatusFromScsiResult() {
        int stat = 0;
        // Builds a 16-bit key with the additional sense code in the high byte and its qualifier in
        // the low byte; ASC 0x3A with ASQ 0x00 gives 0x3A00. Only these two bytes are examined,
        // and m_res must already be set.
        int code = ((m_res.getASC() << 8) | (m_res.getASQ() << 0));

        switch (code) {
        case 0x0000: // NO ERROR
            stat = FS_STATUS_SUCCESS;
            break;
        case 0x0C02: // WRITE ERROR - AUTO REALLOCATION FAILED
            stat = FS_STATUS_WRITE_ERROR;
            break;
        case 0x1100: // UNRECOVERED READ ERROR
            stat = FS_STATUS_READ_ERROR;
            break;
        // A possible medium change and an absent medium both become media-not-present, so callers
        // treat a swapped medium like a removed one.
        case 0x2800: // NOT READY TO READY CHANGE, MEDIUM MAY HAVE CHANGED
        case 0x3A00: // MEDIUM NOT PRESENT
            stat = FS_STATUS_MEDIA_NOT_PRESENT;
            break;
        case 0x8001:
            stat = FS_STATUS_NOT_ENOUGH_MEMORY;
            break;
        // Any other pair collapses to the generic SCSI error; the original pair can still be read
        // through getScsiResult().
        default:
            stat = FS_STATUS_SCSI_ERROR;
            break;
        }

        return stat;
    }

    /**
     * Default state is success, with no SCSI result, a zero return value and no object.
     */
    public ScsiFsStatus() {
        m_stat = FS_STATUS_SUCCESS;
        m_res  = null;
        m_ret  = 0;
        m_obj  = null;
    }

    public ScsiFsStatus(int stat) {
        // this() runs first so the other slots start cleared before the code is set.
        this();
        m_stat = stat;
    }

    public ScsiFsStatus(ScsiResult res) {
        this();
        // res must be non-null, because setScsiResult reads its ASC and ASQ at once.
        setScsiResult(res);
    }

    public boolean isSuccess() {
        return m_stat == FS_STATUS_SUCCESS;
    }

    /**
     * Changes only the code and keeps m_res, so afterwards the code may not match the stored SCSI
     * result.
     */
    public void setStatus(int stat)
    {
        m_stat = stat;
    }

    /**
     * Replaces both the result and the code, discarding any code set earlier.
     */
    public void setScsiResult(ScsiResult res)
    {
        m_res = res;
        m_stat = getStatusFromScsiResult();
    }

    public void setReturnValue(int x)
    {
        m_ret = x;
    }

    /**
     * Cluster numbers share the return-value slot, so setting one overwrites the other.
     */
    public void setClusterNumber(int x)
    {
        setReturnValue(x);
    }

    public void setReturnValue(long x) {
        m_ret = x;
    }

    public void setString(String obj) {
        m_obj = obj;
    }

    public void setFatDirEntryInfo(FatDirEntryInfo obj) {
        m_obj = obj;
    }

    public void setVfatDirEnt(VfatDirEnt obj) {
        m_obj = obj;
    }

    public void setFatFile(FatFile obj) {
        m_obj = obj;
    }

    public void setFatDirectory(FatDirectory obj) {
        m_obj = obj;
    }

    public void setExFatDirEntryInfo(ExFatDirEntryInfo obj) {
        m_obj = obj;
    }

    public void setExFatDirEnt(ExFatDirEnt obj) {
        m_obj = obj;
    }

    public void setExFatFile(ExFatFile obj) {
        m_obj = obj;
    }

    public void setExFatDirectory(ExFatDirectory obj) {
        m_obj = obj;
    }

    public void setNtfsDirEntryInfo(NtfsDirEntryInfo obj) {
        m_obj = obj;
    }

    public void setNtfsFile(NtfsFile obj) {
        m_obj = obj;
    }

    public void setNtfsDirectory(NtfsDirectory obj) {
        m_obj = obj;
    }

    public void setUdfDirEntryInfo(UdfDirEntryInfo obj) {
        m_obj = obj;
    }

    public void setUdfFile(UdfFile obj) {
        m_obj = obj;
    }

    public void setUdfDirectory(UdfDirectory obj) {
        m_obj = obj;
    }

    public int getStatus()
    {
        return m_stat;
    }

    public ScsiResult getScsiResult()
    {
        return m_res;
    }

    /**
     * Narrows to int by dropping the high 32 bits, so 0x100000005L gives 5; getReturnValueLong()
     * keeps the full value.
     */
    public int getReturnValue()
    {
        return (int)m_ret;
    }

    /**
     * Reads the same slot as getReturnValue() and is narrowed the same way.
     */
    public int getClusterNumber()
    {
        return getReturnValue();
    }

    public long getReturnValueLong() {
        return m_ret;
    }

    /**
     * Each getter casts m_obj to the requested type. If the last setter stored another type, Java
     * throws ClassCastException, and an empty slot yields null.
     */
    public String getString() {
        return (String)m_obj;
    }

    /**
     * The base-type getters succeed only when the stored object is an instance of that base type.
     */
    public BaseDirEntryInfo getBaseDirEntryInfo() {
        return (BaseDirEntryInfo)m_obj;
    }

    public BaseFile getBaseFile() {
        return (BaseFile)m_obj;
    }

    public BaseDirectory getBaseDirectory() {
        return (BaseDirectory)m_obj;
    }

    public FatDirEntryInfo getFatDirEntryInfo() {
        return (FatDirEntryInfo)m_obj;
    }

    public VfatDirEnt getVfatDirEnt() {
        return (VfatDirEnt)m_obj;
    }

    public FatFile getFatFile() {
        return (FatFile)m_obj;
    }

    public FatDirectory getFatDirectory() {
        return (FatDirectory)m_obj;
    }

    public ExFatDirEntryInfo getExFatDirEntryInfo() {
        return (ExFatDirEntryInfo)m_obj;
    }

    public ExFatDirEnt getExFatDirEnt() {
        return (ExFatDirEnt)m_obj;
    }

    public ExFatFile getExFatFile() {
        return (ExFatFile)m_obj;
    }

    public ExFatDirectory getExFatDirectory() {
        return (ExFatDirectory)m_obj;
    }

    public NtfsDirEntryInfo getNtfsDirEntryInfo() {
        return (NtfsDirEntryInfo)m_obj;
    }

    public NtfsFile getNtfsFile() {
        return (NtfsFile)m_obj;
    }

    public NtfsDirectory getNtfsDirectory() {
        return (NtfsDirectory)m_obj;
    }

    public UdfDirEntryInfo getUdfDirEntryInfo() {
        return (UdfDirEntryInfo)m_obj;
    }

    public UdfFile getUdfFile() {
        return (UdfFile)m_obj;
    }

    public UdfDirectory getUdfDirectory() {
        return (UdfDirectory)m_obj;
    }
}
