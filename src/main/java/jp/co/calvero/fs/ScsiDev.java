package jp.co.calvero.fs;

/**
 * SCSIデバイストレイト
 */
public class ScsiDev implements ScsiCmd {

	/* (非 Javadoc)
	 * @see jp.co.calvero.fs.ScsiCmd#execScsiCommand(jp.co.calvero.fs.ScsiReqBlock)
	 */
	@Override
	public boolean execScsiCommand(ScsiReqBlock srb) {
		// This reports success without doing anything, and the request block is left unchanged.
		return true;
	}

	/* (非 Javadoc)
	 * @see jp.co.calvero.fs.ScsiCmd#getState()
	 */
	@Override
	public int getState() {
		return 0;
	}

	/* (非 Javadoc)
	 * @see jp.co.calvero.fs.ScsiCmd#getMaxLun()
	 */
	@Override
	public int getMaxLun() {
		return 1;
	}
}
