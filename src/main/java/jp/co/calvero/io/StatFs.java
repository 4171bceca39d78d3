/*
 * Reports block counts and sizes for a path. When File reports isOrg, answers come from
 * android.os.StatFs; otherwise they come from the path's FileSystem. SMB gets fixed large values,
 * a KNOWN file system gets cluster figures from its ScsiFs, and anything else gets 0. The int
 * getters cast the long versions, and restart points the same object at another path.
 */
package jp.co.calvero.io;

import jp.co.calvero.fs.ScsiFsStatus;

public class StatFs {
    private String m_path;
    private File m_file;
    private android.os.StatFs m_statFs;

    public StatFs(String path) {
        m_path = path;
        m_file = new File(m_path);

        if(m_file.isOrg()){
            m_statFs = new android.os.StatFs(m_path);
        }else{
            m_statFs = null;
        }

    }

    public int getAvailableBlocks() {
        if(m_statFs != null){
            return m_statFs.getAvailableBlocks();
        }else{
            // The int cast keeps only the low 32 bits of the long result; the other int getters
            // behave the same way.
            return (int)getAvailableBlocksLong();
        }
    }

    public long getAvailableBlocksLong() {
        if(m_statFs != null){
            return m_statFs.getAvailableBlocks();
        }else{
            // Without android.os.StatFs, available blocks are the same as free blocks.
            return getFreeBlocksLong();
        }

    }

    public int getBlockCount() {
        if(m_statFs != null){
            return m_statFs.getBlockCount();
        }else{
            return (int)getBlockCountLong();
        }

    }

    public long getBlockCountLong() {
        if(m_statFs != null){
            return m_statFs.getBlockCount();
        }else if(m_file.m_fs.isSMB()){
            return 0x7fffffff;
        }else if(m_file.m_fs.isKNOWN()){
            // A failed status gives 0 rather than an exception.
            ScsiFsStatus fss = m_file.m_fs.getFs().getTotalClusters();
            return (fss.isSuccess()) ? fss.getReturnValueLong() : 0;
        }else{
            return 0;
        }

    }

    public int getBlockSize() {
        if(m_statFs != null){
            return m_statFs.getBlockSize();
        }else{
            return (int)getBlockSizeLong();
        }

    }

    public long getBlockSizeLong() {
        if(m_statFs != null){
            return m_statFs.getBlockSize();
        }else if(m_file.m_fs.isSMB()){
            // SMB reports fixed 64 KiB blocks and 0x7fffffff of them, whatever the server holds.
            return 0x10000;
        }else if(m_file.m_fs.isKNOWN()){
            return m_file.m_fs.getFs().getClusterSize();
        }else{
            return 0;
        }

    }

    public int getFreeBlocks() {
        if(m_statFs != null){
            return m_statFs.getFreeBlocks();
        }else{
            return (int)getFreeBlocksLong();
        }

    }

    public long getFreeBlocksLong() {
        if(m_statFs != null){
            return m_statFs.getFreeBlocks();
        }else if(m_file.m_fs.isSMB()){
            return 0x7fffffff;
        }else if(m_file.m_fs.isKNOWN()){
            ScsiFsStatus fss = m_file.m_fs.getFs().getFreeClusters(false);
            return (fss.isSuccess()) ? fss.getReturnValueLong() : 0;
        }else{
            return 0;
        }

    }

    public long getFreeBytes() {
        if(m_file.m_fs.isSMB()){
            return 0x0fffffffffffffffL;
        }else{
            // Free clusters times cluster size; for example, 1000 free clusters of 32768 bytes
            // give 32768000 bytes.
            return getFreeBlocksLong() * getBlockSizeLong();
        }

    }

    public long getTotalBytes() {
        // For SMB this is 0x7fffffff blocks times 0x10000 bytes.
        return getBlockCountLong() * getBlockSizeLong();
    }

    /**
     * Re-targets the object, choosing the android or file-system source again for the new path.
     */
    public void restart(String path) {
        m_path = path;
        m_file = new File(m_path);

        if(m_file.isOrg()){
            m_statFs = new android.os.StatFs(m_path);
        }else{
            m_statFs = null;
        }

    }

}
