/*
 * A read-only view of one directory entry: its name, attribute flags, size and last-modified time.
 */
package jp.co.calvero.fs;

public interface BaseDirEntryInfo {
    String getName();
    boolean isDirectory();
    boolean isReadOnly();
    boolean isHidden();
    boolean isVolumeLabel();
    boolean isDotOnly();
    long getFileSize();
    DateTimeInfo getDateTimeLastModified();
}
