/*
 * Holds one SCSI outcome as four bytes: status, sense key, ASC and ASQ. They can be packed into
 * one int and unpacked again, or filled from a finished request block.
 */
package jp.co.calvero.fs;

public class ScsiResult
{
	private byte m_ScsiStatus;
	private byte m_SenseKey;
	private byte m_ASC;
	private byte m_ASQ;

	public ScsiResult()
	{
		// -1 in every field marks a result that has not been filled yet.
		m_ScsiStatus = -1;
		m_SenseKey = -1;
		m_ASC = -1;
		m_ASQ = -1;
	}

	public byte getScsiStatus()
	{
		return m_ScsiStatus;
	}

	public byte getSenseKey()
	{
		return m_SenseKey;
	}

	public byte getASC()
	{
		return m_ASC;
	}

	public byte getASQ()
	{
		return m_ASQ;
	}

	public int getStatusCode()
	{
		// Each byte is sign-extended before it is shifted, so the defaults of -1 pack to -1. A
		// status of 0x02 with sense key 0x05 and zero ASC and ASQ packs to 0x02050000.
		return (m_ScsiStatus << 24)
				| (m_SenseKey << 16)
				| (m_ASC << 8)
				| (m_ASQ << 0);
	}

	public void setResult(int nStatusCode)
	{
		m_ScsiStatus = (byte)(nStatusCode >> 24);
		m_SenseKey = (byte)(nStatusCode >> 16);
		m_ASC = (byte)(nStatusCode >> 8);
		m_ASQ = (byte)(nStatusCode >> 0);
	}

	public void evalScsiReqBlock(ScsiReqBlock blk)
	{
		byte[] pSenseBuf = blk.getSenseBuffer();
		
		// Sense bytes 2, 12 and 13 are read only for a non-zero status, so the sense buffer must
		// then hold at least 14 bytes.
		m_ScsiStatus = (byte)blk.getScsiStatus();
		if (m_ScsiStatus != 0) {
			m_SenseKey = pSenseBuf[2];
			m_ASC = pSenseBuf[12];
			m_ASQ = pSenseBuf[13];
		} else {
			m_SenseKey = 0;
			m_ASC = 0;
			m_ASQ = 0;
		}
	}
}
