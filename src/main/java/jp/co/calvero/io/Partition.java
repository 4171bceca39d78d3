/*
 * Initializes a ScsiPartition on a disk and wraps each ScsiFs it lists as a FileSystem. Each one
 * gets its list position as partition number, plus the shared disk number and inquiry data. list
 * returns null when no file system was found.
 */
package jp.co.calvero.io;

import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.ScsiFs;
import jp.co.calvero.fs.ScsiFsStatus;
import jp.co.calvero.fs.ScsiPartition;

public class Partition {
	
	public Partition(ScsiDisk disk, int dnum, byte[] inquiry) {
		int i;
		ScsiFs[] fs;
		ScsiPartition part = new ScsiPartition(disk);
		ScsiFsStatus stat = part.init();
		if (!stat.isSuccess())
		{
			m_fs = null;
		}

		fs = part.list();
		if ( (fs == null) || (fs.length <= 0 ) )
		{
			// no file systems found
		}else {

			m_fs = new FileSystem[fs.length];

			//- make file system list
			for (i = 0; i < fs.length; i++) {
				m_fs[i] = new FileSystem(fs[i], dnum, i, inquiry);
			}
		}
	}

	public FileSystem[] list() {
		return m_fs;
	}
	
	protected FileSystem[] m_fs;

};
