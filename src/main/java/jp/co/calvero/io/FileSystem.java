/*
 * Finds the file systems reachable through an array of SCSI command channels and wraps each one as
 * a FileSystem. Each wrapper carries a disk number, a partition index and the device's inquiry
 * data. list sends a 36-byte INQUIRY to every LUN of every non-null channel and builds a Partition
 * for each direct-access or CD/DVD device. The Partition array is cached in static state until a
 * different channel array, or null, is passed. Each call flattens the partitions' FileSystem
 * arrays and can append one SMB entry that has no ScsiFs behind it; the instance getters forward
 * type queries to the wrapped ScsiFs.
 */
package jp.co.calvero.io;

import java.util.ArrayList;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.ScsiDiskMediaChecker;
import jp.co.calvero.fs.ScsiFs;
import jp.co.calvero.fs.ScsiReqBlock;

public class FileSystem {
    
    /**
     * The checker and its parameter are handed only to disks created later in list, so disks that
     * are already cached keep what they were given.
     */
    private static ScsiDiskMediaChecker g_checker;
    private static Void g_param;
    protected static ScsiCmd[] g_cmd;
    protected static Partition[] g_part;

    public static void registerMediaChecker(ScsiDiskMediaChecker checker, Void param) {
        g_checker = checker;
        g_param = param;
    }

    public static FileSystem[] list(ScsiCmd[] cmd, boolean smb)
    {
        //- 今回リクエストがinitでsctCmdが渡された場合、既存に持ってるcmdと異なるか調べて異なる場合はpartitionをnull化(リフレッシュ）する
        if (cmd != null)
        {
            // Arrays are compared by reference, so passing the same array with changed contents
            // does not trigger a new probe.
            if (g_cmd != cmd) {
                g_cmd = cmd;
                g_part = null;
            }

            if ( (g_part == null) && (g_cmd != null) ) {
                int ls;
                int d, l, p;
                ScsiDisk disk;
                ArrayList<Partition> al = new ArrayList<Partition>();

                // p counts only accepted devices across all channels, so disk numbers are dense. A
                // disk on channel 0 and a CD on channel 1 get 0 and 1, even when other LUNs were
                // skipped.
                for (p = d = 0; d < g_cmd.length; d++)
                {
                    if (g_cmd[d] != null) {
                        ls = g_cmd[d].getMaxLun();
                        for (l = 0; l < ls; l++) {
                            ScsiReqBlock srb = new ScsiReqBlock();
                            srb.inquiry(36);
                            srb.setLun(l);

                            if (g_cmd[d].execScsiCommand(srb)) {
                                // A LUN whose command fails, whose status is not GOOD or which
                                // returns fewer than 36 bytes is skipped without notice.
                                if ((srb.getScsiStatus() == ScsiCmd.SCSI_STAT_GOOD) && (srb.getTransferedDataLength() >= 36)) {
                                    byte[] b = srb.getDataBuffer();
                                    // In INQUIRY data, the low five bits of byte 0 give the
                                    // peripheral device type.
                                    byte x = (byte) (b[0] & 0x1F);
                                    if ((x == 0) || (x == 5)) { // direct-access or CD/DVD device
                                        disk = new ScsiDisk(g_cmd[d], l);
                                        disk.registerMediaChecker(g_checker, g_param);
                                        al.add(new Partition(disk, p++, b));
                                    }
                                }
                            }
                        }
                    }

                }

                // An empty result leaves g_part null, so the next call with the same array probes
                // every LUN again.
                if ( al.size() > 0 ) g_part = al.toArray(new Partition[al.size()]);
                else g_part = null;
            }

        }else
        {
            g_part = null;
        }

        ArrayList<FileSystem> fsList = new ArrayList<FileSystem>();
        FileSystem[] fs;

        fsList.clear();

        if (g_part != null) {
            if (g_part.length != 0) {
                for (int n = 0; n < g_part.length; n++) {
                    if (g_part[n] != null) {
                        fs = g_part[n].list();
                        if (fs != null) {
                            for (int i = 0; i < fs.length; i++) {
                                fsList.add(fs[i]);
                            }
                        }
                    }
                }
            }
        }

        if (smb == true) {
            // The SMB entry has no ScsiFs and no inquiry data, and its disk and partition numbers
            // are 0.
            FileSystem smbfs = new FileSystem(null, 0, 0, null);
            smbfs.m_smb = true;
            fsList.add(smbfs);
        }

        return fsList.toArray(new FileSystem[fsList.size()]);
    }

    protected void updateScsiFs(ScsiFs fs)
    {
        m_fs = fs;
    }

    public FileSystem(ScsiFs fs, int dnum, int pnum, byte[] inquiry) {
        m_dnum = dnum;
        m_pnum = pnum;
        m_inquiry = inquiry;
        m_fs = fs;
    }

    public int getDiskNumber() { return m_dnum; }
    public int getPartitionNumber() { return m_pnum; }
    public byte[] getInquiry() { return m_inquiry; }
    public void setInquiry(byte[] b) { m_inquiry = b; }
    public ScsiFs getFs() { return m_fs; }
    public boolean isSMB() { return m_smb; }
    public boolean isNTFS() { return m_fs.isNTFS(); }
    public boolean isUDF() { return m_fs.isUDF(); }
    public boolean isEXFAT() { return m_fs.isEXFAT(); }
    public boolean isFAT() { return m_fs.isFAT(); }
    public boolean isKNOWN() { return m_fs.isKNOWN(); }

    public void setShowDot(boolean showDot) { m_showDot = showDot; }
    public boolean getShowDot() { return m_showDot; }
    
    protected int getSectorSize() { return m_fs.getSectorSize(); }
    protected int getClusterSize() {
        // Returns 0 for a file system that is not KNOWN.
        if (isKNOWN()) return m_fs.getClusterSize();
        else return 0;
    }

    public final static int fs_type_original = 0;
    public final static int fs_type_unknown = 1;
    public final static int fs_type_fat12 = 2;
    public final static int fs_type_fat16 = 3;
    public final static int fs_type_fat32 = 4;
    public final static int fs_type_exfat = 5;
    public final static int fs_type_ntfs  = 6;
    public final static int fs_type_smb  = 7;
    public final static int fs_type_udf  = 8;

    private int m_dnum;
    private int m_pnum;
    private byte[] m_inquiry;
    private ScsiFs m_fs;
    private boolean m_showDot;
    /**
     * Set only on the SMB entry that list creates.
     */
    private boolean m_smb;

};
