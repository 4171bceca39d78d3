/*
 * Gives field-level access to 32-byte FAT directory entries stored back to back in a shared byte
 * array, with each instance acting as a movable cursor whose offset is always a whole number of
 * entries. The same position can be read as a short 8.3 entry or as a long-name entry, since the
 * two accessor groups only apply different offset tables to the same bytes. Writes go straight
 * into the array passed in, so every cursor over that array sees them. Static helpers check single
 * characters for use in short or long names.
 */
package jp.co.calvero.fs;

//ディレクトリエントリのフィールド定義
public class VfatDirEnt
{
	//ディレクトリエントリのフィールドオフセット定義
	final static int FAT_DIRENT_FILENAME	= 0;
	final static int FAT_DIRENT_FILEEXTN	= 8;
	final static int FAT_DIRENT_ATTRIBUTE	= 11;
	final static int FAT_DIRENT_CASEFLAG	= 12;
	/**
	 * Offset 13 is shared: in a long-name entry this same byte holds the short-name checksum read
	 * by getSfnCheckSum.
	 */
	final static int FAT_DIRENT_CRTTIME_10MS= 13;
	final static int FAT_DIRENT_CRTTIME		= 14;
	final static int FAT_DIRENT_CRTDATE		= 16;
	final static int FAT_DIRENT_ACCDATE		= 18;
	final static int FAT_DIRENT_CLUSTER_HI	= 20;
	final static int FAT_DIRENT_WRTTIME		= 22;
	final static int FAT_DIRENT_WRTDATE		= 24;
	final static int FAT_DIRENT_CLUSTER_LO	= 26;
	final static int FAT_DIRENT_FILESIZE	= 28;
	final static int FAT_DIRENT_SIZE		= 32;

	//VFAT長ファイル名のフィールドオフセット定義
	final static int VFAT_FILENAME_SEQUENCE	= 0;
	/**
	 * The three name slots hold 5, 6 and 2 UTF-16 units at two bytes each (bytes 1-10, 14-25 and
	 * 28-31), 13 characters per long-name entry.
	 */
	final static int VFAT_FILENAME0			= 1;	//valid name length is [0,5).
	/**
	 * Offset 11 equals FAT_DIRENT_ATTRIBUTE, so getLfnAttribute and getSfnAttribute read the same
	 * byte.
	 */
	final static int VFAT_FILEATTRIB		= 11;
	final static int VFAT_ENTRY_TYPE		= 12;
	final static int VFAT_SFN_CHECKSUM		= 13;	//sfn checksum
	final static int VFAT_FILENAME1			= 14;	//valid name length is [0,6).
	final static int VFAT_RESERVED			= 26;	//reserved
	final static int VFAT_FILENAME2			= 28;	//valid name length is [0,2).
	final static int VFAT_DIRENT_SIZE		= 32;

	
	/**
	 * Never copied, so cursors made by dup and the pointers from getBytePtr all alias this array.
	 */
	private byte[] m_base;
	/**
	 * Byte offset of the current entry; constructors and the move methods keep it a multiple of
	 * VFAT_DIRENT_SIZE, which lets getIndex and dup divide it back exactly.
	 */
	private int m_ofs;
	
	//ディレクトリエントリのバッファ内オフセットを求める
	private int getDirEntOffset(int fieldOffset){ return m_ofs + fieldOffset; }
	
	//デバッグ用メソッド
	public void dump()
	{
		ByteArray.dump(m_base, m_ofs, VFAT_DIRENT_SIZE);
	}
	
	public VfatDirEnt dup()
	{
		// The new cursor shares m_base and starts at the same entry, so it can be advanced without
		// moving this one.
		return new VfatDirEnt(m_base, m_ofs / VFAT_DIRENT_SIZE);
	}

	public VfatDirEnt(byte[] base)
	{
		m_base = base;
		m_ofs = 0;
	}
	
	public VfatDirEnt(byte[] base, int index)
	{
		m_base = base;
		m_ofs = index * VFAT_DIRENT_SIZE;
	}
	
	public void setEntryOffset(int index)
	{
		m_ofs = index * VFAT_DIRENT_SIZE ;
	}
	
	/**
	 * No bounds check here; a cursor moved outside the array only fails when a field access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void inc()
	{
		m_ofs += VFAT_DIRENT_SIZE;
	}
	
	public void dec()
	{
		m_ofs -= VFAT_DIRENT_SIZE;
	}
	
	public void add(int value)
	{
		m_ofs += value * VFAT_DIRENT_SIZE;
	}
	
	public void sub(int value)
	{
		m_ofs -= value * VFAT_DIRENT_SIZE;
	}
	
	public BytePtr getBytePtr()
	{
		return new BytePtr(m_base, m_ofs);
	}
	
	/**
	 * offset counts entries, not bytes: from entry 3, getBytePtr(2) points at byte 160.
	 */
	public BytePtr getBytePtr(int offset)
	{
		return new BytePtr(m_base, m_ofs + offset * VFAT_DIRENT_SIZE);
	}
	
	public int getIndex()
	{
		return m_ofs / VFAT_DIRENT_SIZE;
	}

	public void setSfnFileName(int index, byte value)
	{
		m_base[getDirEntOffset(FAT_DIRENT_FILENAME+index)] = value;
	}
	
	public byte getSfnFileName(int index)
	{
		return m_base[getDirEntOffset(FAT_DIRENT_FILENAME+index)];
	}

	
	public byte getSfnAttribute()
	{
		return m_base[getDirEntOffset(FAT_DIRENT_ATTRIBUTE)];
	}
	
	public void setSfnAttribute(byte value)
	{
		m_base[getDirEntOffset(FAT_DIRENT_ATTRIBUTE)] = value;
	}

	
	public byte getCaseFlag()
	{
		return m_base[getDirEntOffset(FAT_DIRENT_CASEFLAG)];
	}
	
	public void setCaseFlag(byte value)
	{
		m_base[getDirEntOffset(FAT_DIRENT_CASEFLAG)] = value;
	}

	
	public byte getCreateTime10ms()
	{
		return m_base[getDirEntOffset(FAT_DIRENT_CRTTIME_10MS)];
	}
	
	public void setCreateTime10ms(byte value)
	{
		m_base[getDirEntOffset(FAT_DIRENT_CRTTIME_10MS)] = value;
	}

	
	/**
	 * The date word forms the low 16 bits and the time word the high 16 bits, e.g. date 0x1234 and
	 * time 0x5678 give 0x56781234; setCreateDateTime splits a value the same way.
	 */
	public int getCreateDateTime()
	{
		return Endian.getWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_CRTDATE)) |
			   (Endian.getWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_CRTTIME)) << 16 & 0xFFFF0000);
	}
	
	public void setCreateDateTime(int value)
	{
		Endian.setWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_CRTDATE), value >> 0 & 0xFFFF);
		Endian.setWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_CRTTIME), value >> 16 & 0xFFFF);
	}
	

	public int getAccessDateTime()
	{
		return Endian.getWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_ACCDATE));
	}
	
	public void setAccessDateTime(int value)
	{
		Endian.setWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_ACCDATE), value);
	}
	

	/**
	 * Same packing as getCreateDateTime: write date low, write time high.
	 */
	public int getUpdateDateTime()
	{
		return Endian.getWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_WRTDATE)) |
				(Endian.getWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_WRTTIME)) << 16 & 0xFFFF0000);
	}
	
	public void setUpdateDateTime(int value)
	{
		Endian.setWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_WRTDATE), value >> 0 & 0xFFFF);
		Endian.setWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_WRTTIME), value >> 16 & 0xFFFF);
	}

	
	/**
	 * The low word at offset 26 forms bits 0-15 and the high word at offset 20 forms bits 16-31.
	 */
	public int getStartClusterNumber()
	{
		return Endian.getWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_CLUSTER_LO)) |
			   (Endian.getWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_CLUSTER_HI)) << 16 & 0xFFFF0000);
	}
	
	public void setStartClusterNumber(int value)
	{
		Endian.setWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_CLUSTER_LO), value >> 0 & 0xFFFF);
		Endian.setWordAsLE(m_base, getDirEntOffset(FAT_DIRENT_CLUSTER_HI), value >> 16 & 0xFFFF);
	}

	
	public int getFileSize()
	{
		return Endian.getDwordAsLE(m_base, getDirEntOffset(FAT_DIRENT_FILESIZE));
	}
	
	/**
	 * The long is narrowed to its low 32 bits; getFileSize returns those bits as a signed int, so
	 * sizes of 2 GiB and more come back negative.
	 */
	public void setFileSize(long value)
	{
		Endian.setDwordAsLE(m_base, getDirEntOffset(FAT_DIRENT_FILESIZE), (int)value);
	}

	
	public byte getSfnCheckSum()
	{
		return m_base[getDirEntOffset(VFAT_SFN_CHECKSUM)];
	}

	public void setSfnCheckSum(byte value)
	{
		m_base[getDirEntOffset(VFAT_SFN_CHECKSUM)] = value;
	}

	
	public byte getSequence()
	{
		return m_base[getDirEntOffset(VFAT_FILENAME_SEQUENCE)];
	}
	
	public void setSequence(byte value)
	{
		m_base[getDirEntOffset(VFAT_FILENAME_SEQUENCE)] = value;
	}

	
	public byte getLfnAttribute()
	{
		return m_base[getDirEntOffset(VFAT_FILEATTRIB)];
	}

	public void setLfnAttribute(byte value)
	{
		m_base[getDirEntOffset(VFAT_FILEATTRIB)] = value;
	}

	
	public byte getLfnEntryType()
	{
		return m_base[getDirEntOffset(VFAT_ENTRY_TYPE)];
	}

	public void setLfnEntryType(byte value)
	{
		m_base[getDirEntOffset(VFAT_ENTRY_TYPE)] = value;
	}
	
	
	public char getLfnFileName0(int index)
	{
		// index steps two bytes within the slot, e.g. index 4 reads bytes 9-10 of the entry;
		// nothing checks that index stays within the slot's width.
		return (char) Endian.getWordAsLE(m_base, getDirEntOffset(VFAT_FILENAME0 + index * 2));
	}
	
	public void setLfnFileName0(int index, char c)
	{
		Endian.setWordAsLE(m_base, getDirEntOffset(VFAT_FILENAME0 + index * 2), c);
	}
	
	
	public char getLfnFileName1(int index)
	{
		return (char) Endian.getWordAsLE(m_base, getDirEntOffset(VFAT_FILENAME1 + index * 2));
	}
	
	public void setLfnFileName1(int index, char c)
	{
		Endian.setWordAsLE(m_base, getDirEntOffset(VFAT_FILENAME1 + index * 2), c);
	}
	

	public char getLfnFileName2(int index)
	{
		return (char) Endian.getWordAsLE(m_base, getDirEntOffset(VFAT_FILENAME2 + index * 2));
	}
	
	public void setLfnFileName2(int index, char c)
	{
		Endian.setWordAsLE(m_base, getDirEntOffset(VFAT_FILENAME2 + index * 2), c);
	}

	
	public char getLfnReserved()
	{
		return (char) Endian.getWordAsLE(m_base, getDirEntOffset(VFAT_RESERVED));
	}
	
	public void setLfnReserved(char c)
	{
		Endian.setWordAsLE(m_base, getDirEntOffset(VFAT_RESERVED), c);
	}
	
	
	//8.3形式のファイル名は11バイトのスペース埋めである。このため、ファイル名フィールドをスペースで埋める。
	public void fillSfnFileNameBySpace()
	{
		// The 11 bytes cover the 8-byte name and the 3-byte extension together, since
		// FAT_DIRENT_FILEEXTN is 8.
		ByteArray.memset(m_base, getDirEntOffset(FAT_DIRENT_FILENAME), (byte)' ', 11);
	}
	
	//ファイル名フィールドのチェックサムを計算する
	public byte getSfnFileNameSum()
	{
		// Checksum over the 11 name bytes at the cursor; long-name entries carry it to tie them to
		// their short entry.
		int sum=0x00;
		
		for(int i = 0; i < 11; i++) {
			//１バイトのright rotate
			sum = (((sum & 1) << 7) & 0x80) | (((sum & 0xFE) >> 1) & 0x7F);
			
			// Adding the signed byte (negative for 0x80-0xFF) still gives the right result because
			// each rotation and the final cast keep only the low 8 bits; e.g. 'A' then ' ' gives
			// 0x41, rotated to 0xA0, plus 0x20 makes 0xC0.
			sum += getSfnFileName(i);
		}
		
		return (byte) sum;
	}

	//８．３形式で使用できない文字
	static private final String m_invalidSfnChars = "\"*+,./:;<=>?[\\]|";
	
	//短ファイル名（8.3形式）に使用できる文字かを検査する
	static public boolean isValidSfnChar(byte b)
	{
		// Rejects control bytes 0-31 and the listed punctuation, including '.', so callers must
		// handle the dot before calling; bytes 0x80-0xFF are negative here and pass both tests.
		return !(
			(b >= 0 && b <= 31) ||
			(m_invalidSfnChars.indexOf(b) != -1)
		);
	}
	
	//VFAT長ファイル名で使用できない文字
	static private final String m_invalidLfnChars = "\"*/:<>?\\|";
	
	//VFAT長ファイル名に使用できる文字かを検査する
	static public boolean isValidLfnChar(char c)
	{
		// char is unsigned, so only 0-31 and the listed characters are rejected; non-ASCII
		// characters are accepted.
		return !(
			(c >= 0 && c <= 31) ||
			(m_invalidLfnChars.indexOf(c) != -1)
		);	
	}


}
