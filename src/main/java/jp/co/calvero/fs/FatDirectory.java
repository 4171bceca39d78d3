/*
 * Manages one FAT directory in memory and on disk. Entries parsed from disk go into a doubly
 * linked list of FatDirEntryInfo records, and every lookup walks that list. Each change to an
 * entry is written to disk before the list is updated. Disk access goes through a two-cluster
 * working buffer (current cluster, then the prefetched next one) and a per-cluster copy cache.
 * FAT12/16 root entries instead go through the file system's root entry buffer, marked by entry
 * cluster 0. A directory must first be filled by open, openRootDirForFat16 or create. createFile,
 * deleteFile, createSubDirectory and deleteSubDirectory hold a one-permit semaphore.
 */
package jp.co.calvero.fs;

import android.annotation.SuppressLint;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

@SuppressLint("NewApi")
public class FatDirectory implements BaseDirectory
{
	/**
	 * File system that supplies cluster size, allocation, FAT lookups and raw cluster I/O; every
	 * subdirectory object opened from here is built on the same instance.
	 */
	private FatFs	m_fs;
	private String	m_dirEntryName;
	/**
	 * First cluster of this directory, handed to the entry reader; close() resets it to 0, and
	 * openRootDirForFat16 leaves it there.
	 */
	private int		m_clusStart;
	/**
	 * Cluster whose bytes occupy the first half of m_buffer; readCluster sets it to 0 when a read
	 * fails so writeCluster skips that half.
	 */
	private int		m_clusCur;
	/**
	 * Cluster prefetched into the second half of m_buffer; 0 when the current cluster's successor
	 * is not a valid cluster number or its read failed.
	 */
	private int		m_clusNext;
	/**
	 * Short names are encoded and decoded as ASCII; String.getBytes with this charset replaces
	 * characters it cannot map with '?'.
	 */
	private Charset	m_charSet = Charset.forName("US-ASCII");
	/**
	 * Root-area location and entry count, set only by openRootDirForFat16 and passed with
	 * m_clusStart to every VfatDirEntReader.init call.
	 */
	private long	m_rootLBA;
	private int		m_rootEntries;
	private boolean	m_isRoot;
	/**
	 * Two clusters long after open or create (current, then prefetched next); after
	 * openRootDirForFat16 it is the file system's own root entry buffer.
	 */
	private byte[]	m_buffer;
	/**
	 * One permit, so it works as a non-reentrant lock around the mutating public operations.
	 */
	private Semaphore m_semaphore;
	/**
	 * Record describing this directory itself; create and createSubDirectory read it as the parent
	 * when building the ".." entry.
	 */
	private FatDirEntryInfo	m_dirEntryInfo;
	/**
	 * Head and tail of the entry list, kept in the order entries were read from disk or appended
	 * by addEntry.
	 */
	private FatDirEntryInfo	m_dirEntryHead;
	private FatDirEntryInfo	m_dirEntryTail;
	/**
	 * One-slot cache of the last subdirectory opened through getSubDirectory, matched against its
	 * name without regard to case.
	 */
	private FatDirectory	m_prevDir;
	private String			m_prevDirName;

	/**
	 * Result codes of isNeedLongFileName.
	 */
	final int	INLF_LONG_FILENAME;
	final int	INLF_SHORT_FILENAME;
	final int	INLF_USE_INVALID_CHAR;
	/**
	 * Copies of directory clusters, each with the next cluster number recorded when it was cached.
	 * readCluster fills it on the first disk read of a cluster, and writeCluster refreshes a
	 * cached copy before writing.
	 */
	ArrayList<DirectoryClusterCache> m_clusList;

	///////////////////////////////////////////////////////////////////////////////////////////////
	public FatDirectory(FatFs fs)
	{
		INLF_LONG_FILENAME		= 0;
		INLF_SHORT_FILENAME		= 1;
		INLF_USE_INVALID_CHAR	= 2;

		m_fs = fs;
		m_clusList = new ArrayList<DirectoryClusterCache>();
		// A single permit makes acquire/release a mutual-exclusion lock.
		m_semaphore = new Semaphore(1);
	}

	/**
	 * Takes the same lock the mutating methods take; since Semaphore is not reentrant, a caller
	 * holding it must not call createFile, deleteFile, createSubDirectory or deleteSubDirectory on
	 * this object, or it blocks.
	 */
	public void acquire()
	throws InterruptedException
	{
		m_semaphore.acquire();
	}

	public void release()
	{
		m_semaphore.release();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	private class DirectoryClusterCache
	{
		public int		m_clusterNumber;
		public int		m_nextClusterNumber;
		public byte[]	m_buffer;

		/**
		 * Copies bufferLen bytes into a fresh array, so the cache entry never aliases m_buffer and
		 * later edits to the working buffer stay out of it until writeCluster copies them in.
		 */
		public DirectoryClusterCache(int clusNo, int clusNext, BytePtr buffer, int bufferLen)
		{
			m_clusterNumber		= clusNo;
			m_nextClusterNumber	= clusNext;
			m_buffer			= new byte[bufferLen];
			ByteArray.memcpy(m_buffer, buffer, bufferLen);
		}
	}

	/**
	 * Linear scan by cluster number; returns the first match or null when the cluster was never
	 * cached.
	 */
	private DirectoryClusterCache getDirectoryClusterCache(int clusterNumber) 
	{
		DirectoryClusterCache result = null;
		Iterator<DirectoryClusterCache> it = m_clusList.iterator();

		while (it.hasNext()) {
			result = it.next();

			if (result.m_clusterNumber == clusterNumber)
			{ return result; }
		}

		return null;
	}

	/**
	 * Does not check for an existing entry; readCluster calls it only after
	 * getDirectoryClusterCache missed.
	 */
	private void addDirectoryClusterCache(int clusterNumber, int nextClusterNumber, BytePtr buffer, int bufferLen) 
	{
		m_clusList.add(new DirectoryClusterCache(clusterNumber, nextClusterNumber, buffer, bufferLen));
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	public FatFs getFileSystem()
	{ return m_fs; }

	public void setIsRoot(boolean isRoot)
	{ m_isRoot = isRoot; }

	public boolean getIsRoot()
	{ return m_isRoot; }

	public int getClusterStart() 
	{ return m_clusStart; }

	public int getClusterCurrent() 
	{ return m_clusCur; }

	public int getClusterNext() 
	{ return m_clusNext; }

	public int getClusterSize() 
	{ return m_fs.getClusterSize(); }

	public byte[] getBuffer() 
	{ return m_buffer; }

	public BytePtr getBufferPtr()
	{ return new BytePtr(m_buffer, 0); }

	/**
	 * Second half of m_buffer, one cluster size past the start, where the next cluster is
	 * prefetched.
	 */
	public BytePtr getBufferPtrNext()
	{ return new BytePtr(m_buffer, getClusterSize()); }

	public VfatDirEnt getVfatDirEnt() 
	{ return new VfatDirEnt(getBuffer(), 0); }

	public VfatDirEnt getVfatDirEnt(int index) 
	{ return new VfatDirEnt(getBuffer(), index); }

	///////////////////////////////////////////////////////////////////////////////////////////////
	// ファイル名をチェック
	//		使用できる名前は長いファイル名として扱う
	private int isNeedLongFileName(String fileName, boolean isVolumeLabel) 
	{
		int result;

		if (fileName.length() == 0 || fileName.length() > 255)
		{ return INLF_USE_INVALID_CHAR; }

		// 使用できない文字をチェック
		result = INLF_LONG_FILENAME;

		for (int i = 0; i < fileName.length(); i++) {

			if (!VfatDirEnt.isValidLfnChar(fileName.charAt(i)))
			{ result = INLF_USE_INVALID_CHAR; break; }
		}

		// ボリュームラベルは短い名前だけで記録する
		if (isVolumeLabel && result == INLF_LONG_FILENAME)
		{ result = INLF_SHORT_FILENAME; }

		// 最終的な結果を返す
		return result;
	}

	//
	// 短いファイル名を作成
	//
	@SuppressLint("NewApi")
	private String makeShortFileName(String fileName, int index) 
	{
		int		i, j;
		int		nameLen;
		int		baseLen;
		int		extPos;
		String	numStr;
		byte[]	buffer;
		byte[]	newName;

		// 連番の桁数から基本名の長さを決める
		nameLen = 3;

		// Base length shrinks as the number grows so the '~' tail fits in 8 bytes: index 7 gives 6
		// base bytes plus "~7", index 9999 gives 3 base bytes plus "~9999".
		if (index < 10) { nameLen = 6; }
		else if (index < 100) { nameLen = 5; }
		else if (index < 1000) { nameLen = 4; }

		buffer = new byte[13];
		newName = fileName.getBytes(m_charSet);
		numStr = String.format("~%d", index);

		// ドットの位置を検索
		for (extPos = newName.length; extPos > 0; ) {
			extPos--;

			if (newName[extPos] == '.') 
			{ break; }
		}

		// extPos 0 means no extension, so ".profile" is treated as an 8-byte base with no
		// extension.
		if (extPos == 0) 
		{ baseLen = newName.length; }
		else 
		{ baseLen = extPos; }

		// バッファに新たな名前を作成
		for (i = 0; i < 8; i++) {
			byte	b;

			// Positions at or after nameLen take the '~N' text; earlier ones take the base byte if
			// valid for a short name, otherwise '_'.
			if (i >= nameLen) 
			{ b = (byte)numStr.charAt(i - nameLen); }
			else if (i < baseLen && VfatDirEnt.isValidSfnChar(newName[i])) 
			{ b = newName[i]; }
			else
			{ b = '_'; }

			// Clearing bit 0x20 turns ASCII a-z into A-Z; other bytes pass unchanged.
			if (b >= 'a' && b <= 'z') 
			{ b = (byte)(b & 0xDF); }

			buffer[i] = b;
		}

		buffer[8] = '.';

		// An extension exists only when a dot was found at a position above 0; its first three
		// bytes are copied, spaces fill a shorter one, and invalid bytes become '_'.
		if (baseLen != newName.length) {

			for (i = 0; i < 3; i++) {
				byte	b;

				if (i + baseLen + 1 >= newName.length)
				{ b = ' '; }
				else if (VfatDirEnt.isValidSfnChar(newName[i + baseLen + 1]) == false) 
				{ b = '_'; }
				else 
				{ b = newName[i + baseLen + 1]; }

				if (b >= 'a' && b <= 'z') 
				{ b = (byte)(b & 0xDF); }
				j = i + 9;
				buffer[j] = b;
			}
		}
		else {
			buffer[11] = ' ';
			buffer[10] = ' ';
			buffer[9] = ' ';
		}

		// 最終結果 (ディレクトリから読んだ短い名前と同じく、拡張子の空白と終端を含めない)
		String ext = new String(buffer, 9, 3, m_charSet).trim();
		return new String(buffer, 0, 8, m_charSet) + (ext.length() == 0 ? "" : "." + ext);
	}

	// 短いファイル名がバッティングするかチェック
	private boolean isUsedShortFileName(String fileName)
	{
		FatDirEntryInfo	dirEntInfo;

		// 同名があるかチェック
		for (dirEntInfo = m_dirEntryHead; dirEntInfo != null; dirEntInfo = dirEntInfo.m_Next) {
			if (fileName.equals(dirEntInfo.m_AlternateName)) 
			{ return true; }
		}

		// 問題なし
		return false;
	}

	// List操作
	private void addDirEntryInfo(FatDirEntryInfo dirEntInfo)
	{
		dirEntInfo.m_Prev = null;
		dirEntInfo.m_Next = null;

		if (m_dirEntryTail == null) {
			m_dirEntryTail = dirEntInfo;
			m_dirEntryHead = m_dirEntryTail;
		}
		else {
			m_dirEntryTail.m_Next = dirEntInfo;
			dirEntInfo.m_Prev = m_dirEntryTail;
			m_dirEntryTail = dirEntInfo;
		}
	}

	/**
	 * Unlinks the record, repairs head or tail when it was at an end, clears its name and time
	 * fields, and returns its successor so a loop can keep walking, as setVolumeLabel does. Anyone
	 * still holding the record sees null names afterwards.
	 */
	private FatDirEntryInfo removeDirEntryInfo(FatDirEntryInfo dirEntInfo)
	{
		FatDirEntryInfo	prevEntInfo;
		FatDirEntryInfo	nextEntInfo;

		prevEntInfo = dirEntInfo.m_Prev;
		nextEntInfo = dirEntInfo.m_Next;

		if (prevEntInfo != null)
		{ prevEntInfo.m_Next = nextEntInfo; }
		else 
		{ m_dirEntryHead = nextEntInfo; }

		if (nextEntInfo != null)
		{ nextEntInfo.m_Prev = prevEntInfo; }
		else 
		{ m_dirEntryTail = prevEntInfo; }

		deleteDirEntryInfo(dirEntInfo);
		return nextEntInfo;
	}

	// 不要になったエントリーを完全に削除
	private void deleteDirEntryInfo(FatDirEntryInfo dirEntInfo) 
	{
		dirEntInfo.m_Name = null;
		dirEntInfo.m_AlternateName = null;
		dirEntInfo.m_CreateDateTime = null;
		dirEntInfo.m_UpdateDateTime = null;
		dirEntInfo.m_AccessDateTime = null;
	}

	// エントリーを完全削除
	private void deleteAllDirEntryInfos()
	{
		FatDirEntryInfo	next;
		FatDirEntryInfo	dirEntInfo;

		// The successor is saved before clearing each record, and head and tail are reset
		// afterwards so the list reads as empty.
		for (dirEntInfo = m_dirEntryHead; dirEntInfo != null; dirEntInfo = next) {
			next = dirEntInfo.m_Next;
			deleteDirEntryInfo(dirEntInfo);
		}

		m_dirEntryHead = null;
		m_dirEntryTail = null;
	}

	/*
	 * 新しいエントリー構造体を設置する
	 */
	private ScsiFsStatus addEntry(FatDirEntryInfo dirEntInfo) 
	{
		VfatDirEntMaker		dirEntMaker;
		VfatDirEntReader	dirEntReader;
		VfatDirEnt			dirEnt;
		int					isUseShortFileName;
		int					index;
		int					lfnLenOfLongFileName;
		ScsiFsStatus		status;
		String				newShortFileName = null;

		if (m_fs.isFAT() == false) 
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM); }

		// 新しいエントリーの名前を作成/取得
		dirEntMaker = new VfatDirEntMaker();
		// Classifies the name; the result picks between long name plus generated alias, short name
		// only (volume labels), or rejection.
		isUseShortFileName = isNeedLongFileName(dirEntInfo.m_Name, dirEntInfo.m_IsVolumeLabel);

		if (isUseShortFileName == INLF_LONG_FILENAME) {

			// 長いファイル名を作成
			if (!dirEntMaker.init(dirEntInfo.m_Name))
			{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY); }

			// Number of long-name slots this name needs; one more slot is added later for the
			// short entry.
			lfnLenOfLongFileName = dirEntMaker.getLfnEntries();
			dirEntMaker.setLongFileName(dirEntInfo.m_Name);

			// 短いファイル名を作成
			for (index = 1; index < 10000; index++) {

				newShortFileName = makeShortFileName(dirEntInfo.m_Name, index);

				if (isUsedShortFileName(newShortFileName) == false)
				{ break; }
			}

			// The loop exits with index 10000 only when every alias from ~1 to ~9999 is taken.
			if (index == 10000) {
				// 利用可能な名前がない
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
			}

			dirEntInfo.m_AlternateName = newShortFileName;
		}
		else if (isUseShortFileName == INLF_SHORT_FILENAME) {

			// 短いファイル名だけを作成
			if (dirEntMaker.init(null) == false)
			{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY); }

			// SFNを設定
			lfnLenOfLongFileName = dirEntMaker.getLfnEntries();
			// A volume label is stored under its own name as the short name, with no long-name
			// slots.
			dirEntInfo.m_AlternateName = dirEntInfo.m_Name;
		}
		else {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR);
		}

		// SFNを設定
		if (dirEntMaker.setFileName(dirEntInfo.m_AlternateName, dirEntInfo.m_IsVolumeLabel) == false)
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY); }

		dirEntMaker.setParameters(dirEntInfo);
		dirEntReader = new VfatDirEntReader(this);

		// フリーエントリー部分を検索
		status = dirEntReader.init(m_clusStart, m_rootLBA, m_rootEntries);

		if (status.isSuccess() == false) 
		{ return status; }

		// Asks for a run of long-name slots plus one short slot, passing the record so the search
		// can use its position fields.
		status = dirEntReader.searchFreeEntry(lfnLenOfLongFileName + 1, dirEntInfo);

		if (status.isSuccess() == false) 
		{ return status; }

		// VFAT構造体を見つける
		dirEnt = status.getVfatDirEnt();

 		if (dirEnt == null) 
 		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR); }

 		// エントリを設定
 		dirEntMaker.setDirEntry(dirEnt.getBytePtr());
 		// The next cluster is written as well when m_DirEntryClusterNext is non-zero, which is how
 		// a run that spills past the current cluster is flagged.
 		status = dirEntReader.save(dirEntInfo.m_DirEntryClusterNext != 0);

 		if (status.isSuccess() == false) 
 		{ return status; }

 		// エントリーを追加
 		addDirEntryInfo(dirEntInfo);
 		return status;
	}

	// クラスタを確保
	public ScsiFsStatus allocateCluster(int prevCluster)
	{
		ScsiFsStatus				status;
		FatDirectory.DirectoryClusterCache	dirClusCache;

		status = m_fs.allocateClusterWithWriteBack(prevCluster);

		if (status.isSuccess()) {
			m_clusCur = status.getClusterNumber();
			BytePtr buffer = getBufferPtr();
			ByteArray.memclr(buffer, getClusterSize());

			// キャッシュのバッファを更新
			dirClusCache = getDirectoryClusterCache(prevCluster);

			if (dirClusCache != null) 
			{ dirClusCache.m_nextClusterNumber = m_clusCur; }
		}

		return status;
	}


	/**
	 * Same as allocateCluster but puts the new cluster into the prefetch half and m_clusNext,
	 * leaving the current cluster untouched.
	 */
	public ScsiFsStatus allocateClusterNext(int prevCluster) 
	{
		ScsiFsStatus				status;
		FatDirectory.DirectoryClusterCache		dirClusCache;

		// クラスターを開く
		status = m_fs.allocateClusterWithWriteBack(prevCluster);

		if (status.isSuccess()) {
			m_clusNext = status.getClusterNumber();
			BytePtr buffer = getBufferPtrNext();
			ByteArray.memclr(buffer, getClusterSize());

			// キャッシュのバッファを更新
			dirClusCache = getDirectoryClusterCache(prevCluster);

			if (dirClusCache != null) 
			{ dirClusCache.m_nextClusterNumber = m_clusNext; }
		}

		return status;
	}

	// クラスターをバッファーから読み取る
	public ScsiFsStatus readCluster(int clusterNumber) 
	{
		BytePtr buffer = getBufferPtr();
		BytePtr bufferNext = getBufferPtrNext();
		int clusSz = getClusterSize();
		ScsiFsStatus status;
		FatDirectory.DirectoryClusterCache dirClusCache;
		int clusterNumberNext;

		dirClusCache = getDirectoryClusterCache(clusterNumber);

		// A cached record's successor is used in preference to the FAT, so a link patched by
		// allocateCluster is honoured.
		if (dirClusCache != null) 
		{ clusterNumberNext = dirClusCache.m_nextClusterNumber; }
		else 
		{ clusterNumberNext = m_fs.getNextClusterNumber(clusterNumber); }

		if (clusterNumber != m_clusCur) {

			// Already prefetched: promote the second half into the first rather than reading
			// again.
			if (clusterNumber == m_clusNext) {
				// プリフェッチバッファの内容は欲しいクラスタ
				m_clusCur = m_clusNext;
				ByteArray.memcpy(buffer, bufferNext, clusSz);
			}
			else {
				// ディスクアクセスをする
				m_clusCur = clusterNumber;

				if (dirClusCache != null) {
					ByteArray.memcpy(buffer, dirClusCache.m_buffer, dirClusCache.m_buffer.length);
				}
				else {
					// 読み取り
					status = m_fs.readCluster(clusterNumber, buffer);

					// A failed read zeroes the half and sets m_clusCur to 0, so writeCluster will
					// not write the stale bytes back.
					if (status.isSuccess() == false) {
						m_clusCur = 0;
						ByteArray.memclr(buffer, clusSz);
						return status;
					}
					addDirectoryClusterCache(clusterNumber, clusterNumberNext, buffer, clusSz);
				}
			}
		}

		// 最終クラスに達したか
		if (m_fs.isValidClusterNumber(clusterNumberNext)) {

			// Skips reloading when the successor already sits in the prefetch half.
			if (clusterNumberNext != m_clusNext) {
				// 次クラスの読み取り
				m_clusNext = clusterNumberNext;
				dirClusCache = getDirectoryClusterCache(clusterNumberNext);

				if (dirClusCache != null) 
				{ ByteArray.memcpy(bufferNext, dirClusCache.m_buffer, dirClusCache.m_buffer.length); }
				else {
					status = m_fs.readCluster(clusterNumberNext, bufferNext);

					if (status.isSuccess() == false) {
						m_clusNext = 0;
						ByteArray.memclr(bufferNext, clusSz);
						return status;
					}
					// The prefetched cluster is cached with its own successor taken from the FAT.
					addDirectoryClusterCache(clusterNumberNext, m_fs.getNextClusterNumber(clusterNumberNext), bufferNext, clusSz);
				}
			}
		}
		else {
			m_clusNext = 0;
			ByteArray.memclr(bufferNext, clusSz);
		}

		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	// クラスターにバッファーから書き込み
	public ScsiFsStatus writeCluster(boolean isNext)
	{
		ScsiFsStatus	status;
		DirectoryClusterCache	dirClusCache;

		if (m_fs.isValidClusterNumber(m_clusCur)) {

			dirClusCache = getDirectoryClusterCache(m_clusCur);

			if (dirClusCache != null) 
			{ ByteArray.memcpy(dirClusCache.m_buffer, getBufferPtr(), dirClusCache.m_buffer.length); }

			status = m_fs.writeCluster(m_clusCur, getBufferPtr());

			if (status.isSuccess() == false) 
			{ return status; }
		}

		if (isNext && m_fs.isValidClusterNumber(m_clusNext)) {

 			dirClusCache = getDirectoryClusterCache(m_clusNext);

			if (dirClusCache != null) 
			{ ByteArray.memcpy(dirClusCache.m_buffer, getBufferPtrNext(), dirClusCache.m_buffer.length); }
			
			status = m_fs.writeCluster(m_clusNext, getBufferPtrNext());

			if (status.isSuccess() == false) 
			{ return status; }
		}

		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	// ROOT ディレクトリを開く(FAT16 / FAT12のみ)
	public ScsiFsStatus openRootDirForFat16()
	{
		ScsiFsStatus status;
		// close() clears the list and resets m_clusStart to 0 before the root area parameters are
		// loaded.
		close();

		m_dirEntryInfo = new FatDirEntryInfo();
		m_rootLBA = m_fs.getRootDirEntryLBA();
		m_rootEntries = m_fs.getRootDirEntries();
		m_dirEntryInfo.m_IsDirectory = true;
		// Edits made through this object go straight into the file system's root entry buffer,
		// which deleteEntry and setEntry write back with writeRootDirectoryEntryBuffer.
		m_buffer = m_fs.getRootDirectoryEntryBuffer();
		status = readDirectoryEntryVFAT();

		if (status.isSuccess() == false) 
		{ close(); }

		return status;
	}

	// ディレクトリーを開く
	public ScsiFsStatus open(FatDirEntryInfo dirEntInfo)
	{
		if (dirEntInfo == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}

		m_dirEntryInfo = dirEntInfo;
		return open(dirEntInfo.m_StartClusterNumber, dirEntInfo.m_Name);
	}

	// ディレクトリーを開く
	public ScsiFsStatus open(int clusterStart, String dirEntryName)
	{
		ScsiFsStatus	status;

		close();
		// Room for the current cluster and the prefetched next one.
		m_buffer = new byte[getClusterSize() * 2];

		if (m_buffer == null) 
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY); }

		m_dirEntryName = dirEntryName;
		m_clusStart = clusterStart;
		m_dirEntryInfo.m_Name = m_dirEntryName;
		m_dirEntryInfo.m_IsDirectory = true;
		m_dirEntryInfo.m_StartClusterNumber = m_clusStart;
		status = readDirectoryEntryVFAT();

		if (status.isSuccess() == false) 
		{ close(); }

		return status;
	}

	// ディレクトリーを作成
	public ScsiFsStatus create(FatDirEntryInfo dirEntInfo, FatDirEntryInfo parentDirInfo)
	{
		ScsiFsStatus		status;
		VfatDirEntMaker		dirEntMaker;
		FatDirEntryInfo		dirEntInfoNew;
		int					clusNumber;

		close();
		m_buffer = new byte[getClusterSize() * 2];

		if (m_buffer == null) {
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		}

		// バッファーを初期化
		ByteArray.memclr(m_buffer);
		dirEntMaker = new VfatDirEntMaker();
		if (dirEntMaker.init(null) == false) 
		{
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		}

		// クラスタを確保
		status = m_fs.allocateClusters(1, 0, null);

		if (status.isSuccess() == false) 
		{
			close();
			return status;
		}

		clusNumber = status.getClusterNumber();
		// The caller's record receives the new start cluster, which addEntry later stores in the
		// parent's entry.
		dirEntInfo.m_StartClusterNumber = clusNumber;

		// このディレクトリの情報を設定
		m_dirEntryName = dirEntInfo.m_Name;
		m_clusStart = dirEntInfo.m_StartClusterNumber;
		m_clusCur = dirEntInfo.m_StartClusterNumber;
		m_dirEntryInfo = dirEntInfo;

 		// ドットエントリ(.)を設定
 		dirEntInfoNew = dirEntInfo.dup();
 		dirEntInfoNew.m_Name = ".";
 		dirEntInfoNew.m_AlternateName = dirEntInfoNew.m_Name;

 		dirEntInfoNew.m_IsDotOnly = true;
 		dirEntInfoNew.m_UsedDirEntries = 1;
 		dirEntInfoNew.m_DirEntryIndex = 0;
 		dirEntInfoNew.m_DirEntryCluster = m_clusStart;

 		dirEntMaker.setDotFileName(1);
 		dirEntMaker.setParameters(dirEntInfoNew);
 		dirEntMaker.setDirEntry(getVfatDirEnt(0).getBytePtr());
 		addDirEntryInfo(dirEntInfoNew);

 		// ドットドットエントリ(..)を親ディレクトリの情報から設定
	 	dirEntInfoNew = parentDirInfo.dup();
 		dirEntInfoNew.m_Name = "..";
 		dirEntInfoNew.m_AlternateName = dirEntInfoNew.m_Name;

 		// 時間情報は作成するディレクトリ自身と同じものを設定
	 	dirEntInfoNew.m_AccessDateTime = dirEntInfo.m_AccessDateTime;
	 	dirEntInfoNew.m_CreateDateTime = dirEntInfo.m_CreateDateTime;
	 	dirEntInfoNew.m_UpdateDateTime = dirEntInfo.m_UpdateDateTime;
	 	dirEntInfoNew.m_CreateTime10ms = dirEntInfo.m_CreateTime10ms;

 		dirEntInfoNew.m_IsDotOnly = true;
 		dirEntInfoNew.m_UsedDirEntries = 1;
 		dirEntInfoNew.m_DirEntryIndex = 1;

		// FAT32でルートが親の場合はクラスタ番号を0とする
		if (m_fs.isFAT32() && dirEntInfoNew.m_StartClusterNumber == 2) 
		{ dirEntInfoNew.m_StartClusterNumber = 0; }

 		dirEntMaker.setDotFileName(2);
 		dirEntMaker.setParameters(dirEntInfoNew);
 		dirEntMaker.setDirEntry(getVfatDirEnt(1).getBytePtr());
 		addDirEntryInfo(dirEntInfoNew);

		// バッファー保存
		status = writeCluster(false);

		if (status.isSuccess() == false) {
			m_fs.deallocateClusters(m_clusStart);
			close();
		}

		return status;
	}

	// ディレクトリを閉じる
	public void close()
	{
		deleteAllDirEntryInfos();
		m_dirEntryName = null;
		m_clusStart = 0;
	}

	// サブディレクトリを取得
	public ScsiFsStatus getSubDirectory(String dirName) 
	{
		ScsiFsStatus			status;
		FatDirEntryInfo	dirEntInfo;

		if (dirName == null)
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND); }

		// もし既に開いている（キャッシュされている）ディレクトリの場合は
		// そのポインターを返す
		if (dirName.equalsIgnoreCase(m_prevDirName)) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			status.setFatDirectory(m_prevDir);
			return status;
		}

		// ディレクトリを検索
		dirEntInfo = searchDirEntryInfo(dirName);
		return getSubDirectory(dirEntInfo);
	}

	/**
	 * Opens a fresh FatDirectory on the same file system for a listed directory record and stores
	 * it in the one-slot cache, replacing the previous one. A failed open clears the cache slot as
	 * well.
	 */
	public ScsiFsStatus getSubDirectory(final BaseDirEntryInfo base) 
	{
		final FatDirEntryInfo	dirEntInfo = (FatDirEntryInfo)base;
		ScsiFsStatus			status;
		FatDirectory	dir;

		if (dirEntInfo == null) 
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND); }

		if (!dirEntInfo.m_IsDirectory) 
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER); }

		if (dirEntInfo.m_Name.equalsIgnoreCase(m_prevDirName)) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			status.setFatDirectory(m_prevDir);
			return status;
		}

		// ディレクトリを開く
		dir = new FatDirectory(m_fs);
		status = dir.open(dirEntInfo);

		if (status.isSuccess() == false) 
		{ dir = null; }

		status.setFatDirectory(dir);

		// 前回のディレクトリをキャッシュする (開けなかった場合はキャッシュしない)
		m_prevDir = dir;
		m_prevDirName = (dir != null) ? dirEntInfo.m_Name : null;
		return status;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// ディレクトリーエントリーを読み出し
	@SuppressLint("NewApi")
	public ScsiFsStatus readDirectoryEntryVFAT() 
	{
		VfatDirEntReader	dirEntReader;
		VfatDirEnt			dirEnt;
		ScsiFsStatus		status;

		dirEntReader = new VfatDirEntReader(this);
		status = dirEntReader.init(m_clusStart, m_rootLBA, m_rootEntries);

		if (status.isSuccess() == false) 
		{ return status; }

		while (true) {
	 		FatDirEntryInfo	dirEntInfo = new FatDirEntryInfo();

	 		// 次エントリーを取得
			dirEnt = dirEntReader.getDirEnt(status);

			if (dirEnt == null) 
			{ break; }

			// 読み取ったエントリの位置を保存
	 		dirEntInfo.m_DirEntryIndex = dirEntReader.getIndex();
	 		dirEntInfo.m_DirEntryCluster = dirEntReader.getCluster();
	 		dirEntInfo.m_DirEntryClusterNext = dirEntReader.getClusterNext();

	 		// 終端エントリーで終了
	 		if (dirEnt.getSfnFileName(0) == 0x00) 
	 		{ break; }

	 		// 削除済みエントリーをスキップ
	 		if ((dirEnt.getSfnFileName(0) & 0xFF) == 0xE5) 
	 		{ continue; }

	 		// 長いファイル名エントリーを読み出す
			if (dirEnt.getLfnAttribute() == 0x0F) {
				if (!dirEntReader.getDirEntLfn(dirEntInfo))
				{ continue; }
				dirEnt.add(dirEntInfo.m_UsedDirEntries - 1);
			}
			else {
				dirEntInfo.m_UsedDirEntries = 1;
			}

			// 8 base bytes, a dot, 3 extension bytes and a terminator need 13; 14 leaves one
			// spare.
			byte[]	buffer = new byte[14];

			// Windows95&NTの拡張
			byte dirEntCaseFlag = dirEnt.getCaseFlag();

			// 短いファイル名のドットの手前を解析
			int i, j = 0;

			for (i = 0; i < 8; i++, j++) {
				byte	b;

				// 最初のSFNの文字が'0x05'の場合は'0xE5'として処理
				b = dirEnt.getSfnFileName(i);

				// A first byte of 0x05 stands for a real 0xE5 character; a space ends the base
				// because short names are space-padded.
				if (i == 0 && b == 0x05) 
				{ b = (byte)0xE5; }
				else if (b == 0x20) { break; }
				else if ((dirEntCaseFlag & 0x08) != 0) {

					if (b >= 'A' && b <= 'Z') 
					{ b |= 0x20; }
				}

				buffer[j] = b;
			}

	 		// 拡張子があるか
			if (dirEnt.getSfnFileName(8) != 0x20) {
	 			buffer[j++] = '.';

	 			for (i = 0; i < 3; i++) {
					byte	b;

	 				b = dirEnt.getSfnFileName(i + 8);
	 				if (b == 0x20) { break; }
	 				else if ((dirEntCaseFlag & 0x10) != 0) {
	 					if (b >= 'A' && b <= 'Z') 
	 					{ b |= 0x20; }
	 				}

	 				buffer[j++] = b;
	 			}
			}

	 		// 終端を設定
			buffer[j] = '\0';
	 		// SFNで名前付け
			for (i = 0; buffer[i] != '\0'; i++) {}

			dirEntInfo.m_AlternateName = new String(buffer, 0, i, m_charSet);

			// Entries without a long name are known by their short name.
			if (dirEntInfo.m_Name == null || dirEntInfo.m_Name.length() == 0) 
			{ dirEntInfo.m_Name = dirEntInfo.m_AlternateName; }

		 	//　クラスタをまたがって読んでいるかチェック
	 		if (!dirEntReader.isAstride(dirEntInfo.m_DirEntryIndex + dirEntInfo.m_UsedDirEntries))
	 		{ dirEntInfo.m_DirEntryClusterNext = 0; } // 次は不要

	 		// ファイルとディレクトリをチェックして属性でファイル/ディレクトリ判断
	 		byte sfnAttribute = dirEnt.getSfnAttribute();

	 		// Attribute bits 0x01 to 0x20 map to read-only, hidden, system, volume label,
	 		// directory and archive. Only set bits change the fresh record.
	 		if ((sfnAttribute & 0x01) != 0) 
	 		{ dirEntInfo.m_IsReadOnly = true; }

	 		if ((sfnAttribute & 0x02) != 0) 
	 		{ dirEntInfo.m_IsHidden = true; }

	 		if ((sfnAttribute & 0x04) != 0) 
	 		{ dirEntInfo.m_IsSystem = true; }

	 		if ((sfnAttribute & 0x08) != 0) 
	 		{ dirEntInfo.m_IsVolumeLabel = true; }

	 		if ((sfnAttribute & 0x10) != 0) 
	 		{ dirEntInfo.m_IsDirectory = true; }

	 		if ((sfnAttribute & 0x20) != 0) 
	 		{ dirEntInfo.m_IsArchive = true; }

	 		//　ディレクトリがドットのみだとチェック
	 		if (dirEntInfo.m_IsDirectory && (dirEntInfo.m_Name.equals(".") || dirEntInfo.m_Name.equals(".."))) 
	 		{ dirEntInfo.m_IsDotOnly = true; }

	 		//　ファイルサイズを設定
	 		dirEntInfo.m_FileSize = dirEnt.getFileSize();
	 		// Keeps the low 32 bits as an unsigned value: a size that would come back as -1
	 		// becomes 4294967295.
	 		dirEntInfo.m_FileSize &= 0xFFFFFFFFL;

	 		//　クラスタ番号を設定
	 		if (m_fs.isFAT32())
	 		{ dirEntInfo.m_StartClusterNumber = dirEnt.getStartClusterNumber(); }
	 		else
	 		{ dirEntInfo.m_StartClusterNumber = dirEnt.getStartClusterNumber() & 0xFFFF; }

	 		//　創った・書いた・最後に見た時間を設定
	 		dirEntInfo.m_CreateDateTime = DateTimeInfo.fromDosDateTime(dirEnt.getCreateDateTime());
	 		dirEntInfo.m_AccessDateTime = DateTimeInfo.fromDosDateTime(dirEnt.getAccessDateTime());
	 		dirEntInfo.m_UpdateDateTime = DateTimeInfo.fromDosDateTime(dirEnt.getUpdateDateTime());
	 		dirEntInfo.m_CreateTime10ms = dirEnt.getCreateTime10ms();

	 		// エントリー構造体をリストに追加
	 		addDirEntryInfo(dirEntInfo);
		}

		return status;
	}

	// ディレクトリエントリーの構造体を取得
	public FatDirEntryInfo getDirEntryInfo()
	{ return m_dirEntryInfo; }

	// 先頭のエントリーを取得
	public FatDirEntryInfo getHead()
	{ return m_dirEntryHead; }

	// 次のエントリーを取得
	public FatDirEntryInfo getNext(BaseDirEntryInfo dirEntInfo)
	{ return dirEntInfo != null ? ((FatDirEntryInfo)dirEntInfo).m_Next : null; }

	// ファイルを開く
	public ScsiFsStatus openFile(final BaseDirEntryInfo base)
	{
		final FatDirEntryInfo	dirEntInfo = (FatDirEntryInfo)base;
		FatDirEntryInfo	dirEntInfoNew;
		FatFile			file;
		ScsiFsStatus	status;

		// ファイルの構造体を検索
		dirEntInfoNew = searchDirEntryInfo(dirEntInfo);

		if (dirEntInfoNew == null)
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND); }

		// ファイルを開く
		if (dirEntInfoNew.m_IsDirectory || dirEntInfoNew.m_IsVolumeLabel)
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER); }

		file = new FatFile();
		status = file.open(this, dirEntInfoNew);
		status.setFatFile(status.isSuccess() ? file : null);
		return status;
	}

	//
	// ファイルを作成
	//		
	public ScsiFsStatus createFile(String fileName, long fileSize, FileAttribute fileAttr) 
	{
		return createFile(
			fileName,
			fileSize,
			fileAttr.m_ReadOnly,
			fileAttr.m_Archive,
			fileAttr.m_Hidden,
			fileAttr.m_System
		);
	}

	/**
	 * Under the lock it rejects a duplicate name (case-insensitive), allocates clusters to fit
	 * fileSize, writes the entry, then reopens the file by name to check it. Each failure after
	 * allocation frees the clusters again.
	 */
	public ScsiFsStatus createFile(String fileName, long fileSize, boolean sReadOnly, boolean sArchive, boolean sHidden, boolean sSystem) 
	{
		FatDirEntryInfo	dirEntInfo;
		FatFile			file;
		int				cluCount, cluSize;
		ScsiFsStatus	status = null;

		try {

			m_semaphore.acquire();

			// 検索し、既存のファイルと同じ物があるかチェック
			if (searchDirEntryInfo(fileName) != null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
			}

	 		// 新しいエントリーを作成して、そこに属性を貼り付け
			cluSize = getClusterSize();
			// Ceiling division: 5000 bytes with 4096-byte clusters gives (5000 + 4095) / 4096 = 2
			// clusters; size 0 gives 0 and nothing is allocated.
			cluCount = (int)((fileSize + cluSize - 1) / cluSize);
			dirEntInfo = new FatDirEntryInfo();
			dirEntInfo.m_CreateDateTime = new DateTimeInfo(true);
			dirEntInfo.m_UpdateDateTime = dirEntInfo.m_CreateDateTime.dup();
			dirEntInfo.m_AccessDateTime = dirEntInfo.m_CreateDateTime.dup();
			// Creation milliseconds in 10 ms units: 750 ms gives 75.
			dirEntInfo.m_CreateTime10ms = dirEntInfo.m_CreateDateTime.m_Mili / 10;
			dirEntInfo.m_Name = fileName;
			dirEntInfo.m_IsReadOnly = sReadOnly;
			dirEntInfo.m_IsHidden = sHidden;
			dirEntInfo.m_IsArchive = sArchive;
			dirEntInfo.m_IsSystem = sSystem;
			dirEntInfo.m_FileSize = fileSize;

	 		// ファイルサイズに応じてクラスタを割り当て
			if (fileSize != 0) {
				status = m_fs.allocateClusters(cluCount, 0, null);

				if (status.isSuccess() == false) {
					m_semaphore.release();
					return status;
				}

				dirEntInfo.m_StartClusterNumber = status.getClusterNumber();
			}

			// ディレクトリエントリーを追加
	 		status = addEntry(dirEntInfo);

	 		if (status.isSuccess() == false) {
	 			m_fs.deallocateClusters(dirEntInfo.m_StartClusterNumber);
				m_semaphore.release();
	 			return status;
	 		}

			// 新しく作成したファイルを開いて確認
			file = new FatFile();
	 		status = file.open(this, dirEntInfo.m_Name);

	 		// If the check fails, the clusters are freed and the on-disk entry is marked deleted.
	 		if (status.isSuccess() == false) {
	 			m_fs.deallocateClusters(dirEntInfo.m_StartClusterNumber);
	 			deleteEntry(dirEntInfo);
	 		}

			m_semaphore.release();
		}
		catch (InterruptedException exception) {
    	    exception.printStackTrace();
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
    	}

		return status;
	}

	//
	// ファイルを削除
	//		
	public ScsiFsStatus deleteFile(String name) 
	{
		ScsiFsStatus		status;
		FatDirEntryInfo		dirEntInfo;

		try {

			m_semaphore.acquire();

			// ファイルを検索
			dirEntInfo = searchDirEntryInfo(name);

			if (dirEntInfo == null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
			}

			// エントリーを削除
			status = deleteEntry(dirEntInfo);

			if (status.isSuccess() == false) {
				m_semaphore.release();
				return status;
			}

			if (m_fs.isValidClusterNumber(dirEntInfo.m_StartClusterNumber)) {

				// クラスターを開放
				status = m_fs.deallocateClusters(dirEntInfo.m_StartClusterNumber);

				if (status.isSuccess() == false) {
					m_semaphore.release();
					return status;
				}
			}

			// リストから削除
			removeDirEntryInfo(dirEntInfo);

			m_semaphore.release();
		}
		catch (InterruptedException exception) {
    	    exception.printStackTrace();
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
    	}

		return status;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// ディレクトリを作成
	//		
	public ScsiFsStatus createSubDirectory(String dirName, FileAttribute fileAttr) 
	{
		return createSubDirectory(
			dirName,
			fileAttr.m_ReadOnly,
			fileAttr.m_Hidden,
			fileAttr.m_System
		);
	}

	/**
	 * Under the lock it creates the child directory's cluster with this directory's own record as
	 * ".." parent, then adds the child's entry here. If adding fails, the child's cluster is
	 * freed. On success the status carries the opened child object.
	 */
	public ScsiFsStatus createSubDirectory(String dirName, boolean sReadOnly, boolean sHidden, boolean sSystem) 
	{
		FatDirectory	dir;
		FatDirEntryInfo		dirEntInfo;
		ScsiFsStatus		status;

		try {

			m_semaphore.acquire();

			// 同じ名前があるか
			dirEntInfo = searchDirEntryInfo(dirName);

			if (dirEntInfo != null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
			}

			dirEntInfo = new FatDirEntryInfo();
			dirEntInfo.m_CreateDateTime = new DateTimeInfo(true);
			dirEntInfo.m_UpdateDateTime = dirEntInfo.m_CreateDateTime.dup();
			dirEntInfo.m_AccessDateTime = dirEntInfo.m_CreateDateTime.dup();
			dirEntInfo.m_CreateTime10ms = dirEntInfo.m_CreateDateTime.m_Mili / 10;
			dirEntInfo.m_Name = dirName;
			dirEntInfo.m_AlternateName = dirEntInfo.m_Name;
			dirEntInfo.m_IsReadOnly = sReadOnly;
			dirEntInfo.m_IsHidden = sHidden;
			dirEntInfo.m_IsSystem = sSystem;
			dirEntInfo.m_IsDirectory = true;
			dir = new FatDirectory(m_fs);
			status = dir.create(dirEntInfo, m_dirEntryInfo);

			if (status.isSuccess() == false) {
				m_semaphore.release();
				return status;
			}

	 		// エントリーを追加
			status = addEntry(dirEntInfo);

			if (status.isSuccess() == false) {
				m_fs.deallocateClusters(dirEntInfo.m_StartClusterNumber);
				m_semaphore.release();
				return status;
			}

			status.setFatDirectory(dir);

			m_semaphore.release();
		}
		catch (InterruptedException exception) {
    	    exception.printStackTrace();
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
    	}

		return status;
	}

	//
	// ディレクトリを削除
	//		
	public ScsiFsStatus deleteSubDirectory(String dirName)
	{
		FatDirectory		dir;
		FatDirEntryInfo		dirEntInfo;
		FatDirEntryInfo		dirEntInfoChild;
		ScsiFsStatus		status;

		try {
			m_semaphore.acquire();

			// 指定したエントリを検索
			dirEntInfo = searchDirEntryInfo(dirName);
			if (dirEntInfo == null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
			}
			if (!dirEntInfo.m_IsDirectory) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
			}

			// ドットエントリしかないかを確認
			dir = new FatDirectory(m_fs);
			status = dir.open(dirEntInfo);
			if (status.isSuccess() == false) {
				m_semaphore.release();
				return status;
			}

			dirEntInfoChild = dir.getHead();
			// Leading dot entries are skipped; the first other record found means the directory is
			// not empty.
			while (dirEntInfoChild != null && dirEntInfoChild.m_IsDotOnly)
			{ dirEntInfoChild = dir.getNext(dirEntInfoChild); }

			if (dirEntInfoChild != null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_EMPTY_SUB_DIRECTORY);
			}

			// ディレクトリエントリを削除
			status = deleteEntry(dirEntInfo);

			if (status.isSuccess() == false) {
				m_semaphore.release();
				return status;
			}

			// クラスターを開放
			status = m_fs.deallocateClusters(dirEntInfo.m_StartClusterNumber);

			if (status.isSuccess() == false) {
				m_semaphore.release();
				return status;
			}

			// 前のディレクトリと同じ場合、ディレクトリキャッシュを破棄
			if (dirEntInfo.m_Name.equalsIgnoreCase(m_prevDirName)) {
				m_prevDirName = null;
				m_prevDir.close();
				m_prevDir = null;
			}

			removeDirEntryInfo(dirEntInfo);
			m_semaphore.release();
		}
		catch (InterruptedException exception) {
    	    exception.printStackTrace();
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
    	}

		return status;
	}

	// エントリーを移動
	public ScsiFsStatus moveEntry(String fileName, BaseDirectory moveDir, String newFileName)
	{
		return moveEntry(fileName, moveDir, newFileName, null, null);
	}

	public ScsiFsStatus moveEntry(String fileName, BaseDirectory moveDir, String newFileName, FileAttribute fileAttr)
	{
		return moveEntry(fileName, moveDir, newFileName, fileAttr, null);
	}

	// エントリーを移動
	//		・FAT32
	//		・FAT16/12
	public ScsiFsStatus moveEntry(
		String fileName, BaseDirectory moveDir, String newFileName, FileAttribute fileAttr, DateTimeInfo updateDateTime) 
	{
		FatDirectory	dir = (FatDirectory)moveDir;
		ScsiFsStatus		status;
		FatDirEntryInfo		dirEntInfoCur;
		FatDirEntryInfo		dirEntInfoNew;

		if (dir == null) 
		{ dir = this; }

		if (m_fs.isFAT() == false) 
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM); }

		// エントリーを取得
		dirEntInfoCur = searchDirEntryInfo(fileName);

		if (dirEntInfoCur == null)
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND); }

		// 同じ名前がないか確認。大文字小文字を区別せず
		if (newFileName != null && dir == this && dirEntInfoCur.m_Name.equalsIgnoreCase(newFileName)) {
			// 大文字小文字だけを変える場合は区別しての比較
			if (dir.searchDirEntryInfo(newFileName, true) != null)
			{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME); }
		}
		else if ((newFileName != null || dir != this) && dir.searchDirEntryInfo(newFileName != null ? newFileName : fileName) != null)
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME); }

 		//　新しい構造を構成
 		dirEntInfoNew = dirEntInfoCur.dup();
 		if (newFileName != null) { dirEntInfoNew.m_Name = newFileName; }

 		// 新しい属性を設定
 		if (fileAttr != null) {
	 		dirEntInfoNew.m_IsReadOnly = fileAttr.m_ReadOnly;
	 		dirEntInfoNew.m_IsArchive = fileAttr.m_Archive;
	 		dirEntInfoNew.m_IsHidden = fileAttr.m_Hidden;
	 		dirEntInfoNew.m_IsSystem = fileAttr.m_System;
 		}

 		// 最終更新時間を更新
 		if (updateDateTime != null) 
 		{ dirEntInfoNew.m_UpdateDateTime = updateDateTime; }

 		// エントリーを追加
 		status = dir.addEntry(dirEntInfoNew);

 		if (status.isSuccess() == false) 
 		{ return status; }

 		// エントリーを削除
 		status = deleteEntry(dirEntInfoCur);

 		if (status.isSuccess() == false) 
 		{ return status; }

 		// 前のディレクトリキャッシュと同じであれば、キャッシュを破棄
 		if (dirEntInfoCur.m_Name.equalsIgnoreCase(m_prevDirName)) {
 			m_prevDirName = null;
			m_prevDir.close();
			m_prevDir = null;
 		}

 		removeDirEntryInfo(dirEntInfoCur);

 		// The returned status carries the record now listed in the target directory.
 		status.setFatDirEntryInfo(dirEntInfoNew);
		return status;
	}

	// エントリーを削除
	// 使用していたエントリーの先頭バイトに0xE5を設定する
	public ScsiFsStatus deleteEntry(FatDirEntryInfo dirEntInfo)
	{
		VfatDirEnt		dirEnt;
		int				i;
		ScsiFsStatus	status;

		if (m_fs.isFAT() == false)
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM); }

		// ルートエントリかチェック
		if (dirEntInfo.m_DirEntryCluster == 0) {

			// ルートの構造を読み取る
			dirEnt = m_fs.getRootDirectoryEntryBuffer(dirEntInfo.m_DirEntryIndex);

			for (i = 0; i < dirEntInfo.m_UsedDirEntries; i++) {
				dirEnt.setSfnFileName(0, (byte)0xE5);
				dirEnt.inc();
			}

			// ディスクに書き込み
			status = m_fs.writeRootDirectoryEntryBuffer();
		}
		else {

			// クラスタを読み取り
			status = readCluster(dirEntInfo.m_DirEntryCluster);

			if (status.isSuccess() == false) 
			{ return status; }

			// エントリを削除済みに設定
			dirEnt = getVfatDirEnt(dirEntInfo.m_DirEntryIndex);

			for (i = 0; i < dirEntInfo.m_UsedDirEntries; i++) {
				dirEnt.setSfnFileName(0, (byte)0xE5);
				dirEnt.inc();
			}

	  		// バッファを保存
			status = writeCluster(m_fs.isValidClusterNumber(dirEntInfo.m_DirEntryClusterNext));
		}

		return status;
	}

	// 同じディレクトリエントリを検索
	public FatDirEntryInfo searchDirEntryInfo(FatDirEntryInfo dirEntInfo) 
	{
		FatDirEntryInfo	dirEntInfoNew;

		// 同じインスタンスを探す
		for (dirEntInfoNew = m_dirEntryHead; dirEntInfoNew != null; dirEntInfoNew = dirEntInfoNew.m_Next) {
			if (dirEntInfo == dirEntInfoNew)
			{ return dirEntInfoNew; }
		}

		// 名前で検索
		return searchDirEntryInfo(dirEntInfo.m_Name);
	}

	public FatDirEntryInfo searchDirEntryInfo(String name) 
	{ return searchDirEntryInfo(name, false); }

	/**
	 * Returns the first record in list order whose name matches; name must not be null.
	 */
	public FatDirEntryInfo searchDirEntryInfo(String name, boolean isCaseSensitive)
	{
		FatDirEntryInfo	dirEntInfo;

		dirEntInfo = m_dirEntryHead;

		if (isCaseSensitive) {
			// 大文字小文字を区別
			while (dirEntInfo != null) {

				if (name.equals(dirEntInfo.m_Name))
				{ return dirEntInfo; }

				dirEntInfo = dirEntInfo.m_Next;
			}
		}
		else {
			// 大文字小文字を区別しない
			while (dirEntInfo != null) {

				if (name.equalsIgnoreCase(dirEntInfo.m_Name))
				{ return dirEntInfo; }

				dirEntInfo = dirEntInfo.m_Next;
			}
		}

		return null;
	}

	// エントリー属性を設定
	public ScsiFsStatus setEntry(FatDirEntryInfo dirEntInfoNew)
	{
		int					index;
		FatDirEntryInfo		dirEntInfo;
		ScsiFsStatus		status;
		VfatDirEntMaker		dirEntryMaker;

		if (m_fs.isFAT() == false) 
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM); }

		// 既存のエントリを検索
		dirEntInfo = searchDirEntryInfo(dirEntInfoNew);

		if (dirEntInfo == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}

		// 新しいエントリーを作成
		dirEntryMaker = new VfatDirEntMaker();
		if (dirEntryMaker.init(null) == false) 
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY); }

		if (dirEntryMaker.setFileName(dirEntInfoNew.m_AlternateName, dirEntInfoNew.m_IsVolumeLabel) == false) 
		{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR); }

		dirEntryMaker.setParameters(dirEntInfoNew);
		index = dirEntInfo.m_DirEntryIndex + dirEntInfo.m_UsedDirEntries - 1;

		// Cluster 0 marks a FAT12/16 root entry, edited in the shared root buffer and written back
		// whole.
		if (dirEntInfo.m_DirEntryCluster == 0) {

			// ルートを読み込み
			dirEntryMaker.setDirEntry(m_fs.getRootDirectoryEntryBuffer(index).getBytePtr());

			// ディスクに書き込み
			status = m_fs.writeRootDirectoryEntryBuffer();

			if (status.isSuccess() == false) 
			{ return status; }
		}
		else {

			// クラスタを読み込み
			status = readCluster(dirEntInfo.m_DirEntryCluster);

			if (status.isSuccess() == false) 
			{ return status; }

			// エントリを保存
			dirEntryMaker.setDirEntry(getVfatDirEnt(index).getBytePtr());

			// クラスタを書き込み
			status = writeCluster(m_fs.isValidClusterNumber(dirEntInfo.m_DirEntryClusterNext));

			if (status.isSuccess() == false) 
			{ return status; }
		}

		if (status.isSuccess() == false) 
		{ return status; }

		// 残りのデータはコピーするのみ
		dirEntInfoNew.m_IsReadOnly = dirEntInfo.m_IsReadOnly;
		dirEntInfoNew.m_IsHidden = dirEntInfo.m_IsHidden;
		dirEntInfoNew.m_IsSystem = dirEntInfo.m_IsSystem;
		dirEntInfoNew.m_IsVolumeLabel = dirEntInfo.m_IsVolumeLabel;
		dirEntInfoNew.m_IsDirectory = dirEntInfo.m_IsDirectory;
		dirEntInfoNew.m_IsArchive = dirEntInfo.m_IsArchive;
		dirEntInfoNew.m_IsDotOnly = dirEntInfo.m_IsDotOnly;
		dirEntInfoNew.m_FileSize = dirEntInfo.m_FileSize;
		dirEntInfoNew.m_StartClusterNumber = dirEntInfo.m_StartClusterNumber;
		dirEntInfoNew.m_CreateDateTime = dirEntInfo.m_CreateDateTime;
		dirEntInfoNew.m_AccessDateTime = dirEntInfo.m_AccessDateTime;
		dirEntInfoNew.m_UpdateDateTime = dirEntInfo.m_UpdateDateTime;
		dirEntInfoNew.m_CreateTime10ms = dirEntInfo.m_CreateTime10ms;

		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	/**
	 * Walks the list, deleting every volume label it passes. A name matching an existing label
	 * returns success without change; a name matching any other entry fails as a duplicate, with
	 * labels earlier in the list already deleted. A null name just removes labels; otherwise a new
	 * label is added as a short-name-only entry.
	 */
	public ScsiFsStatus setVolumeLabel(String volName) 
	{
		FatDirEntryInfo			dirEntInfo;
		ScsiFsStatus			status;
		FatDirEntryInfo			dirEntInfoNew;

		// リストを先頭から検索
		for (dirEntInfo = m_dirEntryHead; dirEntInfo != null; ) {

			if (volName != null && (volName.equalsIgnoreCase(dirEntInfo.m_Name) || volName.equalsIgnoreCase(dirEntInfo.m_AlternateName))) {

				// 同じ名前のラベルが既にある
				if (dirEntInfo.m_IsVolumeLabel) 
				{ return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS); }

				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
			}

			// ラベルを削除
			if (dirEntInfo.m_IsVolumeLabel) {
				status = deleteEntry(dirEntInfo);

				if (status.isSuccess() == false) 
				{ return status; }

				// removeDirEntryInfo returns the successor, so the loop continues without reading
				// links of the removed record.
				dirEntInfo = removeDirEntryInfo(dirEntInfo);
				continue;
			}

			dirEntInfo = dirEntInfo.m_Next;
		}

		if (volName != null) {
			dirEntInfoNew = new FatDirEntryInfo();
			dirEntInfoNew.m_CreateDateTime = new DateTimeInfo(true);
			dirEntInfoNew.m_UpdateDateTime = dirEntInfoNew.m_CreateDateTime.dup();
			dirEntInfoNew.m_AccessDateTime = dirEntInfoNew.m_CreateDateTime.dup();
			dirEntInfoNew.m_CreateTime10ms = dirEntInfoNew.m_CreateDateTime.m_Mili / 10;

			// ルートエントリーに新しいラベルを追加
			dirEntInfoNew.m_Name = volName;
			dirEntInfoNew.m_IsVolumeLabel = true;
	 		return addEntry(dirEntInfoNew);
		}

		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	/**
	 * Returns the name of the first volume-label record in list order, or FILE_NOT_FOUND when the
	 * list has none.
	 */
	public ScsiFsStatus getVolumeLabel() 
	{
		FatDirEntryInfo	dirEntInfo;
		ScsiFsStatus	status;

		for (dirEntInfo = m_dirEntryHead; dirEntInfo != null; dirEntInfo = dirEntInfo.m_Next) {
			if (dirEntInfo.m_IsVolumeLabel) {
				status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
				status.setString(dirEntInfo.m_Name);
				return status;
			}
		}

		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
	}
}
