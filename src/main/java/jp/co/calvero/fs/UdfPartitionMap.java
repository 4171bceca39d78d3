/*
 * Reads fixed-offset little-endian fields of a record that starts at m_ofs inside a shared byte
 * array. The type 1 and type 2 getters read different layouts from the same bytes, so the type
 * byte decides which set applies. toward moves the cursor, and every getter then reads relative to
 * the new position.
 */
package jp.co.calvero.fs;

public class UdfPartitionMap
implements Cloneable
{
  protected byte[] m_base;
  protected int    m_ofs;

  public Object clone() {
    try {
      // Object.clone copies fields shallowly, so the copy shares m_base but keeps its own m_ofs.
      return super.clone();
    } catch(CloneNotSupportedException e) {
      // Unreachable in practice because the class implements Cloneable.
      throw new InternalError(e.toString());
    }
  }
  /**
   * Lets a caller move a copy with toward while this cursor stays put.
   */
  public UdfPartitionMap dup() { return (UdfPartitionMap)clone(); }

  public UdfPartitionMap(byte[] base, int ofs) {
    this.m_base = base;
    this.m_ofs  = ofs;
  }
  public UdfPartitionMap(byte[] base) {
    this(base, 0);
  }

  /**
   * diff may be negative, and nothing checks bounds here, so a bad offset only fails on a later
   * read.
   */
  public void toward(int diff) { this.m_ofs += diff; }

  static final int PART_MAP_TYPE_NOT_SPECIFIED = 0;
  static final int PART_MAP_TYPE_1 = 1;
  static final int PART_MAP_TYPE_2 = 2;

  public int getPartitionMapType() {
           return Endian.getByteAsLE (m_base, m_ofs + 0); }
  public int getPartitionMapLength() {
           return Endian.getByteAsLE (m_base, m_ofs + 1); }

  public int getType1VolumeSequenceNumber() {
           return Endian.getWordAsLE (m_base, m_ofs + 2); }
  public int getType1PartitionNumber() {
           return Endian.getWordAsLE (m_base, m_ofs + 4); }

  public int getType2PartitionTypeIDOffset() {
           // Returns an absolute index into m_base rather than a value; the ID spans m_ofs+4 up to
           // the next field at m_ofs+36, so 32 bytes.
           return m_ofs + 4; }
  public int getType2VolumeSequenceNumber() {
           return Endian.getWordAsLE (m_base, m_ofs + 36); }
  public int getType2PartitionNumber() {
           return Endian.getWordAsLE (m_base, m_ofs + 38); }
  public int getType2MetadataFileLocation() {
           return Endian.getDwordAsLE(m_base, m_ofs + 40); }
  public int getType2MetadataMirrorFileLocation() {
           return Endian.getDwordAsLE(m_base, m_ofs + 44); }
  public int getType2MetadataBitmapFileLocation() {
           return Endian.getDwordAsLE(m_base, m_ofs + 48); }
  public int getType2AllocationUnitSize() {
           return Endian.getDwordAsLE(m_base, m_ofs + 52); }
  public int getType2AlignmentUnitSize() {
           return Endian.getWordAsLE (m_base, m_ofs + 56); }
  public int getType2Flags() {
           return Endian.getByteAsLE (m_base, m_ofs + 58); }
}
