/*
 * Walks the entries of one FAT directory, both to list them and to find room for new ones. A root
 * directory, marked by start cluster 0, is loaded once as a whole fixed region, while any other
 * directory is read one cluster at a time through FatDirectory, following the chain when the index
 * runs off the end. getDirEnt hands out entries in order, getDirEntLfn then consumes a long-name
 * run plus its short entry, searchFreeEntry finds room for a run of new entries and allocates
 * clusters when needed, and save writes the buffer back. m_index is the next entry to hand out, so
 * getIndex reports the last one returned.
 */
package jp.co.calvero.fs;

import java.util.Arrays;

//ディレクトリエントリを読み込んでポインタでの解析を、
//ＳＣＳＩデバイスアクセスやクラスタアクセスを考慮してポインタ位置変更を行う。
//ROOTディレクトリと、それ以外でエントリ数を分けて管理することに注意する。
public class VfatDirEntReader
{
	final int MAX_PATH = 260;
	
	FatFs m_fs;
	FatDirectory m_dir;
	int m_clusStart;
	byte[] m_buffer;
	int m_index;
	/**
	 * Entries held in m_buffer: the whole root region for the root, one cluster's worth otherwise.
	 */
	int m_entries;
	
	
	public VfatDirEntReader(FatDirectory dir)
	{
		m_fs = dir.getFileSystem();
		m_dir = dir;
		m_clusStart = 0;
		m_buffer = null;
		m_index = 0;
		m_entries = 0;
	}
	
	public boolean isRoot(){ return m_clusStart == 0; }
	public int  getIndex(){ return m_index-1; }
	public int  getCluster(){ return m_dir.getClusterCurrent(); }
	public int  getClusterNext(){ return m_dir.getClusterNext(); }

	public boolean isAstride(int entries){ return m_entries > entries; }
	
	public ScsiFsStatus init(int clusStart, long sectStart, int entries)
	{
		m_clusStart = clusStart;
		m_index = 0;
		
		if( isRoot() )	//ルートディレクトリ
		{
			int sectorSize = m_fs.getSectorSize();
			// Rounds the root region up to whole sectors, e.g. 512 entries of 32 bytes on 512-byte
			// sectors read 32 sectors.
			int sectorLen = (entries * VfatDirEnt.VFAT_DIRENT_SIZE + sectorSize - 1) / sectorSize;
			m_buffer = m_fs.getRootDirectoryEntryBuffer();
			m_entries = entries;
			
			return m_fs.readSector(sectStart, sectorLen, m_buffer);
		}
		else	//通常
		{			
			int clusterSize = m_dir.getClusterSize();
			m_buffer = m_dir.getBuffer();
			// e.g. a 4096-byte cluster holds 128 entries; sectStart and entries are not used on
			// this path.
			m_entries = clusterSize / VfatDirEnt.VFAT_DIRENT_SIZE;
			
			return m_dir.readCluster(m_clusStart);
		}
	}
	
	public ScsiFsStatus reset()
	{
		if( isRoot() )
		{
			// The root region is already in memory, so rewinding the index is enough; other
			// directories re-read the start cluster to restart the chain.
			m_index = 0;
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		}
		else
		{
			return init(m_clusStart, 0, 0);
		}
	}
	
	public VfatDirEnt getDirEnt(ScsiFsStatus status)
	{
		if( m_index >= m_entries )
		{
			if( isRoot() )
			{
				return null;
			}
			else
			{
				// Past the last entry of a cluster: read the next one in the chain and rebase the
				// index, so 128 becomes 0 with 128 entries per cluster; an invalid next cluster or
				// a failed read ends the walk with null.
				final int cluster = m_dir.getClusterNext();

				if( m_fs.isValidClusterNumber(cluster) == true &&
					m_dir.readCluster(cluster).isSuccess() )
				{
					m_index -= m_entries;
				}
				else
				{
					return null;
				}
			}
		}		
		
		return new VfatDirEnt(m_buffer, m_index++);
	}
	 
	//LFN部分からファイル名を取得する。
	public boolean getDirEntLfn(FatDirEntryInfo entryinfo)
	{
		// Works on the entry getDirEnt returned last, which must be the first long-name entry of
		// its run, marked by 0x40 in the sequence byte.
		VfatDirEnt dirent = new VfatDirEnt(m_buffer, m_index-1);
		
		if( (dirent.getSequence() & 0x40) == 0 ){
			return false;
		}
		
		//SFNエントリーとLFNエントリーのチェックサム計算結果から一致を算出
		final byte checksum = dirent.getSfnCheckSum();
		// The low 6 bits count the long-name entries; the run also includes the short entry, hence
		// usedEntries + 1.
		final int usedEntries = (dirent.getSequence() & 0x3F);
		
		//使用するエントリー数と位置を保存する。
		entryinfo.m_UsedDirEntries = usedEntries + 1;
		entryinfo.m_DirEntryIndex = m_index-1;
		
		//エントリーがクラスタに収まるかチェック
		if( m_index-1 + usedEntries + 1 > m_entries )
		{
			if( isRoot() )
			{
				return false;
			}
			else
			{
				entryinfo.m_DirEntryClusterNext = m_dir.getClusterNext();
			}
		}

		//ファイル名バッファ
		char[] filename = new char[260];
		Arrays.fill(filename, (char)0);
		
		//LFNエントリー数がファイル名バッファと読み込み済みバッファに収まるかチェック
		if( usedEntries * 13 > filename.length ||
			(m_index + usedEntries) * VfatDirEnt.VFAT_DIRENT_SIZE > m_buffer.length )
		{
			return false;
		}
		
		for( int i=0; i<usedEntries; i++ )
		{
			// Sequences count down: the i-th entry must hold usedEntries-i and its 13 characters
			// go at (sequence-1)*13, so with 2 entries the first fills characters 13-25 and the
			// second 0-12.
			byte maxEntries = (byte)(usedEntries - i);
		    dirent.setEntryOffset(m_index-1 + i);

			//ここでLFNエントリーの正当性とチェックサムを確認する
		    if( (dirent.getSequence() & 0x3F) != maxEntries ||
		    	dirent.getLfnAttribute() != 0x0F ||
		    	dirent.getLfnEntryType() != 0 ||
				dirent.getLfnReserved() != 0 ||
		    	dirent.getSfnCheckSum() != checksum )
			{
				return false;
			}

		    final int index = (maxEntries - 1) * 13;
		    
		    for( int j=0; j<5; j++ )
		    {
		    	filename[index+j+0] = dirent.getLfnFileName0( j );
		    }
		    
		    for( int j=0; j<6; j++ )
		    {
		    	filename[index+j+5] = dirent.getLfnFileName1( j );
		    }

		    for( int j=0; j<2; j++ )
		    {
		    	filename[index+j+11] = dirent.getLfnFileName2( j );
		    }
		}
		
		//SFNエントリーのチェックサム再取得
		dirent.setEntryOffset(m_index-1 + usedEntries);

		// The short entry right after the run must match the checksum carried by the long-name
		// entries.
		if( checksum != dirent.getSfnFileNameSum() )
		{
			return false;
		}

		// m_index now points past the short entry, so getIndex reports the short entry; on any
		// false return m_index is unchanged, though entryinfo may already be partly filled.
		m_index += usedEntries;
		
		int lfnLen=0;
		// Stops at the NUL; without one (a length that is a multiple of 13) the zero-filled buffer
		// ends the name at the first unused slot.
		while( lfnLen < filename.length && filename[lfnLen] != 0 ){ lfnLen++; }
		entryinfo.m_Name = new String( filename, 0, lfnLen);

		return true;
	}
	
	
	public ScsiFsStatus searchFreeEntry(int usedEntries, FatDirEntryInfo entryinfo)
	{
		VfatDirEnt dirent = null;
		int clusterNew = 0;

		// Every search starts again from the first entry of the directory.
		ScsiFsStatus status = reset();
		if( !status.isSuccess() )
		{
			return status;
		}
		
		if( !isRoot() )
		{
			while(true){
				//未使用の連続エントリーを検出するループ
				if( (dirent = searchFreeEntry(usedEntries, m_entries)) != null )
				{
					// Points at the entry just after the free run; comparing it with
					// m_dir.getBufferPtrNext() decides whether the run counts as fitting in the
					// current cluster.
					final BytePtr curbptr = dirent.getBytePtr(usedEntries);
					final BytePtr dirbptr = m_dir.getBufferPtrNext();

					//空きエントリー作成情報の設定
					entryinfo.m_DirEntryCluster = m_dir.getClusterCurrent();
					entryinfo.m_DirEntryClusterNext = m_dir.getClusterNext();
										
					// A current cluster of 0 gets a fresh cluster, with allocateCluster passed the
					// last cluster read before (clusterNew, 0 on the first pass).
					if( entryinfo.m_DirEntryCluster == 0 )
					{
						//新しいクラスタを割り当てる
				    	status = m_dir.allocateCluster(clusterNew);
				    	if( !status.isSuccess() )
				    	{
				    		return status;
				    	}

						entryinfo.m_DirEntryCluster = status.getClusterNumber();
						entryinfo.m_DirEntryClusterNext = 0;
					}
					//現在のクラスター内に収まるので次のクラスター無し
					else if( curbptr.m_base == dirbptr.m_base && curbptr.m_ofs <= dirbptr.m_ofs )
					{
						entryinfo.m_DirEntryClusterNext = 0;
					}
					//次のクラスターにまたがるが、次のクラスターが無いので割り当てる
					else if( entryinfo.m_DirEntryClusterNext == 0 )
					{
				    	// The run spills over and the chain has no next cluster, so one is
				    	// allocated after the current cluster and recorded as the next.
				    	status = m_dir.allocateClusterNext(entryinfo.m_DirEntryCluster);
				    	if( !status.isSuccess() )
				    	{
				    		return status;
				    	}

						entryinfo.m_DirEntryClusterNext = status.getClusterNumber();
					}
					
					break;
				}

				//ここで最後のクラスター番号を更新して、次のクラスターを読んで再検索する
				clusterNew = m_dir.getClusterCurrent();
				
		    	status = m_dir.readCluster(m_dir.getClusterNext());
		    	if( !status.isSuccess() )
		    	{
		    		return status;
		    	}
			}
		}
		else
		{
			// Limits start positions so the run stays inside the root region, e.g. 512 entries and
			// a run of 3 try starts 0-509; no match leaves dirent null while the status stays
			// successful.
			dirent = searchFreeEntry(usedEntries, m_entries - usedEntries + 1);
		}

		if( dirent != null )
		{
			entryinfo.m_UsedDirEntries = usedEntries;
			entryinfo.m_DirEntryIndex = dirent.getIndex();
		}
		
		// Callers take the found entry, or null when the root is full, from the status.
		status.setVfatDirEnt(dirent);
		
		return status;
	}

	private VfatDirEnt searchFreeEntry(int usedEntries, int entries)
	{
		// Scans from the first entry of m_buffer, not from m_index.
		VfatDirEnt dirent = new VfatDirEnt(m_buffer);
		
		for( int i=0; i<entries; i++ )
		{
			byte firstChar = dirent.getSfnFileName(0);

			// A first byte of 0 ends the used entries, so this slot and all after it count as free
			// without further checks.
			if( firstChar == 0 )
			{
				//以降は未使用エントリー
				return dirent;
			}
			//削除済みエントリー（０ｘＥ５）
			else if( firstChar == (byte)0xE5 )
			{
				int j=0;
				// Counts consecutive deleted entries from here; reaching a 0 entry also succeeds
				// since the rest is free, while any live entry sends the scan on to the next slot.
				VfatDirEnt curdirent = dirent.dup();

				//未使用連続エントリーの判定
				for( j=0; j<usedEntries; j++ )
				{
					firstChar = curdirent.getSfnFileName(0);
					 
					//以降は未使用エントリー
					if( firstChar == 0 ) { return dirent; }
					//削除済みエントリー（０ｘＥ５）以外
					else if( firstChar != (byte)0xE5 ){ break; }
					
					curdirent.inc();
				}
				
				if( j >= usedEntries ){ return dirent; }
			}
			
			dirent.inc();
		}

		return null;
	}

	public ScsiFsStatus save(boolean gotoNextCluster)
	{
		//ルートディレクトリ
		if( isRoot() ){
			// The root is written back as one region; other directories write only the current
			// cluster, with gotoNextCluster passed on to FatDirectory.
			return m_fs.writeRootDirectoryEntryBuffer();
		}
		//それ以外はクラスタを書き込む
		else{
			return m_dir.writeCluster(gotoNextCluster);
		}
	}
	
	private ScsiFsStatus save(int cluster, BytePtr buffer)
	{
		//有効なクラスタ番号のときだけ書き込む
		if( m_fs.isValidClusterNumber(cluster) ){
			// Clusters failing the validity check are not written and still count as success.
			return m_fs.writeCluster(cluster, buffer);
		}
		
		//変更なし扱い時に通す
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}
}
