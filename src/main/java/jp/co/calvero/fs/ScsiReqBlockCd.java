/*
 * Adds CD commands to the request block: READ CD with a 12-byte CDB, and READ TOC, which allocates
 * its reply buffer when none is set.
 */
package jp.co.calvero.fs;

public class ScsiReqBlockCd extends ScsiReqBlock {
	public ScsiReqBlockCd() {
	}
	public ScsiReqBlockCd( int nDataLength ) {
	    super( nDataLength );
	}
	public static final int CDDA_BLOCK_LEN = 2352; 
    public void readCd( int Lba, int nLen ) {
        // The LBA goes big-endian into bytes 2–5 and the count into bytes 7–8; the buffer and data
        // length are left to the caller.
        setCDB( ScsiCmd.SCSI_CMD_READ_CD, 0, (Lba >> 24) & 0xff, (Lba >> 16) & 0xff, (Lba >> 8) & 0xff, (Lba >> 0) & 0xff,
                0, (nLen >> 8) & 0xff, (nLen >> 0) & 0xff, 16, 0, 0 );
        fDataDirectionOut = false;
    }
    public void readToc( int bufferSize, int msf ) {
        setCDB(ScsiCmd.SCSI_CMD_READ_TOC,msf,0,0,0,0,1,(bufferSize >> 8) & 0xff,bufferSize & 0xff,0);
        if( pbDataBuffer == null ) {
            // バッファが事前に設定されていなければ新規に確保する
            pbDataBuffer = new byte[bufferSize];
        }
        fDataDirectionOut = false;
        nDataLength = bufferSize;
    }
}
