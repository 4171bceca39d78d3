package jp.co.calvero.fs;

import java.util.ArrayList;

/**
 * Wraps an NTFS index record held in a byte buffer starting at m_ofs. m_entries stays null unless
 * the record had the "INDX" magic and every entry size checked out.
 */
public class NtfsIndexHeader implements Cloneable {
	final static int NTFS_INDEX_HEADER_MAGIC_NUMBER	= 0x58444e49;	/* "INDX" */

	private NtfsFs						m_fs;			/** NTFSファイルシステム */
	private byte[]						m_base;			/** セクタバッファ	 */
	private int							m_ofs;			/** セクタバッファ内オフセット */
	private NtfsIndexEntry[]			m_entries;		/** インデックスエントリ */


	/**
	 * このオブジェクトの複製を作ります。
	 * @return 複製したオブジェクト
	 */
	@Override
	public Object clone() {
		try {
			// The copy is shallow, so it shares m_base and the m_entries array with the original.
			return super.clone();
		} catch(CloneNotSupportedException e) {
			// このクラスは Cloneable であるので発生しません
			throw new InternalError(e.toString());
		}
	}
	public NtfsIndexHeader dup() {
		return (NtfsIndexHeader)this.clone();
	}

	/**
	 * コンストラクタ
	 * @param sectorBuffer セクタバッファ
	 */
	public NtfsIndexHeader(NtfsFs fs, byte[] sectorBuffer, int ofs) {
		m_fs		= fs;
		m_base		= sectorBuffer;
		m_ofs		= ofs;
		m_entries	= null;

		interpret();
	}
	public NtfsIndexHeader(NtfsFs fs, byte[] sectorBuffer) {
		this(fs, sectorBuffer, 0);
	}
	public NtfsIndexHeader(NtfsFs fs, long lcn, int index) {
		// A null buffer makes interpret() return at once; load() then allocates and reads the
		// buffer.
		this(fs, null, 0);
		load(lcn, index);
	}

	private void interpret() {
		if(m_base == null)
			return;

		// Fixup has to run before the entries are parsed, because the sector tails hold update
		// sequence values until they are restored.
		if( getMagicNumber() == NTFS_INDEX_HEADER_MAGIC_NUMBER ){
			fixup();
			getEntries();			
		}
	}

	/**
	 * LCNからインデックスヘッダをロードする
	 * @param lcn
	 * @return
	 */
	public ScsiFsStatus load(long lcn, int index){
		m_base = new byte[m_fs.getIndexBufferSize()];
		if(m_base == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		
		// m_ofs is not reset here, so a record loaded this way is parsed from the current m_ofs.
		ScsiFsStatus result = m_fs.readIndexHeader(lcn, index, m_base);
		if(!result.isSuccess())
			return result;
		
		interpret();
		
		// インデックスが取り出せなかった場合
		if(m_entries == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	/**
	 * マジックナンバーの取得
	 * @return マジックナンバー
	 */
	public int getMagicNumber() {
		return Endian.getDwordAsLE(m_base, m_ofs+0);
	}

	/**
	 * アップデートシーケンスオフセットの取得
	 * @return アップデートシーケンスオフセット
	 */
	private int getUpdateSequenceOffset() {
		return Endian.getWordAsLE(m_base, m_ofs+4);
	}

	/**
	 * アップデートシーケンスの取得
	 * @return アップデートシーケンス
	 */
	private int getUpdateSequenceSize() {
		return Endian.getWordAsLE(m_base, m_ofs+6);
	}

	/**
	 * LSNの取得
	 * @return LSN
	 */
	public long getLSN() {
		return Endian.getQwordAsLE(m_base, m_ofs+8);
	}

	/**
	 * VCNの取得
	 * @return VCN
	 */
	public long getVCN() {
		return Endian.getQwordAsLE(m_base, m_ofs+16);
	}

	/**
	 * 先頭エントリまでのオフセットの取得
	 * @return 先頭エントリまでのオフセット
	 */
	public int getIndexEntriesOffset() {
		return Endian.getDwordAsLE(m_base, m_ofs+24);
	}

	/**
	 * 先頭エントリからのサイズの取得
	 * @return 先頭エントリからのサイズ
	 */
	public int getIndexEntriesSize() {
		return Endian.getDwordAsLE(m_base, m_ofs+28);
	}

	/**
	 * 先頭エントリからの残サイズの取得
	 * @return 先頭エントリからの残サイズ
	 */
	public int getIndexEntriesAllocatedSize() {
		return Endian.getDwordAsLE(m_base, m_ofs+32);
	}

	/**
	 * リーフノードフラグの取得
	 * @return リーフノードフラグ
	 */
	public int getLeafNodeFlag() {
		return Endian.getByteAsLE(m_base, m_ofs+36);
	}

	/**
	 * This private method is used to get 16 bit update sequence number.
	 *
	 * @return				the Update Sequence Number.
	 */
	private int getUpdateSequenceNumber() {
		return Endian.getWordAsLE(m_base, m_ofs+getUpdateSequenceOffset());
	}

	/**
	 * This private method is used to get 16bit update sequence from Index Record. Each index record has
	 * a sequence of 2-byte values called Update Sequence Array.  The value of Update Sequence Number
	 * has to be the same as the value occupying the Update Sequence Array.  If not so, there was a
	 * failure in reading the most recent index buffer.  Or the index buffer has been damaged.
	 *
	 * @param no_index	index(0-) of the sequence to get.
	 * @return				the Update Sequence value.
	 */
	private int getUpdateSequence(int no_index) {
		return Endian.getWordAsLE(m_base, m_ofs+getUpdateSequenceOffset() + (no_index+1)*2);
	}

	/**
	 * This method overwrites the last two bytes of each FILE_SIZE block with the 2-byte values in the corresponding Update
	 * Sequence Array element, if the last two bytes match the Update Sequence Number.
	 */
	private void fixup() {
		// The size counts the sequence number itself plus one array element per 512-byte sector.
		// For example, a size of 9 covers 8 sectors, a 4096-byte record.
		int seq_num = getUpdateSequenceSize() - 1;
		
		if(seq_num <= 0)
			return;

		// アップデートシーケンス配列がバッファ内に収まらない場合は処理しない
		if((long)m_ofs + getUpdateSequenceOffset() + (seq_num + 1) * 2L > m_base.length)
			return;

		final int nSectorSize = 512;
		int uo = getUpdateSequenceNumber();
		for(int i=0; i<seq_num; i++){
			// This is the last word of sector i: for i=0 it sits at m_ofs+510, and for i=1 at
			// m_ofs+1022.
			long offset = (long)m_ofs + (long)(i+1)*nSectorSize - 2;
			if(offset + 2 > m_base.length)
				break;
			// A sector is restored only when its tail matches the sequence number; a mismatched
			// sector is left as read.
			if( Endian.getWordAsLE(m_base, (int)offset) == uo ){
				Endian.setWordAsLE(m_base, (int)offset, getUpdateSequence(i));
			}
		}
	}

	/**
	 * This method creates Index Entries.  After the header, the Index Entry array follows.
	 *
	 */
	private void getEntries() {
		// インデックスエントリヘッダのサイズ
		final int entryHeaderSize = 16;
		final int limit = m_base.length;
		// The stored offset is counted from the node header at m_ofs+24 and is read as unsigned.
		// For example, 0x28 gives m_ofs+0x40.
		long ofs = (long)m_ofs + (getIndexEntriesOffset() & 0x0ffffffffL) + 24;
		if(ofs + entryHeaderSize > limit)
			return;

		NtfsIndexEntry entry = new NtfsIndexEntry(m_base, (int)ofs);
		final ArrayList<NtfsIndexEntry> entries = new ArrayList<NtfsIndexEntry>();

		// The entry marked last ends the walk and is not added to the list.
		while(!entry.isLast()){
			// Any bad size abandons the whole parse, so m_entries stays null and load() reports an
			// error.
			final long size = entry.getIndexEntrySize();
			// 不正なエントリサイズの場合はインデックスを取り出せない
			if(size <= 0 || ofs + size + entryHeaderSize > limit)
				return;
			// A copy is stored because toward() moves this same entry object on to the next entry.
			entries.add(entry.dup());
			entry.toward((int)size);
			ofs += size;
		}

		m_entries = entries.toArray(new NtfsIndexEntry[entries.size()]);
	}

	/**
	 * Accessor:  Directory Index Entries.
	 * @return	Index Entry List.
	 */
	public NtfsIndexEntry[] getNtfsIndexEntries() {
		return m_entries;
	}
}
