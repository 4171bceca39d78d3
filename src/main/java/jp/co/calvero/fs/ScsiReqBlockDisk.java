/*
 * Builds disk command descriptor blocks on the request block this class extends. Each command
 * method passes an opcode and the remaining CDB bytes to setCDB, then sets the transfer direction
 * and usually the data length. It allocates a data buffer only when none exists yet. The ATA
 * helpers only fill fixed register values and delegate to ataPassThrough12, which derives the
 * transfer length from them.
 */
package jp.co.calvero.fs;

public class ScsiReqBlockDisk
	extends ScsiReqBlock
{
	public ScsiReqBlockDisk() {
		super();
	}

	public ScsiReqBlockDisk(int dataLength) {
		super(dataLength);
	}

	/* Commands */
	public void synchronizeCache10() {
		// Every byte after the opcode is zero and nothing is transferred, so the length is 0 and
		// the direction flag is cleared.
		setCDB(ScsiCmd.SCSI_CMD_SYNCHRONIZE_CACHE_10,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00);
		fDataDirectionOut = false;
		nDataLength = 0;
	}

	public void synchronizeCache16() {
		setCDB(ScsiCmd.SCSI_CMD_SYNCHRONIZE_CACHE_16,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00, 0x00, 0x00, 0x00);
		fDataDirectionOut = false;
		nDataLength = 0;
	}

	public void readCapacity16() {
		// The 0x20 argument is the allocation length, which asks for the same 32 bytes that
		// nDataLength declares below.
		setCDB(ScsiCmd.SCSI_CMD_SERVICE_ACTION_IN_16, 0x10, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x20, 0x00, 0x00);
		// An existing buffer is kept as it is; a new 32-byte one is made only when none is
		// present.
		if (pbDataBuffer == null) {
			pbDataBuffer = new byte[32];
		}
		fDataDirectionOut = false;
		nDataLength = 32;
	}

	public void read16(long lbaStart,
			int nTransferBlocks) {
		// The LBA goes in as eight big-endian bytes and the block count as four, most significant
		// first; for example, lbaStart 0x1234 gives 0x12 and 0x34 in the last two LBA bytes and
		// zeros before them. nDataLength is left unchanged here, so the caller sets the buffer and
		// length.
		setCDB(ScsiCmd.SCSI_CMD_READ_16, 0x00,
				(byte) ((lbaStart >> 56) & 0xFF),
				(byte) ((lbaStart >> 48) & 0xFF),
				(byte) ((lbaStart >> 40) & 0xFF),
				(byte) ((lbaStart >> 32) & 0xFF),
				(byte) ((lbaStart >> 24) & 0xFF),
				(byte) ((lbaStart >> 16) & 0xFF),
				(byte) ((lbaStart >> 8) & 0xFF),
				(byte) ((lbaStart >> 0) & 0xFF),
				(nTransferBlocks >> 24) & 0xFF,
				(nTransferBlocks >> 16) & 0xFF,
				(nTransferBlocks >> 8) & 0xFF,
				(nTransferBlocks >> 0) & 0xFF,
				0x00,
				0x00);
		fDataDirectionOut = false;
	}

	public void write16(long lbaStart,
			int nTransferBlocks) {
		// Same layout as read16, but the direction flag is set for an outgoing data phase.
		setCDB(ScsiCmd.SCSI_CMD_WRITE_16, 0x00,
				(byte) ((lbaStart >> 56) & 0xFF),
				(byte) ((lbaStart >> 48) & 0xFF),
				(byte) ((lbaStart >> 40) & 0xFF),
				(byte) ((lbaStart >> 32) & 0xFF),
				(byte) ((lbaStart >> 24) & 0xFF),
				(byte) ((lbaStart >> 16) & 0xFF),
				(byte) ((lbaStart >> 8) & 0xFF),
				(byte) ((lbaStart >> 0) & 0xFF),
				(nTransferBlocks >> 24) & 0xFF,
				(nTransferBlocks >> 16) & 0xFF,
				(nTransferBlocks >> 8) & 0xFF,
				(nTransferBlocks >> 0) & 0xFF,
				0x00,
				0x00);
		fDataDirectionOut = true;
	}

	public void ataPassThrough12(
			int nProtocol,
			boolean fDataIn,
			boolean fByteBlock,
			int nLengthSelect,
			int nFeatures,
			int nSectorCount,
			int nLbaLow,
			int nLbaMid,
			int nLbaHigh,
			int nDevice,
			int nCommand) {
		// The protocol sits one bit up in CDB byte 1, and nLengthSelect is written into byte 2.
		// The flag bits below are OR'ed into that byte afterwards, so setCDB must run first.
		setCDB(ScsiCmd.SCSI_CMD_ATA_PASS_THROUGH_12, nProtocol << 1,
				nLengthSelect,
				nFeatures,
				nSectorCount,
				nLbaLow,
				nLbaMid,
				nLbaHigh,
				nDevice,
				nCommand,
				0x00,
				0x00);
		int nDataLengthReq = 0;

		if (fDataIn) {
			pbCDB[2] |= 0x08;
			fDataDirectionOut = false;
		} else {
			fDataDirectionOut = true;
		}

		if (fByteBlock) {
			pbCDB[2] |= 0x04;
		}

		// Select 1 takes the length from the features value and select 2 from the sector count; 0
		// and any other value mean no data.
		switch (nLengthSelect) {
		default:
		case 0:
			//Nothing to do.
			break;
		case 1:
			nDataLengthReq = nFeatures;
			break;
		case 2:
			nDataLengthReq = nSectorCount;
			break;
		}

		// In block mode the count is in 512-byte blocks: a sector count of 1 with select 2 gives
		// 512 bytes.
		if (fByteBlock) {
			nDataLengthReq *= 512;
		}

		// With no data nothing is allocated, and an existing buffer is never replaced.
		if ((nDataLengthReq != 0) && (pbDataBuffer == null)) {
			pbDataBuffer = new byte[nDataLengthReq];
		}

		nDataLength = nDataLengthReq;
	}

	public void ataPassThroughIdentifyDevice() {
		// Select 2 with a sector count of 1 in block mode, reading in, gives a 512-byte transfer.
		ataPassThrough12(4, true, true, 2,
				0,
				1,
				0,
				0,
				0,
				0xa0,
				0xec);
	}

	public void ataPassThroughSmartReadData() {
		// Same 512-byte data-in transfer as the identify helper, with different register values.
		ataPassThrough12(4, true, true, 2,
				0xd0,
				1,
				0,
				0x4f,
				0xc2,
				0xa0,
				0xb0);
	}
}
