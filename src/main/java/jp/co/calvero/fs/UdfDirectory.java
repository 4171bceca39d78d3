/*
 * Reads one UDF directory's entries from the disc into an in-memory doubly linked list, then lets
 * callers walk the list, open files and open subdirectories. open() drops any previous list and
 * calls listup(). listup() reads the directory's own File Entry, follows each allocation
 * descriptor to its File Identifier Descriptors, and appends a UdfDirEntryInfo through addInfo()
 * for each live entry whose ICB leads to a directory or byte-stream File Entry. At the root,
 * unless isVolFileCmd() is set, a synthetic whole-disc image entry is added first. openFile()
 * accepts only entry objects held in this list, and the last subdirectory opened is remembered by
 * name. Every modifying operation returns an error status.
 */
package jp.co.calvero.fs;

/**
 * ディレクトリ操作クラス
 * 
 *
 */
public class UdfDirectory implements BaseDirectory {

	/**
	 * ファイルシステム: 親には必ず存在
	 */
	private UdfFs m_fs;
	
	/**
	 * 親ディレクトリ: ルートの場合 null
	 */
	private UdfDirectory m_parent;
	
	/**
	 * ディレクトリ情報テーブル: オープン時に先頭ポインタが設定される
	 */
	private UdfDirEntryInfo m_head;
	
	/**
	 * カレントノード情報: オープン時にセットされる
	 */
	private UdfDirEntryInfo m_info;
	
	/**
	 * 末尾情報: 末尾にノード追加された場合にセットされる
	 */
	private UdfDirEntryInfo m_tail;
	
	/**
	 * 直前のサブディレクトリ操作のために覚えておくもの
	 */
	private UdfDirectory m_prevDir;
	/**
	 * Name of the subdirectory held in m_prevDir, compared case-insensitively so that asking again
	 * for the same name returns the same object without rereading the disc.
	 */
	private String m_prevDirName;

	

	/**
	 * コンストラクタ
	 * @param fs ファイルシステム
	 * @param parent 親ディレクトリ
	 */
	public UdfDirectory(UdfFs fs, UdfDirectory parent) {
		// No disc access happens here; the entry list stays empty until open() is called.
		m_fs = fs;
		m_parent = parent;
	}


	
	/**
	 * オープン: ディレクトリ内のエントリ一覧を読み込む
	 * @param info ディレクトリ情報
	 * @return ステータス
	 */
	public ScsiFsStatus open(UdfDirEntryInfo info) {
		// A null info is rejected before close(), so any list already loaded is kept.
		if(info == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		
		// addInfo() only appends at m_tail, so the old list must be released first or a reopen
		// would mix the old entries with the new ones.
		close();
		m_info = info;
		// The caller's info object itself is changed: it is flagged as a directory whatever its
		// earlier value was.
		m_info.m_isDirectory = true;
		listup();
		// listup() reports nothing back, so success is returned even if it stopped early; the list
		// is then empty or partial.
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	
	/**
	 * ファイルリストアップ＆これ配下のファイルスコープ変数をセットする
	 */
	private void listup() {
		// The directory's own File Entry is expected in the single sector at the location recorded
		// in m_info.
		byte[] sectorBuf = new byte[m_fs.getSectorSize()];
		long lba = m_fs.getLBA(m_info.m_ExtPartRefNumber, m_info.m_ExtLocation);
		ScsiFsStatus status = m_fs.readSector(lba, 1, sectorBuf);
		if(!status.isSuccess()) {
			return;
		}
		UdfFileEntry fe = new UdfFileEntry(sectorBuf);
		
		// m_info に記載のディレクトリは File Entry 以外は来ない
		fe.setFileEntryLocation(m_info.m_ExtLocation);
		int id = fe.getTagID();
		// 261: File Entry, 266: Extended File Entry
		if(id != UdfDescriptor.TAGID_FILE_ENTRY && id != UdfDescriptor.TAGID_EX_FILE_ENTRY) {
			return;
		}
		// 4: ディレクトリ
		if(fe.getICBTagFileType() != UdfFileEntry.FILE_TYPE_DIRECTORY) {
			return;
		}
		
		// ルートの場合 ISO イメージを自動生成
		if(m_parent == null && !m_fs.isVolFileCmd()) {
			UdfDirEntryInfo di = new UdfDirEntryInfo();
			di.m_FileCharacteristics = 0;		// とりあえず排他も隠れもしないのでどちらも無効
			di.m_ExtPartRefNumber = UdfFs.VIRTUAL_PART_NUM_FOR_DISC_IMAGE;
			di.m_ExtLocation = 0;
			di.m_ExtLength = 0;
			di.m_name = new String("BD_DVD_MEDIA_IMAGE.iso");		// XXX
			di.m_fileSize = 0;
			ScsiFsStatus stat = m_fs.getTotalClusters();
			if(stat.isSuccess()) {
				int tcls = stat.getReturnValue();
				// Both operands are widened to long so the product cannot overflow int.
				di.m_fileSize = (long)tcls * (long)m_fs.getClusterSize();
			}
			di.m_dateTimeCreate = fe.getCreationDateTime();
			di.m_dateTimeLastModified = fe.getModifyDateTime();
			di.m_dateTimeLastAccessed = fe.getAccessDateTime();
			addInfo(di);
		}
		
		// 処理パート
		UdfAllocDesc[] adl = fe.getAllocDescList();
		for(UdfAllocDesc ad: adl) {
			// m_PartRefNum が -1 の場合には親パーティション
			int refno = ad.m_PartRefNum;
			long loc = ad.m_Location;
			int offs = ad.m_StartOffset;
			int len = ad.m_Length;
			
			// A partition reference of -1 means the extent lies in the same partition as this
			// directory's File Entry.
			if(refno == -1) {
				// これは親からの参照
				refno = m_info.m_ExtPartRefNumber;
			}
			
			// 範囲外のオフセット・長さを持つディスクリプタは読み飛ばす
			if(offs < 0 || len < 0 || (long)offs + len > Integer.MAX_VALUE - m_fs.getSectorSize()) {
				continue;
			}
			
			long tmplba = m_fs.getLBA(refno, loc);
			// Rounds up to whole sectors, e.g. with 2048-byte sectors, offs 100 and len 4000 give
			// (100 + 4000 + 2047) / 2048 = 3 sectors.
			int tmpsectors = (offs + len + m_fs.getSectorSize() - 1) / m_fs.getSectorSize();
			byte[] tmpbuf = new byte[m_fs.getSectorSize() * tmpsectors];
			status = m_fs.readSector(tmplba, tmpsectors, tmpbuf);
			if(!status.isSuccess()) {
				return;
			}
			
			// The fid cursor starts at offs in the buffer, and cur counts bytes consumed from
			// there; each fid.toward() below is paired with an equal cur increment so the two stay
			// in step.
			UdfFileID fid = new UdfFileID(tmpbuf, offs);
			int cur = 0;
			while(cur < len) {
				// バッファ内に FID のヘッダが収まらない場合は終了
				if(tmpbuf.length - (offs + cur) < 38) {
					break;
				}
				// 257: File Identifier Descriptor
				if(fid.getTagID() == UdfDescriptor.TAGID_FILE_ID_DESC) {
					int chara = fid.getFileCharacteristics();
					
					// Total descriptor size is the 38-byte header plus the identifier and
					// implementation-use lengths, checked against the buffer before padding.
					int length = fid.getFileIDLength() + 38 + fid.getImplementationUseLength();
					// バッファ内に FID 全体が収まらない場合は終了
					if(length > tmpbuf.length - (offs + cur)) {
						break;
					}
					// round up to 4-byte boundary
					length = ((length + 3) / 4 * 4);
					
					// 削除済み(4)と親(8)のエントリはここで読み飛ばす
					if((chara & UdfFileID.FILE_CHAR_FLAG_DELETED) != 0 || (chara & UdfFileID.FILE_CHAR_FLAG_PARENT) != 0) {
						fid.toward(length);
						cur += length;
						continue;
					}
					
					// 指定位置にある FE を読み出す
					fe = null;
					boolean found = false;
					int icbLength = fid.getICBExtLength();
					// A zero ICB length reads nothing and the entry is skipped; the upper bound
					// guards the sector rounding against int overflow.
					if(icbLength > 0 && icbLength <= Integer.MAX_VALUE - m_fs.getSectorSize()) {
						lba = m_fs.getLBA(fid.getICBExtPartRefNumber(), fid.getICBExtLocation());
						int nsector = (icbLength + m_fs.getSectorSize() - 1) / m_fs.getSectorSize();
						byte[] tmpbuf2 = new byte[m_fs.getSectorSize() * nsector];
						status = m_fs.readSector(lba, nsector, tmpbuf2);
						if(status.isSuccess()) {
							fe = new UdfFileEntry(tmpbuf2);
							fe.setFileEntryLocation(fid.getICBExtLocation());
							// Scans the read sectors one at a time for the first File Entry or
							// Extended File Entry, stopping early at a Terminating Descriptor.
							for(int i=0; i<nsector; i++) {
								// 8: Terminating Descriptor
								if(fe.getTagID() == UdfDescriptor.TAGID_TERMINATING_DESC) {
									break;
								}
								if(fe.getTagID() == UdfDescriptor.TAGID_FILE_ENTRY || fe.getTagID() == UdfDescriptor.TAGID_EX_FILE_ENTRY) {
									int t = fe.getICBTagFileType();
									// 4: ディレクトリ, 5: ファイル
									if(t == UdfFileEntry.FILE_TYPE_DIRECTORY || t == UdfFileEntry.FILE_TYPE_SEQ_BYTES) {
										found = true;
									}
									break;
								}
								fe.toward(m_fs.getSectorSize());
							}
						}
					}
					// Entries whose ICB cannot be read or has an unexpected tag are left out of
					// the list.
					if(!found) {
						// 壊れたエントリに遭遇した場合には一応無視
						fid.toward(length);
						cur += length;
						continue;
					}
					
					// ファイルリストに詰める
					UdfDirEntryInfo info = new UdfDirEntryInfo();
					info.m_FileCharacteristics = chara;
					info.m_ExtPartRefNumber = fid.getICBExtPartRefNumber();
					info.m_ExtLocation = fid.getICBExtLocation();
					info.m_ExtLength = fid.getICBExtLength();
					info.m_name = fid.getFileName();
					// 2: ディレクトリ
					if((chara & UdfFileID.FILE_CHAR_FLAG_DIRECTORY) != 0) {
						info.m_isDirectory = true;
					} else {
						info.m_fileSize = fe.getFileSize();
					}
					// 1: 隠しファイル
					if((chara & UdfFileID.FILE_CHAR_FLAG_HIDDEN) != 0) {
						info.m_isHidden = true;
					}
					info.m_dateTimeCreate = fe.getCreationDateTime();
					info.m_dateTimeLastModified = fe.getModifyDateTime();
					info.m_dateTimeLastAccessed = fe.getAccessDateTime();
					// Appending keeps entries in the order they appear on disc.
					addInfo(info);
					
					// 次の FID へ
					fid.toward(length);
					cur += length;
				} else {
					// Any tag other than a File Identifier Descriptor ends the scan of this
					// extent.
					break;
				}
			}
		}
	}
	
	/**
	 * 現在のディレクトリを所有するファイルシステムを取得します。
	 * for internal use only.
	 * @return ファイルシステム
	 */
	public UdfFs getFileSystem() {
		return m_fs;
	}
	
	/**
	 * ルートディレクトリか否かを取得します。
	 * @return true ルートディレクトリ
	 */
	public boolean isRoot() {
		return m_parent == null;
	}
	
	/**
	 * クラスタサイズを取得します。
	 * for internal use only.
	 * @return クラスタサイズ
	 */
	public int getClusterSize() {
		return m_fs.getClusterSize();
	}
	
	/**
	 * Always returns CREATE_ERROR; neither the list nor the disc is touched.
	 */
	public ScsiFsStatus createFile(String filename, long fileSize, boolean isReadOnly, boolean isHidden, boolean isSystem, boolean isArchive) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
	}
	
	/**
	 * Always returns WRITE_ERROR without changing the list.
	 */
	public ScsiFsStatus deleteFile(String filename) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}
	
	/**
	 * 下位ディレクトリの削除は未対応のため常にエラーを返します。
	 * @param dirname 対象ディレクトリ
	 * @return ステータス
	 */
	public ScsiFsStatus deleteSubDirectory(String dirname) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}
	
	/**
	 * サブディレクトリの作成は未対応のため常にエラーを返します。
	 * @param dirname ディレクトリ名
	 * @param isReadOnly 読み取り専用ファイル属性
	 * @param isHidden 隠しファイル属性
	 * @param isSystem システムファイル属性
	 * @return ステータス
	 */
	public ScsiFsStatus createSubDirectory(String dirname, boolean isReadOnly, boolean isHidden, boolean isSystem) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}
	
	/**
	 * Both moveEntry overloads always return WRITE_ERROR.
	 */
	public ScsiFsStatus moveEntry(String filename, BaseDirectory dstDir, String dstFilename) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}
	
	public ScsiFsStatus moveEntry(String fileName, BaseDirectory dstDir, String dstFileName, FileAttribute attrib, DateTimeInfo timestamp) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}
	
	/**
	 * このディレクトリ自身の情報を取得します。
	 * @return ディレクトリ情報
	 */
	public UdfDirEntryInfo getDirEntryInfo() {
		// Returns the object passed to open(), null before the first open.
		return m_info;
	}
	

	/**
	 * ディレクトリ情報の先頭を取得します
	 * @see #getNext(BaseDirEntryInfo)
	 * @return ディレクトリ情報
	 */
	public UdfDirEntryInfo getHead() {
		// Null when the directory has no listed entries or has not been opened.
		return m_head;
	}
	
	/**
	 * ディレクトリ情報を取得します。
	 * @param currentInfo 現在のディレクトリ情報
	 * @return 次のディレクトリ情報、ファイルリストの最後に達した場合 null
	 */
	public UdfDirEntryInfo getNext(BaseDirEntryInfo currentInfo) {
		// The argument is cast to UdfDirEntryInfo, so it must be an entry from this directory
		// type; null yields null instead of the head.
		if(currentInfo != null) {
			return ((UdfDirEntryInfo)currentInfo).m_next;
		}
		return null;		// getHead() してください...
	}
	
	/**
	 * ディレクトリ情報を解放します。
	 */
	public void close() {
		// ディレクトリ情報テーブルを解放する
		removeAllInfo();
	}
	
	/**
	 * Appends in constant time through m_tail; the links are reset first so whatever the object
	 * held before cannot join it to another list.
	 */
	private void addInfo(UdfDirEntryInfo info) {
		info.m_prev = null;
		info.m_next = null;
		if(m_tail == null) {
			m_tail = info;
			m_head = info;
		} else {
			// 末尾にしか追加されない
			m_tail.m_next = info;
			info.m_prev = m_tail;
			m_tail = info;
		}
	}
	
	/**
	 * Each node's successor is read before free() is called on it, so the walk does not rely on
	 * the node's state once released; head and tail are then cleared so addInfo starts a fresh
	 * list.
	 */
	private void removeAllInfo() {
		UdfDirEntryInfo cur = m_head;
		while(cur != null) {
			UdfDirEntryInfo next = cur.m_next;
			cur.free();
			cur = next;
		}
		m_head = null;
		m_tail = null;
	}
	
	/**
	 * ファイルをオープンします。
	 * @param info ファイル
	 * @return ファイル操作用
	 */
	public ScsiFsStatus openFile(BaseDirEntryInfo info) {
		// 同一ファイルを重複して開くことも許容する設計
		UdfDirEntryInfo p = searchInfo((UdfDirEntryInfo)info);
		if(p == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		// Only regular entries can be opened as files; directories and volume labels get
		// INVALID_FILE_PARAMETER.
		if(p.m_isDirectory || p.m_isVolumeLabel) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		}
		
		// A new UdfFile is made on every call, so one entry can be open several times, each with
		// its own position and cache.
		UdfFile file = new UdfFile();
		ScsiFsStatus stat = file.open(this, p);
		stat.setUdfFile(!stat.isSuccess() ? null : file);
		return stat;
	}
	
	/**
	 * 指定した名前のディレクトリを開きます。
	 * @param dname ディレクトリ名
	 * @return ステータス
	 */
	public ScsiFsStatus getSubDirectory(String dname) {
		if(dname == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		
		// equalsIgnoreCase returns false for a null argument, so the first call always falls
		// through to the search.
		if(dname.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			result.setUdfDirectory(m_prevDir);
			return result;
		}
		
		// An unknown name gives a null entry, which the overload turns into FILE_NOT_FOUND.
		return getSubDirectory(searchInfo(dname));
	}
	
	/**
	 * 指定したディレクトリの下位ディレクトリを開きます。
	 * @param info ディレクトリ情報
	 * @return ステータス
	 */
	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info) {
		UdfDirEntryInfo dinfo = (UdfDirEntryInfo)info;
		if(dinfo == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		if(!dinfo.m_isDirectory) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		}
		
		if(dinfo.m_name.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			result.setUdfDirectory(m_prevDir);
			return result;
		}
		
		UdfDirectory subdir = null;
		// The child takes this directory as parent, so it is not root and gets no disc image
		// entry.
		subdir = new UdfDirectory(m_fs, this);
		ScsiFsStatus stat = subdir.open(dinfo);
		if(!stat.isSuccess()) {
			subdir = null;
		}
		stat.setUdfDirectory(subdir);
		
		// Stores this attempt for the name shortcut checked at the top of both overloads.
		m_prevDir = subdir;
		m_prevDirName = dinfo.m_name;
		
		return stat;
	}
	
	/**
	 * ファイルを検索します。検索対象は同一ディレクトリ内です。
	 * @param fsobj 対象
	 * @return 見つかった場合はその情報、見つからない場合は null
	 */
	protected UdfDirEntryInfo searchInfo(UdfDirEntryInfo fsobj) {
		// Linear walk from the head comparing references.
		UdfDirEntryInfo p = m_head;
		while(p != null) {
			if(fsobj == p) {
				return p;
			}
			p = p.m_next;
		}
		return null;
	}
	
	/**
	 * ファイルを検索します。検索対象は同一ディレクトリ内です。
	 * @param filename 対象ファイル名
	 * @return 見つかった場合はその情報、見つからない場合は null
	 */
	protected UdfDirEntryInfo searchInfo(String filename) {
		// Case-insensitive linear search; filename must be non-null because equalsIgnoreCase is
		// called on it.
		UdfDirEntryInfo p = m_head;
		while(p != null) {
			if(filename.equalsIgnoreCase(p.m_name)) {
				return p;
			}
			p = p.m_next;
		}
		return null;
	}
	

	/**
	 * ファイルシステムが使用中の場合に呼び出されます。
	 */
	public void acquire() {
		// ない
	}

	/**
	 * ファイルシステムを使用後に呼び出されます。
	 */
	public void release() {
		// ない
	}
	

}
