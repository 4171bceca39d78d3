/*
 * Reads the contents of one entry listed by a UdfDirectory. open() turns the entry's File Entry
 * into a list of allocation descriptors and a length, or for the synthetic disc-image entry builds
 * extents of at most 1 GiB covering the disc. read() maps the current byte position to a sector
 * index across those extents: it reads whole runs of sectors straight into the caller's buffer
 * when aligned, and goes through a one-sector cache otherwise. A successful open increments the
 * entry's m_open counter, which close() decrements. Writes always fail.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;

/**
 * ファイル操作クラス
 * 
 *
 */
public class UdfFile implements BaseFile {

	/**
	 * Gates read(), getFileSize() and getStartLBA(), and decides whether close() decrements
	 * m_open.
	 */
	private boolean m_isOpened;
	
	private UdfFs m_fs;
	private UdfDirEntryInfo m_info;
	/**
	 * Extents of the file's data in order; the first one's start offset is added to every byte
	 * position in read().
	 */
	private UdfAllocDesc[] m_AllocDescList;
	private UdfDirectory m_dir;
	/**
	 * Reported by getFileSize(); read() bounds its reads by m_info.m_fileSize instead.
	 */
	private long m_FileLength;
	
	private long m_curPos;							// ファイル内の現在ポインタ

	private byte[] m_bufferCache;					// 小サイズ連続アクセス時の細切れI/Oのオーバーヘッドを減らすためのバッファ
	/**
	 * Sector index counted within the file's extents, not a disc LBA; -1 means nothing is cached.
	 */
	private int m_cachedSectorIndex;				// 現在キャッシュしているセクタ(ファイル内の相対位置)
	
	
	/**
	 * 指定したファイルはすでにオープンされているか否か
	 * @return true オープン中
	 */
	public boolean isOpened() {
		return m_isOpened;
	}

	/**
	 *  コンストラクタ
	 */
	public UdfFile() {
		// -1 forces the first unaligned read to load a sector.
		m_cachedSectorIndex = -1;
		m_FileLength = 0;
	}
	
	/**
	 * ファイルオープン
	 * @param dir ディレクトリ
	 * @param filename ファイル名
	 * @return 処理結果
	 */
	public ScsiFsStatus open(UdfDirectory dir, String filename) {
		// 指定された名前が dir に存在するか確認
		UdfDirEntryInfo info = dir.searchInfo(filename);
		if(info == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		return open(dir, info);
	}

	/**
	 * ファイルを開きます。
	 * @param dir ディレクトリ
	 * @param info 対象ファイルの情報
	 * @return ステータス
	 */
	public ScsiFsStatus open(UdfDirectory dir, UdfDirEntryInfo info) {
		// Closing first releases the m_open count of any entry this object already had open.
		close();
		
		m_dir = dir;
		m_fs = m_dir.getFileSystem();
		m_info = info;
		// The cache is per open and is marked empty, because its contents belonged to any previous
		// file.
		m_bufferCache = new byte[m_fs.getSectorSize()];
		m_cachedSectorIndex = -1;
		if(m_bufferCache == null) {
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		}
		// The disc-image entry has no File Entry on disc; its length comes from the size computed
		// when the root directory was listed.
		if(m_info.m_ExtPartRefNumber == UdfFs.VIRTUAL_PART_NUM_FOR_DISC_IMAGE) {
			// BD_DVD_MEDIA_IMAGE.iso をオープン
			m_FileLength = m_info.m_fileSize;
			m_AllocDescList = getIsoImageAllocDescList();
			m_curPos = 0;
			m_isOpened = true;
			m_info.m_open++;
			ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			status.setUdfFile(this);
			return status;
		}
		long lba = m_fs.getLBA(m_info.m_ExtPartRefNumber, m_info.m_ExtLocation);
		// Rounds the ICB length up to sectors, e.g. 2049 bytes with 2048-byte sectors gives 2;
		// zero lengths and buffers past int range are refused.
		long nsector = (m_info.m_ExtLength + m_fs.getSectorSize() - 1) / m_fs.getSectorSize();
		if(m_info.m_ExtLength <= 0 || nsector * m_fs.getSectorSize() > Integer.MAX_VALUE) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		byte[] tmpbuff = new byte[m_fs.getSectorSize() * (int)nsector];
		ScsiFsStatus status = m_fs.readSector(lba, (int)nsector, tmpbuff);
		if(!status.isSuccess()) {
			return status;
		}
		m_FileLength = 0;
		
		UdfFileEntry fe = new UdfFileEntry(tmpbuff);
		fe.setFileEntryLocation(m_info.m_ExtLocation);
		// If neither entry tag appears before a Terminating Descriptor or the end, the file still
		// opens, with length 0.
		for(int i=0; i<nsector; i++) {
			int id = fe.getTagID();
			// 8: Terminating Descriptor
			if(id == UdfDescriptor.TAGID_TERMINATING_DESC) {
				break;
			}
			// 261: File Entry, 266: Extended File Entry
			if(id == UdfDescriptor.TAGID_FILE_ENTRY || id == UdfDescriptor.TAGID_EX_FILE_ENTRY) {
				m_AllocDescList = fe.getAllocDescList();
				m_FileLength = fe.getFileSize();
				break;
			}
			fe.toward(m_fs.getSectorSize());
		}
		m_curPos = 0;
		m_isOpened = true;
		m_info.m_open++;
		ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		result.setUdfFile(this);
		return result;
	}
	
	/**
	 * ファイルを閉じます。
	 */
	public void close() {
		// The counter is only decremented for an open file, so calling close() twice is balanced.
		if(isOpened()) {
			m_info.m_open--;
		}
		m_isOpened = false;
		m_info = null;
	}
	
	/**
	 * ファイル先頭データのディスク上の LBA を取得します。
	 * @return LBA。オープンされていない時は -1
	 */
	public long getStartLBA() {
		// -1 when closed or when there are no extents.
		if(!isOpened() || m_AllocDescList == null || m_AllocDescList.length == 0) {
			return -1;
		}
		int refno = m_AllocDescList[0].m_PartRefNum;
		if(refno == -1) {
			refno = m_info.m_ExtPartRefNumber;
		}
		// Adds the file system's getOffset() to the partition-based LBA of the first extent.
		return m_fs.getOffset() + m_fs.getLBA(refno, m_AllocDescList[0].m_Location);
	}

	/**
	 * ファイルサイズを取得します。
	 * @return バイト数
	 */
	public long getFileSize() {
		if(isOpened()) {
			return m_FileLength;
		}
		return -1;
	}
	
	/**
	 * 現在のポインタを指定オフセットへ移動します。
	 * @param pointer ファイル先頭からのバイトオフセット
	 */
	public void seek(long pointer) {
		// No bounds check; a position at or past the size makes read() return END_OF_FILE.
		m_curPos = pointer;
	}
	
	/**
	 * 現在のポインタ位置を取得します。
	 * @see #seek(long)
	 * @return ファイル先頭からのバイトオフセット
	 */
	public long getCurrentPos() {
		return m_curPos;
	}
	
	/**
	 * ファイルを読み出します。
	 * @param buffer 結果を格納するバッファ
	 * @param size 読み出すデータのサイズ(バイト数)
	 * @return 読み出したバイト数(正常時)
	 */
	public ScsiFsStatus read(byte[] buffer, int size) {
		return read(buffer, 0, size);
	}
	
	/**
	 * ファイルを読み出します。
	 * @param buffer 結果を格納するバッファ
	 * @param offset バッファの格納オフセット位置
	 * @param size 読み出すデータのサイズ(バイト数)
	 * @return 読み出したバイト数(正常時)
	 */
	public ScsiFsStatus read(byte[] buffer, int offset, int size) {
		ScsiFsStatus status = null;
		
		if(!isOpened()) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		}
		if(m_curPos >= m_info.m_fileSize) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
		}
		// A file without extents reads as empty.
		if(m_AllocDescList == null || m_AllocDescList.length == 0 || m_AllocDescList[0].m_StartOffset < 0) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
		}
		
		int secsize = m_fs.getSectorSize();
		BytePtr pbuf = new BytePtr(buffer, offset);

		int startOffset = m_AllocDescList[0].m_StartOffset;
		// E.g. start offset 0, position 5000, 2048-byte sectors give sector 2, byte 904.
		int secidx = (int)((startOffset + m_curPos) / secsize);			// ファイル内の相対セクタインデクス
		int secofs = (int)((startOffset + m_curPos) % secsize);			// セクタ内のバイトオフセット
		long cursize = 0;
		
		// Clamps the request to the bytes left before the recorded size.
		if(m_curPos + size > m_info.m_fileSize) {
			// サイズオーバー
			size = (int)(m_info.m_fileSize - m_curPos);
		}
		
		while(size > 0) {
			int readsize = 0;
			// Fast path: whole sectors go straight into the caller's buffer. Each extent's sector
			// count is subtracted until the one holding secidx is found, and the read is capped at
			// that extent's end, so a request crossing extents takes more loop passes.
			if(secofs == 0 && size >= secsize) {
				// セクタ境界から始まり、かつセクタサイズ以上の要求サイズの場合
				// セクタ境界から要求サイズ以上の連続領域ならその分を読み出す(最大サイズ)
				int nsec = size / secsize;
				int i = secidx;
				for(UdfAllocDesc desc: m_AllocDescList) {
					int refno = desc.m_PartRefNum;
					long loc = desc.m_Location;
					// Extent size in sectors, counting its start offset, e.g. offset 0 and length
					// 5000 with 2048-byte sectors give 3.
					int blocks = (desc.m_StartOffset + desc.m_Length + secsize - 1) / secsize;
					if(refno == -1) {
						refno = m_info.m_ExtPartRefNumber;
					}
					if(i >= blocks) {
						// 欲しいセクタはこのディスクリプタ内には存在しない
						i -= blocks;
					} else {
						// 欲しいデータはこのディスクリプタ内に存在する
						// 連続しているのでこの分一気に読み出す
						if(nsec > blocks - i) {
							nsec = blocks - i;
						}
						long lba = m_fs.getLBA(refno, loc + i);
						status = m_fs.readSector(lba, nsec, pbuf);
						if(!status.isSuccess()) {
							status.setReturnValue(0);
							return status;
						}
						// secofs stays 0, so the next pass can take the fast path again.
						readsize = nsec * secsize;
						secidx += nsec;
						break;
					}
				}
			} else {
				// 細切れ or 最終読み出しの場合
				if(m_cachedSectorIndex != secidx) {
					// キャッシュ内のセクタインデクスだったら何もせず次へ
					// 今のセクタを読み出す
					int i = secidx;
					for(UdfAllocDesc desc: m_AllocDescList) {
						int refno = desc.m_PartRefNum;
						long loc = desc.m_Location;
						int blocks = (desc.m_StartOffset + desc.m_Length + secsize - 1) / secsize;
						if(refno == -1) {
							refno = m_info.m_ExtPartRefNumber;
						}
						if(i >= blocks) {
							// 欲しいセクタはこのディスクリプタ内には存在しない
							i -= blocks;
						} else {
							// 欲しいデータはこのディスクリプタ内に存在する
							long lba = m_fs.getLBA(refno, loc + i);
							status = m_fs.readSector(lba, 1, new BytePtr(m_bufferCache, 0));
							if(!status.isSuccess()) {
								status.setReturnValue(0);
								return status;
							}
							m_cachedSectorIndex = secidx;
							break;
						}
					}
				}
				// If the request ends inside this sector only size bytes are copied; otherwise the
				// rest of the sector is copied and the position moves to the start of the next
				// sector.
				if(secofs + size < secsize) {
					ByteArray.memcpy(pbuf, m_bufferCache, secofs, size);
					secofs += size;
					readsize = size;
				} else {
					readsize = secsize - secofs;
					ByteArray.memcpy(pbuf, m_bufferCache, secofs, readsize);
					secidx++;
					secofs = 0;
				}
			}
			
			pbuf.add(readsize);
			size -= readsize;
			cursize += readsize;
		}
		// Advances by the bytes actually copied.
		m_curPos += cursize;
		// status is still null only when no disc read took place during this call.
		if(status == null) {
			// キャッシュのみで読み出しが完了した場合
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		}
		// The byte count is carried in the status's return value.
		status.setReturnValue(cursize);
		return status;
	}
	
	/**
	 * 書き込みは未対応のため常にエラーを返します。
	 * @param buffer 書き出すデータの格納されたバッファ
	 * @param size 書き出すデータのサイズ(バイト数)
	 * @return ステータス
	 */
	public ScsiFsStatus write(byte[] buffer, int size) {
		return write(buffer, 0, size);
	}
	
	/**
	 * 書き込みは未対応のため常にエラーを返します。
	 * @param buffer 書き出すデータの格納されたバッファ
	 * @param offset バッファの読み出しオフセット位置
	 * @param size 書き出すデータのサイズ(バイト数)
	 * @return ステータス
	 */
	public ScsiFsStatus write(byte[] buffer, int offset, int size) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}
	
	/**
	 * ファイルをフラッシュします。(何もしない)
	 */
	public void flush() {
		return;
	}

	/**
	 * Cap per descriptor so each extent length fits the int length field.
	 */
	static final int ISO_DESC_MAX_SIZE = 0x40000000;		// 1G
	
	/**
	 * E.g. a 2.5 GiB image with 2048-byte sectors gives three descriptors starting at sectors 0,
	 * 524288 and 1048576, the last of length 0.5 GiB.
	 */
	private UdfAllocDesc[] getIsoImageAllocDescList() {
		ArrayList<UdfAllocDesc> list = new ArrayList<UdfAllocDesc>();
		long fsize = m_info.m_fileSize;
		for(long ofs=0; ofs<fsize; ofs+=ISO_DESC_MAX_SIZE) {
			long sector = ofs / m_fs.getSectorSize();
			long size = (fsize - ofs > ISO_DESC_MAX_SIZE) ? ISO_DESC_MAX_SIZE : (fsize - ofs);
			// Start offset 0 and the virtual partition number; getLBA() resolves the sector on the
			// disc.
			UdfAllocDesc desc = new UdfAllocDesc(UdfFs.VIRTUAL_PART_NUM_FOR_DISC_IMAGE, sector, 0, (int)size);
			list.add(desc);
		}
		return list.toArray(new UdfAllocDesc[list.size()]);
	}
}
