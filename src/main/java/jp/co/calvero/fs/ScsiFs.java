/*
 * Gives a file-system layer sector-level access to one partition of a SCSI disk. It adds the
 * partition's starting LBA to every device request and serializes device and cache access with a
 * one-permit semaphore. Reads and writes either go straight to the device or pass through a single
 * 64 KiB window of consecutive sectors, and cached writes keep that window current. Each write
 * sets a flag that a background timer checks every 500 ms; once a tick passes with no new write,
 * the timer calls the subclass flush() and then flushes the device. Subclasses set m_FsMode to
 * report the detected file system, and checkReady() resets it when the unit is not ready.
 */
package jp.co.calvero.fs;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public abstract class ScsiFs implements BaseFs,
                                        PurgeLink.Interface,
                                        CancelLink.Interface {
    /**
     * Mode codes kept in m_FsMode; FAT12 through FAT32 must stay consecutive because isFAT() tests
     * them as a range.
     */
    final int FSMODE_UNKNOWN = 0;
    final int FSMODE_FAT12   = 1;
    final int FSMODE_FAT16   = 2;
    final int FSMODE_FAT32   = 3;
    final int FSMODE_EXFAT   = 4;
    final int FSMODE_NTFS    = 5;
    final int FSMODE_UDF     = 6;

    final int MAX_SECTOR_SIZE = 4096;
    /**
     * The cache is 64 KiB, so the number of sectors it holds depends on the device: 128 sectors at
     * 512 bytes, or 16 at 4096.
     */
    final int CACHE_SIZE      = 4096 * 16;

    protected ScsiDisk m_dev;
    /**
     * Starting LBA of this partition on the device; every device read and write adds it, while
     * cache bookkeeping uses partition-relative LBAs.
     */
    private long m_lba;
    protected int m_FsMode;
    /**
     * Set by the timer when a tick sees a write, and cleared when that delayed flush runs.
     */
    private boolean m_needFlush;
    /**
     * Set by each write and by setWA(); the timer clears it on its next tick.
     */
    private boolean m_writeAccess;
    private boolean m_IsMediaChanged;
    private ScsiPartition m_part;
    /**
     * Partition-relative LBA of the first cached sector, or -1 while the cache holds nothing.
     */
    private long m_cacheLBA;
    private int m_cacheCNT;
    private byte[] m_cache;
    private Semaphore m_semaphore;
    private Timer m_timer;
    private PurgeLink m_purgeLink;
    private CancelLink m_cancelLink;
    private boolean m_canceled;

    public abstract ScsiFsStatus flush();

    public ScsiFs(ScsiDisk dev, long lba)
    {
        m_dev = dev;
        m_lba = lba;

        m_FsMode = FSMODE_UNKNOWN;

        m_part = null;

        // With a zero sector size the constructor stops here and leaves the cache, semaphore,
        // timer and links null; going on would divide by zero in the cache-count line below.
        if (m_dev.getSectorSize() == 0) {
            return;
        }

        m_cacheLBA = -1;
        m_cacheCNT = CACHE_SIZE / getSectorSize();
        m_cache = new byte[CACHE_SIZE];

        m_semaphore = new Semaphore(1);

        // Flush once a write-free interval has passed after the last write
        m_timer = new Timer();
        // Two ticks are needed: a tick that sees a write only arms m_needFlush, and the next tick
        // flushes if no write came in between. With a write at 1.2 s, the 1.5 s tick arms and the
        // 2.0 s tick flushes; another write at 1.7 s pushes the flush to 2.5 s.
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (m_writeAccess) {
                    m_writeAccess = false;
                    m_needFlush = true;
                } else if (m_needFlush) {
                    m_needFlush = false;
                    flush();
                    // Any writes the subclass makes during flush() go through writeSector and set
                    // m_writeAccess, so clearing it here keeps the next tick from starting another
                    // flush cycle.
                    m_writeAccess = false;
                    m_dev.flush();
                }
            }
        }, 500, 500);

        // Both links receive this instance, which implements their Interface types through purge()
        // and cancel().
        m_purgeLink = new PurgeLink(this);
        m_cancelLink  = new CancelLink(this);
    }

    public void close()
    {
        // Only stops the flush timer; it does not call flush() itself.
        m_timer.cancel();
    }

    @Override
    public void purge()
    {
        m_timer.cancel();
    }

    @Override
    public void cancel()
    {
        // Only records the request; the flag stays set until clearCanceled() is called.
        m_canceled = true;
    }

    public boolean isCanceled()
    {
        return m_canceled;
    }

    public void clearCanceled()
    {
        m_canceled = false;
    }

    public ScsiDisk getDevice()
    {
        return m_dev;
    }

    public int getSectorSize()
    {
        return m_dev.getSectorSize();
    }

    public long getOffset()
    {
        return m_lba;
    }

    public boolean isFAT12()
    {
        return (m_FsMode == FSMODE_FAT12);
    }

    public boolean isFAT16()
    {
        return (m_FsMode == FSMODE_FAT16);
    }

    public boolean isFAT32()
    {
        return (m_FsMode == FSMODE_FAT32);
    }

    public boolean isFAT()
    {
        return (m_FsMode >= FSMODE_FAT12 && m_FsMode <= FSMODE_FAT32);
    }

    public boolean isEXFAT()
    {
        return (m_FsMode == FSMODE_EXFAT);
    }

    public boolean isNTFS()
    {
        return (m_FsMode == FSMODE_NTFS);
    }

    public boolean isUDF()
    {
        return (m_FsMode == FSMODE_UDF);
    }

    public boolean isKNOWN()
    {
        return !(m_FsMode == FSMODE_UNKNOWN);
    }

    public int getFsMode()
    {
        return m_FsMode;
    }

    public ScsiFsStatus readSector(long lba, int count, BytePtr buf)
    {
        // Reads into the BytePtr's base array at its offset, bypassing the cache.
        return readSector(lba, count, buf.m_base, buf.m_ofs, false);
    }

    public ScsiFsStatus readSector(long lba, int count, byte[] buf)
    {
        return readSector(lba, count, buf, 0, false);
    }

    /**
     * Reads count sectors starting at a partition-relative lba into buf at ofs. With bCache set,
     * the read is served from the cache window, which is refilled as needed; otherwise one device
     * read is issued. Returns media-not-present without touching the device when m_IsMediaChanged
     * is set, and returns null if waiting for the semaphore is interrupted.
     */
    public ScsiFsStatus readSector(long lba, int count, byte[] buf, int ofs, boolean bCache)
    {
        ScsiFsStatus st = null;

        if (m_IsMediaChanged) {
            st = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_MEDIA_NOT_PRESENT);
            return st;
        }

        try {
            m_semaphore.acquire();

            if (bCache) {
                st = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);

                int size = getSectorSize();
                int pos;

                // Each pass copies as many requested sectors as the window holds, then reloads the
                // window starting at the first missing sector. Example with 128 cached sectors
                // starting at 1000: a 10-sector read at 1124 copies 1124 to 1127, reloads the
                // window to start at 1128, and copies the remaining 6 on the next pass.
                while (count > 0) {
                    if (m_cacheLBA != -1 &&
                        lba >= m_cacheLBA &&
                        lba < m_cacheLBA + m_cacheCNT) {
                        pos = (int)(lba - m_cacheLBA) * size;
                        while (lba < m_cacheLBA + m_cacheCNT && count > 0) {
                            ByteArray.memcpy(buf, ofs, m_cache, pos, size);
                            pos += size;
                            ofs += size;
                            lba++;
                            count--;
                        }
                    }

                    if (count > 0) {
                        // キャッシュ範囲外
                        ScsiResult res = m_dev.read(m_lba + lba, m_cacheCNT, m_cache, 0);
                        st = new ScsiFsStatus(res);
                        // On failure the loop ends and that status is returned, while m_cacheLBA
                        // keeps its previous value.
                        if (!st.isSuccess()) {
                            break;
                        }
                        // Recorded only after a successful read, so the next pass finds lba inside
                        // the window.
                        m_cacheLBA = lba;
                    }
                }

            } else {
                ScsiResult res = m_dev.read(m_lba + lba, count, buf, ofs);
                st = new ScsiFsStatus(res);
            }

            m_semaphore.release();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return st;
    }

    public ScsiFsStatus writeSector(long lba, int count, BytePtr buf)
    {
        return writeSector(lba, count, buf.m_base, buf.m_ofs, false);
    }

    public ScsiFsStatus writeSector(long lba, int count, byte[] buf)
    {
        return writeSector(lba, count, buf, 0, false);
    }

    /**
     * Writes always go to the device. With bCache set, any sectors that overlap the cache window
     * are first copied into it so later cached reads see the new data. A write never moves the
     * window, and sectors outside it are not cached.
     */
    public ScsiFsStatus writeSector(long lba, int count, byte[] buf, int ofs, boolean bCache)
    {
        ScsiFsStatus st = null;

        if (m_IsMediaChanged) {
            st = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_MEDIA_NOT_PRESENT);
            return st;
        }

        try {
            m_semaphore.acquire();
            
            if (bCache) {
                if (m_cacheLBA != -1) {
                    int size = getSectorSize();
                    // With the window at 100 to 227, a 20-sector write at 220 gives tmp 8 and len
                    // 8, so only sectors 220 to 227 are copied, at cache offset 120 sectors.
                    if (lba >= m_cacheLBA && lba < m_cacheLBA + m_cacheCNT) {
                        // キャッシュ範囲内
                        int tmp = (int)(m_cacheLBA + m_cacheCNT - lba);
                        int len = tmp > count ? count : tmp;

                        int pos = (int)(lba - m_cacheLBA) * size;
                        ByteArray.memcpy(m_cache, pos, buf, ofs, len * size);

                    } else if ((lba + count) >= m_cacheLBA && lba < m_cacheLBA + m_cacheCNT) {
                        // 書き込み範囲の末尾がキャッシュ範囲内、または書き込み範囲がキャッシュ範囲全体を含む
                        int tmp = (int)((lba + count) - m_cacheLBA);
                        int len = tmp > m_cacheCNT ? m_cacheCNT : tmp;

                        int pos = (int)((m_cacheLBA - lba) * size) + ofs;

                        ByteArray.memcpy(m_cache, 0, buf, pos, len * size);
                    }
                }

                ScsiResult res = m_dev.write(m_lba + lba, count, buf, ofs);
                st = new ScsiFsStatus(res);
                m_writeAccess = true;

            } else {
                ScsiResult res = m_dev.write(m_lba + lba, count, buf, ofs);
                st = new ScsiFsStatus(res);
                m_writeAccess = true;
            }

            m_semaphore.release();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return st;
    }

    public ScsiResult checkReady()
    {
        // A nonzero TEST UNIT READY status drops the detected mode to unknown, and on removable
        // media also unloads the device; the result is returned either way.
        ScsiResult res = m_dev.testUnitReady();
        if (res.getStatusCode() != 0) {
            if (isRMB()) {
                m_dev.unload();
            }
            m_FsMode = FSMODE_UNKNOWN;
        }

        return res;
    }

    public boolean isWP()
    {
        return m_dev.isWP();
    }

    public boolean isRMB()
    {
        return m_dev.isRMB();
    }

    public void setWA()
    {
        // Arms the delayed flush the same way a write through writeSector does.
        m_writeAccess = true;
    }

    public boolean isOwnScsiDisk(ScsiDisk dev)
    {
        // Compares object identity, not equality.
        return (dev == m_dev);
    }

    public boolean isOwnScsiCmd(ScsiCmd cmd)
    {
        return m_dev.isOwnScsiCmd(cmd);
    }

    public boolean isVolFileCmd()
    {
        return m_dev.isVolFileCmd();
    }

    public ScsiResult getInquiry(byte[] buf)
    {
        return m_dev.getInquiry(buf);
    }

    public void setScsiPartition(ScsiPartition part)
    {
        m_part = part;
    }

    public ScsiPartition getScsiPartition()
    {
        return m_part;
    }
}
