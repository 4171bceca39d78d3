/*
 * An OutputStream that picks one of three back ends when it is constructed. When the File reports
 * isOrg it writes through a platform java.io.FileOutputStream. When the file system is SMB it
 * writes through a jcifs SmbFileOutputStream reached by reflection. Otherwise it writes to the
 * SCSI-backed BaseFile through an in-memory buffer. Each public write, flush and close tests
 * m_stream, then m_smbStream, and falls through to the buffered path, so at most one of those two
 * fields is set. The reflected class and methods are cached in static fields on first use, and
 * buffered data reaches the BaseFile through writebuff.
 */
package jp.co.calvero.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.ByteArray;
import jp.co.calvero.fs.ScsiFsStatus;

public class FileOutputStream extends OutputStream {

    /**
     * Loads the SmbFileOutputStream class once, through the loader File supplies. On
     * ClassNotFoundException the trace is printed and g_class stays null, so the next call tries
     * again. Until then every reflective helper fails with a NullPointerException, which its own
     * handler catches.
     */
    private static void loadClass() {
        if (g_class == null) {
            try {
                g_class = File.getSmbFileClassLoader().loadClass("jcifs.smb.SmbFileOutputStream");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private static Class g_class;
    /**
     * Reflected members shared by all instances: each is looked up on first use and kept for the
     * life of the class.
     */
    private static Constructor g_const;
    private static Method g_close;
    private static Method g_writeD;
    private static Method g_writeB;
    private static Method g_writeBOL;
    private static Method g_flush;
    /**
     * Set only in platform mode; when it is non-null, every call is routed to it.
     */
    java.io.FileOutputStream m_stream;

    File m_file;
    FileSystem m_fs;
    /**
     * Set only in SMB mode, and never null once the constructor returns in that mode.
     */
    Object m_smbStream;
    BaseFile m_base;
    byte[] m_buffer;
    /**
     * Number of pending bytes in m_buffer, from 0 up to its length; reset to 0 only after a
     * successful writebuff.
     */
    int m_ofs;
    /**
     * Holds one permit; the constructor takes it and close gives it back.
     */
    private Semaphore m_semaphore;

    /**
     * Calls the one-argument constructor reflectively on the given SmbFile. Any reflective
     * failure, including a missing class or an exception thrown inside the constructor, is printed
     * and gives null, which the caller turns into FileNotFoundException.
     */
    private static Object SmbFileOutputStream(Object smbFile){
        loadClass();

        Object stream = null;
        try {
            if (g_const == null) {
                g_const = g_class.getConstructor(new Class<?>[] {File.getSmbFileClass()});
            }
            stream = g_const.newInstance(smbFile);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return stream;
    }

    public FileOutputStream(File file) throws FileNotFoundException {
        m_file = file;

        // A null file and every failed open, create or lock below surface as
        // FileNotFoundException.
        if (m_file == null) throw new FileNotFoundException();

        if(m_file.isOrg()){
            m_stream = new java.io.FileOutputStream(m_file.m_org);
            if(m_stream == null) throw new FileNotFoundException();
        }else if(m_file.m_fs.isSMB()) {
            m_fs = m_file.m_fs;
            m_smbStream = null;

            m_file.exists();
            m_smbStream = SmbFileOutputStream(m_file.m_smb);
            if(m_smbStream == null) throw new FileNotFoundException();
        }else{
            // The buffer holds one cluster, but at least 0x20000 bytes. A 4096-byte cluster gives
            // 131072 bytes; a 262144-byte cluster gives 262144.
            int s = m_file.getClusterSize();
            if (s < 0x20000) s = 0x20000;
            m_buffer = new byte[s];
            if (m_buffer == null) throw new FileNotFoundException();
            m_ofs = 0;

            // An existing file is replaced. A read-only file or a directory is refused; anything
            // else is deleted so that createNewFile starts from an empty file.
            if(m_file.exists()){
                if(m_file.isReadOnly()) throw new FileNotFoundException();
                if(m_file.isDirectory()) throw new FileNotFoundException();
                m_file.delete();
            }

            m_semaphore = new Semaphore(1);
            try {
                // Both a false return and an IOException from createNewFile end the constructor
                // with FileNotFoundException.
                if (!m_file.createNewFile()) throw new FileNotFoundException();
                m_fs = m_file.m_fs;
                // m_base is set only for a KNOWN file system. On any other file system, pending
                // data fails with IOException once it is written out.
                if (m_fs.isKNOWN()) {
                    m_base = m_file.m_file;
                }

            } catch (IOException e) {
                throw new FileNotFoundException();
            }

            try {
                // The permit is held from here until close.
                m_semaphore.acquire();
            } catch (InterruptedException e) {
                throw new FileNotFoundException();
            }
        }
    }

    @Override
    public void close() throws IOException {
        if(m_stream != null){
            m_stream.close();
        }else if(m_smbStream != null){
            close(m_smbStream);
        }else{
            // Pending bytes go to the BaseFile first, and only then is the BaseFile flushed and
            // the permit released.
            flush();
            if (m_fs.isKNOWN()) {
                if (m_base != null) {
                    m_base.flush();
                    m_semaphore.release();            // unlock
                }else throw new IOException();

            }
        }
    }

    /**
     * Invokes close reflectively. A failure thrown by the SMB stream arrives wrapped in
     * InvocationTargetException; like every other reflective failure it is printed and reported as
     * a bare IOException with no cause. The other reflective helpers below follow the same
     * pattern.
     */
    private void close(Object stream) throws IOException {
        boolean bret = false;
        try {
            if (g_close == null) {
                g_close = g_class.getMethod("close");
            }
            g_close.invoke(stream);
            bret = true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (!bret) throw new IOException();
    }

    /**
     * A channel exists only in platform mode; the other modes return null. getFD below behaves the
     * same way.
     */
    public java.nio.channels.FileChannel getChannel() {
        java.nio.channels.FileChannel fc = null;
        if(m_stream != null){
            fc = m_stream.getChannel();
        }
        return fc;
    }

    public java.io.FileDescriptor getFD() throws IOException {
        java.io.FileDescriptor fd = null;
        if(m_stream != null){
            fd = m_stream.getFD();
        }
        return fd;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        if(m_stream != null){
            m_stream.write(buffer);
        }else if(m_smbStream != null){
            write(m_smbStream, buffer);
        }else{
            // In buffered mode the whole array goes through the three-argument write.
            write(buffer, 0, buffer.length);
        }
    }

    private void write(Object stream, byte[] buffer) throws IOException {
        boolean bret = false;
        try {
            if (g_writeB == null) {
                g_writeB = g_class.getMethod("write", new Class[] {byte[].class});
            }
            g_writeB.invoke(stream, new Object[]{buffer});
            bret = true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (!bret) throw new IOException();
    }

    @Override
    public void write(byte[] buffer, int offset, int byteCount) throws IOException {
        if(m_stream != null){
            m_stream.write(buffer, offset, byteCount);
        }else if(m_smbStream != null){
            write(m_smbStream, buffer, offset, byteCount);
        }else{
            // Data is copied into m_buffer whenever bytes are already pending or the request is
            // shorter than the buffer, which keeps the bytes in order on disk. A zero count copies
            // nothing. With a 131072-byte buffer, m_ofs 100000 and byteCount 50000, the first
            // 31072 bytes fill the buffer and are written out. The remaining 18928 bytes stay
            // pending with m_ofs at 18928.
            if (m_ofs != 0 || byteCount < m_buffer.length) {
                int l;
                int remain = byteCount;
                while (remain > 0) {
                    l = m_buffer.length - m_ofs;

                    if (l > remain) l = remain;
                    ByteArray.memcpy(m_buffer, m_ofs, buffer, offset, l);

                    m_ofs += l;
                    offset += l;
                    remain -= l;

                    //- buffer full. flush buffer.
                    if (m_ofs >= m_buffer.length) {
                        writebuff();
                    }

                }

            }else {
                // A request of at least one full buffer, arriving with nothing pending, goes
                // straight to the BaseFile. A null status, meaning the file system is not KNOWN,
                // is reported like a failed write.
                ScsiFsStatus fss = null;
                if (m_fs.isKNOWN()) {
                    if (m_base != null) {
                        fss = m_base.write(buffer, offset, byteCount);
                    }else throw new IOException();
                }

                if ( (fss == null) || (!fss.isSuccess())) {
                    throw new IOException();
                }
            }

        }

    }

    /**
     * Reflective write(byte[], int, int) on the SMB stream.
     */
    private void write(Object stream, byte[] buffer, int offset, int byteCount) throws IOException {
        boolean bret = false;
        try {
            if (g_writeBOL == null) {
                g_writeBOL = g_class.getMethod("write", new Class[] {byte[].class, int.class, int.class});
            }
            g_writeBOL.invoke(stream, buffer, offset, byteCount);
            bret = true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (!bret) throw new IOException();
    }

    @Override
    public void flush() throws IOException {
        if(m_stream != null){
            m_stream.flush();
        }else if(m_smbStream != null){
            flush(m_smbStream);
        }else{
            // Buffered mode only writes out pending bytes here; m_base.flush is called solely from
            // close.
            writebuff();
        }
    }

    private void flush(Object stream) throws IOException {
        boolean bret = false;
        try {
            if (g_flush == null) {
                g_flush = g_class.getMethod("flush");
            }
            g_flush.invoke(stream);
            bret = true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (!bret) throw new IOException();
    }

    @Override
    public void write(int oneByte) throws IOException {
        if(m_stream != null){
            m_stream.write(oneByte);
        }else if(m_smbStream != null){
            write(m_smbStream, oneByte);
        }else{
            // Only the low 8 bits are kept. A full buffer is written out at once, so m_ofs never
            // stays at the buffer length.
            m_buffer[m_ofs++] = (byte) (oneByte & 0xFF);

            //- buffer full. flush buffer.
            if (m_ofs >= m_buffer.length) {
                writebuff();
            }
        }

    }

    private void write(Object stream, int oneByte) throws IOException {
        boolean bret = false;
        try {
            if (g_writeD == null) {
                g_writeD = g_class.getMethod("write", new Class[] {int.class});
            }
            g_writeD.invoke(stream, oneByte);
            bret = true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (!bret) throw new IOException();
    }

    /**
     * Does nothing when no bytes are pending. m_ofs is cleared only after a successful write, so
     * after a failure the same bytes are sent again on the next call.
     */
    private void writebuff() throws IOException {
        //- write buffered data.
        if (m_ofs > 0) {
            ScsiFsStatus fss = null;
            if (m_fs.isKNOWN()) {
                if (m_base != null) {
                    fss = m_base.write(m_buffer, 0, m_ofs);
                }else throw new IOException();

            }

            if ((fss == null) || (!fss.isSuccess())) {
                throw new IOException();
            }
            m_ofs = 0;
        }
    }

}
