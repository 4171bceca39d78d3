/*
 * One allocation extent: a partition reference number, a location, a start offset and a length.
 * dup uses Object.clone, and since every field is primitive the copy shares nothing.
 */
package jp.co.calvero.fs;

public class UdfAllocDesc implements Cloneable
{
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this exception is not expected.
			throw new InternalError(e.toString());
		}
	}
	
	public UdfAllocDesc dup() {
		return (UdfAllocDesc) clone();	
	}

	public int m_PartRefNum;
	public long m_Location;
	public int m_StartOffset;
	public int m_Length;
	
	public UdfAllocDesc(
		int PartRefNum,
		long Location,
		int StartOffset,
		int Length)
	{
		m_PartRefNum = PartRefNum;
		m_Location = Location;
		m_StartOffset = StartOffset;
		m_Length = Length;
	}
}
