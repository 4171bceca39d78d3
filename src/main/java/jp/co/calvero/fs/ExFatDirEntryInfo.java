package jp.co.calvero.fs;

/**
 * The ExFatDirEntryInfo class is made up of information of the directory entry of ExFAT.
 */
public class ExFatDirEntryInfo implements Cloneable, BaseDirEntryInfo {

	/*-------------------------------------------------------------------
	| instance variables
	-------------------------------------------------------------------*/
	/* name */
	public String m_name;


	/* DOS attribute */
	/* Read Only */
	public boolean m_isReadOnly;
	/* Hidden */
	public boolean m_isHidden;
	/* System */
	public boolean m_isSystem;
	/* Volume */
	public boolean m_isVolumeLabel;
	/* Sub-Directory */
	public boolean m_isDirectory;
	/* Archive */
	public boolean m_isArchive;


	/* Time stamp */
	public DateTimeInfo m_dateTimeCreate;
	public DateTimeInfo m_dateTimeLastModified;
	public DateTimeInfo m_dateTimeLastAccessed;

	/* content status */
	public int  m_clusterFirst;
	/**
	 * Byte length. ExFatFile.open derives the cluster count from it and rejects negative values.
	 */
	public long m_fileSize;
	public boolean m_continual;

	/**
	 * The value-2 bit decides how open builds the cluster list. Set means the clusters run
	 * consecutively from m_clusterFirst; clear means they are followed through the FAT.
	 */
	public byte m_generalSecondaryFlags;

	public ExFatDirEntryInfo m_prev;
	public ExFatDirEntryInfo m_next;

	public int m_ExFatDirEntCluster;
	public int m_ExFatDirEntClusterNext;
	public int m_ExFatDirEntIndex;

	/**
	 * Cluster list shared by every open handle on this entry. It is set by the first open and
	 * cleared when m_open drops back to zero.
	 */
	public int[] m_clusNumbers;

	/**
	 * Number of ExFatFile handles currently open on this entry.
	 */
	public int	m_open;

	/*-------------------------------------------------------------------
	| public methods
	-------------------------------------------------------------------*/
	/**
	 * Clone
	 * @return	Object
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cloneable is implemented, so this is not expected; it is raised as an Error rather
			// than a checked exception.
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Duplicates the class
	 * @return ExFatDirEntryInfo
	 */
	public ExFatDirEntryInfo dup() {
		ExFatDirEntryInfo dst = (ExFatDirEntryInfo)clone();
		dst.m_name = (dst.m_name != null) ? new String(dst.m_name) : null;
		dst.m_dateTimeCreate = (dst.m_dateTimeCreate != null) ? dst.m_dateTimeCreate.dup() : null;
		dst.m_dateTimeLastModified = (dst.m_dateTimeLastModified != null) ? dst.m_dateTimeLastModified.dup() : null;
		dst.m_dateTimeLastAccessed = (dst.m_dateTimeLastAccessed != null) ? dst.m_dateTimeLastAccessed.dup() : null;

		return dst;
	}

	/**
	 * Disposes the specified class
	 */
	public void free() {
		m_name = null;
		m_dateTimeCreate = null;
		m_dateTimeLastModified = null;
		m_dateTimeLastAccessed = null;

		// Only references are cleared; flags, sizes and m_open keep their values.
		m_prev = null;
		m_next = null;

		m_clusNumbers = null;
	}
	/**
	 * Gets the name
	 * @return File name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Is it read-only?
	 * @return true if read-only　otherwise false
	 */
	public boolean isReadOnly() {
		return m_isReadOnly;
	}
	/**
	 * Is it a folder?
	 * @return　true  Folder:otherwise false
	 */
	public boolean isDirectory() {
		return m_isDirectory;
	}

	/**
	 * Is it volume label?
	 * @return　true  volume label otherwise false
	 */
	public boolean isVolumeLabel() {
		return m_isVolumeLabel;
	}

	/**
	 * Is it a hidden file?
	 * @return true　hidden file　otherwise false
	 */
	public boolean isHidden() {
		return m_isHidden;
	}
	public boolean isDotOnly() {
		// exFAT entries are never reported as dot-only; FatDirEntryInfo keeps a real flag for
		// this.
		return false;
	}

	/**
	 * Gets the date and time last changed
	 */
	public DateTimeInfo getDateTimeLastModified() {
		return m_dateTimeLastModified;
	}

	/**
	 * Gets the file size
	 * @return File size
	 */
	public long getFileSize() {
		return m_fileSize;
	}

}
