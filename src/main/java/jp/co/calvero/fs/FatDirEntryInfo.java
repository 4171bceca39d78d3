package jp.co.calvero.fs;

/**
 * The FatDirEntryInfo class is made up of information of directory entry of FAT(FAT12/16/32).
 */
public class FatDirEntryInfo implements Cloneable, BaseDirEntryInfo {

	/*-------------------------------------------------------------------
	| instance variables
	-------------------------------------------------------------------*/
	/* Name */
	public String m_Name;

	/* Alternate name */
	public String m_AlternateName;

	/* DOS attribute */
	public int m_UsedDirEntries;				/* Number of directory entries used　INFO only */
	/* Read-Only */
	public boolean m_IsReadOnly;
	/* Archive */
	public boolean m_IsArchive;

	/* Dot/Double dot only */
	public boolean m_IsDotOnly;

	/* Sub-directory */
	public boolean m_IsDirectory;

	/* Hidden */
	public boolean m_IsHidden;

	/* Volume */
	public boolean m_IsVolumeLabel;

	/* System */
	public boolean m_IsSystem;

	/* Content existence */
	public int  m_StartClusterNumber;
	public long m_FileSize;

	public boolean m_continual;

	/* Time stamp */
	public DateTimeInfo m_CreateDateTime;
	/**
	 * Kept apart from m_CreateDateTime; as an int it is carried over by the clone in dup.
	 */
	public int m_CreateTime10ms;
	public DateTimeInfo m_AccessDateTime;
	public DateTimeInfo m_UpdateDateTime;

	/* Pointer to the previous structure of the doubly-linked list */
	public FatDirEntryInfo m_Prev;

	/* Pointer to the next structure of the doubly-linked list */
	public FatDirEntryInfo m_Next;

	/* Directory entry cluster */
	public int m_DirEntryCluster;
	public int m_DirEntryClusterNext;	/* INFO only */

	/* Directory entry index */
	public int m_DirEntryIndex;

	/*
	| For the library
	*/
	public int m_open;

	/**
	 * Not replaced by dup, so a duplicate refers to the same array.
	 */
	public int[] m_clusNumbers;

	/*-------------------------------------------------------------------
	| public methods
	-------------------------------------------------------------------*/

	/**
	 * clone
	 * @return　object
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
	 * Duplicates the table
	 */
	public FatDirEntryInfo dup() {
		// Shallow copy first. The names and three timestamps are replaced below, while m_Prev,
		// m_Next and m_clusNumbers keep pointing at the original's objects, so a duplicate has to
		// be relinked before it goes into a list.
		FatDirEntryInfo dst = (FatDirEntryInfo)clone();

		dst.m_Name = (dst.m_Name != null) ? new String(dst.m_Name) : null;
		dst.m_AlternateName = (dst.m_AlternateName != null) ? new String(dst.m_AlternateName) : null;

		dst.m_CreateDateTime = (dst.m_CreateDateTime != null) ? dst.m_CreateDateTime.dup() : null;
		dst.m_AccessDateTime = (dst.m_AccessDateTime != null) ? dst.m_AccessDateTime.dup() : null;
		dst.m_UpdateDateTime = (dst.m_UpdateDateTime != null) ? dst.m_UpdateDateTime.dup() : null;

		return dst;
	}

	/*-------------------------------------------------------------------
	| accessor methods
	-------------------------------------------------------------------*/

	/**
	 * Gets the name
	 */
	public String getName() {
		return m_Name;
	}


	/**
	 * Is it read-only?
	 * @return true if read-only otherwise false
	 */
	public boolean isReadOnly() {
		return m_IsReadOnly;
	}

	/**
	 * Is it a folder?
	 * @return　true  Folder:otherwise false
	 */
	public boolean isDirectory() {
		return m_IsDirectory;
	}

	/**
	 * Is it volume label?
	 */
	public boolean isVolumeLabel() {
		return m_IsVolumeLabel;
	}

	/**
	 * Is it a hidden file?
	 * @return true　hidden file　otherwise false
	 */
	public boolean isHidden() {
		return m_IsHidden;
	}
	public boolean isDotOnly() {
		return m_IsDotOnly;
	}
	/**
	 * Gets the date and time last changed
	 */
	public DateTimeInfo getDateTimeLastModified() {
		// The update timestamp serves as the last-modified time required by BaseDirEntryInfo.
		return m_UpdateDateTime;
	}
	/**
	 * Gets the file size
	 */
	public long getFileSize() {
		return m_FileSize;
	}

}
