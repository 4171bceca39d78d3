/*
 * Reads UDF descriptor fields straight from a shared byte array at an offset, without copying.
 * getTagID checks the 16-byte tag checksum before returning the tag. Each field getter first
 * checks that the tag matches its descriptor type and returns 0 if it does not. toward moves the
 * offset so one instance can step through consecutive descriptors. A dup shares the array but has
 * its own offset.
 */
package jp.co.calvero.fs;

/**
 * View on a UDF descriptor located at an offset inside a byte buffer.
 */
public class UdfDescriptor
	implements Cloneable
{
	/**
	 * Returned by getTagID when the tag checksum does not match.
	 */
	static final int TAGID_INVALID = -1;
	
	//FD Tags
	static final int TAGID_PRIMARY_VOLUME_DESC = 0x0001; 

	static final int TAGID_ANCHOR_VOLUME_DESC_PTR = 0x0002;
	static final int TAGID_VOLUME_DESC_PTR = 0x0003;
	static final int TAGID_IMPLEMENTATION_USE_VOLUME_DESC = 0x0004;
	static final int TAGID_PARTITION_DESC = 0x0005;
	static final int TAGID_LOGICAL_VOLUME_DESC = 0x0006;
	static final int TAGID_UNALLOCATED_SPACE_DESC = 0x0007;
	static final int TAGID_TERMINATING_DESC = 0x0008;
	static final int TAGID_LOGICAL_VOLUME_INTEGRITY_DESC = 0x0009;
	static final int TAGID_FILE_SET_DESC = 0x0100;
	static final int TAGID_FILE_ID_DESC = 0x0101;
	static final int TAGID_ALLOC_EXT_DESC = 0x0102;
	static final int TAGID_INDIRECT_ENTRY = 0x0103;
	static final int TAGID_TERMINAL_ENTRY = 0x0104;
	static final int TAGID_FILE_ENTRY = 0x0105;
	static final int TAGID_EX_ATTR_HEADER_DESC = 0x0106;
	static final int TAGID_UNALLOCATED_SPACE_ENTRY = 0x0107;
	static final int TAGID_SPACE_BITMAP_DESC = 0x0108;
	static final int TAGID_PART_INTEGRITY_ENTRY = 0x0109;
	static final int TAGID_EX_FILE_ENTRY = 0x010A;
	
	static final int PARTITION_FLAG_ALLOCATED = 0x0001;
	
	/**
	 * The copy shares m_base, so writes through either one are seen by both.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	public UdfDescriptor dup() {
		return (UdfDescriptor) clone();
	}
	
	protected byte[] m_base;
	protected int m_ofs;
	public UdfDescriptor(byte[] base, int ofs) {
		m_base = base;
		m_ofs = ofs;
	}
	public UdfDescriptor(byte[] base) {
		this(base, 0);
	}
	
	/**
	 * The offset is not checked against the array length, so a later read can go past it.
	 */
	public void toward(int delta) {
		m_ofs += delta;
	}
	public int getTagID() {
		// Tag bytes 0-3 and 5-15 are summed and the sum modulo 256 must equal byte 4; if they add
		// up to 300, byte 4 must be 44.
		int sum = 0;
		for (int i = 0; i <= 3; i++) {
			sum += Endian.getByteAsLE(m_base, m_ofs + i);
		}
		for (int i = 5; i <= 15; i++) {
			sum += Endian.getByteAsLE(m_base, m_ofs + i);
		}
		if ((sum % 256) != Endian.getByteAsLE(m_base, m_ofs + 4)) {
			return TAGID_INVALID;
		}
		// The tag identifier is the 16-bit little-endian value at the start of the tag.
		return Endian.getWordAsLE(m_base, m_ofs + 0);
	}
	
	//AVDP
	public int getMainVolumeExtLength()
	{
		// Every getter checks the checksum again on each call, and a wrong tag gives 0, which
		// cannot be told apart from a stored zero.
		if (getTagID() != TAGID_ANCHOR_VOLUME_DESC_PTR) {
			return 0;
		}
		// The main volume extent is stored as its length at +16 and its location at +20.
		return Endian.getDwordAsLE(m_base, m_ofs + 16);
	}
	
	public int getMainVolumeExtLocation()
	{
		if (getTagID() != TAGID_ANCHOR_VOLUME_DESC_PTR) {
			return 0;
		}
		return Endian.getDwordAsLE(m_base, m_ofs + 20);
	}

	//Partition Desc
	public int getPartitionFlags() {
		if (getTagID() != TAGID_PARTITION_DESC) {
			return 0;
		}
		// The flags are at +20 and the partition number at +22, both 16-bit.
		return Endian.getWordAsLE(m_base, m_ofs + 20);
	}

	public int getPartitionNumber() {
		if (getTagID() != TAGID_PARTITION_DESC) {
			return 0;
		}
		return Endian.getWordAsLE(m_base, m_ofs + 22);
	}

	public long getPartitionAccessType() {
		if (getTagID() != TAGID_PARTITION_DESC) {
			return 0;
		}
		// The access type, start LBA and length are consecutive 32-bit fields at +184, +188 and
		// +192.
		return Endian.getDwordAsLE(m_base, m_ofs + 184);
	}

	public long getPartitionLBA() {
		if (getTagID() != TAGID_PARTITION_DESC) {
			return 0;
		}
		return Endian.getDwordAsLE(m_base, m_ofs + 188);
	}

	public int getPartitionLength() {
		if (getTagID() != TAGID_PARTITION_DESC) {
			return 0;
		}
		return Endian.getDwordAsLE(m_base, m_ofs + 192);
	}
	
	//Logical Volume Desc
	public int getLogicalBlockSize()
	{
		if (getTagID() != TAGID_LOGICAL_VOLUME_DESC) {
			return 0;
		}
		// The logical block size is at +212; the file set descriptor extent follows as length
		// +248, location +252 and partition reference +256.
		return Endian.getDwordAsLE(m_base, m_ofs + 212);
	}
	public int getFSDExtLength()
	{
		if (getTagID() != TAGID_LOGICAL_VOLUME_DESC) {
			return 0;
		}
		return Endian.getDwordAsLE(m_base, m_ofs + 248);
	}
	public long getFSDExtLocation()
	{
		if (getTagID() != TAGID_LOGICAL_VOLUME_DESC) {
			return 0;
		}
		return Endian.getDwordAsLE(m_base, m_ofs + 252);
	}
	public int getFSDExtPartRefNumber()
	{
		if (getTagID() != TAGID_LOGICAL_VOLUME_DESC) {
			return 0;
		}
		return Endian.getWordAsLE(m_base, m_ofs + 256);
	}
	public int getMapTableLength() {
		if (getTagID() != TAGID_LOGICAL_VOLUME_DESC) {
			return 0;
		}
		// The map table length (+264) and map count (+268) describe the partition maps that begin
		// at +440.
		return Endian.getDwordAsLE(m_base, m_ofs + 264);
	}
	public int getNumOfPartitionMaps() {
		if (getTagID() != TAGID_LOGICAL_VOLUME_DESC) {
			return 0;
		}
		return Endian.getDwordAsLE(m_base, m_ofs + 268);
	}
	public int getPartMapOffset()
	{
		// No tag check is made here. The result is an absolute index into the array, not a field
		// value, so callers can read the maps from it.
		return m_ofs + 440;
	}

	//FSD
	public int getRootDirExtLength()
	{
		if (getTagID() != TAGID_FILE_SET_DESC) {
			return 0;
		}
		// The root directory extent is stored as length +400, location +404 and partition
		// reference +408.
		return Endian.getDwordAsLE(m_base, m_ofs + 400);
	}
	public long getRootDirExtLocation()
	{
		if (getTagID() != TAGID_FILE_SET_DESC) {
			return 0;
		}
		return Endian.getDwordAsLE(m_base, m_ofs + 404);
	}
	public int getRootDirPartRefNumber()
	{
		if (getTagID() != TAGID_FILE_SET_DESC) {
			return 0;
		}
		return Endian.getWordAsLE(m_base, m_ofs + 408);
	}
}
