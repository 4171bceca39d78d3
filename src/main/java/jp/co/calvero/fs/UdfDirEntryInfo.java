/*
 * Describes one UDF directory entry through public fields that other code fills. It answers the
 * BaseDirEntryInfo queries from those fields, with fixed answers for read-only and dot-only.
 * Entries can be chained through m_prev and m_next. dup makes a copy with its own name and date
 * objects. free drops every reference the entry holds.
 */
package jp.co.calvero.fs;

public class UdfDirEntryInfo
	implements Cloneable, BaseDirEntryInfo
{
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	public UdfDirEntryInfo dup() {
		// Object.clone copies the references only, so the name and the three dates are replaced by
		// copies below. The m_prev and m_next links still point to the original's neighbours.
		UdfDirEntryInfo clone = (UdfDirEntryInfo) clone();
		
		String name = clone.m_name;
		clone.m_name = (name != null) ? new String(name) : null;
		
		DateTimeInfo dt = clone.m_dateTimeCreate;
		clone.m_dateTimeCreate = (dt != null) ? dt.dup() : null;
		
		dt = clone.m_dateTimeLastModified;
		clone.m_dateTimeLastModified = (dt != null) ? dt.dup() : null; 
		
		dt = clone.m_dateTimeLastAccessed;
		clone.m_dateTimeLastAccessed = (dt != null) ? dt.dup() : null;
		
		return clone;
	}

	/**
	 * Only this entry's own links are cleared; neighbours that point to it are not changed.
	 */
	public void free()
	{
		m_name = null;
		m_dateTimeCreate = null;
		m_dateTimeLastModified = null;
		m_dateTimeLastAccessed = null;
		
		m_prev = null;
		m_next = null;
	}

	public String getName()
	{
		return m_name;
	}
	
	public boolean isDirectory()
	{
		return m_isDirectory;
	}
	
	public boolean isVolumeLabel()
	{
		return m_isVolumeLabel;
	}
	
	public boolean isHidden()
	{
		return m_isHidden;
	}
	
	public DateTimeInfo getDateTimeLastModified()
	{
		return m_dateTimeLastModified;
	}
	
	public long getFileSize()
	{
		return m_fileSize;
	}
	
	/**
	 * Entries are never reported as dot entries and are always reported read-only.
	 */
	public boolean isDotOnly() {
		return false;
	}
	
	public boolean isReadOnly() {
		return true;
	}

	public String m_name;

	public int m_FileCharacteristics;

	public int m_ExtLength;
	public long m_ExtLocation;
	public int m_ExtPartRefNumber;

	public boolean m_isDirectory;
	public boolean m_isVolumeLabel;
	public boolean m_isArchive;
	public boolean m_isSystem;
	public boolean m_isReadOnly;
	public boolean m_isHidden;

	public long m_fileSize;
	
	public DateTimeInfo m_dateTimeCreate;
	public DateTimeInfo m_dateTimeLastModified;
	public DateTimeInfo m_dateTimeLastAccessed;
	
	public int m_open;

	/**
	 * Links to neighbouring entries; both are null after free.
	 */
	public UdfDirEntryInfo m_prev;
	public UdfDirEntryInfo m_next;
}
