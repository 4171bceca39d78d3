/*
 * Reads an HTTP resource as a seekable byte stream using Range requests. Open connects from offset
 * 0, Read pulls bytes from the current connection and advances mCurrentReadPos, and Seek opens a
 * new connection starting at the requested offset. Each reconnect resets position, end and length,
 * then fills them from the response headers. After Close clears the URL string, Read and Seek
 * return -1.
 */
package org.libsdl.app;

import com.priravel.util.SmiLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class JHttpStreamlmpl implements JReaderInterface {
    private static final SmiLog mLog = new SmiLog(false, false, false, false, false);
    private static String mTag = "HttpStream";

    private URL                   mURL = null;
    private HttpURLConnection     mURLConnection = null;
    private InputStream           mInputStream = null;
    private String                mHttpUrl = null;

    private long                  mStreamLength = 0;
    private long                  mStreamEndPos = 0;
    private long                  mCurrentReadPos = 0;

    /**
     * Timeouts in milliseconds, as HttpURLConnection expects.
     */
    private static final int          mConnectTimeout = 5000;
    private static final int          mReadTimeout    = 10000;

    public JHttpStreamlmpl(String aUriString) {
        mHttpUrl = aUriString;
    }

    /**
     * Closing and disconnecting run on a separate thread so the caller does not wait on network
     * teardown. The stream and connection are copied into finals first because the fields are
     * cleared straight away.
     */
    private int CloseConnection() {
        mLog.v(mTag, "CloseConnection: " + mHttpUrl);

        final InputStream         stream = mInputStream;
        final HttpURLConnection   conn   = mURLConnection;
        Thread job = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(null != stream)
                        stream.close();
                } catch (IOException e) {
                    mLog.e(mTag, "Exception mInputStream.close()");
                }

                if(null != conn)
                    conn.disconnect();
            }
        });
        job.start();

        mInputStream = null;
        mURLConnection = null;
        mURL = null;
        mLog.v(mTag, "CloseConnection: " + mHttpUrl + " OK");
        return 0;
    }

    /**
     * Position fields are zeroed up front, so any failure leaves mStreamLength at 0 and the method
     * returns -1.
     */
    private int ResumeConnection(long aOffset) {
        mCurrentReadPos = 0;
        mStreamEndPos   = 0;
        mStreamLength   = 0;

        int nRet = -1;

        try {
            if(mHttpUrl == null)
                return nRet;

            if(mURL != null)
                CloseConnection();

            if(mURL == null)
                mURL = new URL(mHttpUrl);

            if(mURL != null)
                mURLConnection = (HttpURLConnection) mURL.openConnection();

            if(mURLConnection != null) {
                if (aOffset >= 0) {
                    // Open-ended range: offset 500 sends "bytes=500-", asking for everything from
                    // byte 500 to the end.
                    String szRange = "bytes=" + aOffset + "-";
                    mURLConnection.setRequestProperty("Range", szRange);
                }

                mURLConnection.setRequestProperty("Connection", "Keep-Alive");
                mURLConnection.setConnectTimeout(mConnectTimeout);
                mURLConnection.setReadTimeout(mReadTimeout);
                mURLConnection.connect();

                int responseCode = mURLConnection.getResponseCode();
                if (HttpURLConnection.HTTP_PARTIAL == responseCode) {
                    String szContentRange = mURLConnection.getHeaderField("Content-Range");

                    // For "bytes 100-999/1000" the delimiters split out 100, 999 and 1000, giving
                    // read position 100, last byte 999 and length 1000.
                    Scanner scanner = new Scanner(szContentRange).useDelimiter("\\s*bytes\\s*|\\s*-\\s*|\\s*/\\s*");
                    if(scanner.hasNext()) mCurrentReadPos = scanner.nextLong();
                    if(scanner.hasNext()) mStreamEndPos = scanner.nextLong();
                    if(scanner.hasNext()) mStreamLength = scanner.nextLong();

                    mLog.v(mTag, "HTTP_PARTIAL: " + szContentRange);
                }
                else if( HttpURLConnection.HTTP_OK == responseCode)
                {
                    // A full response covers the whole body: length 1000 gives last byte 999, and
                    // the read position stays 0.
                    String szContentLength = mURLConnection.getHeaderField("Content-Length");
                    mStreamLength = Long.valueOf(szContentLength);
                    mStreamEndPos = mStreamLength - 1;
                    mLog.v(mTag, "HTTP_OK: " + mCurrentReadPos + "-" + mStreamEndPos + "/" + mStreamLength);
                }

            }
        } catch (MalformedURLException e) {
            mLog.e(mTag, "ResumeConnection::MalformedURLException:" + mHttpUrl );
        } catch (IOException e) {
            mLog.e(mTag, "ResumeConnection::IOException:" + mHttpUrl);
        } catch (NumberFormatException e) {
            mLog.e(mTag, "ResumeConnection::NumberFormatException:" + mHttpUrl);
        }

        // Success depends only on a positive length; a reply that is neither 200 nor 206 leaves it
        // 0.
        if( mStreamLength > 0 )
            nRet = 0;

        return nRet;
    }

    @Override
    public int Close() {
        mLog.d(mTag, "close(): " + mHttpUrl );

        if(mURL != null)
            CloseConnection();

        mStreamEndPos   = 0;
        mStreamLength   = 0;
        mCurrentReadPos = 0;

        mHttpUrl = null;
        return 0;
    }

    @Override
    public int Open() {
        int nRet = ResumeConnection(0);
        if( nRet < 0 )
            return -1;

        mLog.i(mTag, "Open():: " + mHttpUrl);

        // The object's hash code serves as the handle on success.
        return this.hashCode();
    }

    @Override
    public long GetLength() {
        return mStreamLength;
    }

    @Override
    public int Read(byte[] aBuffer, int aSize) {
        if(mHttpUrl == null) return -1;
        if(mURLConnection == null) return -1;

        try {
            // The input stream is created on the first Read after each connect, since
            // ResumeConnection and CloseConnection leave it null.
            if(mInputStream == null) {
                mInputStream = new BufferedInputStream(mURLConnection.getInputStream());
            }
        } catch (IOException e) {
            mLog.e(mTag,"Read::IOException:" + mHttpUrl);
        }

        if(mInputStream == null) return -1;

        if(mStreamLength == 0) return -1;

        // Limited to what remains up to the end: end 999 and position 900 leave 100 bytes, so an
        // aSize of 4096 is cut to 100.
        long readSize = (mStreamEndPos - mCurrentReadPos) + 1;
        if( readSize > aSize ) readSize = aSize;

        int ReadByte = 0;
        int read = 0;

        // Keeps reading until the request is filled, the stream ends (read returns -1) or an
        // IOException occurs.
        while(readSize > 0) {
            try {
                read = mInputStream.read(aBuffer, ReadByte, (int) readSize);
                if(read > 0) {
                    ReadByte += read;
                    readSize -= read;
                    continue;
                }
            } catch (IOException e) {
                mLog.e(mTag,"IOException");
            }
            break;
        }

        // -1 only when nothing was read at all (no read attempted, or the first read failed)
        int nRet = (read != 0) ? ReadByte : -1;

        mCurrentReadPos+=ReadByte;
        return nRet;
    }

    @Override
    public long Seek(long aOffset) {
        // Offsets past the last byte are refused, and a connection must already be open.
        if(aOffset > mStreamEndPos) return -1;

        if(mHttpUrl == null) return -1;
        if(mURL == null) return -1;
        if(mURLConnection == null) return -1;

        if(mCurrentReadPos != aOffset) {
            // Reconnects only when the offset differs from the current position; the returned
            // position is whatever the server's response set.
            if(ResumeConnection(aOffset) < 0) return -1;
        }

        return mCurrentReadPos;
    }

    public static boolean probeExist(String aUri) {
        // Starts as 404 so a connect or I/O failure reports false; only an exact 200 counts as
        // existing.
        int ResponseCode = HttpURLConnection.HTTP_NOT_FOUND;
        HttpURLConnection conn=null;
        try {
            URL url = new URL(aUri);
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1000);
                conn.connect();
                ResponseCode = conn.getResponseCode();
            } catch (IOException e) {
                mLog.e(mTag, "probeExist():: IOException:" + aUri);
            }
            finally {
                if(conn != null) {
                    conn.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            mLog.e(mTag,"probeExist()::MalformedURLException:" + aUri);
        }
        mLog.i(mTag, "probeExist():: status: " + ResponseCode + " at " + aUri);
        return HttpURLConnection.HTTP_OK == ResponseCode;
    }
}
