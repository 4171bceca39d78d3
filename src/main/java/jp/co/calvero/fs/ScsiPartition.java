/*
 * Finds the file systems on a SCSI disk and keeps them as an array that callers read through
 * list() once init() has run. init() hands the work to _init(), which checks that the unit is
 * ready and reads sector 0. From there it takes one of three paths: a plain MBR whose entries and
 * extended-partition chain are walked, a protective MBR that leads to a checked GPT header and
 * entry array, or no boot signature, in which case sector 0 itself is probed. Each candidate start
 * sector is probed as FAT, exFAT, NTFS and then UDF, skipping any type masked out in the static
 * g_unsupportFs. init() then trims or fills the result for removable media and gives each file
 * system a back-reference, and the read and write helpers give those file systems sector access to
 * the same device.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;
import java.util.zip.CRC32;

//
// SCSI メディアを 1 つ以上の FS ( ファイルシステム ) に分ける
//
public class ScsiPartition {
    /**
     * Compared against the first 8 bytes of the GPT header, read as a little-endian qword.
     */
    final long GPT_HEADER_SIGNATURE = 0x5452415020494645L;  // EFI PART
    final long GPT_PRIMARY_LBA = 1;
    /**
     * Partition type byte that marks a protective MBR entry; if any of the four primary entries
     * carries it, _init() takes the GPT path.
     */
    final int GPT_MBR_OS_TYPE = 0xee;
    /**
     * Compared byte for byte with the first 16 bytes of each GPT entry, and only entries that
     * match are probed for a file system.
     */
    final byte[] GPT_WINDOWS_BASIC_GUID = new byte [] {
        (byte)0xa2, (byte)0xa0, (byte)0xd0, (byte)0xeb,
        (byte)0xe5, (byte)0xb9, (byte)0x33, (byte)0x44,
        (byte)0x87, (byte)0xc0, (byte)0x68, (byte)0xb6,
        (byte)0xb7, (byte)0x26, (byte)0x99, (byte)0xc7,
    };
    /**
     * Device that every read, write and readiness check goes through; it is also passed to each
     * probed file system.
     */
    protected ScsiDisk m_dev;
    /**
     * Result of the last init(): null before it runs or when nothing was found on non-removable
     * media, otherwise a non-empty array in discovery order.
     */
    protected ScsiFs[] m_fs;
    public ScsiPartition(ScsiDisk dev) {
        m_dev = dev;
        m_fs = null;
    }
    /**
     * Returns the field itself, so callers share the same array with this object.
     */
    public ScsiFs[] list() {
        return m_fs;
    }
    /**
     * Runs the scan, then applies the removable-media rules. With isRMB(), only the first file
     * system found is kept. When none were found, an EmptyFs at sector 0 is installed and success
     * is returned, even if _init() failed on readiness or reading. On non-removable media a failed
     * scan leaves m_fs null and its status is passed through. An unknown-file-system result also
     * sets the static g_unknownAvailable, which nothing here clears.
     */
    public ScsiFsStatus init() {
        ScsiFsStatus st = _init();
        if( m_fs != null ) {
            if( m_dev.isRMB() ) {
                //
                //  リムーバブルの場合は先頭パーティションのみに限定するようにした
                //
                if( 1 < m_fs.length ) {
                    ScsiFs[] list = new ScsiFs[1];
                    list[0] = m_fs[0];
                    m_fs = list;
                }
            }
            // The back-reference is set only after trimming, so entries dropped above never
            // receive it.
            for( ScsiFs fs: m_fs ) {
                fs.setScsiPartition(this);
            }
        } else {
            if( m_dev.isRMB() ) {
                //
                // 空のリムーバブルの場合は EmptyFs を返すようにした
                //
                EmptyFs fs = new EmptyFs( m_dev, 0 );
                fs.setScsiPartition(this);
                m_fs = new ScsiFs[] { fs };
                st.setStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
                return st;
            }
        }
        if( st.getStatus() == ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM ) g_unknownAvailable = true;
        return st;
    }
    /**
     * Discovers file systems and stores them in m_fs. Any exit with at least one found returns
     * success; any exit with none returns either a failed readiness or read status or
     * FS_STATUS_UNKNOWN_FILE_SYSTEM. The sts object is overwritten by each probe, so the final
     * status is set explicitly before every success return.
     */
    private ScsiFsStatus _init() {
        ArrayList<ScsiFs> fsList = new ArrayList<ScsiFs>();
        fsList.clear();
        // Cleared first so that any early return leaves m_fs null for init() to test.
        m_fs = null;
        // 1. デバイス異常検出: 正確にはテストユニットレディでエラー発生で終了
        ScsiFsStatus sts = checkReady();
        if( !sts.isSuccess() ) return sts;
        // 2. MBR 判定
        byte[] sec = new byte[m_dev.getSectorSize()];
        sts = readSector( 0, 1, sec );
        if( !sts.isSuccess() ) return sts;
        boolean bMbr = false;
        // 0xaa55 at bytes 510–511 is the MBR boot signature; without it bMbr stays false and the
        // raw sector-0 probe at the end is used.
        int nSignature = Endian.getWordAsLE( sec, 510 );
        if( nSignature == 0xaa55 ) {
            // 2b. 保護 MBR であれば GPT に進む
            bMbr = true;
            boolean fGPT = false;
            // Each of the four 16-byte entries starts at byte 446 and has its type at entry offset
            // 4, e.g. entry 2 is at 446 + 32 + 4 = 482.
            for( int i=0; i < 4; i++ ) {
                int nOsType = Endian.getByteAsLE(sec, 446 + 16*i + 4);
                if( nOsType == GPT_MBR_OS_TYPE ) {
                    fGPT = true;
                    break;
                }
            }
            if( !fGPT ) {
                // 2c. 通常の MBR の場合
                long ofsbase = 0;
                long ofsext = 0;
                // Walks the MBR and then each extended boot record held in sec. An iteration
                // repeats only when an extended entry led to a sector with a valid signature;
                // every other outcome ends in the return below, so this loop never falls through
                // to the GPT code.
                for(;;) {
                    // Reset for each table so that only a newly found extended record keeps the
                    // walk going.
                    bMbr = false;
                    for( int i=0; i < 4; i++ ) {
                        int nPos = 446 + 16*i;
                        // The dword at entry offset 8 is used as the entry's start relative to
                        // ofsbase, or to ofsext for extended links; an entry reading 0 is skipped
                        // unless the fallback below yields a value.
                        long nLen = Endian.getDwordAsLE(sec, nPos + 8);
                        if( nLen == 0 ) {
                            // Fallback when the dword is 0: the product of byte 5, the low 6 bits
                            // of byte 6, and a 10-bit value built from byte 3 plus the top two
                            // bits of byte 2 shifted up. E.g. bytes 254, 63, 0xff and 0xc0 give
                            // 254 × 63 × (0xff | 0x300 = 1023) = 16,370,046; an all-zero entry
                            // still gives 0.
                            nLen = (Endian.getByteAsLE(sec, nPos + 5) & 0xff)
                                 * (Endian.getByteAsLE(sec, nPos + 6) & 0x3f)
                                 * (Endian.getByteAsLE(sec, nPos + 3) & 0xff | (Endian.getByteAsLE( sec, nPos + 2 ) & 0xc0) << 2);
                        }
                        if( 0 < nLen ) {
                            int nOsType = Endian.getByteAsLE(sec, nPos + 4);
                            // 次の EBR の位置は拡張パーティション先頭からの相対
                            long ofs = ((nOsType == 5 || nOsType == 15) ? ofsext : ofsbase) + nLen;
                            // Starts at or beyond the reported sector count are ignored.
                            if( ofs < m_dev.getTotalSectorCount() ) {
                                // Types 5 and 15 are followed as extended. ofsext keeps the first
                                // extended start so that later links resolve from it, while
                                // ofsbase moves to each new record so that logical entries resolve
                                // from their own record. Example: a first extended start of 2048
                                // and a link value of 4096 put the next record at 2048 + 4096 =
                                // 6144.
                                if( nOsType == 5 || nOsType == 15 ) {
                                    // 拡張パーティション
                                    ofsbase = ofs;
                                    if( ofsext == 0 ) ofsext = ofs;
                                    // The record overwrites sec, and the break leaves the entry
                                    // loop in every case, so entries after an extended one in the
                                    // same table are not examined. A failed read or a missing
                                    // signature ends the walk with what was found so far.
                                    sts = readSector( ofsbase, 1, sec );
                                    if( !sts.isSuccess() ) break;
                                    if( Endian.getWordAsLE(sec, 510) == 0xaa55 ) {
                                        // 2d. 拡張パーティションを辿る
                                        bMbr = true;
                                        break;
                                    }
                                    break;
                                } else {
                                    // 通常パーティション
                                    boolean bFs = false;
                                    // Probe order is FAT, exFAT, NTFS, UDF. Each probe runs only
                                    // if its bit is clear in g_unsupportFs and nothing has matched
                                    // yet, and it counts only when init() succeeds and its type
                                    // check agrees, so at most one file system is added per start
                                    // sector.
                                    if( (g_unsupportFs & unsupportFs_FAT) == 0 ) {
                                        FatFs fs = new FatFs( m_dev, ofs );
                                        sts = fs.init();
                                        if( sts.isSuccess() ) {
                                            if( fs.isFAT() ) {
                                                bFs = true;
                                            }
                                        }
                                        if( bFs ) fsList.add(fs);
                                    }
                                    if( !bFs && (g_unsupportFs & unsupportFs_exFAT) == 0 ) {
                                        ExFatFs fs = new ExFatFs( m_dev, ofs );
                                        sts = fs.init();
                                        if( sts.isSuccess() ) {
                                            if( fs.isEXFAT() ) {
                                                bFs = true;
                                            }
                                        }
                                        if( bFs ) fsList.add(fs);
                                    }
                                    if( !bFs && (g_unsupportFs & unsupportFs_NTFS) == 0 ) {
                                        NtfsFs fs = new NtfsFs( m_dev, ofs );
                                        sts = fs.init();
                                        if( sts.isSuccess() ) {
                                            if( fs.isNTFS() ) {
                                                bFs = true;
                                            }
                                        }
                                        if( bFs ) fsList.add(fs);
                                    }
                                    if( !bFs && (g_unsupportFs & unsupportFs_UDF) == 0 ) {
                                        UdfFs fs = new UdfFs( m_dev, ofs );
                                        sts = fs.init();
                                        if( sts.isSuccess() ) {
                                            if( fs.isUDF() ) {
                                                bFs = true;
                                            }
                                        }
                                        if( bFs ) fsList.add(fs);
                                    }
                                }
                            }
                        }
                    }
                    if( !bMbr ) {
                        // MBR
                        if( fsList.size() == 0 ) {
                            boolean bFs = false;
                            if( (g_unsupportFs & unsupportFs_FAT) == 0 ) {
                                FatFs fs = new FatFs( m_dev, 0 );
                                sts = fs.init();
                                if( sts.isSuccess() ) {
                                    if( fs.isFAT() ) {
                                        bFs = true;
                                    }
                                }
                                if( bFs ) fsList.add(fs);
                            }
                            if( !bFs && (g_unsupportFs & unsupportFs_exFAT) == 0 ) {
                                ExFatFs fs = new ExFatFs( m_dev, 0 );
                                sts = fs.init();
                                if( sts.isSuccess() ) {
                                    if( fs.isEXFAT() ) {
                                        bFs = true;
                                    }
                                }
                                if( bFs ) fsList.add(fs);
                            }
                            if( !bFs && (g_unsupportFs & unsupportFs_NTFS) == 0 ) {
                                NtfsFs fs = new NtfsFs( m_dev, 0 );
                                sts = fs.init();
                                if( sts.isSuccess() ) {
                                    if( fs.isNTFS() ) {
                                        bFs = true;
                                    }
                                }
                                if( bFs ) fsList.add(fs);
                            }
                            if( !bFs && (g_unsupportFs & unsupportFs_UDF) == 0 ) {
                                UdfFs fs = new UdfFs( m_dev, 0 );
                                sts = fs.init();
                                if( sts.isSuccess() ) {
                                    if( fs.isUDF() ) {
                                        bFs = true;
                                    }
                                }
                                if( bFs ) fsList.add(fs);
                            }
                        }
                        if( fsList.size() == 0 ) {
                            sts = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
                            return sts;
                        }
                        m_fs = fsList.toArray( new ScsiFs[ fsList.size() ] );
                        sts.setStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
                        return sts;
                    }
                }
            }
        }
        // Reached with bMbr true only from a protective MBR, since the plain-MBR walk always
        // returns; bMbr false means sector 0 had no signature.
        if( bMbr ) {
            // 3a. 保護 MBR の場合は GPT を確認
            CRC32 crc32 = new CRC32();
            byte[] secGpt = new byte[m_dev.getSectorSize()];
            // Reads sector 1 directly, and the check below still requires the header to name 1 as
            // its own LBA.
            sts = readSector( 1, 1, secGpt );
            if( !sts.isSuccess() ) return sts;
            // Preset so that each validation failure below returns FS_STATUS_UNKNOWN_FILE_SYSTEM
            // rather than the successful read status.
            sts.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
            // 3b. Signature == "EFI PART"
            if( Endian.getQwordAsLE(secGpt, 0) != GPT_HEADER_SIGNATURE ) {
                return sts;
            }
            // 3c. Calculate HeaderCRC32
            crc32.reset();
            int nCrc = Endian.getDwordAsLE(secGpt, 16);
            // The header size at offset 12 must be at least 92 bytes and fit in the sector buffer,
            // so that the CRC range below stays inside the data read.
            int nHeaderSize = Endian.getDwordAsLE(secGpt, 12);
            if( nHeaderSize < 92 || secGpt.length < nHeaderSize ) {
                return sts;
            }
            // The stored CRC at offset 16 is defined over the header with that field zeroed, so
            // the field is cleared before hashing. nCrc is masked to unsigned so it can be
            // compared with the long from CRC32.getValue().
            Endian.setDwordAsLE(secGpt, 16, 0);
            crc32.update(secGpt, 0, nHeaderSize);
            if( (nCrc & 0xffffffffL) != crc32.getValue() ) {
                return sts;
            }
            // 3d. MyLBA == 1
            if( Endian.getQwordAsLE(secGpt, 24) != GPT_PRIMARY_LBA ) {
                return sts;
            }
            // 3e. Calculate Array ( PartitionEntry )
            int nPartitionCount = Endian.getDwordAsLE(secGpt, 80);
            int nPartitionSize = Endian.getDwordAsLE(secGpt, 84);
            if( nPartitionCount <= 0 || nPartitionSize < 32 + 8 ) {
                return sts;
            }
            long nSectorSize = m_dev.getSectorSize();
            // The table length in sectors is rounded up in long arithmetic; e.g. 128 entries × 128
            // bytes = 16384 bytes, which is 32 sectors of 512 or 4 of 4096. The table must fit an
            // int-sized buffer, start at a non-negative LBA and end within the disk, and the end
            // check subtracts from the total so it cannot overflow.
            long nTableSizeL = (long)nPartitionCount * nPartitionSize;
            long nTableSectorCountL = (nTableSizeL + nSectorSize - 1) / nSectorSize;
            long nTableLba = Endian.getQwordAsLE(secGpt, 72);
            if( nTableSectorCountL * nSectorSize > Integer.MAX_VALUE
                    || nTableLba < 0
                    || m_dev.getTotalSectorCount() - nTableSectorCountL < nTableLba ) {
                return sts;
            }
            int nTableSize = (int)nTableSizeL;
            int nTableSectorCount = (int)nTableSectorCountL;
            byte[] list = new byte[ nTableSectorCount * m_dev.getSectorSize() ];
            sts = readSector( nTableLba, nTableSectorCount, list );
            if( !sts.isSuccess() ) return sts;
            // Set again because readSector replaced sts with a success status.
            sts.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
            crc32.reset();
            // The array CRC at offset 88 covers only count × size bytes, not the padding in the
            // last sector.
            crc32.update(list, 0, nTableSize);
            if( (Endian.getDwordAsLE(secGpt, 88) & 0xffffffffL) != crc32.getValue() ) {
                return sts;
            }
            // 3f. Enumerate FS
            for( int i=0; i < nPartitionCount; i++ ) {
                int nPos = i * nPartitionSize;
                // A matching entry's start at offset 32 must lie strictly between 0 and the sector
                // count before it is probed.
                if( ByteArray.memcmp(list, nPos, GPT_WINDOWS_BASIC_GUID, 16) == 0 ) {
                    long nPartStart = Endian.getQwordAsLE(list, nPos + 32);
                    if( 0 < nPartStart && nPartStart < m_dev.getTotalSectorCount() ) {
                        boolean bFs = false;
                        if( (g_unsupportFs & unsupportFs_FAT) == 0 ) {
                            FatFs fs = new FatFs( m_dev, nPartStart );
                            sts = fs.init();
                            if( sts.isSuccess() ) {
                                if( fs.isFAT() ) {
                                    bFs = true;
                                }
                            }
                            if( bFs ) fsList.add(fs);
                        }
                        if( !bFs && (g_unsupportFs & unsupportFs_exFAT) == 0 ) {
                            ExFatFs fs = new ExFatFs( m_dev, nPartStart );
                            sts = fs.init();
                            if( sts.isSuccess() ) {
                                if( fs.isEXFAT() ) {
                                    bFs = true;
                                }
                            }
                            if( bFs ) fsList.add(fs);
                        }
                        if( !bFs && (g_unsupportFs & unsupportFs_NTFS) == 0 ) {
                            NtfsFs fs = new NtfsFs( m_dev, nPartStart );
                            sts = fs.init();
                            if( sts.isSuccess() ) {
                                if( fs.isNTFS() ) {
                                    bFs = true;
                                }
                            }
                            if( bFs ) fsList.add(fs);
                        }
                        if( !bFs && (g_unsupportFs & unsupportFs_UDF) == 0 ) {
                            UdfFs fs = new UdfFs( m_dev, nPartStart );
                            sts = fs.init();
                            if( sts.isSuccess() ) {
                                if( fs.isUDF() ) {
                                    bFs = true;
                                }
                            }
                            if( bFs ) fsList.add(fs);
                        }
                    }
                }
            }
            if( fsList.size() == 0 ) {
                sts = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
                return sts;
            }
            // 3h. パース完了
            m_fs = fsList.toArray( new ScsiFs[ fsList.size() ] );
            sts.setStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
            return sts;
        } else {
            // 2a. MBR シグネチャが無い場合は LBA 0 を直接判定
            if( fsList.size() == 0 ) {
                boolean bFs = false;
                if( (g_unsupportFs & unsupportFs_FAT) == 0 ) {
                    FatFs fs = new FatFs( m_dev, 0 );
                    sts = fs.init();
                    if( sts.isSuccess() ) {
                        if( fs.isFAT() ) {
                            bFs = true;
                        }
                    }
                    if( bFs ) fsList.add(fs);
                }
                if( !bFs && (g_unsupportFs & unsupportFs_exFAT) == 0 ) {
                    ExFatFs fs = new ExFatFs( m_dev, 0 );
                    sts = fs.init();
                    if( sts.isSuccess() ) {
                        if( fs.isEXFAT() ) {
                            bFs = true;
                        }
                    }
                    if( bFs ) fsList.add(fs);
                }
                if( !bFs && (g_unsupportFs & unsupportFs_NTFS) == 0 ) {
                    NtfsFs fs = new NtfsFs( m_dev, 0 );
                    sts = fs.init();
                    if( sts.isSuccess() ) {
                        if( fs.isNTFS() ) {
                            bFs = true;
                        }
                    }
                    if( bFs ) fsList.add(fs);
                }
                if( !bFs && (g_unsupportFs & unsupportFs_UDF) == 0 ) {
                    UdfFs fs = new UdfFs( m_dev, 0 );
                    sts = fs.init();
                    if( sts.isSuccess() ) {
                        if( fs.isUDF() ) {
                            bFs = true;
                        }
                    }
                    if( bFs ) fsList.add(fs);
                }
            }
            if( fsList.size() == 0 ) {
                sts = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
                return sts;
            }
            // 4h. パース完了
            m_fs = fsList.toArray( new ScsiFs[ fsList.size() ] );
            sts.setStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
            return sts;
        }
    }
    /**
     * Sector access for the file systems: the BytePtr form passes its base array and offset, the
     * plain array form starts at offset 0, and every form wraps the device result in a
     * ScsiFsStatus.
     */
    public ScsiFsStatus readSector( long startSector, int numOfSectors, BytePtr data ) {
        return readSector( startSector, numOfSectors, data.m_base, data.m_ofs );
    }
    public ScsiFsStatus readSector( long startSector, int numOfSectors, byte[] data ) {
        return readSector( startSector, numOfSectors, data, 0 );
    }
    public ScsiFsStatus readSector( long startSector, int numOfSectors, byte[] data, int ofs ) {
        return new ScsiFsStatus(m_dev.read( startSector, numOfSectors, data, ofs ));
    }
    /**
     * Write counterparts, with the same offset forwarding as the reads.
     */
    public ScsiFsStatus writeSector( long startSector, int numOfSectors, BytePtr data ) {
        return writeSector( startSector, numOfSectors, data.m_base, data.m_ofs );
    }
    public ScsiFsStatus writeSector( long startSector, int numOfSectors, byte[] data ) {
        return writeSector( startSector, numOfSectors, data, 0 );
    }
    public ScsiFsStatus writeSector( long startSector, int numOfSectors, byte[] data, int ofs ) {
        return new ScsiFsStatus(m_dev.write( startSector, numOfSectors, data, ofs ));
    }
    /**
     * Waits for the unit, then loads its geometry. The loop allows up to 60 one-second sleeps
     * while the sense data reports becoming ready. Unit Attention retries at once without using a
     * count, and medium not present or any other error stops the wait. Afterwards, the first
     * failure among two more TEST UNIT READY calls and the device-type check is returned;
     * otherwise the capacity read's status is.
     */
    public ScsiFsStatus checkReady() {
        for( int i=60; 0 < i; ) {
            ScsiResult rst = m_dev.testUnitReady();
            if( rst.getStatusCode() == 0 ) break;
            if( rst.getSenseKey() == 0x06 ) {
                // Unit Attention
                continue;
            } else if( rst.getSenseKey() == 0x02 ) {
                if( rst.getASC() == 0x3a ) {
                    // Medium Not Present
                    break;
                }
                if( rst.getASC() == 0x04 ) {
                    // Logical Unit Is In The Process Of Becoming Ready
                    i--;
                    try {
                        // An interrupt is printed and the wait goes on with the next attempt.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                break;
            } else break;
        }
        ScsiFsStatus sts = new ScsiFsStatus( m_dev.testUnitReady() );
        if( !sts.isSuccess() ) return sts;
        sts = new ScsiFsStatus( m_dev.testUnitReady() );
        if( !sts.isSuccess() ) return sts;
        sts = new ScsiFsStatus( m_dev.checkDeviceType() );
        if( !sts.isSuccess() ) return sts;
        sts = new ScsiFsStatus( m_dev.readCapacity() );
        // A count of exactly 2^32, the most a 32-bit capacity reply can express, triggers READ
        // CAPACITY(16), and its status replaces the earlier one.
        if( m_dev.getTotalSectorCount() == 0x100000000L ) {
            sts = new ScsiFsStatus( m_dev.readCapacity16() );
        }
        return sts;
    }
    /**
     * Bit flags for g_unsupportFs. A set bit stops that type from being probed, and since the mask
     * is static this holds for every scan in the process.
     */
    public static final int unsupportFs_FAT = 0x00000001;
    public static final int unsupportFs_exFAT = 0x00000002;
    public static final int unsupportFs_NTFS = 0x00000004;
    public static final int unsupportFs_UDF = 0x00000008;
    public static int g_unsupportFs = 0;
    /**
     * Set by init() when a scan reports an unknown file system; it is static, so it is shared by
     * all instances and stays true once set here.
     */
    public static boolean g_unknownAvailable = false;
}
