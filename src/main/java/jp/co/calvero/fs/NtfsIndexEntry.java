/*
 * Reads the fields of an NTFS index entry straight from a byte array at a base offset, decoding
 * each value as little-endian and copying nothing up front. Each getter adds a fixed field offset
 * to m_ofs. toward moves that base, and dup gives a second view over the same array, so a caller
 * can keep one position while advancing another.
 */
package jp.co.calvero.fs;

public class NtfsIndexEntry implements Cloneable {
	/** オブジェクトを浅いコピーする */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public NtfsIndexEntry dup() {
		// The copy shares m_base with the original, so only m_ofs is independent between the two.
		return (NtfsIndexEntry)clone();
	}

	public NtfsIndexEntry(byte[] buf, int offset) {
		m_base = buf;
		m_ofs = offset;
	}

	public NtfsIndexEntry(byte[] buf) {
		this(buf, 0);
	}

	public	void	toward(int position) {
		// The argument is relative: toward(0x10) on an entry at 0x20 moves it to 0x30.
		m_ofs += position;
	}

// フィールド
	private	byte[]	m_base;
	private	int		m_ofs;

// フラグ
	static final int NTFS_NAMESPACE_POSIX = 0x00;
	static final int NTFS_NAMESPACE_WIN32 = 0x01;
	static final int NTFS_NAMESPACE_DOS = 0x02;
	static final int NTFS_NAMESPACE_WIN32_DOS = 0x03;

	/**
	 * Tests bit 0x02 of the flag word; for example, flags 0x03 give true and 0x01 give false.
	 */
	public	boolean isLast(){ return (getIndexFlag() & 0x02)!=0 ; }
	public	NtfsFileReference getFileReference(){ return new NtfsFileReference(Endian.getQwordAsLE(m_base, m_ofs)); }
	public	int getIndexEntrySize(){ return Endian.getWordAsLE(m_base, m_ofs + 0x08); }
	public	int getIndexFlag(){ return Endian.getWordAsLE(m_base, m_ofs + 0x0C); }
	public	NtfsFileReference getParentFileReference() { return new NtfsFileReference(Endian.getQwordAsLE(m_base, m_ofs + 0x10)); }
	public	long getCreateTime() { return Endian.getQwordAsLE(m_base, m_ofs + 0x18); }
	public	long getLastModificationTime() { return Endian.getQwordAsLE(m_base, m_ofs + 0x20); }
	public	long getLastModificationTimeForFileRecord() { return Endian.getQwordAsLE(m_base, m_ofs + 0x28); }
	public	long getLastAccessTime() { return Endian.getQwordAsLE(m_base, m_ofs + 0x30); }
	public	long getFileAllocatedSize() { return Endian.getQwordAsLE(m_base, m_ofs + 0x38); }
	public	long getFileRealSize() { return Endian.getQwordAsLE(m_base, m_ofs + 0x40); }
	public	long getFileFlag() { return Endian.getQwordAsLE(m_base, m_ofs + 0x48); }
	public	int getFileNameLength() { return Endian.getByteAsLE(m_base, m_ofs + 0x50); }
	public	int getFileNameNamespace() { return Endian.getByteAsLE(m_base, m_ofs + 0x51); }

	private char getFileNameChar(int index) {
		// Each name character is one UTF-16 code unit, so index 3 reads the bytes at 0x58 and
		// 0x59.
		return (char)Endian.getWordAsLE(m_base, m_ofs + 0x52 + index * 2);
	}


	public	String getFileName() {
		// The length counts characters, so the name spans twice that many bytes, and a length of 0
		// yields an empty string.
		int length = getFileNameLength();
		char[] buffer = new char[length];
		for (int i = 0; i < length; i++) {
			buffer[i] = getFileNameChar(i);
		}
		return new String(buffer);
	}
}
