/*
 * Reads the fields of one NTFS attribute record in place from a byte array at an offset, decoding
 * little-endian values through Endian. toward moves the offset, and dup gives an independent
 * cursor over the same array, which the list walks use to keep each item they find. Beyond the
 * header fields it decodes a non-resident attribute's data-run list. It uses that list to load an
 * index root's entries or an attribute list's records, taken from the record itself when resident
 * or from clusters read through the given NtfsFs.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;

public class NtfsAttribute implements Cloneable
{
    /* Attribute type */
    final static int NTFS_ATTRIBUTE_TYPE_STANDARD_INFORMATION   = 0x10;
    final static int NTFS_ATTRIBUTE_TYPE_ATTRIBUTE_LIST         = 0x20;
    final static int NTFS_ATTRIBUTE_TYPE_FILE_NAME              = 0x30;
    final static int NTFS_ATTRIBUTE_TYPE_OBJECT_ID              = 0x40;
    final static int NTFS_ATTRIBUTE_TYPE_SECURITY_DESCRIPTOR    = 0x50;
    final static int NTFS_ATTRIBUTE_TYPE_VOLUME_NAME            = 0x60;
    final static int NTFS_ATTRIBUTE_TYPE_VOLUME_INFORMATION     = 0x70;
    final static int NTFS_ATTRIBUTE_TYPE_DATA                   = 0x80;
    final static int NTFS_ATTRIBUTE_TYPE_INDEX_ROOT             = 0x90;
    final static int NTFS_ATTRIBUTE_TYPE_INDEX_ALLOCATION       = 0xA0;
    final static int NTFS_ATTRIBUTE_TYPE_BITMAP                 = 0xB0;
    final static int NTFS_ATTRIBUTE_TYPE_SYMBOLIC_LINK          = 0xC0;
    final static int NTFS_ATTRIBUTE_TYPE_REPARSE_POINT          = 0xC0;
    final static int NTFS_ATTRIBUTE_TYPE_EA_INFORMAION          = 0xD0;
    final static int NTFS_ATTRIBUTE_TYPE_EA                     = 0xE0;
    final static int NTFS_ATTRIBUTE_TYPE_PROPERTY_SET           = 0xF0;
    final static int NTFS_ATTRIBUTE_TYPE_LOGGED_UTILITY_STREAM  = 0x100;
    final static int NTFS_ATTRIBUTE_TYPE_VOLUME_VERSION         = 0x40;
    final static int NTFS_ATTRIBUTE_TYPE_END_MARKER             = 0xFFFFFFFF;

    /* Attribute flags */
    final static int NTFS_ATTRIBUTE_FLAGS_COMPRESSED            = 0x0001;
    final static int NTFS_ATTRIBUTE_FLAGS_ENCRYPTED             = 0x4000;
    final static int NTFS_ATTRIBUTE_FLAGS_SPARSE                = 0x8000;

    /**
     * Record buffer that is shared with every copy made by dup.
     */
    private byte m_base[];
    /**
     * Offset of the record's start within m_base.
     */
    private int m_ofs;
    
    /**
     * Shallow copy from Object.clone: the copy shares m_base but has its own m_ofs.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw(new InternalError(e.toString()));
        }
    }

    public NtfsAttribute dup() {
        return (NtfsAttribute)this.clone();
    }

    public NtfsAttribute(byte base[], int ofs) {
        m_base = base;
        m_ofs = ofs;
    }

    /**
     * Moves only this cursor; copies made earlier with dup keep their own offset.
     */
    public void toward(int delta) {
        m_ofs += delta;
    }

    public BytePtr getPtr() {
        return new BytePtr(m_base, m_ofs);
    }

    public int getAttributeType() {
        return Endian.getDwordAsLE(m_base, m_ofs + 0);
    }

    public int getTotalLength() {
        return Endian.getDwordAsLE(m_base, m_ofs + 4);
    }

    public int getNonResidentFlag() {
        return Endian.getByteAsLE(m_base, m_ofs + 8);
    }

    public boolean isNonResident() {
        return (getNonResidentFlag() != 0x00);
    }

    /**
     * Counts 16-bit characters, not bytes, because getName reads two bytes for each character.
     */
    public int getNameLength() {
        return Endian.getByteAsLE(m_base, m_ofs + 9);
    }

    public boolean isNamed() {
        return (getNameLength() != 0x00);
    }

    public int getNameOffset() {
        return Endian.getWordAsLE(m_base, m_ofs + 10);
    }

    public int getAttributeFlags() {
        return Endian.getWordAsLE(m_base, m_ofs + 12);
    }

    public int getAttributeId() {
        return Endian.getWordAsLE(m_base, m_ofs + 14);
    }

    /**
     * Bytes 16 to 23 mean different things depending on residency: value length and value offset
     * for resident attributes, starting VCN for non-resident ones, so check isNonResident first.
     */
    public int getAttributeLength() {
        return Endian.getDwordAsLE(m_base, m_ofs + 16);
    }

    public int getAttributeOffset() {
        return Endian.getWordAsLE(m_base, m_ofs + 20);
    }

    public int getIndexedFlag() {
        return Endian.getByteAsLE(m_base, m_ofs + 22);
    }

    /**
     * Reads one byte of a resident attribute's value, with offset counted from the start of the
     * value.
     */
    public int getAttribute(int offset) {
        return Endian.getByteAsLE(m_base, m_ofs + offset + getAttributeOffset());
    }

    public long getStartingVCN() {
        return Endian.getQwordAsLE(m_base, m_ofs + 16);
    }

    public long getLastVCN() {
        return Endian.getQwordAsLE(m_base, m_ofs + 24);
    }

    public int getDataRunsOffset() {
        return Endian.getWordAsLE(m_base, m_ofs + 32);
    }

    public int getCompressionUnitSize() {
        return Endian.getWordAsLE(m_base, m_ofs + 34);
    }

    public long getAttributeAllocatedSize() {
        return Endian.getQwordAsLE(m_base, m_ofs + 40);
    }

    public long getAttributeRealSize() {
        return Endian.getQwordAsLE(m_base, m_ofs + 48);
    }

    public long getStreamDataSize() {
        return Endian.getQwordAsLE(m_base, m_ofs + 56);
    }

    /**
     * Each character is a little-endian 16-bit unit at the name offset, which is counted from the
     * record's start.
     */
    private char getNameChar(int offset) {
        return (char)Endian.getWordAsLE(m_base, m_ofs + offset*2 + getNameOffset());
    }

    public String getName() {
        int len = getNameLength();
        char name[] = new char[len];
        for(int i=0; i<len; i++) {
            name[i] = getNameChar(i);
        }
        return new String(name);
    }

    private int getDataRunByte(int offset) {
        return Endian.getByteAsLE(m_base, m_ofs + getDataRunsOffset() + offset);
    }

    /**
     * Decodes the run list at the data-runs offset. Each run's header byte gives the byte size of
     * the length field in its low nibble and of the signed offset in its high nibble; the offset
     * is relative to the previous run's cluster. Example: bytes 21 18 34 56 give 24 clusters at
     * 22068, and a following 11 10 F0 gives 16 clusters at 22068 - 16 = 22052. A zero header ends
     * the list.
     */
    public NtfsDataRun[] getDataRunList() {
        ArrayList<NtfsDataRun> dataRuns = new ArrayList<NtfsDataRun>();
        if(isNonResident()) {
            int datarun = 0;
            long cluster = 0;
            int length;
            for(;;) {
                // Get the next byte
                int runHeader = getDataRunByte(datarun++);

                // If it is zero, it is the end
                if( runHeader == 0 )
                    break;

                // Get the length size (bits 0-3)
                int lengthSize = (runHeader >> 0) & 0x0F;

                // Go read to get the length (multibyte)
                length = 0;
                for(int i=0; i<lengthSize; i++, datarun++) {
                    length |= ((getDataRunByte(datarun) & 0xFF) << (8 * i));
                }

                // A size of 0 or an all-zero offset gives offset 0, which is recorded as a run at
                // cluster 0 without moving the running cluster, so later runs stay relative to the
                // last real one.
                int offsetSize = (runHeader >> 4) & 0x0F;

                // Get the cluster offset (multibyte)
                long offset = 0L;
                for(int i = 0; i < offsetSize; i++, datarun++) {
                    offset |= ((getDataRunByte(datarun) & 0xFFL) << (8 * i));
                }

                // Is negative number?
                if( offset != 0  && (offset & (1L<<((8 * offsetSize) - 1))) != 0 ) {
                    // Sign-extends from the top bit of the field width: the single byte 0xF0
                    // becomes 0xF0 - 0x100 = -16.
                    offset = (offset & ((1L << (8 * offsetSize)) - 1)) - (1L << (8 * offsetSize));
                }

                // Go re-base us
                if( offset != 0 ) {
                    // Move the cluster position ahead
                    cluster += offset;

                    // Add run to table
                    dataRuns.add(new NtfsDataRun(cluster, length));
                }
                else {
                    // Add run to table
                    dataRuns.add(new NtfsDataRun(0, length));
                }
            }
        }
        // Runs keep their list order; a resident attribute gives an empty array.
        return dataRuns.toArray(new NtfsDataRun[dataRuns.size()]);
    }
 
    private int getIndexRootFirstIndexEntryOffset() {
        return Endian.getDwordAsLE(m_base, m_ofs + getAttributeOffset() + 16);
    }

    /**
     * Collects the index entries up to the last-entry marker, each one as its own dup. When
     * non-resident, all runs are read back to back into one buffer. When resident, the entries
     * follow the index root's own bytes.
     */
    public NtfsIndexEntry[] getIndexRootNtfsIndexEntries(NtfsFs fs) {
        ArrayList<NtfsIndexEntry> indexEntries;
        if(isNonResident() ) {
            NtfsDataRun dataRuns[] = getDataRunList();
            int numberOfClusters = 0;
            for(NtfsDataRun dataRun: dataRuns) {
                numberOfClusters += dataRun.m_length;
            }
            // Sized to hold every run, so each run lands right after the previous one in list
            // order.
            byte buf[] = new byte[numberOfClusters*fs.getClusterSize()];
            ScsiFsStatus status = null;
            BytePtr targetPtr;
            int offset = 0;
            for(NtfsDataRun dataRun: dataRuns) {
                targetPtr = new BytePtr(buf, offset);
                status = fs.readCluster(dataRun.m_offset, dataRun.m_length, targetPtr);
                if( !status.isSuccess() ) {
                    // A failed read stops loading, and the result is then empty.
                    break;
                }
                offset += dataRun.m_length*fs.getClusterSize();
            }
            indexEntries = new ArrayList<NtfsIndexEntry>();
            if( status.isSuccess() ) {
                // The 32-bit value at byte 24 of the loaded buffer, counted from byte 24, locates
                // the first entry.
                NtfsIndexEntry entry = new NtfsIndexEntry(buf, Endian.getDwordAsLE(buf, 24) + 24);
                while(!entry.isLast()) {
                    indexEntries.add(entry.dup());
                    entry.toward(entry.getIndexEntrySize());
                }
            }
            return indexEntries.toArray(new NtfsIndexEntry[indexEntries.size()]);
        }
        else {
            // The first entry sits at value start + 16 + the offset stored at value byte 16.
            NtfsIndexEntry entry = new NtfsIndexEntry(m_base, m_ofs + getAttributeOffset() + getIndexRootFirstIndexEntryOffset() + 0x10);
            indexEntries = new ArrayList<NtfsIndexEntry>();
            while(!entry.isLast()) {
                indexEntries.add(entry.dup());
                entry.toward(entry.getIndexEntrySize());
            }
            return indexEntries.toArray(new NtfsIndexEntry[indexEntries.size()]);
        }
    }

    /**
     * Gathers attribute list records by subtracting each record's length from the data size until
     * none is left. When non-resident, the size is the real size and the records start at byte 0
     * of the loaded runs; when resident, the size is the value length and the records start at the
     * value offset.
     */
    public NtfsAttributeList[] getAttributeList(NtfsFs fs) {
        ArrayList<NtfsAttributeList> records;
        if(isNonResident()) {
            NtfsDataRun dataRuns[] = getDataRunList();
            int numberOfClusters = 0;
            for(NtfsDataRun dataRun: dataRuns) {
                numberOfClusters += dataRun.m_length;
            }
            byte buf[] = new byte[numberOfClusters*fs.getClusterSize()];
            ScsiFsStatus status = null;
            BytePtr targetPtr;
            int offset = 0;
            for(NtfsDataRun dataRun: dataRuns) {
                targetPtr = new BytePtr(buf, offset);
                status = fs.readCluster(dataRun.m_offset, dataRun.m_length, targetPtr);
                if( !status.isSuccess() ) {
                    break;
                }
                offset += dataRun.m_length*fs.getClusterSize();
            }
            records = new ArrayList<NtfsAttributeList>();
            if( status.isSuccess() ) {
                long attributeDataSize = getAttributeRealSize();
                NtfsAttributeList attrList = new NtfsAttributeList(buf, 0);
                while(attributeDataSize > 0) {
                    records.add(attrList.dup());
                    attributeDataSize -= attrList.getRecordLength();
                    attrList.toward(attrList.getRecordLength());
                }
            }
            return records.toArray(new NtfsAttributeList[records.size()]);
        }
        else {
            int attributeDataSize = getAttributeLength();
            NtfsAttributeList attrList = new NtfsAttributeList(m_base, m_ofs + getAttributeOffset());
            records = new ArrayList<NtfsAttributeList>();
            while(attributeDataSize > 0) {
                records.add(attrList.dup());
                attributeDataSize -= attrList.getRecordLength();
                attrList.toward(attrList.getRecordLength());
            }
            return records.toArray(new NtfsAttributeList[records.size()]);
        }
    }
}
