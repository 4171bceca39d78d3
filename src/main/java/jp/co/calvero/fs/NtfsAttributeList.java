/*
 * Reads one NTFS attribute list record in place as little-endian fields from a byte array; dup
 * gives a copy that shares the array but has its own offset.
 */
package jp.co.calvero.fs;

public class NtfsAttributeList implements Cloneable {
    private byte m_base[];
    private int m_ofs;

    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw(new InternalError(e.toString()));
        }
    }

    public NtfsAttributeList dup() {
        return (NtfsAttributeList)this.clone();
    }

    public NtfsAttributeList(byte base[], int ofs) {
        m_base = base;
        m_ofs = ofs;
    }

    public NtfsAttributeList(byte base[]) {
        this(base, 0);
    }

    public void toward(int delta) {
        m_ofs += delta;
    }

    public int getAttributeType() {
        return Endian.getDwordAsLE(m_base, m_ofs + 0);
    }

    /**
     * Record length in bytes; passing it to toward moves to the next record, as getAttributeList
     * does.
     */
    public int getRecordLength() {
        return Endian.getWordAsLE(m_base, m_ofs + 4);
    }

    public long getStartingVCN() {
        return Endian.getQwordAsLE(m_base, m_ofs + 8);
    }

    public long getAttributeFileReference() {
        return Endian.getQwordAsLE(m_base, m_ofs + 16);
    }
}
