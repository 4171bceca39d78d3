package jp.co.calvero.fs;

public class EmptyFs extends ScsiFs {
	public EmptyFs(ScsiDisk disk, long PartIndex)	{
		super(disk, PartIndex);
	}

	@Override
	public ScsiFsStatus flush() {
		return new ScsiFsStatus( 1);
	}

	@Override
	public ScsiFsStatus init() {
		return new ScsiFsStatus( 1);
	}
	@Override
	public ScsiFsStatus getTotalClusters() {
		return new ScsiFsStatus( 1);
	}

	@Override
	public ScsiFsStatus getFreeClusters(boolean bForceRecheck) {
		return new ScsiFsStatus( 1);
	}

	@Override
	public int getClusterSize() {
		return 0;
	}

	@Override
	public BaseDirectory getRootDirectory() {
		return null;
	}
}
