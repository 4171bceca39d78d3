/*
 * A byte array paired with a movable offset, used like a C byte pointer; inc, dec, add and sub
 * change only the offset and never check it against the array bounds.
 */
package jp.co.calvero.fs;

public class BytePtr implements Cloneable {
	public byte[] m_base;
	public int	m_ofs;

	/**
	 * The copy shares m_base, so writes through either pointer are seen by both, while their
	 * offsets move independently.
	 */
	public Object clone() {		//clone for shallow copy
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			// Not reached in practice, because the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}

	public BytePtr dup() {
		return (BytePtr) clone();
	}

	public BytePtr( byte[] base)	{ m_base = base; m_ofs = 0; }
	public BytePtr( byte[] base, int ofs) { m_base = base; m_ofs = ofs; }
	public void setOffset( int ofs) { m_ofs = ofs; }

	public void	inc() { m_ofs++; }
	public void dec() { m_ofs--; }
	public void	add( int o) { m_ofs += o; }
	public void sub( int o) { m_ofs -= o; }
}
