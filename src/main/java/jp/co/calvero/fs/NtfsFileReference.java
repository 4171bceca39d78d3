/*
 * Holds a 64-bit NTFS file reference and splits it into a record number in the low 48 bits and a
 * sequence number in the high 16 bits; the two-argument constructor builds a reference from those
 * two parts.
 */
package jp.co.calvero.fs;

//
// NtfsFileReference クラス
//
public class NtfsFileReference implements Cloneable
{
	//---------------------------------------------------------------------------------------
	// プライベート変数
	//---------------------------------------------------------------------------------------
	private long				m_val;

	//---------------------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------------------
	public NtfsFileReference(long ref)	{ m_val = ref; }
	public NtfsFileReference(long fileLowNum, int fileHighNum)
	{
		m_val	= fileLowNum;
		// Example: record 5 with sequence 2 gives 0x0002000000000005.
		m_val	|= (long )((long )fileHighNum << 48);
	}

	//---------------------------------------------------------------------------------------
	// Cloneable IF
	//---------------------------------------------------------------------------------------
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
	public NtfsFileReference dup()			{ return (NtfsFileReference )this.clone(); }

	//---------------------------------------------------------------------------------------
	// プロパティ
	//---------------------------------------------------------------------------------------
	/**
	 * ファイルレコード番号を取得
	 */
	public long getFileRecordNumber()
	{
		// Keeps the low 48 bits; for 0x0002000000000005 this gives 5.
		return 0xffffffffffffL & (m_val >> 0);
	}
	/**
	 * ファイルシーケンス番号を取得
	 */
	public int getFileSequenceNumber()
	{
		// The shift brings the top 16 bits down and the mask drops the sign extension; for the
		// same value this gives 2.
		return (int )0xffffL & (int )(m_val >> 48);
	}
}
