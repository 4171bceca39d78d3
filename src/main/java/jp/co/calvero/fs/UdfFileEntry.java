/*
 * Decodes a UDF file entry or extended file entry held in a byte buffer at m_ofs, giving its ICB
 * tag, owner, size and timestamp fields and the extents that hold its data. getTagID checks the
 * 16-byte tag checksum and records whether the entry is the extended form. Every getter whose
 * field position differs between the two forms reads that flag, so getTagID must run first.
 * setFileEntryLocation and toward track the sector, and the byte within it, where the entry sits;
 * getAllocDescList needs them only to place inline data.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

// UDF ファイルエントリーディスクリプタ
//
public class UdfFileEntry extends UdfDescriptor
{
	/**
	 * Set only by getTagID; it selects the extended-entry offsets, which lie further into the
	 * descriptor than the plain ones.
	 */
	private boolean m_bExtendFileEntry = false;

	static final int FILE_TYPE_NOT_SPECIFIED = 0;
	static final int FILE_TYPE_UNALLOCED_SPACE_ENTRY = 1;
	static final int FILE_TYPE_PART_INTEGRITY_ENTRY = 2;
	static final int FILE_TYPE_INDIRECT_ENTRY = 3;
	static final int FILE_TYPE_DIRECTORY = 4;
	static final int FILE_TYPE_SEQ_BYTES = 5;
	static final int FILE_TYPE_BLOCK_SPECIAL_DEV = 6;
	static final int FILE_TYPE_CHAR_SPECIAL_DEV = 7;
	static final int FILE_TYPE_EXT_ATTR = 8;
	static final int FILE_TYPE_FIFO_FILE = 9;
	static final int FILE_TYPE_C_ISSOCK = 10;
	static final int FILE_TYPE_TERMINAL_ENTRY = 11;
	static final int FILE_TYPE_SYMBOLIC_LINK = 12;
	static final int FILE_TYPE_STREAM_DIRECTORY = 13;
	static final int FILE_TYPE_METADATA_FILE_MAIN = 250;
	static final int FILE_TYPE_METADATA_FILE_MIRROR = 251;

	/**
	 * -1 until setFileEntryLocation is called; while it stays -1, getAllocDescList returns no
	 * extent for inline data.
	 */
	private long m_fileEntryLocation = -1;
	private int m_fileEntryOffsetInSector = 0;
	
	public UdfFileEntry(byte[] base) {
		super(base);
	}
	
	public UdfFileEntry(byte[] base, int ofs) {
		super(base, ofs);
	}
	
	public void setFileEntryLocation(long sectorNumber) {
		m_fileEntryLocation = sectorNumber;
		m_fileEntryOffsetInSector = 0;
	}
	
	public void setFileEntryLocation(long sectorNumber, int offsetInSector) {
		m_fileEntryLocation = sectorNumber;
		m_fileEntryOffsetInSector = offsetInSector;
	}
	
	// オフセット（バッファ内）を進める
	//
	public void toward(int offset) {
		// Buffer position and in-sector position move together so both describe the same byte;
		// e.g. in-sector offset 1900 advanced by 300 gives 2200, which the loop turns into the
		// next sector at offset 152.
		m_ofs += offset;
		m_fileEntryOffsetInSector += offset;
		// 2048 バイトを超えた分は次のセクタへ繰り上げる
		while (m_fileEntryOffsetInSector >= 2048) {
			m_fileEntryLocation++;
			m_fileEntryOffsetInSector -= 2048;
		}
	}
	
	public int getTagID() {
    	// チェックサムを調べる（ディスクリプタ先頭 16バイト中、チェックサムバイト(5バイト目)以外のバイトの合計値を 256で割った余り）
    	int checksum = 0;
    	for (int i = 0; i <= 3; i++) {
    		checksum += Endian.getByteAsLE(m_base, m_ofs + i);
    	}
    	for (int i = 5; i <= 15; i++) {
    		checksum += Endian.getByteAsLE(m_base, m_ofs + i);
    	}
    	// A mismatch returns -1 before the tag is read and leaves m_bExtendFileEntry as an earlier
    	// call set it.
    	if ((checksum % 256) != Endian.getByteAsLE(m_base, m_ofs + 4)) {
    		return -1;
    	}
    	
    	// タグ識別子
    	int TagID = Endian.getWordAsLE(m_base, m_ofs + 0);

    	// ファイルエントリの種類により拡張属性有無が異なる
		if (TagID == UdfDescriptor.TAGID_EX_FILE_ENTRY) {
			m_bExtendFileEntry = true;
		} else {
			m_bExtendFileEntry = false;
		}

    	return TagID;
	}
	
	//--- ICB Tag ----------------------------------------------------------------------------------------
	public int getICBTagStrategyType() {
		return Endian.getWordAsLE(m_base, m_ofs + 20);
	}
	public int getICBTagStrategyParameter() {
		return Endian.getWordAsLE(m_base, m_ofs + 22);
	}
	public int getICBTagMaxNumEntries() {
		return Endian.getWordAsLE(m_base, m_ofs + 24);
	}
	public int getICBTagFileType() {
		return Endian.getByteAsLE(m_base, m_ofs + 27);
	}
	public long getICBTagParentLocation() {
		return Endian.getDwordAsLE(m_base, m_ofs + 28);
	}
	public int getICBTagParentPartRefNumber() {
		return Endian.getWordAsLE(m_base, m_ofs + 32);
	}
	public int getICBTagFlags() {
		return Endian.getWordAsLE(m_base, m_ofs + 34);
	}
	//----------------------------------------------------------------------------------------------------
	public long getUid() {
		return Endian.getDwordAsLE(m_base, m_ofs + 36);
	}
	public long getGid() {
		return Endian.getDwordAsLE(m_base, m_ofs + 40);
	}
	public long getPermissions() {
		return Endian.getDwordAsLE(m_base, m_ofs + 44);
	}
	public int getFileLinkCount() {
		return Endian.getWordAsLE(m_base, m_ofs + 48);
	}
	public int getRecordedFormat() {
		return Endian.getByteAsLE(m_base, m_ofs + 50);
	}
	public int getRecordDisplayAttributes() {
		return Endian.getByteAsLE(m_base, m_ofs + 51);
	}
	public long getRecordLength() {
		return Endian.getDwordAsLE(m_base, m_ofs + 52);
	}
	public long getInformationLength() {
		return Endian.getQwordAsLE(m_base, m_ofs + 56);
	}
	public long getLogicalBlocksRecorded() {
		if (m_bExtendFileEntry) {
			return Endian.getQwordAsLE(m_base, m_ofs + 72);
		} else {
			return Endian.getQwordAsLE(m_base, m_ofs + 64);
		}
	}
	public long getCheckpoint() {
		if (m_bExtendFileEntry) {
			return Endian.getDwordAsLE(m_base, m_ofs + 128);
		} else {
			return Endian.getDwordAsLE(m_base, m_ofs + 108);
		}
	}
	public long getUniqueID() {
		if (m_bExtendFileEntry) {
			return Endian.getQwordAsLE(m_base, m_ofs + 200);
		}
		return Endian.getQwordAsLE(m_base, m_ofs + 160);
	}
	public int getExtendedAttrLen() {
		if (m_bExtendFileEntry) {
			return Endian.getDwordAsLE(m_base, m_ofs + 208);
		} else {
			return Endian.getDwordAsLE(m_base, m_ofs + 168);
		}
	}
	public int getAllocDescLength() {
		if (m_bExtendFileEntry) {
			return Endian.getDwordAsLE(m_base, m_ofs + 212);
		} else {
			return Endian.getDwordAsLE(m_base, m_ofs + 172);
		}
	}
	
	//----------------------------------------------------------------------------------------------------
	
	public long getFileSize() {
		long size = 0;

		UdfAllocDesc[] allocDescList = getAllocDescList();
		for (UdfAllocDesc allocDesc: allocDescList) {
			size += allocDesc.m_Length;
		}
		
		return size;
	}
	
	// アロケーションディスクリプタリストを取得する
	//
	public UdfAllocDesc[] getAllocDescList() {
		// The low three bits of the ICB tag flags pick the layout: 0 short (8 bytes), 1 long (16),
		// 2 extended (20), 3 data stored inline in the entry itself.
		ArrayList<UdfAllocDesc> allocDescList = new ArrayList<UdfAllocDesc>();
		
		int allocDescType = getICBTagFlags() & 7;
		int allocDescLength = getAllocDescLength();
		int ofsAllocDesc = 0;
		// Descriptors follow the fixed header (176 or 216 bytes) and the extended attributes; e.g.
		// a plain entry with 32 bytes of extended attributes has its first descriptor at 208.
		if (m_bExtendFileEntry) {
			ofsAllocDesc = 216 + getExtendedAttrLen();
		} else {
			ofsAllocDesc = 176 + getExtendedAttrLen();
		}
		// ofs counts bytes into the descriptor area; short descriptors in a 16-byte area give two
		// extents, and the loop stops at ofs 16.
		for (int ofs = 0; ofs < allocDescLength; ) {
			UdfAllocDesc allocDesc = null;
			int partRefNumber = -1;
			long location = 0;
			int length = 0;
			boolean bAdditional = false;
			// 長さの上位 2 ビットはエクステントの種類。3 は次のアロケーションディスクリプタ列への続きでファイルデータではない
			if (allocDescType <= 2 && (Endian.getDwordAsLE(m_base, m_ofs + ofsAllocDesc + ofs) >>> 30) == 3) {
				break;
			}
			switch(allocDescType) {
			case 0:
				// Short
				length = (int)(Endian.getDwordAsLE(m_base, m_ofs + ofsAllocDesc + ofs + 0) & 0x3fffffffL);
				location = Endian.getDwordAsLE(m_base, m_ofs + ofsAllocDesc + ofs + 4);
				ofs += 8;
				break;
			case 1:
				// Long
				length = (int)(Endian.getDwordAsLE(m_base, m_ofs + ofsAllocDesc + ofs + 0) & 0x3fffffffL);
				location = Endian.getDwordAsLE(m_base, m_ofs + ofsAllocDesc + ofs + 4);
				partRefNumber = Endian.getWordAsLE(m_base, m_ofs + ofsAllocDesc + ofs + 8);
				ofs += 16;
				break;
			case 2:
				// ExtendedAD
				length = (int)(Endian.getDwordAsLE(m_base, m_ofs + ofsAllocDesc + ofs + 0) & 0x3fffffffL);
				location = Endian.getDwordAsLE(m_base, m_ofs + ofsAllocDesc + ofs + 12);
				partRefNumber = Endian.getWordAsLE(m_base, m_ofs + ofsAllocDesc + ofs + 16);
				ofs += 20;
				break;
			case 3:
				// Inlineなので、ICBの属する LBAとオフセットを記録する
				bAdditional = true;
				if (m_fileEntryLocation != -1) {
					long toLocation = m_fileEntryLocation;
					// Inline data starts at the descriptor area, so its position is the entry's
					// in-sector offset plus ofsAllocDesc, carried into whole sectors; e.g. 1920 +
					// 176 = 2096 gives the next sector at offset 48.
					int toOfsInSec = m_fileEntryOffsetInSector + ofsAllocDesc;
					while (toOfsInSec >= 2048) {
						++toLocation;
						toOfsInSec -= 2048;
					}
					// The one inline extent spans the whole descriptor area (allocDescLength
					// bytes) with partition reference -1; the loop then stops.
					UdfAllocDesc inlineAllocDesc = new UdfAllocDesc(-1, toLocation, toOfsInSec, allocDescLength);
					allocDescList.add(inlineAllocDesc);
				}
				break;
			default:
				// 不明な種類: ここで終了
				bAdditional = true;
				break;
			}
			if (bAdditional) {
				break;
			}
			// Non-inline extents get start offset 0, which getLBA in UdfFs uses to tell them from
			// inline ones.
			allocDesc = new UdfAllocDesc(partRefNumber, location, 0, length);
			allocDescList.add(allocDesc);
		}
		
		return allocDescList.toArray(new UdfAllocDesc[0]);
	}

	public DateTimeInfo getAccessDateTime() {
		if (m_bExtendFileEntry) {
			return getDateTime(80);
		} else {
			return getDateTime(72);
		}
	}
	public DateTimeInfo getModifyDateTime() {
		if (m_bExtendFileEntry) {
			return getDateTime(92);
		} else {
			return getDateTime(84);
		}
	}
	public DateTimeInfo getCreationDateTime() {
		if (m_bExtendFileEntry) {
			return getDateTime(104);
		} else {
			return getDateTime(72);
		}
	}
	public DateTimeInfo getAttributeDateTime() {
		if (m_bExtendFileEntry) {
			return getDateTime(116);
		} else {
			return getDateTime(96);
		}
	}
	
	private DateTimeInfo getDateTime(int pos) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		final int typeAndZone	= Endian.getWordAsLE(m_base, m_ofs + pos + 0);
		final int year			= Endian.getWordAsLE(m_base, m_ofs + pos + 2);
		final int month			= Endian.getByteAsLE(m_base, m_ofs + pos + 4);
		final int day			= Endian.getByteAsLE(m_base, m_ofs + pos + 5);
		final int hour			= Endian.getByteAsLE(m_base, m_ofs + pos + 6);
		final int minute		= Endian.getByteAsLE(m_base, m_ofs + pos + 7);
		final int second		= Endian.getByteAsLE(m_base, m_ofs + pos + 8);
		// The recorded fields are first taken as UTC; Calendar months are zero-based, hence month
		// - 1.
		cal.set(year, month - 1, day, hour, minute, second);

		// The top four bits of the type-and-zone word give the timestamp type; only type 1 has its
		// zone offset applied, and other types stay as UTC.
		final int time_type = (typeAndZone >> 12) & 0xffff;
		if (time_type != 0) {
			if (time_type == 1) {
				// ローカルタイムとのオフセット分を差し引く
				int zone = typeAndZone & 0xfff;
				// The offset is a 12-bit two's-complement count of minutes: 0x21C is +540, while
				// 0xF88 has the sign bit set, so ~0xF88 & 0x7ff = 119, plus 1, negated gives -120.
				if ((zone & 0x800) != 0) {
					zone = ~zone & 0x7ff;
					zone += 1;
					zone = -zone;
				}
				final long time = cal.getTimeInMillis();
				// Subtracting the offset turns recorded local time into UTC; -120 minutes moves
				// the instant two hours later.
				cal.setTimeInMillis(time - zone * 60 * 1000); // zone単位は分
			}
		}
		cal.setTimeZone(TimeZone.getDefault());
		DateTimeInfo dt = new DateTimeInfo();
		dt.setJavaTime(cal.getTimeInMillis());
		return dt;
	}
}
