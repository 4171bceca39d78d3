/*
 * Wraps one NTFS file record that sits in a byte array at an offset. When constructed with bytes
 * or after a load, it checks the magic number, restores each sector's last two bytes from the
 * update sequence array, and collects the attributes in order for lookup by type. Loading by
 * number allocates a record-sized buffer and fills it through the file system. Header fields are
 * read as little-endian values at fixed offsets from m_ofs.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;

//
// NtfsFileRecord クラス
//
public class NtfsFileRecord implements Cloneable
{
	static final int		NTFS_FILE_RECORD_MAGIC_NUMBER		= 0x454c4946;
	static final int		NTFS_FILE_RECORD_FLAGS_INUSE		= 0x0001;
	static final int		NTFS_FILE_RECORD_FLAGS_DIRECTORY	= 0x0002;

	//---------------------------------------------------------------------------------------
	// プライベート変数
	//---------------------------------------------------------------------------------------
	private NtfsFs			m_fs;
	/**
	 * Record bytes, which fixup rewrites in place, so an array passed in by the caller is
	 * modified.
	 */
	private byte[]			m_base;
	private int				m_ofs;
	/**
	 * Attributes in record order, or null when there is no buffer, the magic number does not
	 * match, or no record has been parsed.
	 */
	private NtfsAttribute[]	m_attrs;

	//---------------------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------------------
	public NtfsFileRecord(NtfsFs fs, byte[] base, int ofs)
	{
		m_fs	= fs;
		m_base	= base;
		m_ofs	= ofs;
		m_attrs	= null;
		// Parsing happens at once; with a null base it does nothing and m_attrs stays null.
		interpret();
	}
	public NtfsFileRecord(NtfsFs fs, byte[] base)
	{
		this(fs, base, 0);
	}
	public NtfsFileRecord(NtfsFs fs, long number)
	{
		this(fs, null, 0);
		// The load status is discarded; a failed load leaves m_attrs null, which callers see as a
		// record with no attributes.
		load(number);
	}
	public NtfsFileRecord(NtfsFs fs)	{ this(fs, null, 0); }

	//---------------------------------------------------------------------------------------
	// Cloneable IF
	//---------------------------------------------------------------------------------------
	@Override
	public Object clone()
	{
		try
		{
			// Object.clone makes a shallow copy, so the clone shares m_base and m_attrs with this
			// record.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
	public NtfsFileRecord dup()			{ return (NtfsFileRecord )this.clone(); }

	//---------------------------------------------------------------------------------------
	/**
	 * 該当ファイルレコードとして, 正しいかどうか判断します（＝最初のMAGIC NUMBERのチェック）
	 */
	//---------------------------------------------------------------------------------------
	private void interpret()
	{
		// When the magic number does not match, the buffer is left unchanged and m_attrs keeps its
		// current value.
		if(m_base != null && getMagicNumber() == NTFS_FILE_RECORD_MAGIC_NUMBER)
		{
			// fixup must run before the attributes are parsed, because an attribute may span a
			// sector end whose last two bytes still hold the update sequence number.
			fixup();
			getAttributes();
		}
	}

	//---------------------------------------------------------------------------------------
	/**
	 * ファイルレコードを読み込みます
	 */
	//---------------------------------------------------------------------------------------
	public ScsiFsStatus load(long number)
	{
		// Each load gets a fresh buffer, so attribute views from an earlier load keep pointing at
		// the old bytes.
		m_base	= new byte[ m_fs.getFileRecordSize() ];
		if(m_base == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		// Cleared so that getAttributes rebuilds the list for the new record.
		m_attrs	= null;

		ScsiFsStatus status = m_fs.readFileRecord(number, m_base);
		if(!status.isSuccess())
			return status;

		interpret();
		// A successful read whose bytes fail the magic check is reported as a generic ERROR.
		return (m_attrs == null ? new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR) : status);
	}

	//---------------------------------------------------------------------------------------
	/**
	 * 属性（＝is this an NtfsFileRecord？）[0x00]
	 * @return "FILE"
	 */
	//---------------------------------------------------------------------------------------
	private int getMagicNumber()		{ return Endian.getDwordAsLE(m_base, m_ofs + 0x00); }

	//---------------------------------------------------------------------------------------
	/**
	 * Update Sequenceフィールドのオフセット[0x04]
	 * @return Update Sequenceフィールドのオフセット
	 */
	//---------------------------------------------------------------------------------------
	private int getUpdateSequenceOffset()	{ return Endian.getWordAsLE(m_base, m_ofs + 0x04); }

	//---------------------------------------------------------------------------------------
	/**
	 * Update Sequenceフィールドのサイズ[0x06]
	 * @return Update Sequenceフィールドのサイズ, ワードサイズ/セクタサイズ+1
	 */
	//---------------------------------------------------------------------------------------
	private int getUpdateSequenceSize()		{ return Endian.getWordAsLE(m_base, m_ofs + 0x06); }

	//---------------------------------------------------------------------------------------
	/**
	 * $LogFileシーケンス番号[0x08]
	 * @return LSN
	 */
	//---------------------------------------------------------------------------------------
	public long getLSN()					{ return Endian.getQwordAsLE(m_base, m_ofs + 0x08); }

	//---------------------------------------------------------------------------------------
	/**
	 * このファイルレコードを管理するマスタファイルテーブルのシーケンス数[0x10]
	 * @return シーケンス数, 同じファイルレコードが何回MFTから削除/読み込みされたか数える.
	 */
	//---------------------------------------------------------------------------------------
	public int getSequenceNumber()			{ return Endian.getWordAsLE(m_base, m_ofs + 0x10); }

	//---------------------------------------------------------------------------------------
	/**
	 * ハードリンクカウント[0x12]
	 * @return ハードリンクカウント
	 */
	//---------------------------------------------------------------------------------------
	public int getHardLinkCount()			{ return Endian.getWordAsLE(m_base, m_ofs + 0x12); }

	//---------------------------------------------------------------------------------------
	/**
	 * 最初の属性へのオフセット[0x14]
	 * @return 最初の属性へのオフセット([u16])
	 */
	//---------------------------------------------------------------------------------------
	private int getFirstAttributeOffset()	{ return Endian.getWordAsLE(m_base, m_ofs + 0x14); }

	//---------------------------------------------------------------------------------------
	/**
	 * ファイルレコードフラグ[0x16]
	 * @return ファイルレコードフラグ
	 */
	//---------------------------------------------------------------------------------------
	public int getFileRecordFlags()			{ return Endian.getWordAsLE(m_base, m_ofs + 0x16); }

	//---------------------------------------------------------------------------------------
	/**
	 * 実サイズ[0x18]
	 * @return 実サイズ, $MFT内のファイルレコードが使用しているバイト数
	 */
	//---------------------------------------------------------------------------------------
	public int getFileRecordRealSize()		{ return Endian.getDwordAsLE(m_base, m_ofs + 0x18); }

	//---------------------------------------------------------------------------------------
	/**
	 * 割り当てサイズ[0x1c]
	 * @return 割り当てサイズ, $MFTがファイルレコード用に割り当てたバイト数
	 */
	//---------------------------------------------------------------------------------------
	public int getFileRecordAllocatedSize()	{ return Endian.getDwordAsLE(m_base, m_ofs + 0x1c); }

	//---------------------------------------------------------------------------------------
	/**
	 * 基本ファイルレコード[0x20]
	 * @return 基本ファイルレコード, 子ファイルレコードのみ
	 */
	//---------------------------------------------------------------------------------------
	public long getBasicFileRecordFileReference()	{ return Endian.getQwordAsLE(m_base, m_ofs + 0x20); }

	//---------------------------------------------------------------------------------------
	/**
	 * 次の属性 ID[0x28]
	 * @return 次の属性 ID, インスタンスタグ
	 */
	//---------------------------------------------------------------------------------------
	public int getNextAttributeId()			{ return Endian.getWordAsLE(m_base, m_ofs + 0x28); }

	//---------------------------------------------------------------------------------------
	/**
	 * アップデートシーケンス番号を取得します
	 */
	//---------------------------------------------------------------------------------------
	private int getUpdateSequenceNumber()
	{
		// The first word of the update sequence array is the value expected at the end of every
		// sector.
		return Endian.getWordAsLE(m_base, m_ofs + getUpdateSequenceOffset());
	}

	//---------------------------------------------------------------------------------------
	/**
	 * アップデートシーケンスを取得します
	 */
	//---------------------------------------------------------------------------------------
	private int getUpdateSequence(int n)
	{
		// Entry n + 1 of the array holds the original last two bytes of sector n; for example, n 0
		// reads the word 2 bytes after the start of the array.
		return Endian.getWordAsLE(m_base, m_ofs + getUpdateSequenceOffset() + (1 + n) * 2);
	}

	//----------------------------------------------------------------------------------------
	/**
	 * fixup array.
	 * ファイルレコードの各セクタ(512バイト)の末尾2バイトには, 破損有無の検査のため
	 * アップデートシーケンス番号が入っている. これをオリジナル値に戻す.
	 */
	//----------------------------------------------------------------------------------------
	private void fixup()
	{
		// The size includes the number word itself, so a size of 3 means two sectors to repair.
		// Each sector end at (i + 1) * 512 - 2 is restored only when it matches the number; any
		// other value is left as it is.
		int		count = getUpdateSequenceSize() - 1;
		if(count > 0)
		{
			int updateNo = getUpdateSequenceNumber();
			int i;
			for(i=0;i < count;i++)
			{
				if(Endian.getWordAsLE(m_base, m_ofs + (i+1) * 0x200 - 2) == updateNo)
				{
					Endian.setWordAsLE(m_base, m_ofs + (i+1) * 0x200 - 2, getUpdateSequence(i));
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------
	/**
	 * 属性ポインタの配列を取得します. これがないとファイルレコード構造が使い物にならない.
	 */
	//---------------------------------------------------------------------------------------
	private void getAttributes()
	{
		if(m_attrs == null)
		{
			// Walks from the first attribute offset by each attribute's total length until an end
			// marker type is found. Each attribute is duplicated before the walker moves on,
			// because the walker object itself advances.
			NtfsAttribute	attr	= new NtfsAttribute(m_base, m_ofs + getFirstAttributeOffset());
			ArrayList<NtfsAttribute>	saveAttr = new ArrayList<NtfsAttribute>();

			while(attr.getAttributeType() != NtfsAttribute.NTFS_ATTRIBUTE_TYPE_END_MARKER)	// 属性の終端
			{
				saveAttr.add(attr.dup());
				attr.toward(attr.getTotalLength());
			}

			m_attrs	= saveAttr.toArray( new NtfsAttribute[saveAttr.size()] );
		}
	}

	//---------------------------------------------------------------------------------------
	/**
	 * 属性情報を返す.
	 * @return 属性情報
	 */
	//---------------------------------------------------------------------------------------
	public NtfsAttribute[]	getNtfsAttributes()			{ return m_attrs; }

	//---------------------------------------------------------------------------------------
	/**
	 * 指定した属性情報を返す.
	 * @param[in] type 属性タイプ.
	 * @return 指定した属性情報, なければnull.
	 */
	//---------------------------------------------------------------------------------------
	public NtfsAttribute	getSpecificAttribute(int type)
	{
		// Returns the first attribute of the given type in record order. It returns null when none
		// match or the record was never parsed.
		if(m_attrs != null)
		{
			for(int i=0;i < m_attrs.length;i++)
			{
				if(m_attrs[i].getAttributeType() == type)
					return m_attrs[i];
			}
		}
		return null;
	}
}
