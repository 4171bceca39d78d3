/*
 * Gives a read-only listing of one NTFS directory. open reads the directory's file record, follows
 * an attribute list when one is present, parses index root entries and every index buffer named by
 * the index allocation's data runs, and appends one NtfsDirEntryInfo per accepted entry to a
 * doubly linked list. Callers then walk that list with getHead and getNext, open files from it, or
 * descend with getSubDirectory, which keeps one most recently opened child. Each create, delete or
 * move call returns an error status without touching the volume.
 */
package jp.co.calvero.fs;

public class NtfsDirectory implements BaseDirectory {
 private NtfsFs m_fs;
 private NtfsDirectory m_parent;

 /**
  * One-entry cache of the last child opened by getSubDirectory. A name that matches it
  * case-insensitively returns the same child again without rereading the disk.
  */
 private String m_prevDirName;
 private NtfsDirectory m_prevDir;

  private NtfsDirEntryInfo m_info;
 /**
  * Head and tail of the entry list; both are null when empty and addInfo keeps them consistent.
  */
 private NtfsDirEntryInfo m_head;
 private NtfsDirEntryInfo m_tail;

 public NtfsDirectory(NtfsFs fs, NtfsDirectory parent) {
  m_fs = fs;
  m_parent = parent;
 }

 public NtfsFs getFileSystem() {
  return m_fs;
 }

 public boolean isRoot() {
  return (m_parent == null);
 }

 public int getClusterSize() {
  return m_fs.getClusterSize();
 }

 /**
  * acquire and release do nothing; they only satisfy the interface.
  */
 public void acquire() {
 }

 public void release() {
 }

 public ScsiFsStatus createFile(String fileName, long fileSize, boolean isReadOnly, boolean isHidden, boolean isSystem, boolean isArchive) {
  return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
 }

 public ScsiFsStatus deleteFile(String fileName) {
  return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
 }

 public ScsiFsStatus deleteSubDirectory(String subDirName) {
  return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
 }

 public ScsiFsStatus createSubDirectory(String subDirName, boolean isReadOnly, boolean isHidden, boolean isSystem) {
  return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
 }

 public ScsiFsStatus moveEntry(String moveFromDirPath, BaseDirectory destDirectory, String moveToDirPath) {
  return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
 }
 public ScsiFsStatus moveEntry(String moveFromDirPath, BaseDirectory destDirectory, String moveToDirPath, FileAttribute fa, DateTimeInfo dti) {
   return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
}

 public NtfsDirEntryInfo getDirEntryInfo() {
  return m_info;
 }

 public NtfsDirEntryInfo getHead() {
  return m_head;
 }

 /**
  * Follows the list link of the given entry and returns null at the end or for a null argument;
  * the argument must be an NtfsDirEntryInfo.
  */
 public NtfsDirEntryInfo getNext(BaseDirEntryInfo bdei) {
  return (bdei != null) ? ((NtfsDirEntryInfo) bdei).m_next : null;
 }


 /**
  * Appends at the tail. The links are reset first, so an entry still carrying links from another
  * list cannot splice that list in.
  */
 private void addInfo(NtfsDirEntryInfo info) {
  info.m_prev = info.m_next = null;
  if (m_tail == null) {
   m_tail = info;
   m_head = m_tail;
  } else {
   m_tail.m_next = info;
   info.m_prev = m_tail;
   m_tail = info;
  }
 }

 /**
  * Saves each successor before free clears the links, which would otherwise end the walk after the
  * first entry.
  */
 private void removeAllInfo() {
  NtfsDirEntryInfo i = m_head;
  while (i != null) {
   NtfsDirEntryInfo t = i.m_next;
   i.free();
   i = t;
  }
  m_head = m_tail = null;
 }

 public void close() {
  removeAllInfo();
 }

 /**
  * Turns raw index entries into list entries, in the order given. It skips entries with any masked
  * attribute bit, DOS-namespace duplicate names and record numbers below
  * NtfsFs.NTFS_INODE_FileDir, so one file with both a long and a DOS name appears once.
  */
 private void listup(NtfsIndexEntry[] ntfsIndexEntrys) {
  for (NtfsIndexEntry ntfsIndexEntry:ntfsIndexEntrys) {
   long fileFlag = ntfsIndexEntry.getFileFlag();
   //                  FILE_ATTRIBUTE_REPARSE_POINT | FILE_ATTRIBUTE_OFFLINE   | FILE_ATTRIBUTE_TEMPORARY |FILE_ATTRIBUTE_ENCRYPTED
   if (((0x00000400L | 0x00001000L | 0x00000100L | 0x00004000L | 0x20000000L) & fileFlag) == 0) {
    // skip DOS (8.3) namespace names
    if (ntfsIndexEntry.getFileNameNamespace() != NtfsIndexEntry.NTFS_NAMESPACE_DOS) {
     if (ntfsIndexEntry.getFileReference().getFileRecordNumber() >= NtfsFs.NTFS_INODE_FileDir) {
      NtfsDirEntryInfo info = new NtfsDirEntryInfo();
      info.m_name = ntfsIndexEntry.getFileName();
      info.m_fileSize = ntfsIndexEntry.getFileRealSize();
      info.m_fileRecordNumber = ntfsIndexEntry.getFileReference().getFileRecordNumber();
      info.m_dateTimeCreate = DateTimeInfo.fromNtfsDateTime(ntfsIndexEntry.getCreateTime());
      info.m_dateTimeLastModified = DateTimeInfo.fromNtfsDateTime(ntfsIndexEntry.getLastModificationTime());
      info.m_dateTimeLastAccessed = DateTimeInfo.fromNtfsDateTime(ntfsIndexEntry.getLastAccessTime());
      if ((fileFlag & 0x00000001L) != 0) { // read-only
       info.m_isReadOnly = true;
      }
      if ((fileFlag & 0x00000002L) != 0) { // hidden
       info.m_isHidden = true;
      }
      if ((fileFlag & 0x00000004L) != 0) { // system
       info.m_isSystem = true;
      }
      if ((fileFlag & 0x00000020L) != 0) { // archive
       info.m_isArchive = true;
      }
      if ((fileFlag & 0x10000000L) != 0) { // directory
       info.m_isDirectory = true;
      }
      if ((fileFlag & 0x00000001L) != 0) { // read-only
       info.m_isReadOnly = true;
      }
      if ((fileFlag & 0x00000200L) != 0) { // sparse file
       info.m_isSparseFile = true;
      }
      if ((fileFlag & 0x00000800L) != 0) { // compressed
       info.m_isCompressed = true;
      }
      addInfo(info);
     }
    }
   }
  }
 }


/**
 * Rebuilds the list from disk: entries are appended from the index root first, then from each
 * index buffer in data-run order. A null entry yields FILE_NOT_FOUND and leaves the old list
 * intact. Every other input returns success, even when no index attribute is found.
 */
public ScsiFsStatus open(NtfsDirEntryInfo info) {
 if (info == null) {
  return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
 }
 // Frees the previous listing so that reopening does not append to stale entries.
 close();
 m_info=info;

 // The opened entry is treated as a directory from here on, even if its flags were not set.
 m_info.m_isDirectory=true;

 NtfsFileRecord mftEntry;
 mftEntry = new NtfsFileRecord(m_fs, m_info.m_fileRecordNumber);
 NtfsAttribute attrToCheck;
 // With an attribute list, the index attributes may live in other file records, so each list item
 // is resolved through its file reference before reading.
 attrToCheck = mftEntry.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_ATTRIBUTE_LIST);
 if (attrToCheck != null) {
  //MFTの中にAttribute Listがある場合
  NtfsAttributeList[] attrListList = attrToCheck.getAttributeList(this.m_fs);
  for (NtfsAttributeList attrList:attrListList) {
   if (attrList.getAttributeType() == NtfsAttribute.NTFS_ATTRIBUTE_TYPE_INDEX_ROOT) {
    NtfsFileRecord _mftEntry = new NtfsFileRecord(this.m_fs,
                                                  new NtfsFileReference(attrList.getAttributeFileReference()).getFileRecordNumber());
    NtfsAttribute _attr = _mftEntry.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_INDEX_ROOT);
    if (_attr != null) {
     NtfsIndexEntry[] ntfsIndexEntrys = _attr.getIndexRootNtfsIndexEntries(m_fs);
     if (ntfsIndexEntrys != null) {
      listup(ntfsIndexEntrys);
     }
    }
   } else if (attrList.getAttributeType() == NtfsAttribute.NTFS_ATTRIBUTE_TYPE_INDEX_ALLOCATION) {
    NtfsFileRecord _mftEntry = new NtfsFileRecord(this.m_fs,
                                                  new NtfsFileReference(attrList.getAttributeFileReference()).getFileRecordNumber());
    NtfsAttribute _attr = _mftEntry.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_INDEX_ALLOCATION);
    if (_attr != null) {
     // The same cluster walk as the branch without an attribute list below, applied to the
     // allocation found in the referenced record.
     NtfsDataRun[] dataRunList = _attr.getDataRunList();
     if (dataRunList != null) {
      for (NtfsDataRun dataRun:dataRunList) {
       int clusterSize = m_fs.getClusterSize();
       int indexBufferSize = m_fs.getIndexBufferSize();
       // Sizes that are zero or negative would make the interval division fail or the walks never
       // advance, so such runs are skipped.
       if (clusterSize <= 0 || indexBufferSize <= 0) {
        continue;
       }
       if (indexBufferSize > clusterSize) {
        long clusterNumber = dataRun.m_offset;
        int clusterNumberLengthLeft = dataRun.m_length;
        // Example: 512-byte clusters and 4096-byte buffers give an interval of 8, so a run at
        // cluster 100 with length 16 reads buffers at clusters 100 and 108. With length 12 it also
        // reads 100 and 108, because the loop stops only once the remaining count is no longer
        // positive.
        int clusterNumberIntervalOfIndexBuffer = indexBufferSize / clusterSize;
        while (clusterNumberLengthLeft > 0) {
         NtfsIndexHeader ntfsIndexHeader = new NtfsIndexHeader(this.m_fs,
                                                               clusterNumber,
                                                               0);
         NtfsIndexEntry[] ntfsIndexEntrys = ntfsIndexHeader.getNtfsIndexEntries();
         if (ntfsIndexEntrys != null) {
          listup(ntfsIndexEntrys);
         }
         clusterNumber += clusterNumberIntervalOfIndexBuffer;
         clusterNumberLengthLeft -= clusterNumberIntervalOfIndexBuffer;
        }
       } else {
        long clusterNumber = dataRun.m_offset;
        int clusterNumberLengthOfDataRun = dataRun.m_length;
        // Example: 8192-byte clusters and 4096-byte buffers give 2 buffers per cluster, so each
        // cluster of the run is read twice, with h equal to 0 and then 1, before moving to the
        // next cluster.
        int clusterNumberIntervalOfIndexBuffer = clusterSize / indexBufferSize;
        for (int clusterNumberIndex = 0; clusterNumberIndex < clusterNumberLengthOfDataRun; ++clusterNumberIndex) {
         for (int h = 0; h < clusterNumberIntervalOfIndexBuffer; ++h) {
          NtfsIndexHeader ntfsIndexHeader = new NtfsIndexHeader(this.m_fs,
                                                                clusterNumber,
                                                                h);
          NtfsIndexEntry[] ntfsIndexEntrys = ntfsIndexHeader.getNtfsIndexEntries();
          if (ntfsIndexEntrys != null) {
           listup(ntfsIndexEntrys);
          }
         }
         ++clusterNumber;
        }
       }
      }
     }
    }
   }
  }
 } else {
  //これ以降はMFTの中に全てのAttributeが含まれている場合
  attrToCheck = mftEntry.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_INDEX_ROOT);
  // Without an attribute list, both index attributes are read from the directory's own record,
  // root first.
  if (attrToCheck != null) {
   NtfsIndexEntry[] ntfsIndexEntrys = attrToCheck.getIndexRootNtfsIndexEntries(m_fs);
   if (ntfsIndexEntrys != null) {
    listup(ntfsIndexEntrys);
   }
  }
  attrToCheck = mftEntry.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_INDEX_ALLOCATION);
  if (attrToCheck != null) {
   NtfsDataRun[] dataRunList = attrToCheck.getDataRunList();
   if (dataRunList != null) {
    for (NtfsDataRun dataRun:dataRunList) {
     int clusterSize = m_fs.getClusterSize();
     int indexBufferSize = m_fs.getIndexBufferSize();
     if (clusterSize <= 0 || indexBufferSize <= 0) {
      continue;
     }
     // Same two cases as above: either one buffer spans several clusters, or one cluster holds
     // several buffers.
     if (indexBufferSize > clusterSize) {
      long clusterNumber = dataRun.m_offset;
      int clusterNumberLengthLeft = dataRun.m_length;
      int clusterNumberIntervalOfIndexBuffer = indexBufferSize / clusterSize;
      while (clusterNumberLengthLeft > 0) {
       NtfsIndexHeader ntfsIndexHeader = new NtfsIndexHeader(this.m_fs,
                                                             clusterNumber,
                                                             0);
       NtfsIndexEntry[] ntfsIndexEntrys = ntfsIndexHeader.getNtfsIndexEntries();
       if (ntfsIndexEntrys != null) {
        listup(ntfsIndexEntrys);
       }
       clusterNumber += clusterNumberIntervalOfIndexBuffer;
       clusterNumberLengthLeft -= clusterNumberIntervalOfIndexBuffer;
      }
     } else {
      long clusterNumber = dataRun.m_offset;
      int clusterNumberLengthOfDataRun = dataRun.m_length;
      int clusterNumberIntervalOfIndexBuffer = clusterSize / indexBufferSize;
      for (int clusterNumberIndex = 0; clusterNumberIndex < clusterNumberLengthOfDataRun; ++clusterNumberIndex) {
       for (int h = 0; h < clusterNumberIntervalOfIndexBuffer; ++h) {
        NtfsIndexHeader ntfsIndexHeader = new NtfsIndexHeader(this.m_fs,
                                                              clusterNumber,
                                                              h);
        NtfsIndexEntry[] ntfsIndexEntrys = ntfsIndexHeader.getNtfsIndexEntries();
        if (ntfsIndexEntrys != null) {
         listup(ntfsIndexEntrys);
        }
       }
       ++clusterNumber;
      }
     }
    }
   }
  }
 }

 return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
}


 /**
  * Accepts only an entry object that is in this listing, matched by identity, not a copy.
  * Directories and volume labels are rejected, and the status carries the opened file only on
  * success.
  */
 public ScsiFsStatus openFile(BaseDirEntryInfo info) {
  NtfsDirEntryInfo i = searchInfo((NtfsDirEntryInfo) info);
  if (i == null) {
   return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
  }
  if (i.m_isDirectory || i.m_isVolumeLabel) {
   return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
  }
  NtfsFile file = new NtfsFile();
  ScsiFsStatus status = file.open(this, i);
  status.setNtfsFile(!status.isSuccess() ? null : file);
  return status;
 }


 public ScsiFsStatus getSubDirectory(String subDirName) {
  if (subDirName == null) {
   return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
  }
  // The cache check comes before the list search, so a cached child is returned without scanning
  // the list.
  if (subDirName.equalsIgnoreCase(m_prevDirName)) {
   ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
   status.setNtfsDirectory(m_prevDir);
   return status;
  }
  return getSubDirectory(searchInfo(subDirName));
 }

 /**
  * Opens a new child directory whose parent is this one. Whatever open returns, the result is
  * stored as the one-entry cache under the entry's name, replacing the previous child.
  */
 public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info) {
  NtfsDirEntryInfo i = (NtfsDirEntryInfo) info;
  if (i == null) {
   return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
  }
  if (!i.m_isDirectory) {
   return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
  }
  if (i.m_name.equalsIgnoreCase(m_prevDirName)) {
   ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
   status.setNtfsDirectory(m_prevDir);
   return status;
  }
  NtfsDirectory dir = new NtfsDirectory(m_fs, this);
  ScsiFsStatus status = dir.open(i);
  if (!status.isSuccess()) {
   dir = null;
  }
  status.setNtfsDirectory(dir);
  m_prevDir = dir;
  m_prevDirName = i.m_name;
  return status;
 }

 /**
  * Identity search: a dup of an entry is not found, even with equal fields.
  */
 protected NtfsDirEntryInfo searchInfo(NtfsDirEntryInfo info) {
  NtfsDirEntryInfo i = m_head;
  while (i != null) {
   if (info == i) {
    break;
   }
   i = i.m_next;
  }
  return i;
 }

 /**
  * Returns the first entry whose name matches case-insensitively, or null; name must not be null.
  */
 protected NtfsDirEntryInfo searchInfo(String name) {
  NtfsDirEntryInfo i = m_head;
  while (i != null) {
   if (name.equalsIgnoreCase(i.m_name)) {
    break;
   }
   i = i.m_next;
  }
  return i;
 }

}
