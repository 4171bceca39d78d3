/*
 * Presents a file on a USB mass-storage device to native callers as a readable stream with length,
 * read and seek operations. Open resolves the file through ReOpen, which also resets the position
 * fields that Read, Seek and GetLength rely on. In stream mode, bytes come from a FileInputStream
 * on the device file system. In SCSI mode, Read builds READ(10) commands addressed by a logical
 * block number obtained from SDLActivity, and tracks progress in 2048-byte blocks. Close releases
 * the streams and clears the file name, so a later Open returns -1. The static helpers check
 * whether a path exists and register a mounted device with the file layer.
 */
package org.libsdl.app;

import com.priravel.util.SmiLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.UsbBotDev;
import jp.co.calvero.io.File;
import jp.co.calvero.io.FileInputStream;

public class JUsbFilelmpl implements JReaderInterface{
	 
    private static final SmiLog mLog = new SmiLog(false, false, false, false, false);
    private static String mTag = "UsbStream";
    
    /**
     * mFileEndPos is the index of the last byte (length - 1) and mFileCurReadPos is the next byte
     * to read; Read and Seek stay within these bounds.
     */
    private String mFileName = null;
    private long  mFileLength = 0;
    private long  mFileEndPos = 0;
    private long  mFileCurReadPos = 0;
    
    private boolean mSCSI = false;
    /**
     * Both block fields stay -1 until the block address is looked up; mLBNStart is the file's
     * first block and mLBNoffset is the next block to read.
     */
    private long mLBNoffset = -1;
    private long mLBNStart = -1;
    /**
     * This prefix is cut from the front of mFileName before the block-address lookup, so its
     * length must match the start of the name.
     */
    private String mPrefix = "/USB#0.Part0";

    private FileInputStream mvfsReader = null;
    private FileOutputStream mOutputFile = null;
    
    // Returns -1 when no file name is set, 0 otherwise (also after a logged I/O error)
    private int ReOpen(long skip){
        int rtn = -1;
        mLog.d(mTag, "ReOpen: " + mFileName);
        if( mFileName != null){
        	mFileCurReadPos = 0;
        	mFileEndPos = 0;
        	mFileLength = 0;
        	try{	
                if(mSCSI){
                	// In SCSI mode the stream is opened only to learn the length and is closed
                	// again; skip becomes the position directly, without touching the device.
                	FileInputStream tmpFile = new FileInputStream(new File(mFileName));
                    mFileLength = tmpFile.available();
                    mFileEndPos = mFileLength - 1;
                    mFileCurReadPos = skip;
                    mLBNoffset = SDLActivity.GetNativeDVDLBN(mFileName.substring(mPrefix.length()));
                    mLBNStart = mLBNoffset;
                    tmpFile.close();
                	rtn = 0;
                }else{
                    // Closing any earlier reader first keeps one open stream per instance when
                    // Seek reopens the file to move backwards.
                    if(mvfsReader != null ){
                        mvfsReader.close();
                        mvfsReader = null;
                    }
                    mvfsReader = new FileInputStream(new File(mFileName));
                    if(mvfsReader != null ){
                        mFileLength = mvfsReader.available();
                        mFileEndPos = mFileLength - 1;
                        // skip may move fewer bytes than asked, so the position records how far
                        // the stream actually moved.
                        mFileCurReadPos = mvfsReader.skip(skip);
                        mLog.d(mTag, "FileLength: " + mFileLength + " Cur:" + mFileCurReadPos +" End:"+mFileEndPos);
                        rtn = 0;
                    }
                }
        	}catch (FileNotFoundException e) {
        		mLog.e(mTag, "FileNotFoundException");
        		rtn = 0;
            } catch (IOException e) {
            	mLog.e(mTag, "IOException");
            	rtn = 0;
            }
        }
        mLog.d(mTag, "<-- ReOpen(): ");
        return rtn;
    }

	public JUsbFilelmpl(String uri){
    	mFileName = uri;
		mLog.d(mTag, "JVirtualFSlmpl: " + mFileName);
	}
	
    @Override
    public int Close(){
        mLog.d(mTag, "--> close(): " + mFileName);
        try {
            if(mvfsReader != null ){
                mvfsReader.close();
            }
            if(mOutputFile != null){
                mOutputFile.close();
            }
        } catch (IOException e) {
        	mLog.e(mTag,"IOException");
        }
        mvfsReader = null;
        mOutputFile = null;
        mFileName = null;
        mFileCurReadPos = 0;
        mFileEndPos = 0;
        mFileLength = 0;
        mLog.d(mTag, "<-- close(): " );
        return 0;
    }

    @Override
    public int Open(){
        int fd = -1;
        mLog.i(mTag, "--> Open():: " + mFileName);
        if(ReOpen(0) >= 0){
            // The object's hash code serves as the handle; -1 means no file name was set.
            fd = this.hashCode();
        } 
        mLog.i(mTag, "<-- Open():: " + fd);
        return fd;
    }
    
    @Override
    public long GetLength(){
    	mLog.d(mTag, "GetLength: " + mFileLength + " " +mFileName);
        return mFileLength;
    }

    @Override
    public int Read(byte[] buffer, int len){
        int lenRead = -1;
        mLog.d(mTag, "--> Read: " + mFileName);
        if( mFileName != null && mFileLength != 0){
            // The request is the bytes left to the end, capped by the buffer: with end 9999,
            // position 9000 and len 4096, 1000 bytes are requested.
            int desireReadLen = (int)( mFileEndPos - mFileCurReadPos + 1);
            if( desireReadLen > len){
                desireReadLen = len;
            }
            if(!mSCSI){
            	int read_len = 0;
            	int get_len = 0;
                if(mvfsReader != null ){
                    // Reading continues until the request is met, the stream returns no data, or
                    // an I/O error occurs.
                    while(desireReadLen > 0){
                    	try {
                            get_len = mvfsReader.read(buffer, read_len, desireReadLen);
                            if( get_len > 0) { 
                            	read_len += get_len;
                            	desireReadLen -= get_len;
                            }
                            else {
                            	break;
                            }
                        } catch (IOException e) {
                        	mLog.e(mTag,"IOException");
                        	break;
                        }
                    }
                }
                // The result and position change only when the last read call returned data; each
                // chunk read is also copied to mOutputFile when one is open.
                if( get_len > 0){
                	lenRead = read_len;
                	mFileCurReadPos += lenRead;
                	try {
                        if(mOutputFile != null ){
                            mOutputFile.write(buffer, 0, read_len);
                        }
                	}catch (IOException e) {
                		mLog.e(mTag,"IOException");
                    }
                }
            }else{
            	// The block address is looked up lazily if ReOpen or Seek has not set it yet.
            	if( mLBNStart<0 || mLBNoffset <0 ){
                	mLBNoffset = SDLActivity.GetNativeDVDLBN(mFileName.substring(mPrefix.length()));
                	mLBNStart = mLBNoffset;
            	}

            	// 2048-byte blocks
            	int block_num = desireReadLen>>11;
                // Shifting by 11 divides by 2048, so 4096 bytes become 2 blocks and 5000 bytes
                // also become 2; the twelve-byte array holds a READ(10) descriptor padded with
                // zeros.
                byte[] param = new byte[12];
                //READ(10)
                param[0] = (byte)ScsiCmd.SCSI_CMD_READ_10;
                //Protect DPO FUA Reserved RelAdr
                param[1] = (byte)0x00;
                //LBN
                param[2] = (byte)((mLBNoffset>>24)&0xFF);
                // The block address is packed big-endian across bytes 2 to 5, most significant
                // byte first.
                param[3] = (byte)((mLBNoffset>>16)&0xFF);
                param[4] = (byte)((mLBNoffset>> 8)&0xFF);
                param[5] = (byte)((mLBNoffset>> 0)&0xFF);
                //Group Number
                param[6] = (byte)0x00;
                //Block count
                param[7] = (byte)((block_num>>8)&0xFF);
                // Only the low 16 bits of the block count are sent, in bytes 7 and 8.
                param[8] = (byte)((block_num>>0)&0xFF);
                //Control
                param[9] = (byte)0x00;
                param[10] = (byte)0x00;
                param[11] = (byte)0x00;
                // 0x0c is the descriptor length. The byte position advances by what the device
                // returns, while the block pointer advances by the number of blocks requested.
                lenRead = SDLActivity.SCSICommand( param, 0x0c, buffer,len, false);
                mLog.d(mTag, "offset:" + mLBNoffset + " Block:"+block_num + " Read:"+lenRead);
                mFileCurReadPos += lenRead;
                mLBNoffset += block_num;
            }
        }
        mLog.d(mTag, "<-- Read: " + lenRead + " Cur:" + mFileCurReadPos);
        return lenRead;
    }

    @Override
    public long Seek(long to){
        long seekPos =  -1;
        int rtn = -1;
        mLog.d(mTag, "--> Seek: " +mFileName + " pos:"+ to);
        // The do-while(false) lets a failed reopen break out with seekPos still -1.
        do{
        // A target past the last byte, or a cleared file name, leaves seekPos at -1.
        if(mFileName != null && to <= mFileEndPos ){
        	if(!mSCSI){
                if(mvfsReader != null ){
                    if(mFileCurReadPos != to){
                        // Forward moves skip ahead on the open stream; backward moves reopen the
                        // file and skip from the start, because the stream cannot rewind.
                        if(to > mFileCurReadPos){
                            try {
                                mFileCurReadPos += mvfsReader.skip(to - mFileCurReadPos);
                            } catch (IOException e) {
                            	mLog.e(mTag,"IOException");
                            }
                            seekPos = mFileCurReadPos;
                        }else{
                            rtn = ReOpen(to);
                            if(rtn < 0) break;
                            seekPos = mFileCurReadPos;
                        }
                    }else{
                        seekPos = mFileCurReadPos;
                    }
                }        		
        	}else{
            	if(mLBNStart<0 || mLBNoffset<0){
                	mLBNStart = SDLActivity.GetNativeDVDLBN(mFileName.substring(mPrefix.length()));
                	mLBNoffset = mLBNStart;
            	}
            	mFileCurReadPos = to;
            	// The block index is position / 2048: seeking to 5000 gives delta 2, so the next
            	// read starts at mLBNStart + 2 while the byte position stays 5000.
            	long delta = to>>11;
            	mLBNoffset = mLBNStart + delta;
                seekPos = to;
                mLog.d(mTag, "<-- Seek:  offset :"+ delta +" LBN mLBNStart:"+mLBNStart+" LBN offset:" + mLBNoffset);
        	}
        }	
        }while(false);
        mLog.d(mTag, "<-- Seek: " + mFileName + " mFileCurReadPos:"+mFileCurReadPos);
        return seekPos;
    }
    
    public static boolean probeExist(String url){
        // Existence is checked through the device file layer's File class, not java.io.File.
        File file = new File( url );
        boolean bExist = file.exists();
        mLog.d(mTag, "probeExist: " + url + " bExist:"+ bExist );
        return bExist;
    }

    /**
     * Registers the mounted bulk-only device as the single SCSI command target for the file layer;
     * a null device returns false and nothing is registered.
     */
    public static boolean OnMounted( UsbBotDev dev){
    	if( dev == null) return false;
        ScsiCmd[] cmds = new ScsiCmd[1];
        cmds[0] =  dev;
        File.init(cmds);
    	return true;
    }
}
