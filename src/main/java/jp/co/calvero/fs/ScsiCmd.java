/*
 * Declares the SCSI status codes, data-direction flags and operation codes shared by the device
 * layer, plus the three calls a device must offer; ScsiCapacity, for one, matches a request's
 * first CDB byte against these opcodes.
 */
package jp.co.calvero.fs;

/**
 * SCSIコマンドとその結果を返すインターフェース
 */
public interface ScsiCmd {
	/**
	 * Status -1 lies outside the SCSI status byte range and marks a command not yet finished; 0x00
	 * and 0x02 are the standard GOOD and CHECK CONDITION bytes.
	 */
	static final int SCSI_STAT_CMD_NOT_COMPLETED =-1;
	static final int SCSI_STAT_GOOD =			0x00;	/* コマンド成功	*/
	static final int SCSI_STAT_CHECK_CONDITION =	0x02;	/* エラー			*/

	/**
	 * Direction is a boolean where true means data flows to the device; IN and NONE both equal
	 * false.
	 */
	static final boolean SCSI_DATA_DIR_IN =false;
	static final boolean SCSI_DATA_DIR_OUT =true;
	static final boolean SCSI_DATA_DIR_NONE =false;

	/**
	 * Each opcode is the value of the first CDB byte, and its trailing note gives the data
	 * direction it implies.
	 */
	static final int SCSI_CMD_TEST_UNIT_READY =	0x00;		/* DIR:NO */
	static final int SCSI_CMD_REZERO_UNIT =		0x01;		/* DIR:NO */
	static final int SCSI_CMD_REQUEST_SENSE =	0x03;		/* DIR:IN */
	static final int SCSI_CMD_FORMAT_UNIT =		0x04;		/* DIR:NO */
	static final int SCSI_CMD_READ_6 =			0x08;		/* DIR:IN */
	static final int SCSI_CMD_WRITE_6 =			0x0a;		/* DIR:OUT */
	static final int SCSI_CMD_SEEK_6 =			0x0b;		/* DIR:NO */
	static final int SCSI_CMD_INQUIRY =			0x12;		/* DIR:IN */
	static final int SCSI_CMD_MODE_SELECT_6 =	0x15;		/* DIR:OUT */
	static final int SCSI_CMD_MODE_SENSE_6  =	0x1a;		/* DIR:IN */
	static final int SCSI_CMD_START_STOP_UNIT =	0x1b;		/* DIR:NO */
	static final int SCSI_CMD_RECV_DIAG_RESULTS=0x1c;		/* DIR:IN */
	static final int SCSI_CMD_SEND_DIAGNOSTIC =	0x1d;		/* DIR:OUT */
	static final int SCSI_CMD_PREV_ALLOW_MEDIA_REMOVAL = 0x1e;	/* DIR:NO */
	static final int SCSI_CMD_READ_CAPACITY_10 =0x25;		/* DIR:IN */
	static final int SCSI_CMD_READ_10 =			0x28;		/* DIR:IN */
	static final int SCSI_CMD_WRITE_10 =		0x2a;		/* DIR:OUT */
	static final int SCSI_CMD_SEEK_10 =			0x2b;		/* DIR:NO */
	static final int SCSI_CMD_WRITE_AND_VERIFY_10=0x2e;		/* DIR:OUT */
	static final int SCSI_CMD_VERIFY_10 =		0x2f;		/* DIR:NO */
	static final int SCSI_CMD_SYNCHRONIZE_CACHE_10=0x35;	/* DIR:NO */
	static final int SCSI_CMD_READ_TOC =		0x43;		/* DIR:IN */
	static final int SCSI_CMD_LOG_SELECT =		0x4c;		/* DIR:NO */
	static final int SCSI_CMD_LOG_SENSE =		0x4d;		/* DIR:IN */
	static final int SCSI_CMD_MODE_SELECT_10 =	0x55;		/* DIR:OUT */
	static final int SCSI_CMD_MODE_SENSE_10 =	0x5a;		/* DIR:IN */
	static final int SCSI_CMD_READ_12 =			0xa8;		/* DIR:IN */
	static final int SCSI_CMD_WRITE_12 =		0xaa;		/* DIR:OUT */
	static final int SCSI_CMD_WRITE_AND_VERIFY_12=0xae;		/* DIR:OUT */
	static final int SCSI_CMD_VERIFY_12 =		0xaf;		/* DIR:NO */
	/**
	 * The two ATA pass-through opcodes carry ATA commands inside a SCSI CDB under the SCSI/ATA
	 * Translation standard.
	 */
	static final int SCSI_CMD_ATA_PASS_THROUGH_12= 0xa1;	/* SAT用		 */
	static final int SCSI_CMD_READ_CD =			0xbe;		/* DIR:IN */
	static final int SCSI_CMD_READ_16 =			0x88;		/* DIR:IN */
	static final int SCSI_CMD_WRITE_16 =		0x8a;		/* DIR:OUT */
	static final int SCSI_CMD_WRITE_AND_VERIFY_16=0x8e;		/* DIR:OUT */
	static final int SCSI_CMD_VERIFY_16 =		0x8f;		/* DIR:NO */
	static final int SCSI_CMD_SYNCHRONIZE_CACHE_16 = 0x91;	/* DIR:NO */
	/**
	 * This opcode is shared by several service actions; ScsiCapacity treats a reply to it as the
	 * 16-byte READ CAPACITY form, whose block address is 64-bit.
	 */
	static final int SCSI_CMD_SERVICE_ACTION_IN_16 = 0x9E;	/* DIR:IN */
	static final int SCSI_CMD_REPORT_LUNS =		0xa0;		/* DIR:IN */
	static final int SCSI_CMD_ATA_PASS_THROUGH_16 =0x85;	/* SAT用		 */

	public boolean 	execScsiCommand(ScsiReqBlock srb);
	public int		getState();
	public int		getMaxLun();
}
