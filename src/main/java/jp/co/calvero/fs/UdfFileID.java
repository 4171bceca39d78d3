/*
 * Reads a file identifier descriptor from a byte buffer: its characteristic flags, the long
 * allocation descriptor that points at the named entry's ICB, and its name. The name follows the
 * implementation-use area and begins with a compression ID byte that selects 8-bit or 16-bit
 * big-endian characters.
 */
package jp.co.calvero.fs;

public class UdfFileID extends UdfDescriptor
{
	static final int FILE_CHAR_FLAG_HIDDEN = 0x01;
	static final int FILE_CHAR_FLAG_DIRECTORY = 0x02;
	static final int FILE_CHAR_FLAG_DELETED = 0x04;
	static final int FILE_CHAR_FLAG_PARENT = 0x08;
	static final int FILE_CHAR_FLAG_METADATA = 0x10;

	public UdfFileID(byte[] base, int ofs) {
		super(base, ofs);
	}
	
	public UdfFileID(byte[] base) {
		super(base);
	}
	
	public int getFileCharacteristics() {
    	return Endian.getByteAsLE(m_base, m_ofs + 18);
	}
	
	public int getFileIDLength() {
    	return Endian.getByteAsLE(m_base, m_ofs + 19);
	}
	
	public int getICBExtLength() {
		return (int)(Endian.getDwordAsLE(m_base, m_ofs + 20) & 0x3fffffffL);
	}

	public long getICBExtLocation() {
		return Endian.getDwordAsLE(m_base, m_ofs + 24);
	}

	public int getICBExtPartRefNumber() {
		return Endian.getWordAsLE(m_base, m_ofs + 28);
	}

	public int getImplementationUseLength() {
		return Endian.getWordAsLE(m_base, m_ofs + 36);
	}
	
	public int getFileIDByte(int index) {
		// index counts from the compression ID byte, which sits at 38 plus the implementation-use
		// length.
		return Endian.getByteAsLE(m_base, m_ofs + 38 + getImplementationUseLength() + index);
	}
	
	public String getFileName() {
		int length = getFileIDLength();
		if (length == 0) {
			// エラー
			return null;
		}
		// The stored length includes the compression ID byte; e.g. length 9 with ID 16 leaves 8
		// bytes, read as 4 characters. Any ID other than 8 or 16 returns null.
		--length;
		
		// 圧縮ID
		int kind = getFileIDByte(0);
		if (kind == 8) {
			// 1バイトの文字列
			char[] FileName = new char[length];
			for (int i = 0; i < length; i++) {
				FileName[i] = (char)getFileIDByte(1 + i);
			}
			return new String(FileName);
		} else if (kind == 16) {
			// 2バイトの文字列
			int ofs = m_ofs + 38 + getImplementationUseLength() + 1;
			length = length / 2;
			char[] FileName = new char[length];
			for (int i = 0; i < length; i++) {
				FileName[i] = (char)Endian.getWordAsBE(m_base, ofs + i * 2);
			}
			return new String(FileName);
		}
		
		return null;
	}
}
