/*
 * Emulates a SCSI block device backed by one image file. It answers INQUIRY, MODE SENSE(10), TEST
 * UNIT READY, READ CAPACITY(10), READ(10) and WRITE(10) by filling the caller's ScsiReqBlock.
 * execScsiCommand dispatches on the opcode in pbCDB[0] and reports each outcome through sense(),
 * which packs status and sense bytes from one int. READ CAPACITY computes and caches the sector
 * count that READ and WRITE check against, so a host must issue it before any transfer. Images
 * whose File reports isOriginal are read and written through RandomAccessFile; others are read
 * through the package's FileInputStream and refuse writes.
 */
package jp.co.calvero.fs;

import android.annotation.SuppressLint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import jp.co.calvero.io.File;
import jp.co.calvero.io.FileInputStream;

public class VolFileCmd implements ScsiCmd
{
    /**
     * Path of the image; replaced by setVolFile, which also re-arms m_first.
     */
    private String m_fname;
    private int m_sectorSize;
    /**
     * Sector count cached by READ CAPACITY(10); zero until then, so every READ(10) or WRITE(10)
     * with a nonzero length fails the range check before it.
     */
    private int m_totalSec;
    /**
     * Sent as byte 0 of the INQUIRY data, the peripheral device type byte in SCSI; defaults to 0
     * through the shorter constructors.
     */
    private byte m_typ;
    /**
     * True until the first TEST UNIT READY after construction or a volume change, which then
     * answers not-ready once so the host notices the new medium.
     */
    private boolean m_first;
    
    public VolFileCmd(String fname)
    {
        // Defaults to 512-byte sectors.
        this(fname, 512);
    }
    
    public VolFileCmd(String fname, int sectorSize)
    {
        this(fname, sectorSize, 0);
    }
    
    public VolFileCmd(String fname, int sectorSize, int typ)
    {
        m_fname = fname;
        m_sectorSize = sectorSize;
        m_typ = (byte)typ;
        m_first = true;
    }
    
    public void setVolFile(String fname)
    {
        m_fname = fname;
        // Re-arming m_first makes the next TEST UNIT READY report a change before the new file is
        // probed.
        m_first = true;
    }
    
    // status: [31:24] SCSI status, [23:16] sense key, [15:8] ASC, [7:0] ASCQ
    private void sense(ScsiReqBlock req, int status)
    {
        // Builds fixed-format sense data (response code 0x70) in the first 14 bytes of pbSense;
        // e.g. 0x02052200 sets nStatus 0x02, sense key 0x05, ASC 0x22, ASCQ 0x00, while 0 leaves
        // status and sense fields zero.
        req.nStatus = (byte)((status >> 24) & 0x000000FF);
        ByteArray.memclr(req.pbSense, 0, 14);
        req.pbSense[0] = (byte)0x70;
        req.pbSense[2] = (byte)((status >> 16) & 0x000000FF);
        // Additional sense length byte; the rest of the cleared area stays zero apart from the
        // fields set below.
        req.pbSense[7] = (byte)0x07;
        req.pbSense[12] = (byte)((status >> 8) & 0x000000FF);
        req.pbSense[13] = (byte)((status >> 0) & 0x000000FF);
    }

    @SuppressLint("NewApi")
	@Override
    public boolean execScsiCommand(ScsiReqBlock req)
    {
        switch (req.pbCDB[0])
        {
        case SCSI_CMD_INQUIRY:
            ByteArray.memclr(req.pbDataBuffer);
            // Standard INQUIRY data is 36 bytes: byte 4 holds 32, the count of bytes after byte 4
            // up to offset 35.
            req.pbDataBuffer[0] = m_typ;
            req.pbDataBuffer[1] = (byte)0x80;   // Removable(1) / RMB
            req.pbDataBuffer[3] = (byte)0x02;   // response data format
            req.pbDataBuffer[4] = (byte)32;     // additional length
            {
                byte[] bData;
                // With no path the identification field stays all spaces.
                if (m_fname == null) {
                    bData = new byte[0];
                } else {
                    Charset charset = Charset.forName("UTF-8");
                    File file = new File(m_fname);
                    String fname = file.getName();  // *.ext
                    bData = fname.getBytes(charset);
                    // Names over 24 UTF-8 bytes first lose their extension, unless the only dot is
                    // at index 0, which would leave nothing; then they shed one char at a time
                    // until they fit. E.g. "my_very_long_disk_image_file.iso" (32 bytes) becomes
                    // "my_very_long_disk_image_file" (28) and then "my_very_long_disk_image_"
                    // (24).
                    if (bData.length > 24) {
                        int pos = fname.lastIndexOf('.');
                        if (pos != -1 && pos != 0) {
                            fname = fname.substring(0, pos);  // *
                        }
                        bData = fname.getBytes(charset);
                        while (bData.length > 24) {
                            fname = fname.substring(0, fname.length() - 1);  // *
                            bData = fname.getBytes(charset);
                        }
                    }
                }
                // Bytes 8 to 35 are padded with spaces first, so a short name is left-aligned and
                // space-filled; at most 24 bytes of name land in bytes 8 to 31.
                ByteArray.memset(req.pbDataBuffer, 8, (byte)0x20, 28);
                ByteArray.memcpy(req.pbDataBuffer, 8, bData, 0, (bData.length <= 24)?bData.length:24);
            }
            req.nDataTransferedLength = 36;
            sense(req, 0);
            break;

        case SCSI_CMD_MODE_SENSE_10:
            // Only a CDB byte 2 of exactly 0x3F is answered, meaning page code "all pages" with
            // page control 0; any other request gets sense key 0x05 with ASC 0x24.
            if (req.pbCDB[2] == (byte)0x3F) {
            	byte[] data = new byte[8];
            	// An 8-byte header with no block descriptors or pages: mode data length 6 counts
            	// the bytes after itself, and byte 3 carries the device-specific parameter 0x80.
            	data[1] = 6;
            	data[3] = (byte)0x80;
            	req.nDataTransferedLength = data.length;
                // Clamped to the host's allocation length, so a short buffer gets a truncated
                // header.
                if (req.nDataTransferedLength > req.nDataLength) {
                    req.nDataTransferedLength = req.nDataLength;
                }
                ByteArray.memcpy(req.pbDataBuffer, data, req.nDataTransferedLength);
                sense(req, 0);
            } else {
                // not support
                sense(req, 0x02052400);
            }
            break;
            
        case SCSI_CMD_TEST_UNIT_READY:
            // First call after a volume change returns status 0x02 with sense key 0x06, ASC 0x28,
            // without touching the file.
            if (m_first) {
                m_first = false;
                sense(req, 0x02062800);
            } else {
                try
                {
                    File file = new File(m_fname);
                    // Later calls report ready only while the path exists; a missing file gives
                    // key 0x02 with ASC 0x3A.
                    if (file.exists()) {
                        sense(req, 0);
                    } else {
                        sense(req, 0x02023A00);
                    }
                }
                catch (Exception e1)
                {
                    sense(req, 0x02052200);
                }
            }
            break;
            
        case SCSI_CMD_READ_CAPACITY_10:
            try
            {
                File file = new File(m_fname);
                if (file.isOriginal()) {
	            	RandomAccessFile raf = new RandomAccessFile(m_fname, "r");
	            	// Integer division drops a trailing partial sector; e.g. a 1,049,000-byte
	            	// image with 512-byte sectors gives 2048 sectors, reported as last LBA 2047 at
	            	// offset 0 and block length 512 at offset 4, both big-endian.
	            	m_totalSec = (int)(raf.length() / m_sectorSize);
	            	raf.close();
                } else {
	            	m_totalSec = (int)(file.length() / m_sectorSize);
                }
                
                Endian.setDwordAsBE(req.pbDataBuffer, 0, m_totalSec - 1);
                Endian.setDwordAsBE(req.pbDataBuffer, 4, m_sectorSize);
                req.nDataTransferedLength = 8;
                sense(req, 0);
            }
            catch (FileNotFoundException e)
            {
                sense(req, 0x02023A00);
            }
            catch (IOException e)
            {
                sense(req, 0x02052200);
            }
            break;
            
        case SCSI_CMD_READ_10:
            try
            {
                // The LBA comes from CDB bytes 2 to 5 and the transfer length in sectors from
                // bytes 7 to 8, both big-endian.
                long lblk = Endian.getDwordAsBE(req.pbCDB, 2);
                int  dlen = Endian.getWordAsBE(req.pbCDB, 7);
                // With 2048 cached sectors, lblk 2046 and dlen 2 pass because 2048 is not over
                // 2048, while dlen 3 fails; failures fall into the IOException handler and report
                // key 0x05 with ASC 0x22.
                if (lblk + dlen > m_totalSec)
                    throw new IOException();
                // The long cast keeps the byte count from wrapping in int before it is compared
                // with the data buffer size.
                if (dlen < 0 || (long)dlen * m_sectorSize > req.pbDataBuffer.length)
                    throw new IOException();
                
                File file = new File(m_fname);
                if (file.isOriginal()) {
	                RandomAccessFile raf = new RandomAccessFile(m_fname, "r");
	                raf.seek(lblk * m_sectorSize);
	                raf.read(req.pbDataBuffer, 0, dlen * m_sectorSize);
	                raf.close();
                } else {
                	FileInputStream fis = new FileInputStream(file);
                	fis.skip(lblk * m_sectorSize);
                	fis.read(req.pbDataBuffer, 0, dlen * m_sectorSize);
                	fis.close();
                }
                // The reported length is the requested byte count.
                req.nDataTransferedLength = dlen * m_sectorSize;
                sense(req, 0);
            }
            catch (FileNotFoundException e)
            {
                sense(req, 0x02023A00);
            }
            catch (IOException e)
            {
                sense(req, 0x02052200);
            }
            break;
            
        case SCSI_CMD_WRITE_10:
            try
            {
                long lblk = Endian.getDwordAsBE(req.pbCDB, 2);
                int  dlen = Endian.getWordAsBE(req.pbCDB, 7);
                if (lblk + dlen > m_totalSec)
                    throw new IOException();
                if (dlen < 0 || (long)dlen * m_sectorSize > req.pbDataBuffer.length)
                    throw new IOException();
                
                File file = new File(m_fname);
                // Only isOriginal images accept writes; the RandomAccessFile is opened "rw" for
                // each command and closed afterwards.
                if (file.isOriginal()) {
	            	RandomAccessFile raf = new RandomAccessFile(m_fname, "rw");
	            	raf.seek(lblk * m_sectorSize);
	            	raf.write(req.pbDataBuffer, 0, dlen * m_sectorSize);
	            	raf.close();
                } else {
                	// write protected
                	sense(req, 0x02072700);
                	// This break leaves the switch, so a refused write sets no transfer length.
                	break;
                }
                req.nDataTransferedLength = dlen * m_sectorSize;
                sense(req, 0);
            }
            catch (FileNotFoundException e)
            {
                sense(req, 0x02023A00);
            }
            catch (IOException e)
            {
                sense(req, 0x02052200);
            }
            break;
            
        default:
            // Unrecognised opcodes get sense key 0x05 with ASC 0x20.
            sense(req, 0x02052000);
        	break;
        }
        // Failures are reported through nStatus and pbSense, so the method returns true whenever
        // it completes.
        return true;
    }

	@Override
	public int getState() {
		return 0;
	}


	@Override
	public int getMaxLun() {
		return 1;
	}

}
