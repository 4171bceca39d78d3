/*
 * An InputStream over the package's File that picks one of three backends when constructed. Files
 * where isOrg is true use a java.io.FileInputStream, SMB file systems use a jcifs
 * SmbFileInputStream driven entirely through reflection, and other file systems use a buffered
 * reader over the file's BaseFile. Each public read, skip, available and close method checks
 * m_stream, then m_smbStream, and otherwise uses the buffered path, whose state is m_buffer, the
 * read offset m_ofs and the fill count m_inbuf. The SMB class, its constructor and its methods are
 * looked up on first use and cached in static fields shared by all instances. The buffered path
 * acquires a one-permit semaphore in the constructor and releases it in close.
 */
package jp.co.calvero.io;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.concurrent.Semaphore;

import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.ByteArray;
import jp.co.calvero.fs.ScsiFsStatus;

public class FileInputStream extends InputStream {
	/**
	 * Set only for isOrg files; when non-null every call is forwarded to it.
	 */
	java.io.FileInputStream m_stream;
    /**
     * Static reflection handles, looked up lazily through File.getSmbFileClassLoader; each stays
     * null until first needed.
     */
    private static Class g_class;
    private static Constructor g_const;
    private static Method g_close;
    private static Method g_skip;
    private static Method g_available;
    private static Method g_readD;
    private static Method g_readB;
    private static Method g_readBOL;
	File m_file;
	FileSystem m_fs;
	/**
	 * Buffered-path window over the file: m_ofs is the next byte to hand out and m_inbuf the
	 * number of valid bytes, so m_ofs >= m_inbuf means the window is used up.
	 */
	byte[] m_buffer;
	int m_ofs;
	int m_inbuf;
	/**
	 * BaseFile of the file system, used only when m_fs.isKNOWN(); other non-SMB file systems leave
	 * it null.
	 */
	BaseFile m_base;
	Object m_smbStream;
	
    private Semaphore m_semaphore;

	private void loadClass() {
		if (g_class == null) {
			try {
				// If the class cannot be found, g_class stays null and the next getConstructor
				// call throws NullPointerException. SmbFileInputStream then returns null, and the
				// constructor turns that into FileNotFoundException.
				g_class = File.getSmbFileClassLoader().loadClass("jcifs.smb.SmbFileInputStream");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
    private Object SmbFileInputStream(Object file) {
		
		loadClass();
		
		try {
			if (g_const == null)
				g_const = g_class.getConstructor(File.getSmbFileClass());
			// Any reflection failure, including an exception thrown by the SMB constructor itself,
			// is printed and yields null.
			return g_const.newInstance(file);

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
		
		return null;
	}

	public FileInputStream(File file) throws FileNotFoundException {

		m_stream = null;
		m_smbStream = null;
		m_file = file;
		if (m_file == null)
			throw new FileNotFoundException();

		if (m_file.isOrg()) {
			m_stream = new java.io.FileInputStream(file.m_org);
			if (m_stream == null) throw new FileNotFoundException();
		} else {

			if (file.m_fs.isSMB()) {
				m_fs = file.m_fs;
				file.exists();
				m_smbStream = SmbFileInputStream(file.m_smb);
				if (m_smbStream == null) throw new FileNotFoundException();
			} else {

				int blkSize = m_file.getClusterSize();
				// The buffer holds at least 128 KiB and otherwise one cluster; a 32 KiB cluster
				// gives 131072 bytes, a 256 KiB cluster gives 262144.
				m_buffer = new byte[(blkSize > 128 * 1024) ? blkSize : 128 * 1024]; 

				if (m_buffer == null) throw new FileNotFoundException();

				m_ofs = 0;
				m_inbuf = 0;

				// exists() and load() are called before m_file.m_file is read, and m_ofs and
				// m_inbuf start at 0 so the first read fills the buffer.
				m_file.exists();
				m_file.load();

				m_fs = m_file.m_fs;
				if (m_fs.isKNOWN()) {
					m_base = m_file.m_file;
					if (m_base == null) throw new FileNotFoundException();
				}

				// The permit taken here is given back by close on the buffered path.
				m_semaphore = new Semaphore(1);
				try {
					m_semaphore.acquire();
				} catch (InterruptedException e) {
					throw new FileNotFoundException();
				}
			}
		}
	}

    private int read(Object smb, byte[] b) throws IOException {
        try {
            if (g_readB == null)
                g_readB = g_class.getMethod("read", byte[].class);

	    	// Every reflection failure, including an IOException raised inside the SMB stream and
	    	// wrapped in InvocationTargetException, ends in a new IOException without the original
	    	// cause.
	    	return (Integer)g_readB.invoke(smb, new Object[] {b});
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

        throw new IOException();
    }
    
    public int read(byte[] b) throws IOException {
		if (m_stream != null)
			return m_stream.read(b);
		if (m_smbStream != null)
	        return read(m_smbStream, b);
		// The buffered path reads into the whole array.
		return read(b, 0, b.length);
	}

    private int read(Object smb, byte[] b, int off, int len) throws IOException {
        try {
            if (g_readBOL == null)
                g_readBOL = g_class.getMethod("read", byte[].class, int.class, int.class);

	    	return (Integer)g_readBOL.invoke(smb, new Object[] {b, off, len});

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
        
        throw new IOException();
    }
    
	public int read(byte[] b, int off, int len) throws IOException {
		int readlen = 0;

		if (m_stream != null)
			return m_stream.read(b, off, len);

		if (m_smbStream != null)
	        return read(m_smbStream, b, off, len);

		// m_ofs equal to the buffer length means the previous fill was fully consumed, so it wraps
		// to 0 and forces a refill.
		if (m_ofs >= m_buffer.length)
			m_ofs = 0;
		
		// Taken only with no buffered bytes pending: the buffer is bypassed and m_inbuf zeroed so
		// later reads refill. End of file yields -1, any other failure status an IOException, and
		// a file system that is not KNOWN also yields -1.
		if (m_ofs == 0 && len >= m_buffer.length) {
			// large aligned request: read directly into the caller's buffer
			ScsiFsStatus res = null;
			m_inbuf = 0;

			if (m_fs.isKNOWN()) {
				if (m_base == null) throw new IOException();
	
				res = m_base.read(b, off, len);
			}

			if (res != null) {
				if (res.isSuccess()) {
					readlen = res.getReturnValue();
				} else {
					if (res.getStatus() != ScsiFsStatus.FS_STATUS_END_OF_FILE)
						throw new IOException();
				}
			}
		} else {
			int chunk;
			// Copies from the buffer, refilling whenever m_ofs wraps to 0; e.g. with a 131072-byte
			// buffer and m_ofs 130572, a 1000-byte request copies 500 bytes, refills, copies 500
			// more and returns 1000.
			for (; len > 0; len -= chunk) {
				if (m_ofs >= m_buffer.length)
					m_ofs = 0;
			
				if (m_ofs == 0) {
					readbuff();
	
					if (m_inbuf == 0)
						break;
				}
				
				// Entering with a short final fill already used up returns -1 at once.
				if (m_ofs >= m_inbuf)
					return -1;
				
				chunk = m_inbuf - m_ofs;
				if (chunk > len)
					chunk = len;

				ByteArray.memcpy(b, off, m_buffer, m_ofs, chunk);

				m_ofs += chunk;
				off += chunk;
				readlen += chunk;

				// A fill shorter than the buffer means the file ended, so a request still unmet
				// after this chunk returns what was copied instead of trying another fill.
				if (m_inbuf != m_buffer.length && len != chunk)
					break;
			}
		}
		
		// Zero bytes copied is reported as -1, the InputStream end-of-stream value.
		return (readlen == 0)?-1:readlen;
	}
	
    private int available(Object smb) throws IOException {
        try {
            if (g_available == null)
                g_available = g_class.getMethod("available");

	    	return (Integer)g_available.invoke(smb);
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

        throw new IOException();
    }
    
	public int available() throws IOException {

		if (m_stream != null)
			return m_stream.available();

		if (m_smbStream != null)
	        return available(m_smbStream);

		long pos = 0;
		long len = 0;

		if (m_fs.isKNOWN()) {
			if (m_base == null) throw new IOException();

			// The BaseFile position is past the whole current fill, so the unread buffered bytes
			// are added back. E.g. a 300000-byte file with 131072 bytes filled and m_ofs 1000
			// gives 300000 - 131072 + 130072 = 299000, capped at Integer.MAX_VALUE.
			pos = m_base.getCurrentPos();
			len = m_base.getFileSize();
		}

		len -= pos;
		len += (m_ofs < m_inbuf)?(m_inbuf - m_ofs):0;
		
		if (len > Integer.MAX_VALUE)
			len = Integer.MAX_VALUE;
		
		return (int)len;
	}
	
    protected int skip(Object smb, long n) throws IOException {
        try {
            if (g_skip == null)
                g_skip = g_class.getMethod("skip", long.class);

	    	return ((Long)g_skip.invoke(smb, n)).intValue();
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

        throw new IOException();
    }
    
	public long skip(long n) throws IOException {
		
		if (m_stream != null)
			return m_stream.skip(n);

		if (m_smbStream != null)
	        return skip(m_smbStream, n);

		if (n < 0)
			throw new IOException();

		// An offset past the fill count returns -1 without moving.
		if (m_ofs > m_inbuf)
			return -1;

		if (m_fs.isKNOWN()) {
			if (m_base == null) throw new IOException();

			long pos = m_base.getCurrentPos();
			long len = m_base.getFileSize();

			// real is the caller's logical position: the BaseFile position minus unread buffered
			// bytes. The skip is clamped to the bytes left, the BaseFile is seeked there and the
			// buffer discarded so the next read refills. E.g. pos 131072, m_ofs 1000, file 300000:
			// real is 1000, and skipping 5000 seeks to 6000 and returns 5000.
			long real = pos - (m_inbuf - m_ofs);
			len -= real;
			len = (len < n)?len:n;
			pos = real + len;

			m_base.seek(pos);

			m_ofs = 0;
			m_inbuf = 0;

			return len;
		}

		// A file system that is not KNOWN has no BaseFile to move, so nothing is skipped.
		return 0;
	}
    
    private int read(Object smb) throws IOException {
        try {
            if (g_readD == null)
                g_readD = g_class.getMethod("read");

	    	return (Integer)g_readD.invoke(smb);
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
        
        throw new IOException();
    }
    
	/**
	 * Refills m_buffer from offset 0. Success sets m_inbuf to the count read and end of file
	 * leaves it 0. Any other status, or no result at all because the file system is not KNOWN,
	 * throws IOException.
	 */
	private void readbuff() throws IOException {
		ScsiFsStatus res = null;
		
		if (m_fs.isKNOWN()) {
			if (m_base == null) throw new IOException();

			res = m_base.read(m_buffer, 0, m_buffer.length);
		}
		
		m_inbuf = 0;
		
		if (res != null) {
			if (res.isSuccess()) {
				m_inbuf = res.getReturnValue();
				return;
			}
			if (res.getStatus() == ScsiFsStatus.FS_STATUS_END_OF_FILE)
				return;
		}

		throw new IOException();
	}

	public int read() throws IOException {
		if (m_stream != null)
			return m_stream.read();
	
		if (m_smbStream != null)
	        return read(m_smbStream);

		if (m_ofs >= m_buffer.length)
			m_ofs = 0;
		
		if (m_ofs == 0) {
			readbuff();
	
			// An empty refill means end of file.
			if (m_inbuf == 0)
				return -1;
		}
		
		if (m_ofs >= m_inbuf)
			return -1;

		// Masking returns 0 to 255, so a byte 0xFF is not confused with the -1 end marker.
		return m_buffer[m_ofs++] & 0x00FF;
	}

    private void close(Object smb) throws IOException {
        try {
            if (g_close == null)
                g_close = g_class.getMethod("close");

	    	g_close.invoke(smb);
            return;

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

        throw new IOException();
    }
    
	public void close() throws IOException {
		if (m_stream != null) {
			m_stream.close();
		} else if (m_smbStream != null) {
			close(m_smbStream);
		} else {
	        // Releases the permit the constructor acquired; a KNOWN file system without a BaseFile
	        // still throws afterwards.
	        m_semaphore.release();

	        if (m_fs.isKNOWN()) {
	    		if (m_base == null)
	    			throw new IOException();
	    	}
		}
	}

	public FileChannel getChannel() {
		// Channel and descriptor exist only for the local java.io stream; the SMB and buffered
		// paths return null.
		return (m_stream != null)?m_stream.getChannel():null;
	}

	public FileDescriptor getFD() throws IOException {
		return (m_stream != null)?m_stream.getFD():null;
	}

}
