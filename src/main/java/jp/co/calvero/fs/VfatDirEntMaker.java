/*
 * Builds the run of directory entries for one file or volume label in a private buffer: the
 * long-name entries first, then the short 8.3 entry in the last slot. init sizes and clears the
 * buffer from the long name's length and must come first, since the other methods derive their
 * positions from m_lfnEntries. setFileName writes the short name and then stamps its checksum into
 * each long-name entry; setLongFileName fills the 13-character chunks; setParameters adds
 * attributes, times, cluster and size. setDirEntry copies the whole run out, and readDirEntry
 * loads a run of the same size back in.
 */
package jp.co.calvero.fs;

import java.nio.charset.Charset;
import java.util.Arrays;

public class VfatDirEntMaker
{
	final int MAX_PATH = 255;

	private byte[] m_buffer;
	/**
	 * Number of long-name entries in front of the short entry, which therefore sits at this index;
	 * -1 after close.
	 */
	private int m_lfnEntries;

	public VfatDirEntMaker()
	{
		m_buffer = null;
		m_lfnEntries = -1;
	}

	public int getLfnEntries(){ return m_lfnEntries; }

	//ファイル名の長さから必要なＬＦＮエントリー数を計算して内部バッファを確保し、０クリアする
	public boolean init(String filename)
	{
		close();

		// Ceiling of length/13, e.g. 14 characters need (14+12)/13 = 2 entries, giving a 96-byte
		// buffer with the short entry; a null name gives 0 and a 32-byte buffer.
		int lfnEntries = (filename != null) ? (filename.length() + 13 - 1) / 13 : 0;
		m_buffer = new byte[(lfnEntries + 1) * VfatDirEnt.VFAT_DIRENT_SIZE];

		if( m_buffer == null ){ return false; }

		// Zeroing leaves the long-name entry type and reserved fields at 0, values that
		// VfatDirEntReader.getDirEntLfn requires when reading the run back.
		ByteArray.memclr(m_buffer);
		m_lfnEntries = lfnEntries;

		return true;
	}

	public void close()
	{
		// m_buffer is kept; the next init replaces it.
		m_lfnEntries = -1;
	}

	public boolean setFileName(String filename, boolean forceGenBasis)
	{    
		//ＵＳ−ＡＳＣＩＩコードに変換する
		final Charset charset = Charset.forName("US-ASCII");
		String filename2 = filename;
		// Characters US-ASCII cannot encode become '?', which the comparison with filename2 or the
		// invalid-character test below then rejects.
		byte[] fileBuff = filename2.getBytes(charset);
		
		//先頭がドット（.）またはスペースのファイル名は不可
		if( fileBuff.length > 0 && (fileBuff[0] == '.' || fileBuff[0] == ' ') )
		{
			return false;
		}

		//ファイル名が８バイトを超えるときは、８バイト目の後ろにドット（.）を挿入する
		if( forceGenBasis )
		{
			// e.g. 'LONGFILENAME' becomes 'LONGFILE.NAME', so the first 8 bytes form the base and
			// the rest the extension, of which only 'NAM' is kept.
			if( fileBuff.length > 8 )
			{
				int filenameOfs=0;
				byte[] temp = new byte[fileBuff.length + 1];
				
				ByteArray.memcpy(temp, filenameOfs, fileBuff, filenameOfs, 8); filenameOfs += 8;
				temp[filenameOfs++] = '.';
				ByteArray.memcpy(temp, filenameOfs, fileBuff, filenameOfs - 1, fileBuff.length - 8);

				fileBuff = temp;
			}
			// filename2 is rebuilt from the dotted bytes so nptrOfs walks the same text as
			// fptrOfs.
			filename2 = new String (fileBuff, Charset.forName("US-ASCII"));
		}

		int fptrOfs=0;		//ファイル名部の位置（８文字に収まらないときは-1）
		int nptrOfs=0;		//filename2 内の文字位置
		boolean isMismatch = false;	//変換前の文字と一致しなかったとき、次のバイトは比較しない
		boolean isBaseUpperCase = false, isBaseLowerCase = false;
		byte c;
		// The short entry follows the long-name entries, so init must already have run.
		VfatDirEnt dstdirent = getSfnDirEnt();

		dstdirent.fillSfnFileNameBySpace();

		//ファイル名部（最大８文字）をコピーし、大文字・小文字の有無を調べる
		while( true )
		{
			// A base that reaches 8 bytes without a dot sets fptrOfs to -1; the extension search
			// below treats that case separately.
			if( fptrOfs >= 8 ){ fptrOfs = -1; break; }
			if( fptrOfs >= fileBuff.length ){ break; }

			//文字列終端（ターミネータ）にきたら終了
			c = fileBuff[fptrOfs];
			if( c == 0 ){ break; }

			if( isMismatch )
			{
				isMismatch = false;
			}
			else if( filename2.charAt(nptrOfs) != c )
			{
				//ＵＳ−ＡＳＣＩＩにない文字（置き換え文字）はファイル名に含んでいけません。
				return false;
			}
			else
			{
				// The dot ends the base without being stored and fptrOfs stays on it, e.g.
				// 'readme.txt' stops at 6.
				if( c == '.' ){ break; }

				// Lowercase letters are stored uppercased by c & 0xDF, and both cases are tracked
				// for the case flag.
				if( c >= 'A' && c <= 'Z' ){ isBaseUpperCase = true; }
				else if( c >= 'a' && c <= 'z' ){ c &= 0xDF; isBaseLowerCase = true; }
				//不正な文字はファイル名に含んでいけません。
				else if( !VfatDirEnt.isValidSfnChar(c) ){ return false; }
			}

			dstdirent.setSfnFileName(fptrOfs, c);
			if( !isMismatch ){ nptrOfs++; }
			fptrOfs++;
		}

		//8.3形式の１文字目に0xe5を入れてはいけない
		if( dstdirent.getSfnFileName(0) == (byte)0xE5 )
		{
			// A leading 0xE5 marks a deleted entry (see VfatDirEntReader.searchFreeEntry), so a
			// real 0xE5 first byte is stored as 0x05.
			dstdirent.setSfnFileName(0, (byte)0x05);
		}

		//ＬＦＮがなく、ファイル名部が小文字のみのときは小文字フラグを立てる
		if( m_lfnEntries == 0 && isBaseLowerCase && !isBaseUpperCase )
		{
			// Bit 0x08 here and 0x10 for the extension are set only for names without long-name
			// entries whose part is all lowercase, e.g. 'readme.txt' gets 0x18.
			dstdirent.setCaseFlag((byte)(dstdirent.getCaseFlag() | 0x08));
		}

		//拡張子の前のドット（.）の位置
		int extnofs = 8;
		// After a full 8-byte base an extension exists only if byte 8 is a dot, as in
		// 'abcdefgh.c'; otherwise extnofs becomes -1 and a name like 'abcdefghij' keeps only its
		// first 8 bytes.
		if( fptrOfs == -1 && fileBuff.length > 8 && fileBuff[8] == '.' )
		{
			// Moves nptrOfs onto the dot in filename2 so it lines up with byte 8.
			while( filename2.charAt(nptrOfs) != '.' ){ nptrOfs++; }
		}
		else
		{
			extnofs = fptrOfs;
		}

		if( extnofs != -1 && extnofs < fileBuff.length && fileBuff[extnofs] == '.' )
		{
			// Steps past the dot so nptrOfs points at the first extension character.
			nptrOfs++;
			boolean isExtnUpperCase = false, isExtnLowerCase = false;

			//拡張子部（最大３文字）をコピーする
			for( int i=0; i<3; i++ )
			{
				// Extension bytes follow the dot, e.g. 'readme.txt' copies bytes 7-9 into name
				// positions 8-10; bytes after the third are dropped.
				int ofs = extnofs + i + 1;
				if( ofs >= fileBuff.length ){ break; }

				c = fileBuff[ofs];
				if( c == 0 ){ break; }

				if( isMismatch )
				{
					isMismatch = false;
				}
				else if( filename2.charAt(nptrOfs) != c )
				{
					//ＵＳ−ＡＳＣＩＩにない文字（置き換え文字）はファイル名に含んでいけません。
					return false;
				}
				else if( c >= 'A' && c <= 'Z' ){ isExtnUpperCase = true; }
				else if( c >= 'a' && c <= 'z' ){ c &= 0xDF; isExtnLowerCase = true; }
				//不正な文字はファイル名に含んでいけません。
				else if( !VfatDirEnt.isValidSfnChar(c) ){ return false; }

				dstdirent.setSfnFileName(i + 8, c);
				if( !isMismatch ){ nptrOfs++; }
			}

			//ＬＦＮがなく、拡張子部が小文字のみのときは小文字フラグを立てる
			if( m_lfnEntries == 0 && isExtnLowerCase && !isExtnUpperCase )
			{
				dstdirent.setCaseFlag((byte)(dstdirent.getCaseFlag() | 0x10));
			}
		}
		
		//ＬＦＮエントリーに短ファイル名のチェックサムを設定する
		if( m_lfnEntries > 0 )
		{
			// Computed only now that all 11 name bytes are final; the loop then moves dstdirent
			// off the short entry to write offset 13 of each long-name entry.
			final byte checkSum =dstdirent.getSfnFileNameSum();
			
			for( int i=0; i<m_lfnEntries; ++i )
			{
				dstdirent.setEntryOffset(i);
				dstdirent.setSfnCheckSum(checkSum);
			}
		}
		
		return true;
	}

	//
	//ボリューム名の作成
	//
	public boolean setVolumeLabel(String volumename)
	{
		return setVolumeLabel(volumename, getSfnDirEnt());
	}
	
	/**
	 * Treats all 11 name bytes as one field with no dot allowed, uppercases letters and overwrites
	 * the whole attribute byte with 0x08; bytes past 11 are ignored, and on a false return the
	 * entry may already hold part of the label.
	 */
	static public boolean setVolumeLabel(String volumename, VfatDirEnt dirent)
	{
		//ＵＳ−ＡＳＣＩＩコードに変換する
		final Charset charset = Charset.forName("US-ASCII");
		byte[] volumeBuff = volumename.getBytes(charset);
		
		int nptrOfs=0;
		boolean isMismatch = false;

		dirent.fillSfnFileNameBySpace();

		for( int fptrOfs=0; fptrOfs < 11 && fptrOfs < volumeBuff.length; fptrOfs++ )
		{
			//文字列終端（ターミネータ）にきたら終了
			byte c = volumeBuff[fptrOfs];
			if( c == 0 ){ break; }

			if( isMismatch )
			{
				isMismatch = false;
			}
			else if( volumename.charAt(nptrOfs) != c )
			{
				//ＵＳ−ＡＳＣＩＩにない文字（置き換え文字）はボリューム名に含んでいけません。
				return false;
			}
			else
			{
				//ドット（.）はボリューム名に含んでいけません。
				if( c == '.' ){ return false; }

				if( c >= 'a' && c <= 'z' ){ c &= 0xDF; }	//大文字にする
				//不正な文字はボリューム名に含んでいけません。
				else if( !VfatDirEnt.isValidSfnChar(c) ){ return false; }
			}

			dirent.setSfnFileName(fptrOfs, c);
			if( !isMismatch ){ nptrOfs++; }
		}

		//１文字目に0xe5を入れてはいけない
		if( dirent.getSfnFileName(0) == (byte)0xE5 )
		{
			dirent.setSfnFileName(0, (byte)0x05);
		}

		//ボリュームラベル属性
		dirent.setSfnAttribute( (byte)0x08 );
		
		return true;
	}

	public void setLongFileName(String pszLongFileName)
	{
		//ロングファイル名のディレクトリエントリ（ＬＦＮ）の生成
		VfatDirEnt dirent = new VfatDirEnt(m_buffer);
		// 260 slots prefilled with 0xFFFF pad the unused tail of the last chunk; the name plus its
		// NUL must fit, so a name of more than 259 characters throws.
		char[] filename = new char[260];
		
		Arrays.fill(filename, (char)0xFFFF);
		pszLongFileName.getChars(0, pszLongFileName.length(), filename, 0);
		// For a length that is an exact multiple of 13 this NUL falls outside every chunk, e.g. 13
		// characters fill one entry completely.
		filename[pszLongFileName.length()] = '\0';

		//ＬＦＮエントリーは後ろのエントリーから順に１３文字ずつ格納する
		for( int seq=0; seq<m_lfnEntries; ++seq )
		{
			// Chunks go in reverse: chunk seq lands in entry m_lfnEntries-1-seq with sequence
			// seq+1, so a 14-character name puts characters 0-12 in entry 1 (sequence 1) and
			// character 13, the NUL and 0xFFFF padding in entry 0 (sequence 2).
			dirent.setEntryOffset(m_lfnEntries-1 - seq);
			dirent.setSequence((byte)(seq + 1));

			//ロングファイル名属性を入れる。
			dirent.setLfnAttribute((byte)0x0F);
			
			//５文字分コピー
			for( int index=0; index<5; index++ )
			{
				dirent.setLfnFileName0(index, filename[seq*13+index+0]);
			}

			//６文字分コピー
			for( int index=0; index<6; index++ )
			{
				dirent.setLfnFileName1(index, filename[seq*13+index+5]);
			}

			//２文字分コピー
			for( int index=0; index<2; index++ )
			{
				dirent.setLfnFileName2(index, filename[seq*13+index+11]);
			}
		}

		{
			//先頭のＬＦＮエントリーに最終ＬＦＮのフラグを付ける
			dirent.setEntryOffset(0);
			// Entry 0 holds the highest sequence; in the 14-character example its byte becomes
			// 0x42.
			dirent.setSequence((byte) (dirent.getSequence() | 0x40));
		}
	}

	//短ファイル名を指定された文字数の'.'とする
	public void setDotFileName(int nchar)
	{
		// Only the first nchar of the 11 space-filled name bytes become dots, e.g. 2 gives '..'
		// followed by nine spaces.
		VfatDirEnt dirent = getSfnDirEnt();

		//ディレクトリエントリを空白で初期化する
		dirent.fillSfnFileNameBySpace();

		//指定された文字数まで'.'をセットする
		for (int i = 0; i < nchar; i++){ dirent.setSfnFileName(i, (byte)'.'); }		
	}

	public void setParameters(FatDirEntryInfo entryinfo)
	{
		VfatDirEnt dirent = getSfnDirEnt();
		// Starts from 0, so attribute bits already in the entry, such as the 0x08 from
		// setVolumeLabel, are replaced by the flags in entryinfo.
		byte attrib = 0;

		//属性を組み立てる
		if( entryinfo.m_IsReadOnly      ){ attrib |= 0x01; }
		if( entryinfo.m_IsHidden        ){ attrib |= 0x02; }
		if( entryinfo.m_IsSystem        ){ attrib |= 0x04; }
		if( entryinfo.m_IsVolumeLabel   ){ attrib |= 0x08; }
		if( entryinfo.m_IsDirectory     ){ attrib |= 0x10; }
		if( entryinfo.m_IsArchive       ){ attrib |= 0x20; }

		dirent.setSfnAttribute(attrib);

		//ボリュームラベル以外は日時・クラスタ・サイズを設定する
		if( !entryinfo.m_IsVolumeLabel )
		{
			//作成日時・アクセス日時の設定
			dirent.setCreateTime10ms((byte)entryinfo.m_CreateTime10ms);
			// Each getDosDateTime value is split by the setter, low 16 bits to the date field and
			// high 16 bits to the time field; the access field gets a single word.
			dirent.setCreateDateTime(entryinfo.m_CreateDateTime.getDosDateTime());
			dirent.setAccessDateTime(entryinfo.m_AccessDateTime.getDosDateTime());
			
			//開始クラスター番号（そのファイルの最初に使うデータが記録されているクラスター番号）
			dirent.setStartClusterNumber(entryinfo.m_StartClusterNumber);

			dirent.setUpdateDateTime(entryinfo.m_UpdateDateTime.getDosDateTime());

			//ファイルサイズ
			dirent.setFileSize((int)entryinfo.m_FileSize);
		}
	}

	public void setDirEntry(BytePtr dstEntryTable)
	{
		//内部バッファのエントリ群を書き出す
		ByteArray.memcpy(dstEntryTable, m_buffer, (m_lfnEntries + 1) * VfatDirEnt.VFAT_DIRENT_SIZE);
	}
	
	public void setDirEntry(byte[] dstEntryTable, int ofs)
	{
		//内部バッファのエントリ群を書き出す
		ByteArray.memcpy(dstEntryTable, ofs, m_buffer, (m_lfnEntries + 1) * VfatDirEnt.VFAT_DIRENT_SIZE);
	}
	
	public void setDirEntry(byte[] dstEntryTable)
	{
		//内部バッファのエントリ群を書き出す
		ByteArray.memcpy(dstEntryTable, m_buffer, (m_lfnEntries + 1) * VfatDirEnt.VFAT_DIRENT_SIZE);
	}

	public void readDirEntry(BytePtr srcEntryTable)
	{
		//エントリ群を内部バッファに読み込む
		ByteArray.memcpy(m_buffer, srcEntryTable, (m_lfnEntries + 1) * VfatDirEnt.VFAT_DIRENT_SIZE);
	}
	
	public void readDirEntry(byte[] srcEntryTable, int ofs)
	{
		//エントリ群を内部バッファに読み込む
		ByteArray.memcpy(m_buffer, 0, srcEntryTable, ofs, (m_lfnEntries + 1) * VfatDirEnt.VFAT_DIRENT_SIZE);
	}
	
	public void readDirEntry(byte[] srcEntryTable)
	{
		//エントリ群を内部バッファに読み込む
		ByteArray.memcpy(m_buffer, srcEntryTable, (m_lfnEntries + 1) * VfatDirEnt.VFAT_DIRENT_SIZE);
	}

	private VfatDirEnt getSfnDirEnt()
	{
		return new VfatDirEnt(m_buffer, m_lfnEntries);
	}

}
