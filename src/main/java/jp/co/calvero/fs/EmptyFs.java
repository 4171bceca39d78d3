/*
 * A ScsiFs where each overridden operation fails: status methods return FS_STATUS_ERROR,
 * getClusterSize returns 0, and getRootDirectory returns null.
 */
package jp.co.calvero.fs;

public class EmptyFs extends ScsiFs {
	public EmptyFs(ScsiDisk disk, long startLba)	{
		super(disk, startLba);
	}

	@Override
	public ScsiFsStatus flush() {
		return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_ERROR);
	}

	@Override
	public ScsiFsStatus init() {
		return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_ERROR);
	}
	@Override
	public ScsiFsStatus getTotalClusters() {
		return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_ERROR);
	}

	@Override
	public ScsiFsStatus getFreeClusters(boolean bForceRecheck) {
		return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_ERROR);
	}

	@Override
	public int getClusterSize() {
		return 0;
	}

	@Override
	public BaseDirectory getRootDirectory() {
		// Returns null rather than an empty directory, so callers must test for null before using
		// the result.
		return null;
	}
}
