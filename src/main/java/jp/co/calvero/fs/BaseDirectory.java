/*
 * Directory operations of a file system: walking entries, opening or creating subdirectories and
 * files, deleting them, and moving entries to another directory. Results come back as ScsiFsStatus
 * values rather than exceptions. acquire and release bracket access to a directory, and acquire
 * may block and can be interrupted.
 */
package jp.co.calvero.fs;

public interface BaseDirectory {
    void acquire() throws InterruptedException;
    void release();
    ScsiFsStatus getSubDirectory( BaseDirEntryInfo DirEntryInfo);		// DirEntryInfo must be directory
    ScsiFsStatus getSubDirectory( String name);
    ScsiFsStatus createSubDirectory( String name, boolean isReadOnly, boolean isHidden, boolean isSystem);
    ScsiFsStatus deleteSubDirectory( String name);
    /**
     * Entries are walked by starting at getHead and passing the previous entry to getNext.
     */
    BaseDirEntryInfo getHead();
    BaseDirEntryInfo getNext( BaseDirEntryInfo DirEntry);
    BaseDirEntryInfo getDirEntryInfo();
    ScsiFsStatus openFile( BaseDirEntryInfo DirEntryInfo);
    ScsiFsStatus createFile( String name, long fileSize, boolean isReadOnly, boolean isHidden, boolean isSystem, boolean isArchive);
    ScsiFsStatus deleteFile( String name);
    ScsiFsStatus moveEntry( String name, BaseDirectory destination, String newname);
    ScsiFsStatus moveEntry( String name, BaseDirectory destination, String newname, FileAttribute newAttr, DateTimeInfo newDateTime);
}
