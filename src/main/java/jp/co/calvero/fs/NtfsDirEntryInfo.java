/*
 * Holds one directory entry read from an NTFS index, with its name, record number, size, three
 * timestamps and attribute flags, and links to its neighbours in a directory's entry list.
 * NtfsDirectory creates these entries, chains them through m_next and m_prev, and clears them with
 * free when the list is dropped. dup gives a copy that does not share the name or timestamp
 * objects.
 */
package jp.co.calvero.fs;

public class NtfsDirEntryInfo implements Cloneable, BaseDirEntryInfo {
 //実態はNtfsIndexEntry
 public long m_fileRecordNumber;
 public String m_name;
 public DateTimeInfo m_dateTimeCreate;//作成日時
 public DateTimeInfo m_dateTimeLastModified;//最終更新日時
 public DateTimeInfo m_dateTimeLastAccessed;//最終アクセス日時
 public long m_fileSize;
 public boolean m_isArchive;
 public boolean m_isDirectory;
 public boolean m_isReadOnly;
 public boolean m_isHidden;
 public boolean m_isSystem;
 public boolean m_isSparseFile;
 public boolean m_isCompressed;
 public NtfsDataRun[] m_dataRuns;
 public boolean m_isVolumeLabel;

 public int m_open;

 /**
  * Set and cleared by the owning directory's list code; a fresh entry has both null until it is
  * appended.
  */
 public NtfsDirEntryInfo m_next, m_prev;

 public Object clone() {
  try {
   return super.clone();
  } catch (CloneNotSupportedException e) {
   throw new InternalError(e.toString());
  }
 }

 /**
  * clone copies fields shallowly, so dup replaces the name and the three timestamps with copies;
  * m_dataRuns and the m_next and m_prev links still point at the original's objects.
  */
 public NtfsDirEntryInfo dup() {
  NtfsDirEntryInfo ntfsdei = (NtfsDirEntryInfo) clone();
  ntfsdei.m_name = (m_name != null) ? new String(m_name) : null;

  ntfsdei.m_dateTimeCreate = (m_dateTimeCreate != null) ? m_dateTimeCreate.dup() : null;
  ntfsdei.m_dateTimeLastModified = (m_dateTimeLastModified != null) ? m_dateTimeLastModified.dup() : null;
  ntfsdei.m_dateTimeLastAccessed = (m_dateTimeLastAccessed != null) ? m_dateTimeLastAccessed.dup() : null;

  return ntfsdei;
 }

 public void free() {
  m_name = null;
  m_dateTimeCreate = null;
  m_dateTimeLastModified = null;
  m_dateTimeLastAccessed = null;
  m_prev = null;
  m_next = null;
 }

 public String getName() {
  return m_name;
 }

 public boolean isDirectory() {
  return m_isDirectory;
 }

 /**
  * Every entry reports read-only here whatever m_isReadOnly holds, matching a directory whose
  * write operations all return error statuses.
  */
 public boolean isReadOnly() {
  return true;
 }

 public boolean isVolumeLabel() {
  return m_isVolumeLabel;
 }

 public boolean isHidden() {
  return m_isHidden;
 }

 public DateTimeInfo getDateTimeLastModified() {
  return m_dateTimeLastModified;
 }

 public long getFileSize() {
  return m_fileSize;
 }

 public boolean isDotOnly() {
  return false;
 }
}
