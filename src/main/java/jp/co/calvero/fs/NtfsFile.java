/*
 * Reads an NTFS file's data by mapping file cluster indexes to volume clusters through its data
 * runs. Unaligned and partial reads go through a one-cluster cache, holes are returned as zeros,
 * and compressed files are served from a 16-cluster LZNT1 decompression buffer. open builds the
 * run list from the directory entry info, or from the file record's data attribute, or from the
 * data attributes its attribute list points to. It then checks the runs against the volume and the
 * file size and allocates buffers; read walks the current position forward through readCluster,
 * and close releases the handle. The info object's open count and cached run list are shared with
 * other handles on the same entry, so every successful open needs a matching close.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;

//
// NtfsFile クラス
//
public class NtfsFile implements BaseFile
{
	//---------------------------------------------------------------------------
	// 変数
	//---------------------------------------------------------------------------
	private NtfsFs		m_fs;
	private NtfsDirectory	m_dir;
	/**
	 * Shared directory entry info that supplies the file size, the compression flag and the record
	 * number, plus a run list cached for other handles and counted through m_open.
	 */
	private NtfsDirEntryInfo	m_info;

	private boolean		m_isOpened;
	/**
	 * Runs in file order, each covering m_length clusters from volume cluster m_offset; a run with
	 * offset 0 is unallocated and reads as zeros.
	 */
	private NtfsDataRun[]		m_dataRuns;
	/**
	 * Byte position in the file; seek sets it and only a fully successful read advances it.
	 */
	private long		m_curPos;
	/**
	 * One-cluster cache for partial reads, or the resident attribute bytes copied at open when the
	 * file has no runs.
	 */
	private byte[]		m_buffer;
	/**
	 * File cluster index currently held in m_buffer, or -1 when nothing is cached.
	 */
	private int			m_bufferClus;

	private boolean		m_daImmediate;	// 常駐データの場合はtrue

	//---------------------------------------------------------------------------
	// 圧縮関係
	//---------------------------------------------------------------------------
	private byte[]		m_comp;
	/**
	 * Holds one decompressed 16-cluster compression unit, while m_comp holds that unit's clusters
	 * exactly as read from the volume.
	 */
	private byte[]		m_decomp;
	/**
	 * Index of the unit held in m_decomp (file cluster index / 16), or -1 when none is held.
	 */
	private int			m_decompLCN;
	/**
	 * 65536 bytes hold 16 clusters only when the cluster size is at most 4096 bytes.
	 */
	private final int	LZNT1_BUFFER_SIZE	= 65536;
	/**
	 * Built once for the class: for each output position within a 4096-byte chunk, the number of
	 * bits an LZNT1 back-reference token gives to the displacement.
	 */
	private static final byte[] s_compBits	= calcCompressionBits();

	//---------------------------------------------------------------------------
	// プロパティ
	//---------------------------------------------------------------------------
	/**
	 * ファイルが開かれているかどうか調べる
	 * @return ファイルが開かれている場合はtrueを, そうでない場合はfalseを返す.
	 */
	public boolean			isOpened() 		{ return m_isOpened; }

	//---------------------------------------------------------------------------
	/**
	 * ファイルをオープンする.
	 * @param[in] dir ディレクトリクラスのインスタンス.
	 * @param[in] fname  ファイル名.
	 * @return ファイルオーブンした結果のステータスコードを含むScsiFsStatus
	 * クラスの戻り値.
	 */
	//---------------------------------------------------------------------------
	public ScsiFsStatus open(NtfsDirectory dir, String fname)
	{
		// On a miss this returns before open(dir, info) runs, so any file this handle already has
		// open stays open.
		NtfsDirEntryInfo	info = dir.searchInfo(fname);
		if(info == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		return open(dir, info);
	}

	//---------------------------------------------------------------------------
	/**
	 * ファイルをオープンする.
	 * @param[in] dir ディレクトリクラスのインスタンス.
	 * @param[in] info ディレクトリエントリ情報
	 * @return ファイルオーブンした結果のステータスコードを含むScsiFsStatus
	 * クラスの戻り値.
	 */
	//---------------------------------------------------------------------------
	public ScsiFsStatus open(NtfsDirectory dir, NtfsDirEntryInfo info)
	{
		// Closing first releases the previous entry's open count before this handle takes on the
		// new one.
		close();

		m_dir	= dir;
		m_fs	= m_dir.getFileSystem();

		m_info	= info;

		// Allocated before the runs are resolved, because a resident data attribute is copied
		// straight into this buffer below.
		m_buffer	= new byte[ m_fs.getClusterSize() ];
		if(m_buffer == null)
		{
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		}

		boolean		valid = true;
		// Another handle already open on this entry left its runs on the info, so the file record
		// is not read again.
		if(m_info.m_dataRuns != null && m_info.m_dataRuns.length > 0)
		{
			m_dataRuns = m_info.m_dataRuns;
		}
		else
		{
			// If the load fails, the record has no attributes, so both lookups below return null.
			// The file then opens with an empty run list, and read answers it with READ_ERROR.
			NtfsFileRecord		frec	= new NtfsFileRecord(m_fs, m_info.m_fileRecordNumber);

			NtfsAttribute		attr;
			// With an attribute list, the data may be split across other records. The record of
			// each listed data entry is loaded and its runs are appended in list order, and later
			// cluster lookups treat the joined runs as consecutive in the file.
			if((attr = frec.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_ATTRIBUTE_LIST)) != null)
			{
				NtfsAttributeList		attrList[]	= attr.getAttributeList(m_fs);
				ArrayList<NtfsDataRun>	saveRun		= new ArrayList<NtfsDataRun>();
				for(NtfsAttributeList a : attrList)
				{
					if(a.getAttributeType() == NtfsAttribute.NTFS_ATTRIBUTE_TYPE_DATA)
					{
						NtfsFileRecord	f	= new NtfsFileRecord(m_fs,
						new NtfsFileReference(a.getAttributeFileReference()).getFileRecordNumber());
						if((attr = f.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_DATA)) != null)
						{
							NtfsDataRun[]	d	= attr.getDataRunList();
							for(NtfsDataRun r : d)
							{
								saveRun.add(r);
							}
						}
					}
				}
				m_dataRuns	= saveRun.toArray(new NtfsDataRun[saveRun.size()]);
			}
			else
			{
				// Without a list, the runs come from the base record's own data attribute, or are
				// empty if it has none.
				attr	= frec.getSpecificAttribute(NtfsAttribute.NTFS_ATTRIBUTE_TYPE_DATA);
				m_dataRuns	= (attr != null ? attr.getDataRunList() : new NtfsDataRun[0]);
				if((m_dataRuns.length == 0) && (attr != null))
				{
					// 極端に属性サイズが小さい場合はデータが常駐する場合があるようだ...
					BytePtr p = attr.getPtr();
					// The attribute's value bytes are copied into the cluster buffer, and read
					// serves resident files only from there.
					ByteArray.memcpy(m_buffer, 0, p.m_base, p.m_ofs + attr.getAttributeOffset(), attr.getAttributeLength());
					m_daImmediate	= true;
				}
			}
		}

		// Only uncompressed files with runs are checked. Every run must lie wholly on valid volume
		// clusters, and together the runs must cover m_fileSize. Example: runs of 4, 4 and 2
		// clusters of 4096 bytes give 40960 bytes, so a 41000-byte size is rejected.
		if(!m_info.m_isCompressed && (m_dataRuns != null) && (m_dataRuns.length > 0))
		{
			long	totalLen = 0;
			for(NtfsDataRun rr : m_dataRuns)
			{
				if(m_fs.isValidClusterNumber(rr.m_offset) && m_fs.isValidClusterNumber(rr.m_offset + rr.m_length - 1))
				{
					totalLen += (long )rr.m_length * m_fs.getClusterSize();
				}
				else
				{
					valid = false;
					break;
				}
			}
			if(totalLen < m_info.m_fileSize)
			{
				// なんと! もらったディレクトリエントリではファイルサイズだが, ファイルレコード
				// での容量は少ない...
				valid	= false;
			}
		}

		if(valid == false)
		{
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		}

		// Compressed files get buffers for one compression unit, and setting m_decompLCN to -1
		// forces the first compressed read to decompress.
		if(m_info.m_isCompressed)
		{
			m_comp		= new byte[ LZNT1_BUFFER_SIZE ];
			m_decomp	= new byte[ LZNT1_BUFFER_SIZE ];
			if(m_comp == null || m_decomp == null)
			{
				close();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
			}
			m_decompLCN	= -1;
		}

		// Nothing is cached yet, so the first partial read loads its cluster from the volume.
		m_bufferClus	= -1;
		m_curPos		= 0;
		m_isOpened		= true;

		// Counts handles that have this info open; close decrements it and drops the cached runs
		// when it reaches zero.
		++m_info.m_open;
		// The first opener publishes its resolved runs for later opens of the same entry.
		if(m_info.m_dataRuns == null)
			m_info.m_dataRuns	= m_dataRuns;

		ScsiFsStatus		status	= new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		status.setNtfsFile(this);
		return status;
	}

	//---------------------------------------------------------------------------
	/**
	 * ファイルをクローズする.
	 */
	//---------------------------------------------------------------------------
	public void close()
	{
		// The count is decremented only while this handle is open, so calling close twice does not
		// lower it again.
		if(isOpened())
		{
			--m_info.m_open;
			if(m_info.m_open == 0)
				m_info.m_dataRuns	= null;
		}
		// After this, read returns INVALID_HANDLE and getFileSize returns -1 until open succeeds
		// again.
		m_isOpened	= false;
		m_buffer	= null;
		m_dataRuns	= null;
		m_info		= null;
	}

	//---------------------------------------------------------------------------
	/**
	 * ファイルサイズを返す.
	 * @return ファイルサイズ.
	 */
	//---------------------------------------------------------------------------
	@Override
	public long getFileSize()
	{
		return (isOpened() ? m_info.m_fileSize : -1);
	}

	//---------------------------------------------------------------------------
	/**
	 * ファイルポインタを移動させる.
	 * @param[in] pos 移動させるファイルポインタの位置.
	 */
	//---------------------------------------------------------------------------
	@Override
	public void seek(long pos)		{ m_curPos = pos; }
	@Override
	public long getCurrentPos()		{ return m_curPos; }

	//---------------------------------------------------------------------------
	/**
	 * 1クラスタ分データを読み込む.
	 * @param[in] clusIndex LCNではく, ファイルのクラスタインデックス
	 * @param[in] buf 読み込むデータを保存するバイト配列.
	 * @return 読み込み結果のステータス.
	 */
	//---------------------------------------------------------------------------
	private ScsiFsStatus readCluster(int clusIndex, BytePtr buf)
	{
		// Compressed files are handled in units of 16 clusters. If the unit's first cluster is
		// unallocated, the whole unit is zeros. If only its last cluster is unallocated, the unit
		// holds compressed data. Otherwise the clusters are stored plainly.
		if(m_info.m_isCompressed)
		{
			// 1. VCN → 圧縮単位の先頭VCN取得
			int		lenTotal	= 0;
			int		idx			= -1;
			int		rSub		= -1;
			int		unitIdx		= -1;
			int		subLen		= -1;
			int		idx2		= -1;
			int		sub2		= -1;
			// Finds the run holding clusIndex (idx, rSub), the run and offset of the unit's first
			// cluster (unitIdx, subLen) and those of its sixteenth cluster (idx2, sub2). Example
			// with runs of 10 and 22 clusters and clusIndex 20: idx is 1 and rSub is 10; the unit
			// starts at cluster 16, which is offset 6 in run 1; its end, offset 21, also lies in
			// run 1.
			for(int i=0;i < m_dataRuns.length;i++)
			{
				lenTotal	+= m_dataRuns[i].m_length;
				if(clusIndex < lenTotal)
				{
					// VCNはこのDataRun内
					idx		= i;				// VCNが属しているDataRunのインデックス
					rSub	= clusIndex - (lenTotal - m_dataRuns[i].m_length);
												// DataRun先頭VCNからVCN開始位置までのオフセット
					int vcn	= (clusIndex / 16) * 16;

					for(int j=0;j < m_dataRuns.length;j++)
					{
						if(vcn < m_dataRuns[j].m_length)
						{
							unitIdx	= j;		// 圧縮単位の先頭VCNが属しているDataRunのインデックス
							break;
						}
						vcn	-= m_dataRuns[j].m_length;
					}
					subLen	= vcn;				// 圧縮単位の先頭VCNがDataRun先頭VCNからのオフセット

					// 2. 圧縮単位の末尾VCNが属しているDataRunを取得
					vcn		= subLen + 15;
					for(int k=unitIdx;k < m_dataRuns.length;k++)
					{
						if(vcn < m_dataRuns[k].m_length)
						{
							idx2	= k;
							sub2	= vcn;
							break;
						}
						vcn	-= m_dataRuns[k].m_length;
					}
					break;
				}
			}
			// Any value left at -1 means clusIndex lies beyond every run, and that is reported as
			// a read error.
			if(rSub == -1 || idx == -1 || subLen == -1 || unitIdx == -1)
			{
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			}
			if(m_dataRuns[unitIdx].m_offset == 0)
			{
				// 未割り当ての圧縮単位
				ByteArray.memclr(buf, m_fs.getClusterSize());
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			}

			if(idx2 != -1 && sub2 != -1 && m_dataRuns[idx2].m_offset == 0)
			{
				// 圧縮単位の末尾が未割り当て, つまり圧縮されている
				// 3. 全部読み込んで展開
				int		csize	= m_fs.getClusterSize();
				// The decompressed unit stays cached, so reading its other clusters needs no disk
				// access or decompression.
				if(m_decompLCN != clusIndex / 16)
				{
					// mode counts the clusters of the unit not yet accounted for. Each allocated
					// run is read into m_comp back to back, from subLen for the first run and from
					// its start for later runs, while an unallocated run only lowers mode.
					int		mode		= 16;
					int		bufOfs		= 0;
					for(int i=unitIdx;i < m_dataRuns.length && mode > 0;i++)
					{
						long	lcn		= m_dataRuns[i].m_offset;
						int		len		= m_dataRuns[i].m_length;

						if(lcn != 0)
						{
							lcn	+= subLen;
							len	-= subLen;
							for(int j=0;j < len;j++)
							{
								ScsiFsStatus	s	= m_fs.readCluster(lcn++, new BytePtr(m_comp, bufOfs));
								if(!s.isSuccess())
									return s;
								bufOfs	+= csize;
							}
							// Only the unit's first run starts partway through; later runs are
							// read from their first cluster.
							subLen	= 0;
						}
						mode	-= len;
					}

					// Zeroing first means any part of the unit that decompress does not write
					// reads back as zeros.
					ByteArray.memclr(m_decomp, 0, LZNT1_BUFFER_SIZE);
					// A result of 0 is decompress's failure value and becomes a read error; the
					// cached unit index is set only on success.
					if(decompress(m_comp, 0, bufOfs, m_decomp, 0, 16 * csize) != 0)
					{
						m_decompLCN		= clusIndex / 16;
					}
					else
					{
						return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
					}
				}
				// Copies the wanted cluster out of the unit; for example, clusIndex 20 takes the
				// cluster starting at byte 4 * csize.
				ByteArray.memcpy(buf, m_decomp, (clusIndex % 16) * csize, csize);
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			}

			// これは部分的圧縮(つまり16クラスタすべてが圧縮済みクラスタではない)の場合...
			return m_fs.readCluster(m_dataRuns[idx].m_offset + rSub, buf);
		}
		else
		{
			// Subtracts run lengths from left until the run holding clusIndex is found, and
			// returns an unallocated run's cluster as zeros. Example with runs (offset 100, 4
			// clusters) and (offset 500, 8 clusters) and clusIndex 6: left is 2 in the second run,
			// so volume cluster 502 is read.
			boolean	sparseFile	= false;
			long	lcn			= 0;
			int		left		= clusIndex;
			for(NtfsDataRun run : m_dataRuns)
			{
				if(left < run.m_length)
				{
					if(run.m_offset == 0)
					{
						lcn	+= left;
						sparseFile	= true;
					}
					else
					{
						lcn		= run.m_offset + left;
					}
					break;
				}
				else
				{
					lcn		= run.m_offset + run.m_length;
					left	-= run.m_length;
				}
			}
			if(sparseFile)
			{
				ByteArray.memclr(buf, m_fs.getClusterSize());
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			}

			return m_fs.readCluster(lcn, buf);
		}
	}

	//---------------------------------------------------------------------------
	/**
	 * 現在のファイルポインタから, 指定されたバイト数データを読み込む.
	 * @param[in] buf 読み込むデータを保存するバイト配列.
	 * @param[in] sz 読み込むバイト数.
	 * @return 成功の場合はステータスとともに読み込んだバイト数が, 失敗の場合は
	 * エラーコードが返る.
	 */
	//---------------------------------------------------------------------------
	public ScsiFsStatus read(byte[] buf, int sz)		{ return read(buf, 0, sz); }

	//---------------------------------------------------------------------------
	/**
	 * 現在のファイルポインタから, 指定されたバイト数データを読み込む.
	 * @param[in] buf 読み込むデータを保存するバイト配列.
	 * @param[in] offset バッファ保存位置のオフセット.
	 * @param[in] sz 読み込むバイト数.
	 * @return 成功の場合はステータスとともに読み込んだバイト数が, 失敗の場合は
	 * エラーコードが返る.
	 */
	//---------------------------------------------------------------------------
	@Override
	public ScsiFsStatus read(byte[] buf, int offset, int sz)
	{
		if(!isOpened())
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		// A position at or past the end gives END_OF_FILE rather than a zero-byte success.
		if(m_curPos >= m_info.m_fileSize)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);

		ScsiFsStatus		status	= null;
		int			csize			= m_fs.getClusterSize();
		BytePtr		out				= new BytePtr(buf, offset);
		int			clusIndex		= (int )(m_curPos / csize);	// LCNではない
		int			startOfs		= (int )(m_curPos % csize);	// 最初のクラスタ内の開始オフセット (無論最初のクラスタ以外は 0
		int			loop			= 0;
		long		totalRead		= 0;
		int			numCluster		= 0;

		// Clamps the request to the bytes left in the file; for example, 100 bytes at position 950
		// of a 1000-byte file become 50.
		if(m_curPos + sz > m_info.m_fileSize)
		{
			sz	= (int)(m_info.m_fileSize - m_curPos);
		}
		while(sz > 0)
		{
			// With no runs, the data is either resident in m_buffer or cannot be read at all.
			if(m_dataRuns.length == 0)
			{
				// データランが存在しない...
				if(m_daImmediate)
				{
					// 常駐データ
					status	= new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
					if(startOfs + sz < csize)
						loop	= sz;
					else
						loop	= csize - startOfs;
					ByteArray.memcpy(out, m_buffer, startOfs, loop);
				}
				else
				{
					ScsiFsStatus		s = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
					s.setReturnValue(0);
					return s;
				}
			}
			else if(startOfs == 0 && sz >= csize && !m_info.m_isCompressed)
			{
				// 連続したクラスタを1回のリクエストで読み込む

				// 要求バイト数に該当する, 連続したLCNを見つける (圧縮されていないファイルでなおかつ
				// 未割り当てクラスタでない場合)
				long	lcn	= 0;
				numCluster	= 0;
if(!m_info.m_isCompressed)
{
				// Cluster-aligned requests of at least one cluster on uncompressed files skip the
				// cache and read, in one transfer, as many contiguous clusters of the current run
				// as the request allows.
				int		l = clusIndex;
				for(NtfsDataRun run : m_dataRuns)
				{
					if(l < run.m_length)
					{
						if(run.m_offset == 0)
						{
							// 未割り当てクラスタは readCluster() が 0 で埋める
							lcn		+= l;
							numCluster	= 1;
							break;
						}
						lcn		= run.m_offset + l;

						// Bytes from clusIndex to the end of the run, capped by the request and by
						// MAX_TRANSFER. Example with 4096-byte clusters, a 10-cluster run, l 3 and
						// sz 20000: 28672 is capped to 20000, giving 4 clusters; the remaining
						// 3616 bytes go through the cache on the next pass.
						long    bytesToRead = (long )(run.m_length - l) * csize;
						if (bytesToRead > sz)
						{
							bytesToRead	= sz;
						}
						if (bytesToRead > MaxTransfer.MAX_TRANSFER)
						{
							// 分割が必要かも
							bytesToRead	= MaxTransfer.MAX_TRANSFER;	// 128 KB単位で読み込む (大きすぎもよくない)
						}
						numCluster	= (int)(bytesToRead / csize);
						// Moves clusIndex to the last cluster read, because the ++clusIndex at the
						// end of the loop steps past it.
						clusIndex		+= numCluster - 1;
						break;
					}
					else
					{
						lcn		= run.m_offset + run.m_length;
						l		-= run.m_length;
					}
				}
}

				// A count of 0 means clusIndex lies past every run. A count of 1, which includes
				// holes, goes through readCluster, which zero-fills holes. Larger counts issue one
				// multi-cluster volume read starting at lcn.
				if(numCluster == 0)
					status	= new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
				else if(numCluster == 1)
					status	= readCluster(clusIndex, out);
				else
					status	= m_fs.readCluster(lcn, numCluster, out);

				if(!status.isSuccess())
				{
					status.setReturnValue(0);
					return status;
				}
				loop	= numCluster * csize;
			}
			else
			{
				// A cluster already in the cache is not read again, so small sequential reads
				// within one cluster cost one volume access.
				if(m_bufferClus != clusIndex)
				{
					status = readCluster(clusIndex, new BytePtr(m_buffer, 0));
					if(!status.isSuccess())
					{
						status.setReturnValue(0);
						return status;
					}
					m_bufferClus	= clusIndex;
				}

				// Copies up to the end of this cluster; for example, startOfs 4000 and sz 500 with
				// 4096-byte clusters copy 96 bytes and leave 404 for the next cluster.
				if(startOfs + sz < csize)
					loop	= sz;
				else
					loop	= csize - startOfs;

				ByteArray.memcpy(out, m_buffer, startOfs, loop);
			}

			// Every cluster after the first is read from offset 0.
			out.add(loop);
			sz			-= loop;
			++clusIndex;
			startOfs	= 0;
			totalRead	+= loop;
		}
		// status is still null only when the clamped size was zero or less, so the loop never ran.
		if(status == null)
			status	= new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);	// 0バイトの読み込み
		// The position moves only here, so an error return inside the loop leaves m_curPos
		// unchanged and reports 0 bytes even if some were already copied.
		m_curPos		+= totalRead;
		status.setReturnValue(totalRead);
		return status;
	}

	//---------------------------------------------------------------------------
	/**
	 * 現在のファイルポインタから, 指定されたバイト数データを書き込む.
	 * @param[in] buf 書き込むデータを保存するバイト配列.
	 * @param[in] sz 書き込むバイト数.
	 * @return 未サポート. 常にエラーを返す.
	 */
	//---------------------------------------------------------------------------
	public ScsiFsStatus write(byte[] buf, int sz)		{ return write(buf, 0, sz); }

	//---------------------------------------------------------------------------
	/**
	 * 現在のファイルポインタから, 指定されたバイト数データを書き込む.
	 * @param[in] buf 書き込むデータを保存するバイト配列.
	 * @param[in] offset バッファ保存位置のオフセット.
	 * @param[in] sz 書き込むバイト数.
	 * @return 未サポート. 常にエラーを返す.
	 */
	//---------------------------------------------------------------------------
	@Override
	public ScsiFsStatus write(byte[] buf, int offset, int sz)
	{
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

	/**
	 * Nothing is ever buffered for writing, so there is nothing to flush.
	 */
	@Override
	public void flush()				{ }

	//-----------------------------------------------------------------------------
	/**
	 * 圧縮されたクラスタをLZNT1解凍アルゴリズムにより展開する.
	 * @param[in] srcBuffer ソースバイト列.
	 * @param[in] srcOffset ソースバイト列のオフセット.
	 * @param[in] srcLen ソースバイト列のバイト数.
	 * @param[in] destBuffer ディスネーションバイト列.
	 * @param[in] dstOffset ディスネーションバイト列のオフセット.
	 * @param[in] dstLen ディスネーションバイト列のバイト数.
	 * @return 展開後のバイト数. 失敗の場合は0.
	 */
	//-----------------------------------------------------------------------------
	private int	decompress(byte[] srcBuffer, int srcOffset, int srcLen, byte[] destBuffer, int dstOffset, int dstLen)
	{
		int		srcVal16;
		int		srcPos	= 0;
		int		srcLength	= srcLen;

		int		dstPos	= 0;
		int		dstLength	= dstLen;

		byte	src8;

		// Each chunk starts with a 2-byte little-endian header. Bit 15 set marks a compressed
		// chunk, the low 12 bits plus one give the chunk's byte count after the header, and a
		// header of 0 ends the stream.
		while(srcPos < srcLength && (srcLength - srcPos) >= 2)
		{
			// 圧縮ブロックヘッダ取得
			srcVal16	= Endian.getWordAsLE(srcBuffer, srcOffset + srcPos);
			srcPos		+= 2;

			if(srcVal16 == 0)
				break;	// 終了

			if((srcVal16 & 0x8000) == 0)
			{
				// 未圧縮のサブブロック
				int		subSize	= (srcVal16 & 0xfff) + 1;
				// An uncompressed chunk is copied as is, after checking that both the source and
				// the destination have room for it.
				if((srcLength - srcPos) < subSize)
					return decomp_err();
				if((dstLength - dstPos) < subSize)
					return decomp_err();

				ByteArray.memcpy(destBuffer, dstOffset + dstPos, srcBuffer, srcOffset + srcPos, subSize);
				srcPos	+= subSize;
				dstPos	+= subSize;
			}
			else
			{
				// 圧縮されたサブブロック
				int		tmpComp		= srcPos + (srcVal16 & 0xfff) + 1;
				// tmpComp is the source end of this chunk and tmpPlain is the write position. Each
				// flag byte governs up to eight tokens, low bit first: a 1 bit marks a
				// back-reference and a 0 bit marks a literal byte.
				int		tmpPlain	= dstPos;
				while(srcPos < tmpComp)
				{
					// フラグバイト取得
					if((srcLength - srcPos) < 1)
						return decomp_err();

					src8	= srcBuffer[srcOffset + srcPos];
					++srcPos;

					for(int i=0;i < 8 && srcPos < tmpComp;i++)
					{
						if((src8 & 1) != 0)
						{
							// 圧縮データ
							int			shift 	= 16 - s_compBits[tmpPlain - dstPos];
							// How the 16-bit token is split depends on how far output has reached
							// within the 4096-byte chunk, looked up in s_compBits. Example at
							// position 10: 4 displacement bits give shift 12, so token 0x3005
							// means displacement 4 and length 8.
							int			mask	= (1 << shift) - 1;

							// 2バイトLE取得
							if((srcLength - srcPos) < 2)
								return decomp_err();
							srcVal16			= Endian.getWordAsLE(srcBuffer, srcOffset + srcPos);
							srcPos				+= 2;
							int		displacement	= (srcVal16 >> shift) + 1;
							int		length			= (srcVal16 & mask) + 3;
							int		offset			= tmpPlain - displacement;

							if((dstLength - tmpPlain) < length)
								return decomp_err();
							// Copies byte by byte, so a reference may overlap its own output; for
							// example, displacement 1 with length 5 repeats the last byte five
							// times.
							for(int k=0;k < length;k++)
							{
								destBuffer[dstOffset + tmpPlain]	= destBuffer[dstOffset + offset];
								++tmpPlain;
								++offset;
							}
						}
						else
						{
							// 未圧縮データ
							if((srcLength - srcPos) < 1)
								return decomp_err();
							if((dstLength - tmpPlain) < 1)
								return decomp_err();

							destBuffer[dstOffset + tmpPlain]	= srcBuffer[srcOffset + srcPos];
							++srcPos;
							++tmpPlain;
						}
						src8	>>= 1;
					}
				}

				// If a further full 4096-byte chunk would not fit in dstLen, decoding stops and
				// returns the output end. For example, with dstLen 65536 and sixteen full chunks,
				// tmpPlain is 65536 here.
				if(tmpPlain + 4096 > dstLength)
				{
					// 圧縮ブロックのサイズ4096を超えたと思われ
					return tmpPlain;
				}
				// A chunk that decoded to fewer than 4096 bytes is zero-padded to 4096, so the
				// next chunk starts on the next 4096-byte boundary.
				dstPos	+= 4096;
				if(tmpPlain < dstPos)
				{
					// ステータスバイトで0と指定されていて, (データが無くて) 単に抜くだけの可能性もある
					int		tmpLen	= dstPos - tmpPlain;
					ByteArray.memclr(destBuffer, dstOffset + tmpPlain, tmpLen);
					dstPos	= tmpPlain + tmpLen;
				}
				else
				{
					dstPos	= tmpPlain;
				}
			}
		}
		// Returns the bytes produced. A first header of 0 also gives 0, which readCluster treats
		// as failure.
		return dstPos;
	}

	//---------------------------------------------------------------------------------------
	/**
	 * (圧縮アルゴリズム) 次に, オフセットとサイズをエンコードするのに必要なビットを計算する
	 * @return オフセットとサイズをエンコードするのに必要なビット数を含むバイト配列
	 */
	//---------------------------------------------------------------------------------------
	private static byte[]	calcCompressionBits()
	{
		// Entry k holds 4 plus the number of times the bound, starting at 16, has doubled before
		// k: entries 0 to 16 hold 4, 17 to 32 hold 5, 33 to 64 hold 6, and so on up to 12 for
		// entries 2049 to 4095.
		byte[]	bits	= new byte[4096];
		byte	i		= 0;
		int		l		= 16;

		for(int k=0;k < bits.length;k++)
		{
			bits[k]	= (byte )(i + 4);
			if(k == l)
			{
				l	<<= 1;
				++i;
			}
		}
		return bits;
	}

	private int decomp_err()
	{
		// Gives every decoding failure the single value 0, which callers check for.
		return 0;
	}
}
