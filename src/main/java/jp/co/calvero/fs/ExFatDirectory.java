/*
 * Models one exFAT directory: it reads the directory's entry sets from disk into a doubly linked
 * list of entry-info objects, and keeps a working buffer two clusters long that holds the current
 * directory cluster and the one after it, so an entry set that crosses a cluster boundary can be
 * read and rewritten in one place. readCluster fills that buffer, drawing first on a per-directory
 * cache of cluster copies and successor links and only then on the file system; writeCluster
 * writes it back to both the cache and the disk. open (or create for a new directory) must run
 * before anything else, since it allocates the buffer and loads the entries. createFile,
 * deleteFile, createSubDirectory and deleteSubDirectory each hold a one-permit semaphore while
 * they change the entries on disk through addEntry or deleteEntry and then update the in-memory
 * list.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class ExFatDirectory implements BaseDirectory
{
	private ExFatFs m_fs;
	/**
	 * Copies of directory clusters already read, each with its successor cluster number; looked up
	 * linearly by cluster number.
	 */
	ArrayList<DirectoryClusterCache> m_clusList;
	/**
	 * Directory that holds this directory's own entry set; expandOwnFileSize rewrites the size
	 * stored there.
	 */
	private ExFatDirectory m_parent;
	/**
	 * Last subdirectory returned by getSubDirectory(info), with its name on the next line; it is
	 * handed back again when the same name is asked for (ignoring case), and dropped when that
	 * subdirectory is deleted or moved away.
	 */
	private ExFatDirectory m_prevDir;
	private String m_prevDirName;
	/**
	 * Entry info describing this directory itself: first cluster, size, flags and where its entry
	 * set lies in the parent.
	 */
	private ExFatDirEntryInfo m_info;
	private boolean m_isRoot;
	private int m_clusterFirst;
	/**
	 * Cluster numbers held in the first and second halves of m_buffer; 0 marks a half that holds
	 * no cluster.
	 */
	private int m_clusterCurrent;
	private int m_clusterNext;
	private ExFatDirEntryInfo m_head;
	private ExFatDirEntryInfo m_tail;
	/**
	 * Two clusters long: bytes [0, size) hold the current cluster and [size, 2*size) the next one;
	 * with 4096-byte clusters that is 8192 bytes, and the next half starts at offset 4096.
	 */
	private byte[] m_buffer;
	/**
	 * One permit, so only one mutating call runs at a time; acquire and release are public so
	 * callers can hold it across several calls.
	 */
	private Semaphore m_semaphore;

	@Override
	public void acquire() throws InterruptedException
	{
		m_semaphore.acquire();
	}

	@Override
	public void release()
	{
		m_semaphore.release();
	}

	/**
	 * Returns the first cache entry for the cluster, or null when that cluster has not been read
	 * through readCluster yet.
	 */
	private DirectoryClusterCache getDirectoryClusterCache(int clusterNumber)
	{
		Iterator<DirectoryClusterCache> it = m_clusList.iterator();
		while(it.hasNext())
		{
			DirectoryClusterCache cache=it.next();
			if(cache.m_clusterNumber ==clusterNumber)
				return cache;
		}
		return null;
	}
	/**
	 * The cache entry copies length bytes from ptr, so later edits to m_buffer reach the cache
	 * only when writeCluster copies them in; both callers add only after a lookup for that cluster
	 * has missed.
	 */
	private void addDirectoryClusterCache(int clusterNumber,int nextClusterNumber,BytePtr ptr,int length)
	{
		DirectoryClusterCache cache=new DirectoryClusterCache(clusterNumber,nextClusterNumber ,ptr,length );
		m_clusList.add( cache);
	}
	/**
	 * The buffer is not allocated here; open or create must be called before any cluster or entry
	 * access.
	 */
	public ExFatDirectory(ExFatFs fs, ExFatDirectory parent)
	{
		m_fs = fs;
		m_parent = parent;
		m_clusList =new ArrayList<DirectoryClusterCache>();
		m_semaphore = new Semaphore(1);
	}

	public ExFatFs getFileSystem()
	{
		return m_fs;
	}

	public void setIsRoot(boolean isRoot)
	{
		m_isRoot = isRoot;
	}

	public boolean getIsRoot()
	{
		return m_isRoot;
	}

	public int getClusterCurrent()
	{
		return m_clusterCurrent;
	}

	public int getClusterNext()
	{
		return m_clusterNext;
	}

	public int getClusterSize()
	{
		return m_fs.getClusterSize();
	}

	public byte[] getBuffer()
	{
		return m_buffer;
	}

	public BytePtr getBufferPtr()
	{
		return new BytePtr(m_buffer, 0);
	}

	/**
	 * Points at the second half of m_buffer, one cluster size in.
	 */
	public BytePtr getBufferPtrNext()
	{
		return new BytePtr(m_buffer, this.getClusterSize());
	}

	public ExFatDirEnt getExFatDirEnt()
	{
		return new ExFatDirEnt(m_buffer, 0);
	}

	public ExFatDirEnt getExFatDirEnt(int index)
	{
		return new ExFatDirEnt(m_buffer, index);
	}

	@Override
	public ExFatDirEntryInfo getDirEntryInfo()
	{
		return m_info;
	}

	@Override
	public ExFatDirEntryInfo getHead()
	{
		return m_head;
	}

	/**
	 * Returns null for a null argument as well as at the end of the list.
	 */
	@Override
	public ExFatDirEntryInfo getNext(BaseDirEntryInfo info)
	{
		if (info != null)
		{
			return ((ExFatDirEntryInfo) info).m_next;
		}
		return null;
	}

	/**
	 * Links are cleared first so links left over from another list cannot leak into this one.
	 */
	private void addInfo(ExFatDirEntryInfo info)
	{
		info.m_prev = null;
		info.m_next = null;

		ExFatDirEntryInfo tail = m_tail;
		if (tail == null)
		{
			m_tail = m_head = info;
		}
		else
		{
			tail.m_next = info;
			info.m_prev = tail;
			m_tail = info;
		}
	}

	/**
	 * Unlinks the info, moving m_head or m_tail when it was first or last, frees it and returns
	 * its successor so a caller can keep walking.
	 */
	private ExFatDirEntryInfo removeInfo(ExFatDirEntryInfo info)
	{
		ExFatDirEntryInfo prev = info.m_prev;
		ExFatDirEntryInfo next = info.m_next;

		if (prev != null)
		{
			prev.m_next = next;
		}
		else
		{
			m_head = next;
		}
		if (next != null)
		{
			next.m_prev = prev;
		}
		else
		{
			m_tail = prev;
		}
		info.free();

		return next;
	}

	private void removeAllInfo()
	{
		ExFatDirEntryInfo info = m_head;
		// The successor is read before free() so the walk does not touch an info after it has been
		// freed.
		while (info != null)
		{
			ExFatDirEntryInfo next = info.m_next;
			info.free();
			info = next;
		}
		m_tail = m_head = null;
	}

	/**
	 * Writes a new entry set for info: it rejects any invalid name character, builds the set with
	 * ExFatDirEntMaker, asks the reader for a run of free slots as long as the set from the first
	 * cluster on, copies the set there and saves it. Only after the disk write succeeds is the
	 * info appended to the list and the file system flushed.
	 */
	private ScsiFsStatus addEntry(ExFatDirEntryInfo info)
	{
		for (int i = 0; i < info.m_name.length(); i++)
		{
			if (!ExFatDirEnt.isValidFileNameChar(info.m_name.charAt(i)))
			{
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR);
			}
		}

		ExFatDirEntMaker dirEntMaker = new ExFatDirEntMaker();
		if (!dirEntMaker.init(info.m_name))
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		}

		dirEntMaker.setFileName(info.m_name);
		dirEntMaker.setParameters(info);

		ExFatDirEntReader reader=new ExFatDirEntReader(this);
		ScsiFsStatus status = reader.init(m_clusterFirst);
		if(!status.isSuccess())
			return status;
		status =reader.searchFreeEntry(dirEntMaker.getDirEntUsed(),info );
		if (!status.isSuccess())
			return status;
		ExFatDirEnt ent =status.getExFatDirEnt();
		if(ent==null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
		dirEntMaker.setDirEntry(ent.getBytePtr());
		// The next half is saved only when the free run reported a following cluster, that is,
		// when the set spills past the end of the current cluster.
		status=reader.save(info.m_ExFatDirEntClusterNext!=0);
		if(!status.isSuccess())
			return status;
		
		addInfo(info);

		return m_fs.flush();
	}

	/**
	 * Adds one cluster to this directory's size as recorded in its parent: the parent cluster
	 * holding the entry set is read, the stream extension entry right after the file entry gets
	 * both DataLength and ValidDataLength set to the new size, and the set checksum is recomputed.
	 * For example, a size of 8192 with 4096-byte clusters becomes 12288. Root and parentless
	 * directories return success without changes.
	 */
	public ScsiFsStatus expandOwnFileSize()
	{
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);

		if (m_isRoot)
		{
			return status;
		}
		if (m_parent == null)
		{
			return status;
		}

		// Parent Directory Read
		status =m_parent.readCluster(m_info.m_ExFatDirEntCluster);
		if(!status.isSuccess())
			return status;

		ExFatDirEnt ent =new ExFatDirEnt(m_parent.getBuffer(), m_info.m_ExFatDirEntIndex);
		ExFatDirEnt stream =ent.dup();
		stream.inc();

		m_info.m_fileSize += this.getClusterSize();
		stream.setDataLength(m_info.m_fileSize);
		stream.setValidDataLength(m_info.m_fileSize);

		// SetSum Set
		ent.setSetCheckSum(ent.getEntrySetCheckSum());

		// written through the parent, so that its cluster cache holds the new size too
		status =m_parent.writeCluster(m_info.m_ExFatDirEntClusterNext!=0);
		if(!status.isSuccess())
			return status;
		return m_fs.flush();
	}

	/**
	 * Allocates a cluster after clusterNumberFrom and makes it current. The current half is zeroed
	 * because a zero entry type marks the end of a directory. The cached predecessor's successor
	 * link is pointed at the new cluster so later readCluster calls follow it without a FAT
	 * lookup.
	 */
	public ScsiFsStatus allocateCluster(int clusterNumberFrom)
	{
		ScsiFsStatus status = m_fs.allocateClusterWithWriteBack(clusterNumberFrom);
		if (status.isSuccess())
		{
			m_clusterCurrent = status.getClusterNumber();

			ByteArray.memclr(this.getBufferPtr(), getClusterSize());
			DirectoryClusterCache clus=getDirectoryClusterCache(clusterNumberFrom );
			if(clus!=null)
			{
				clus.m_nextClusterNumber =m_clusterCurrent;
			}
		}
		return status;
	}

	/**
	 * Same as allocateCluster, but the new cluster goes into the next half and becomes
	 * m_clusterNext.
	 */
	public ScsiFsStatus allocateClusterNext(int clusterNumberFrom)
	{
		ScsiFsStatus status = m_fs.allocateClusterWithWriteBack(clusterNumberFrom);
		if (status.isSuccess())
		{
			m_clusterNext = status.getClusterNumber();

			ByteArray.memclr(this.getBufferPtrNext(), getClusterSize());
			DirectoryClusterCache clus=getDirectoryClusterCache(clusterNumberFrom );
			if(clus!=null)
			{
				clus.m_nextClusterNumber =m_clusterNext;
			}
		}
		return status;
	}

	/**
	 * Loads clusterNumber into the current half and its successor into the next half. The
	 * successor comes from the cache, else from the FAT chain, else is clusterNumber + 1 when the
	 * contiguous flag (value 2) is set. If the cluster already sits in the next half, it is slid
	 * down by memcpy with no disk read. For example, with the flag set, reading 10 loads 10 and
	 * 11; reading 11 next moves 11 down and loads 12.
	 */
	public ScsiFsStatus readCluster(int clusterNumber)
	{
		int size = m_fs.getClusterSize();
		int	clusterNumberNext;
		BytePtr dataBufferCurrentPtr = this.getBufferPtr();
		BytePtr dataBufferNextPtr = this.getBufferPtrNext();

		// Check Next Cluster Number
		DirectoryClusterCache clus=getDirectoryClusterCache(clusterNumber );
		if(clus!=null)
		{
			clusterNumberNext=clus.m_nextClusterNumber ;
		}
		else
		{
			// without the contiguous-allocation flag the FAT chain is followed
			if ((m_info.m_generalSecondaryFlags & 2) == 0)
			{
				clusterNumberNext = m_fs.getNextClusterNumber(clusterNumber);
			}
			else
			{
				clusterNumberNext =clusterNumber +1;
			}
		}
		// Current Cluster Read
		if (clusterNumber != m_clusterCurrent)
		{
			if (clusterNumber == m_clusterNext)
			{
				m_clusterCurrent = m_clusterNext;
				ByteArray.memcpy(dataBufferCurrentPtr, dataBufferNextPtr, size);
			}
			else
			{
				m_clusterCurrent = clusterNumber;
				if(clus!=null)
				{
					ByteArray.memcpy(dataBufferCurrentPtr, clus.m_buffer, clus.m_buffer.length);
				}
				else
				{
					ScsiFsStatus status = m_fs.readCluster(m_clusterCurrent, dataBufferCurrentPtr);
					if (!status.isSuccess())
					{
						// On a failed read the half is zeroed and marked 0, so stale bytes are
						// never taken for this cluster.
						m_clusterCurrent = 0;
						ByteArray.memclr(dataBufferCurrentPtr, size);
						return status;
					}
					// The cache entry stores the successor found above, so later reads of this
					// cluster skip the FAT lookup.
					addDirectoryClusterCache(m_clusterCurrent, clusterNumberNext, dataBufferCurrentPtr, size);
				}
			}
		}

		// Next Cluster Read
		if (m_fs.isValidClusterNumber(clusterNumberNext))
		{
			if (clusterNumberNext != m_clusterNext)
			{
				m_clusterNext = clusterNumberNext;
				
				clus=getDirectoryClusterCache(clusterNumberNext);
				if(clus !=null)
				{
					ByteArray.memcpy(dataBufferNextPtr, clus.m_buffer, clus.m_buffer.length);
				}
				else
				{
					ScsiFsStatus status = m_fs.readCluster(m_clusterNext, dataBufferNextPtr);
					if (!status.isSuccess())
					{
						m_clusterNext = 0;
						ByteArray.memclr(dataBufferNextPtr, size);
						return status;
					}

					// The successor of the next cluster is worked out by the same flag rule, so
					// its cache entry can be chained from too.
					addDirectoryClusterCache(m_clusterNext, ((m_info.m_generalSecondaryFlags & 2) == 0)? m_fs.getNextClusterNumber(clusterNumberNext):clusterNumberNext +1,dataBufferNextPtr,size);

				}
			}
		}
		else
		{
			// No valid successor means the end of the chain: the next half is zeroed and marked
			// empty.
			m_clusterNext = 0;
			ByteArray.memclr(dataBufferNextPtr, size);
		}

		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	/**
	 * Writes the current half and, when isWriteNext is set, the next half; each half is first
	 * copied into its cache entry so cached reads see the change. A half whose cluster number is
	 * not valid (for example 0) is skipped, and the first failure returns without writing the next
	 * half.
	 */
	public ScsiFsStatus writeCluster(boolean isWriteNext)
	{
		if (m_fs.isValidClusterNumber(m_clusterCurrent))
		{
			DirectoryClusterCache clus=this.getDirectoryClusterCache(m_clusterCurrent );
			if(clus!=null)
			{
				ByteArray.memcpy(clus.m_buffer, this.getBufferPtr(), clus.m_buffer.length);
			}
			
			ScsiFsStatus status = m_fs.writeCluster(m_clusterCurrent, this.getBufferPtr());
			if (!status.isSuccess())
			{
				return status;
			}
		}

		if (isWriteNext && m_fs.isValidClusterNumber(m_clusterNext))
		{
			DirectoryClusterCache clus=this.getDirectoryClusterCache(m_clusterNext );
			if(clus!=null)
			{
				ByteArray.memcpy(clus.m_buffer, this.getBufferPtrNext(), clus.m_buffer.length);
			}
			
			ScsiFsStatus status = m_fs.writeCluster(m_clusterNext, this.getBufferPtrNext());
			if (!status.isSuccess())
			{
				return status;
			}
		}

		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	/**
	 * Scans the directory from its first cluster and appends one info per valid file entry set and
	 * per volume label. An entry type of 0 ends the scan, and types without the in-use bit 0x80
	 * are skipped when no set is open. A file entry (0x85) opens a set; the set is checked only
	 * once its last secondary entry is reached, so a set across a cluster boundary is seen whole.
	 */
	public ScsiFsStatus readDirectoryEntryEXFAT()
	{
		ExFatDirEntReader reader=new ExFatDirEntReader(this);
		ScsiFsStatus status = reader.init(m_clusterFirst);
		if(!status.isSuccess())
			return status;
		ExFatDirEnt ent =reader.getExFatDirEnt(status);
		int secondaryCount=0;
		int secondaryCountRest=0;
		int clusterDirEnt =0;
		int clusterDirEntNext =0;
		int index=0;
		while (ent != null)
		{
			int type = ent.getEntryType() & 0xFF;
			// end of directory
			if (type == 0)
			{
				break;
			}

			if (secondaryCountRest <= 0)
			{
				// entry in use
				if ((type & 0x80) != 0)
				{
					// file entry
					if (type == 0x85)
					{
						int count = ent.getSecondaryCount() & 0xFF;
						// a file entry set holds one stream extension entry and 1 to 17 file name entries
						if (count >= 2 && count <= 18)
						{
							secondaryCount = count;
							secondaryCountRest = secondaryCount;

							// The set's location is remembered here, at its file entry, because
							// the scan has moved on by the time the set is complete.
							clusterDirEnt =reader.getCluster();
							clusterDirEntNext = reader.getClusterNext();
							index = ent.getIndex();
						}
					}

					// volume label entry
					else if (type == 0x83)
					{
						// A label is kept only when its length is at most 11 and its data length
						// is 0.
						int length = ent.getVolumeLabelLength() & 0xFF;
						if ((length <= 11)&& (ent.getDataLength() == 0L))
						{
							char[] name=new char[11];
							for(int i=0;i<length ;++i)
								name[i]=ent.getFileName(i);
							ExFatDirEntryInfo info = new ExFatDirEntryInfo();
							info.m_name =new String(name,0,length);
							info.m_isVolumeLabel=true;

							this.addInfo(info);
						}
					}
				}
			}
			else
			{
				// Every entry inside an open set counts down, whatever its type; at 0,
				// sub(secondaryCount) steps back from the last entry to the file entry.
				if (--secondaryCountRest == 0)
				{
					ExFatDirEnt name = ent.dup();
					name.sub(secondaryCount);

					type = name.getEntryType() & 0xFF;
					if (type == 0x85)
					{
						if (name.getSetCheckSum() == name.getEntrySetCheckSum())
						{
							ExFatDirEnt stream = name.dup();
							stream.inc();
							type = stream.getEntryType() & 0xFF;
							// stream extension entry
							if (type == 0xC0)
							{
								char[] str = new char[ExFatDirEnt.EXFAT_MAX_NAME_LENGTH];
								Arrays.fill(str, '\0');

								ExFatDirEnt dir = stream.dup();
								int length = stream.getNameLength() & 0xFF;
								// j starts at the per-entry maximum so the first pass steps from
								// the stream entry to the first name entry.
								int j = ExFatDirEnt.EXFAT_MAX_FILE_NAME_IN_ENTRY;
								int i = 0;
								// Copies name characters, moving to the next entry after every
								// EXFAT_MAX_FILE_NAME_IN_ENTRY characters. If that entry is not a
								// file name entry (0xC1), copying stops with i below length and
								// the set is dropped.
								while (i < length)
								{
									while (true)
									{
										if (j >= ExFatDirEnt.EXFAT_MAX_FILE_NAME_IN_ENTRY)
										{
											dir.inc();
											type = dir.getEntryType() & 0xFF;
											// file name entry
											if (type != 0xC1)
											{
												break;
											}
											j =0;
										}
										break;
									}
									if (j >= ExFatDirEnt.EXFAT_MAX_FILE_NAME_IN_ENTRY)
										break;
									str[i++] = dir.getFileName(j++);
								}
								if (i >= length)
								{
									String strtmp;
									strtmp = new String(str, 0, length);
									// A name whose hash does not match the one stored in the
									// stream entry drops the set.
									int hash = ExFatDirEnt.getNameHash(strtmp);
									if (hash == stream.getNameHash())
									{
										ExFatDirEntryInfo info = new ExFatDirEntryInfo();
										info.m_name = strtmp;

										// Attribute bits: 0x01 read-only, 0x02 hidden, 0x04
										// system, 0x10 directory, 0x20 archive.
										int attr = name.getFileAttribute();
										if ((attr & 0x01) != 0)
											info.m_isReadOnly = true;
										if ((attr & 0x02) != 0)
											info.m_isHidden = true;
										if ((attr & 0x04) != 0)
											info.m_isSystem = true;
										if ((attr & 0x10) != 0)
											info.m_isDirectory = true;
										if ((attr & 0x20) != 0)
											info.m_isArchive = true;
										info.m_clusterFirst = stream.getFirstCluster();
									
										// The size is taken from ValidDataLength, not DataLength.
										info.m_fileSize = stream.getValidDataLength();
										info.m_generalSecondaryFlags = stream.getGeneralSecondaryFlags();

										info.m_dateTimeCreate = DateTimeInfo.fromExFatDateTime(name.getCreateTimestamp(),name.getCreate10msIncrement(),name.getCreateUtcOffset());
										info.m_dateTimeLastModified =DateTimeInfo.fromExFatDateTime(name.getLastModifiedTimestamp(),name.getLastModified10msIncrement(),name.getLastModifiedUtcOffset());
										// Last-accessed time has no 10 ms field, so 0 is passed.
										info.m_dateTimeLastAccessed =DateTimeInfo.fromExFatDateTime(name.getLastAccessedTimestamp(),(byte)0,name.getLastAccessedUtcOffset());

										// The stored location lets deleteEntry, setEntry and
										// expandOwnFileSize later re-read and rewrite this set.
										info.m_ExFatDirEntCluster=clusterDirEnt ;
										info.m_ExFatDirEntClusterNext=clusterDirEntNext ;

										info.m_ExFatDirEntIndex=index;

										this.addInfo(info);
									}
								}
							}
						}
					}
				}
			}
			ent =reader.getExFatDirEnt(status);
		}
		return status;
	}

	/**
	 * A null info gives FS_STATUS_FILE_NOT_FOUND. Otherwise the current list is cleared, a
	 * two-cluster buffer is allocated, info is marked as a directory and its entries are read; a
	 * failed read clears the list again.
	 */
	public ScsiFsStatus open(ExFatDirEntryInfo info)
	{
		if (info == null)
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		else
		{
			close();
			m_buffer = new byte[2 * this.getClusterSize()];
			if (m_buffer == null)
			{
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
			}
			m_info = info;
			m_info.m_isDirectory = true;
			m_clusterFirst = info.m_clusterFirst;

			ScsiFsStatus status = readDirectoryEntryEXFAT();
			if (!status.isSuccess())
			{
				close();
			}
			return status;
		}
	}

	/**
	 * Sets up a new, empty directory: one cluster is allocated, written as all zeros (so the first
	 * entry type 0 ends it), and info gets that cluster as its first cluster and one cluster as
	 * its size. If the write fails, the cluster is freed again.
	 */
	public ScsiFsStatus create(ExFatDirEntryInfo info, ExFatDirEntryInfo parentDirInfo)
	{
		close();
			m_buffer = new byte[2 * this.getClusterSize()];
			if (m_buffer == null)
			{
			close();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
			}
		else
		{
			ByteArray.memclr(m_buffer);
		}

		ExFatDirEntMaker dirEntMaker=new ExFatDirEntMaker();
		if (!dirEntMaker.init(null))
		{
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		}

		ScsiFsStatus status = m_fs.allocateClusters(1, 0, null);
		if (!status.isSuccess())
		{
			close();
			return status;
		}

		info.m_clusterFirst = status.getClusterNumber();
		info.m_fileSize = getClusterSize();

		m_info = info;
		m_clusterFirst = m_info.m_clusterFirst;
		m_clusterCurrent = m_info.m_clusterFirst;

		status=writeCluster( false);
		if (!status.isSuccess())
		{
			m_fs.deallocateClusters(m_clusterFirst, 1);
			close();
			return status;
		}

		return status;
	}

	/**
	 * Only the entry list is cleared; the buffer and the cluster cache are kept.
	 */
	public void close()
	{
		removeAllInfo();
	}

	/**
	 * info must be the same object as one in this directory's list (reference comparison, not
	 * name). Directories and volume labels are rejected, and a failed open attaches null instead
	 * of the file.
	 */
	@Override
	public ScsiFsStatus openFile(BaseDirEntryInfo info)
	{
		ExFatDirEntryInfo entry=searchInfo((ExFatDirEntryInfo) info);
		if (entry== null)
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		else if (entry.m_isDirectory || entry.m_isVolumeLabel)
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		}
		else
		{
			ExFatFile file = new ExFatFile();
			ScsiFsStatus status = file.open(this, entry);
			status.setExFatFile(!status.isSuccess()? null:file);
			return status;
		}
	}

	public ScsiFsStatus createFile(String name, long fileSize,
			FileAttribute attr){
		return createFile(name,fileSize,attr.m_ReadOnly,attr.m_Archive,attr.m_Hidden,attr.m_System);
	}
	/**
	 * Rejects a name already present (ignoring case), allocates ceil(fileSize / cluster size)
	 * clusters, writes the entry, then opens the new file by name. For example, 10000 bytes with
	 * 4096-byte clusters gives (10000 + 4095) / 4096 = 3 clusters; a size of 0 allocates none.
	 * Every return after acquire releases the semaphore; an interrupt can only come from acquire,
	 * so no permit is held then.
	 */
	@Override
	public ScsiFsStatus createFile(String name, long fileSize,
			boolean isReadOnly, boolean isArchive, boolean isHidden,
			boolean isSystem)
	{
		try {
			m_semaphore.acquire();

			ExFatDirEntryInfo entry=searchInfo(name);
			if (entry != null)
			{
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
			}

			int size = this.getClusterSize();
			int clusterCount = (int) ((fileSize + size - 1) / size);

			entry = new ExFatDirEntryInfo();
			entry.m_dateTimeCreate = new DateTimeInfo(true);
			entry.m_dateTimeLastModified =entry.m_dateTimeCreate .dup();
			entry.m_dateTimeLastAccessed =entry.m_dateTimeCreate .dup();
			entry.m_name = name;
			entry.m_isReadOnly = isReadOnly;
			entry.m_isHidden = isHidden;
			entry.m_isArchive = isArchive;
			entry.m_isSystem = isSystem;
			entry.m_fileSize = fileSize;


			ScsiFsStatus status;

			if (fileSize != 0)
			{
				status= m_fs.allocateClusters(clusterCount, 0, null);
				if (!status.isSuccess())
				{
					m_semaphore.release();
					return status;
				}
				entry.m_clusterFirst = status.getClusterNumber();
			}

			status= addEntry(entry);
			if (!status.isSuccess())
			{
				m_semaphore.release();
				return status;
			}

			ExFatFile file = new ExFatFile();
			status= file.open(this, entry.m_name);
			if (!status.isSuccess())
			{
				// If opening fails, the allocation and the on-disk entry are undone.
				m_fs.deallocateClusters(entry.m_clusterFirst, 1);
				deleteEntry(entry);
			}

			m_semaphore.release();

			return status;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}
	}

	/**
	 * The on-disk entry is marked unused first, then the data clusters are freed, then the info
	 * leaves the list. With the contiguous flag the count is ceil(size / cluster), e.g. 5000 bytes
	 * with 4096-byte clusters gives 2; otherwise 0 is passed. Entries without a valid first
	 * cluster free nothing.
	 */
	@Override
	public ScsiFsStatus deleteFile(String name)
	{
		try {
			m_semaphore.acquire();
			ExFatDirEntryInfo entry=this.searchInfo(name );
			if (entry == null)
			{
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
			}

			ScsiFsStatus status;

			status= deleteEntry(entry);
			if (!status.isSuccess())
			{
				m_semaphore.release();
				return status;
			}

			if (m_fs.isValidClusterNumber(entry.m_clusterFirst))
			{
				int clusterCount = (entry.m_generalSecondaryFlags & 2) != 0 ?(int) ((entry.m_fileSize + getClusterSize() - 1L) / getClusterSize()) : 0;
				status= m_fs.deallocateClusters(entry.m_clusterFirst, clusterCount);
				if (!status.isSuccess())
				{
					m_semaphore.release();
					return status;
				}

			}
			removeInfo(entry);

			m_semaphore.release();
			return status;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}
	}

	public ScsiFsStatus createSubDirectory(String name,
			FileAttribute attr)
	{
		return createSubDirectory(name,attr.m_ReadOnly,attr.m_Hidden,attr.m_System);
	}
		/**
		 * The subdirectory's zeroed cluster is created first and its entry added here afterward;
		 * if adding fails, that cluster is freed. On success the status carries the new directory
		 * object.
		 */
		@Override
		public ScsiFsStatus createSubDirectory(String name,
			boolean isReadOnly, boolean isHidden, boolean isSystem)
	{
		try {
			m_semaphore.acquire();

			ExFatDirEntryInfo info =this.searchInfo(name );
			if (info != null)
			{
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
			}

			info = new ExFatDirEntryInfo();
			info.m_dateTimeCreate = new  DateTimeInfo(true);
			info.m_dateTimeLastModified =info.m_dateTimeCreate .dup();
			info.m_dateTimeLastAccessed =info.m_dateTimeCreate .dup();
			info.m_name = name;
			info.m_isReadOnly = isReadOnly;
			info.m_isHidden = isHidden;
			info.m_isSystem = isSystem;
			info.m_isDirectory = true;

			ExFatDirectory dir = new ExFatDirectory(m_fs,this);
			ScsiFsStatus status;

			status= dir.create(info, m_info);
			if (!status.isSuccess())
			{
				m_semaphore.release();
				return status;
			}

			status= addEntry(info);
			if (!status.isSuccess())
			{
				m_fs.deallocateClusters(info.m_clusterFirst, 1);
				m_semaphore.release();
				return status;
			}

			status.setExFatDirectory(dir);

			m_semaphore.release();

			return status;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}
	}

	/**
	 * The subdirectory is opened to test emptiness, so any entry, a volume label included, blocks
	 * deletion. Then its entry set is marked unused, its clusters freed by the same count rule as
	 * deleteFile, the cached subdirectory dropped if it has this name, and the info removed from
	 * the list.
	 */
	@Override
	public ScsiFsStatus deleteSubDirectory(String name)
	{
		try {
			m_semaphore.acquire();
			ExFatDirEntryInfo info = this.searchInfo(name );
			if (info == null)
			{
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
			}
			if (!info.m_isDirectory)
			{
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
			}

			ExFatDirectory dir = new ExFatDirectory(m_fs,this);
			ScsiFsStatus status = dir.open(info);
			if (!status.isSuccess())
			{
				m_semaphore.release();
				return status;
			}
			if (dir.getHead() != null)
			{
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_EMPTY_SUB_DIRECTORY);
			}

			status= deleteEntry(info);
			if (!status.isSuccess())
			{
				m_semaphore.release();
				return status;
			}

			int clusterCount = (info.m_generalSecondaryFlags & 2) != 0 ?(int) ((info.m_fileSize + getClusterSize() - 1L) / getClusterSize()) : 0;
			status= m_fs.deallocateClusters(info.m_clusterFirst, clusterCount);
			if (!status.isSuccess())
			{
				m_semaphore.release();
				return status;
			}

			if (info.m_name.equalsIgnoreCase( m_prevDirName))
			{
				m_prevDirName = null;
				m_prevDir.close();
				m_prevDir = null;
			}

			removeInfo(info);
			m_semaphore.release();
			return status;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}
	}

	/**
	 * A null name gives FS_STATUS_FILE_NOT_FOUND; a name equal (ignoring case) to the cached
	 * subdirectory returns that object without a rescan.
	 */
	@Override
	public ScsiFsStatus getSubDirectory(String name)
	{
		if (name == null)
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		if (name.equalsIgnoreCase(m_prevDirName))
		{
			ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			status.setExFatDirectory(m_prevDir);
			return status;
		}

		
		return getSubDirectory( searchInfo(name));
	}

	/**
	 * Each cache miss opens a new directory object and makes it the cached one; a failed open sets
	 * the cache to null and returns null with the status.
	 */
	@Override
	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info)
	{
		ExFatDirEntryInfo entry=(ExFatDirEntryInfo) info;
		if (entry== null)
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		if (!entry.m_isDirectory)
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		}

		if (entry.m_name.equalsIgnoreCase(m_prevDirName))
		{
			ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			status.setExFatDirectory(m_prevDir);
			return status;
		}

		ExFatDirectory dir = new ExFatDirectory(m_fs,this);
		ScsiFsStatus status = dir.open(entry);
		if (!status.isSuccess())
		{
			dir = null;
		}
		status.setExFatDirectory(dir);
		m_prevDir = dir;
		m_prevDirName = (dir != null) ? entry.m_name : null;
		return status;
	}

	@Override
	public ScsiFsStatus moveEntry(String name,
			BaseDirectory dir, String newName)
	{
		return moveEntry(name,dir,newName,null,null);
	}

	public ScsiFsStatus moveEntry(String name,
			BaseDirectory dir, String newName,FileAttribute attr)
	{
		return moveEntry(name,dir,newName,attr,null);
	}
	/**
	 * Renames and/or moves an entry into destDir, which is this directory when null. A case-only
	 * rename within one directory is rejected only if the new name already exists with the exact
	 * same case; any other new name is rejected if it matches (ignoring case) in the destination.
	 * The new set is written in the destination before the old one is marked unused here.
	 */
	@Override
	public ScsiFsStatus moveEntry(String name,
			BaseDirectory dir,String newName, FileAttribute attr, DateTimeInfo lastWritten)
	{
		ExFatDirectory destDir=(ExFatDirectory) dir;
		if(destDir==null)
		{
			destDir=this;
		}
		ExFatDirEntryInfo entry=searchInfo(name);
		if (entry== null)
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}

		if (newName != null && destDir == this && entry.m_name.equalsIgnoreCase(newName))
		{
			if (destDir.searchInfo(newName,true) != null)
			{
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
			}
		}
		else if ((newName != null || destDir != this) && destDir.searchInfo(newName != null ? newName : name) != null)
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
		}

		ExFatDirEntryInfo newEntry =entry.dup();
		if (newName != null)
		{
			newEntry.m_name = newName;
			
		}
		if (attr != null)
		{
			newEntry.m_isReadOnly = attr.m_ReadOnly;
			newEntry.m_isArchive = attr.m_Archive;
			newEntry.m_isHidden = attr.m_Hidden;
			newEntry.m_isSystem = attr.m_System;
		}
		if (lastWritten != null)
		{
			newEntry.m_dateTimeLastModified = lastWritten;
		}

		ScsiFsStatus status = destDir.addEntry(newEntry);
		if (!status.isSuccess())
		{
			return status;
		}

		status=deleteEntry(entry);
		if (!status.isSuccess())
		{
			return status;
		}

		if (entry.m_name.equalsIgnoreCase(m_prevDirName))
		{
			m_prevDirName = null;
			m_prevDir.close();
			m_prevDir = null;
		}
		this.removeInfo(entry);
		
		status.setExFatDirEntryInfo(newEntry);
		return status;
	}

	/**
	 * Clears the in-use bit 0x80 on the file entry and each of its secondary entries, so 0x85
	 * becomes 0x05, 0xC0 becomes 0x40 and 0xC1 becomes 0x41. The next half is written too when the
	 * set recorded a valid following cluster, since part of the set may lie there. Only the disk
	 * changes; callers remove the info from the list.
	 */
	public ScsiFsStatus deleteEntry(ExFatDirEntryInfo info)
	{
		ScsiFsStatus status = readCluster(info.m_ExFatDirEntCluster);
		if(!status.isSuccess())
			return status;

		ExFatDirEnt ent=this.getExFatDirEnt(info.m_ExFatDirEntIndex );
		int secondaryCount=ent.getSecondaryCount()+1;
			// clear the in-use bit of the primary entry and all its secondary entries
			for(int i=0;i<secondaryCount;++i)
			{
				ent.setEntryType((byte) (ent.getEntryType() & 0x7f));
				ent.inc();
			}
		status=writeCluster(m_fs.isValidClusterNumber(info.m_ExFatDirEntClusterNext));
			if(!status.isSuccess())
				return status;
		
		return m_fs.flush();
	}

	/**
	 * Compares by reference; the loop ends with info2 null when info is not in the list.
	 */
	protected ExFatDirEntryInfo searchInfo(ExFatDirEntryInfo info)
	{
		ExFatDirEntryInfo info2;
		for (info2 = m_head; info2 != null;info2=info2.m_next)
		{
			if (info == info2)
			{
				break;
			}
		}
		return info2;
	}

	protected ExFatDirEntryInfo searchInfo(String name)
	{
		return searchInfo(name,false);
	}
	/**
	 * Returns the first match from the head, by exact or case-insensitive comparison; name must
	 * not be null.
	 */
	protected ExFatDirEntryInfo searchInfo(String name,boolean isMatchCaseLetter)
	{
		ExFatDirEntryInfo info=m_head;
		
		if(isMatchCaseLetter )
		{
			while(info!=null)
			{
				if(name.equals(info.m_name  ))
					return info;
				info=info.m_next ;
			}
			return null;
		}
		while(info !=null)
		{
			if(name.equalsIgnoreCase(info.m_name  ))
				return info;
			info=info.m_next ;
		}

		return null;
	}

	/**
	 * Rewrites the on-disk entry set from the fields of an info already in the list; since the
	 * search compares references, entry and info are the same object. The set goes back at its
	 * recorded index, and the next half is written when the set recorded a valid following
	 * cluster.
	 */
	public ScsiFsStatus setEntry(ExFatDirEntryInfo info)
	{
		ExFatDirEntryInfo entry=searchInfo(info);
		if (entry == null)
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		ExFatDirEntMaker dirEntMaker = new ExFatDirEntMaker();
		if (!dirEntMaker.init(entry.m_name))
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		}

		if (!dirEntMaker.setFileName(info.m_name))
		{
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR);
		}
		dirEntMaker.setParameters(entry);

		ScsiFsStatus status;
		
		status= readCluster(entry.m_ExFatDirEntCluster);
		if(!status.isSuccess())
			return status;
				
		
			dirEntMaker.setDirEntry(new ExFatDirEnt(m_buffer, entry.m_ExFatDirEntIndex).getBytePtr());

			status=writeCluster(m_fs.isValidClusterNumber(entry.m_ExFatDirEntClusterNext));
			if(!status.isSuccess())
				return status;
			
		status= m_fs.flush();
		if(!status.isSuccess())
			return status;
		
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	/**
	 * Own copy of one directory cluster plus its successor number, kept so repeated reads skip the
	 * disk and the FAT.
	 */
	private class DirectoryClusterCache
	{
		public int m_clusterNumber;
		public int m_nextClusterNumber;
		public byte[] m_buffer;

		public DirectoryClusterCache(int clusterNumber, int nextClusterNumber, BytePtr ptr, int length)
		{
			m_clusterNumber = clusterNumber;
			m_nextClusterNumber = nextClusterNumber;
			m_buffer = new byte[length];
			ByteArray.memcpy(m_buffer, ptr, length);
		}
	}
}
