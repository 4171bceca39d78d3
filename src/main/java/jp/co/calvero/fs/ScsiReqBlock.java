/*
 * Holds one SCSI command and its results. It keeps a fixed 16-byte CDB buffer with a used length,
 * an optional data buffer with its direction and length, and fields for status, sense bytes and
 * transferred length. Constructors and setters fill the request piece by piece, while each command
 * helper writes a complete CDB through the sized setCDB overloads and sets direction and data
 * length to match. clearResults() resets the result fields so that a block can be reused.
 */
package jp.co.calvero.fs;

public class ScsiReqBlock {
    public final static int MAX_CDB_LEN     = 16;
    public static final int SCSI_SENSE_LEN  = 18;

    public int          nLun = 0;
    public byte[]       pbCDB = new byte[MAX_CDB_LEN];
    public int          nCdbLength = MAX_CDB_LEN;
    public byte[]       pbDataBuffer = null;
    public int          nDataLength = 0;
    public boolean      fDataDirectionOut;
    /**
     * -1 until a result is stored; clearResults() puts it back.
     */
    public int          nStatus = -1;
    public byte[]       pbSense = new byte[SCSI_SENSE_LEN];
    public int          nDataTransferedLength = 0;

    public ScsiReqBlock() {

    }

    // データは内部バッファを確保して転送
    public ScsiReqBlock(int dataLength) {
        // Allocates an internal buffer sized to dataLength; direction stays false (in) unless set.
        pbDataBuffer = new byte [dataLength];
        nDataLength = dataLength;
    }

    // cdb のみの設定
    public ScsiReqBlock(byte[] cdb) {
        setCDB(cdb,cdb.length);
    }

    // 全部の情報を設定
    public ScsiReqBlock(byte[] cdb, boolean isOut, int dataLen, byte[] data) {
        // The caller's data array is kept by reference, not copied, so the transfer goes straight
        // into it.
        setCDB(cdb, cdb.length);
        setDataDirection(isOut);
        setDataBuffer(data, dataLen);
    }

    // データは内部バッファを確保
    public ScsiReqBlock(byte[] cdb, boolean isOut, int dataLen) {
        this(dataLen);
        setCDB(cdb, cdb.length);
        setDataDirection(isOut);
    }

    public void setLun(int lun) {
        this.nLun = lun;
    }

    /**
     * Copies length bytes into the fixed buffer and leaves later bytes unchanged; a length above
     * MAX_CDB_LEN or above cdb.length throws ArrayIndexOutOfBoundsException.
     */
    public void setCDB(byte[] cdb, int length) {
        for(int i=0; i<length; i++) pbCDB[i] = cdb[i];
        nCdbLength = length;
    }

    public void setCDBLength(int length) {
        nCdbLength = length;
    }

    public void setDataDirection(boolean isOut) {
        fDataDirectionOut = isOut;
    }

    public void setDataBuffer(byte[] buffer, int dataLen) {
        pbDataBuffer = buffer;
        nDataLength = dataLen;
    }

    public void setDataLength(int length) {
        nDataLength = length;
    }

    public byte[] getCDBBuffer() {
        return pbCDB;
    }
    public byte[] getDataBuffer() {
        return pbDataBuffer;
    }
    public byte[] getSenseBuffer() {
        return pbSense;
    }

    public int getScsiStatus() {
        return nStatus;
    }
    public int getTransferedDataLength() {
        return nDataTransferedLength;
    }

    /**
     * Sense bytes are zeroed so that data from a previous command is not read as new sense.
     */
    public void clearResults() {
        nStatus = -1;
        for(int i=0; i<SCSI_SENSE_LEN; i++) pbSense[i] = 0;
        nDataTransferedLength = 0;
    }

    /**
     * Each int is cast to byte, keeping its low 8 bits. The overloads set the CDB length to 6, 10,
     * 12 or 16 and leave higher bytes from earlier commands in place.
     */
    public void setCDB(int b0,int b1,int b2,int b3,int b4,int b5) {
        setCDBLength(6);
        pbCDB[0] = (byte)b0;
        pbCDB[1] = (byte)b1;
        pbCDB[2] = (byte)b2;
        pbCDB[3] = (byte)b3;
        pbCDB[4] = (byte)b4;
        pbCDB[5] = (byte)b5;
    }
    public void setCDB(int b0,int b1,int b2,int b3,int b4,int b5,
            int b6,int b7,int b8,int b9) {
        setCDBLength(10);
        pbCDB[0] = (byte)b0;
        pbCDB[1] = (byte)b1;
        pbCDB[2] = (byte)b2;
        pbCDB[3] = (byte)b3;
        pbCDB[4] = (byte)b4;
        pbCDB[5] = (byte)b5;
        pbCDB[6] = (byte)b6;
        pbCDB[7] = (byte)b7;
        pbCDB[8] = (byte)b8;
        pbCDB[9] = (byte)b9;
    }
    public void setCDB(int b0,int b1,int b2,int b3,int b4,int b5,
            int b6,int b7,int b8,int b9,int b10,int b11) {
        setCDBLength(12);
        pbCDB[0] = (byte)b0;
        pbCDB[1] = (byte)b1;
        pbCDB[2] = (byte)b2;
        pbCDB[3] = (byte)b3;
        pbCDB[4] = (byte)b4;
        pbCDB[5] = (byte)b5;
        pbCDB[6] = (byte)b6;
        pbCDB[7] = (byte)b7;
        pbCDB[8] = (byte)b8;
        pbCDB[9] = (byte)b9;
        pbCDB[10] = (byte)b10;
        pbCDB[11] = (byte)b11;
    }
    public void setCDB(int b0,int b1,int b2,int b3,int b4,int b5,
            int b6,int b7,int b8,int b9,int b10,int b11,
            int b12,int b13,int b14,int b15) {
        setCDBLength(16);
        pbCDB[0] = (byte)b0;
        pbCDB[1] = (byte)b1;
        pbCDB[2] = (byte)b2;
        pbCDB[3] = (byte)b3;
        pbCDB[4] = (byte)b4;
        pbCDB[5] = (byte)b5;
        pbCDB[6] = (byte)b6;
        pbCDB[7] = (byte)b7;
        pbCDB[8] = (byte)b8;
        pbCDB[9] = (byte)b9;
        pbCDB[10] = (byte)b10;
        pbCDB[11] = (byte)b11;
        pbCDB[12] = (byte)b12;
        pbCDB[13] = (byte)b13;
        pbCDB[14] = (byte)b14;
        pbCDB[15] = (byte)b15;
    }

    // SCSI-Command Set 共通
    public void inquiry( int bufferSize ) {
        // Byte 4 carries the allocation length, so only the low 8 bits of bufferSize reach the CDB
        // while nDataLength keeps the full value; a buffer that is already set is reused whatever
        // its size.
        setCDB(ScsiCmd.SCSI_CMD_INQUIRY,0,0,0,bufferSize,0);
        if( pbDataBuffer == null ) {
            // バッファが事前に設定されていなければ新規に確保する
            pbDataBuffer = new byte[bufferSize];
        }
        fDataDirectionOut = false;
        nDataLength = bufferSize;
    }
    public void inquiryVPD( int pageCode, int bufferSize ) {
        // Byte 1 = 1 requests vital product data and byte 2 selects the page; the length handling
        // matches inquiry().
        setCDB(ScsiCmd.SCSI_CMD_INQUIRY,1,pageCode,0,bufferSize,0);
        if( pbDataBuffer == null ) {
            // バッファが事前に設定されていなければ新規に確保する
            pbDataBuffer = new byte[bufferSize];
        }
        fDataDirectionOut = false;
        nDataLength = bufferSize;
    }
    public void testUnitReady() {
        setCDB( ScsiCmd.SCSI_CMD_TEST_UNIT_READY, 0, 0, 0, 0, 0 );
        fDataDirectionOut = false;
        nDataLength = 0;
    }
    public void startStopUnit( boolean immed, boolean loej, boolean start ) {
        // immed goes into byte 1. In byte 4, loej sets 0x02 and start sets 0x01, e.g. (false,
        // true, false) gives byte 4 = 0x02.
        setCDB( ScsiCmd.SCSI_CMD_START_STOP_UNIT, immed ? 1 : 0, 0, 0, 0, 0);
        if( loej ) {
            pbCDB[4] |= 0x02;
        }
        if( start ) {
            pbCDB[4] |= 0x01;
        }
        fDataDirectionOut = false;
        nDataLength = 0;
    }

    /**
     * The reply is 8 bytes, so the transfer length is fixed at 8 even if a larger buffer was set.
     */
    public void readCapacity10() {
        setCDB(ScsiCmd.SCSI_CMD_READ_CAPACITY_10,0,0,0,0,0,0,0,0,0);
        if( pbDataBuffer == null ) {
            pbDataBuffer = new byte [8];
        }
        fDataDirectionOut = false;
        nDataLength = 8;
    }
    public void read10( int startSector, int numOfSectors ) {
        // The LBA goes big-endian into bytes 2–5 and the sector count into bytes 7–8, e.g.
        // 0x12345678 becomes 12 34 56 78; counts above 0xffff lose their upper bits. The buffer
        // and data length are not set here and must come from the caller.
        setCDB(ScsiCmd.SCSI_CMD_READ_10,0,(startSector >> 24) & 0xff, (startSector >> 16) & 0xff, (startSector >> 8) & 0xff, (startSector >> 0) & 0xff,
                0, (numOfSectors >> 8) & 0xff, (numOfSectors >> 0) & 0xff, 0);
        fDataDirectionOut = false;
    }
    public void write10( int startSector, int numOfSectors ) {
        // Same layout as read10, with the direction set to out.
        setCDB(ScsiCmd.SCSI_CMD_WRITE_10,0,(startSector >> 24) & 0xff, (startSector >> 16) & 0xff, (startSector >> 8) & 0xff, (startSector >> 0) & 0xff,
                0, (numOfSectors >> 8) & 0xff, (numOfSectors >> 0) & 0xff, 0);
        fDataDirectionOut = true;
    }
}
