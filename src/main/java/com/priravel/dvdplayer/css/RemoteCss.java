/*
 * Sends opcode requests to a server on TCP port 9527 and reads back its reply. Each message in
 * both directions is framed as a 4-byte sync word, a 4-byte little-endian opcode, a 4-byte
 * little-endian size, and a Base64 payload. execCmd opens a fresh socket for each call, writes
 * through sendRequest, parses the reply with recvResponse and closes everything in a finally
 * block. Separately, getInstance and releaseInstance share one reference-counted connection per
 * host through static fields, so every successful getInstance must be balanced by a
 * releaseInstance.
 */
package com.priravel.dvdplayer.css;

import android.util.Base64;

import com.priravel.util.SmiLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.SocketFactory;

public class RemoteCss {

	private static SmiLog mLog     = new SmiLog(false, false, false, false, false);
	private static String mLogTag = "_rCSS"; 
	/**
	 * Marks the start of every frame; recvResponse scans the incoming bytes for it before parsing
	 * the header.
	 */
	public static final String mSyncWord = "@PU5";
	private static final int mPortNum = 9527;
	/**
	 * Used both as the connect timeout and as the read timeout.
	 */
	private static final int mSocketTimeout = 10000;	// millisecond
	/**
	 * Shared-instance state: mRefCnt counts getInstance calls not yet released, and mHost is the
	 * host given by the call that created the instance.
	 */
	private static RemoteCss mInstance = null;
	private static int mRefCnt = 0;
	private static String mHost = null;
	
	private Socket       mSocket    = null;
	private OutputStream mOutStream = null;
	private InputStream  mInStream  = null;

	private RemoteCss(){
		
	}
	
	/**
	 * Each failure is logged and not rethrown, so the caller can receive an instance whose socket
	 * is not connected.
	 */
	private RemoteCss(String host){
		SocketFactory socketFactory = null;
		InetSocketAddress addr = null;
		
		socketFactory = SocketFactory.getDefault();

		try {
			mSocket = socketFactory.createSocket();
		} catch (IOException e) {
			mLog.e(mLogTag, "create socket failed");
			e.printStackTrace();
		}
		
		addr = new InetSocketAddress(host, mPortNum);
		
		try {
			mSocket.connect(addr, mSocketTimeout); // unit: ms
		} catch (IOException e) {
			mLog.e(mLogTag, "connect failed");
			e.printStackTrace();
		}
		
		try {
			mSocket.setSoTimeout(mSocketTimeout);
		} catch (SocketException e) {
			mLog.e(mLogTag, "set socket timeout failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * At count zero the host is recorded and a new connection is made. Later calls must pass an
	 * equal host string, or they get null without the count changing. Example: getInstance("a")
	 * twice gives count 2 and one shared instance, then getInstance("b") returns null and the
	 * count stays 2.
	 */
	public static RemoteCss getInstance(String host){
		if(mRefCnt == 0){
			mHost = host;
			mInstance = new RemoteCss(host);
		}
		
		// only allow same host to use
		if(mHost != null && mHost.compareTo(host) != 0){
			return null;
		}
		
		mRefCnt++;
		
		return mInstance;	
	}
	
	/**
	 * Returns -1 when nothing is held, otherwise the remaining count. At zero it closes the
	 * streams and socket if connected, and the finally block drops the instance so the next
	 * getInstance reconnects.
	 */
	public static int releaseInstance(){
		if(mRefCnt <= 0){
			return -1;
		}
		
		mRefCnt--;
		
		if(mRefCnt == 0){
			try {
				if(mInstance.mSocket != null && mInstance.mSocket.isConnected()){
					if(mInstance.mInStream != null){
						mInstance.mInStream.close();
					}

					if(mInstance.mOutStream != null){
						mInstance.mOutStream.close();
					}

					mInstance.mSocket.close();
					mInstance.mSocket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				mInstance = null;
			}
		}
		
		return mRefCnt;
	}
	
	/**
	 * Request format:
	 * | Sync Word | Opcode | Size  | Payload (base64) |
	 * | 4 bytes   | 4 bytes| 4 bytes| n bytes         |
	 */
	private static boolean sendRequest(OutputStream out, int code, int length, byte[] payload){
		byte[] intArray = new byte[4];
		
		if(out == null){
			return false;
		}
		
		try {
			OutputDebugInfo(code, payload);
			
			// sync word [@PU5]
			out.write(mSyncWord.getBytes(), 0, 4);
			
			// code part (little endian)
			intArray[0] = (byte)(code & 0x0000000FF);
			intArray[1] = (byte)((code & 0x00000FF00) >> 8);
			intArray[2] = (byte)((code & 0x000FF0000) >> 16);
			intArray[3] = (byte)((code & 0x0FF000000) >> 24);
			out.write(intArray);
			
			// length part
			if(length > 0){
				// payload exist, do base64 encode and send length of encode payload
				String encodePayload = Base64.encodeToString(payload, 0, length, Base64.NO_WRAP);
				int encodeLength = encodePayload.length();
				
				intArray[0] = (byte)(encodeLength & 0x0000000FF);
				intArray[1] = (byte)((encodeLength & 0x00000FF00) >> 8);
				intArray[2] = (byte)((encodeLength & 0x000FF0000) >> 16);
				intArray[3] = (byte)((encodeLength & 0x0FF000000) >> 24);
				
				out.write(intArray);
				out.write(encodePayload.getBytes());
			}else{
				// no payload exist
				intArray[0] = 0;
				intArray[1] = 0;
				intArray[2] = 0;
				intArray[3] = 0;
				out.write(intArray);
			}
			
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}

	/**
	 * Response format:
	 * | Sync Word | Opcode | Size | Payload |
	 * | 4 bytes   | 4 bytes| 4 bytes| n bytes|
	 */
	private static byte[] recvResponse(InputStream in, int[] code){
		byte[] result = null;
		byte[] buf = null;
		int i = 0;
		int length = 0;
		int recvSize = 0;
		boolean checkSyncWord = false;
		
		if(in == null){
			return null;
		}
		
		try {
			// sync word recv
			buf = new byte[4];
			recvSize = in.read(buf, 0, 4);
			
			// When the first read returns fewer than four bytes, the sync search is skipped and
			// the header is read from the bytes that follow.
			if(recvSize == 4){
				while(true){
					if(new String(buf, "UTF-8").compareTo(mSyncWord) == 0){
						// sync word found
						checkSyncWord = true;
						break;
					}
					
					// sync word not match, shift left and read the next byte
					buf = Arrays.copyOfRange(buf, 1, 5);
					recvSize = in.read(buf, 3, 1);
					
					if(recvSize != 1){
						// something happen during read, leave while loop
						break;
					}
				}
				
				if(checkSyncWord == false){
					return null; // something happen...
				}
			}
			
			// code part
			code[0] = -1;
			buf = new byte[4];
			recvSize = 0;
			
			recvSize = in.read(buf, 0, 4);
			if(recvSize == 4){
				// Combines the bytes lowest first, matching the order sendRequest writes.
				code[0] = buf[0];
				code[0] |= ((buf[1] & 0x0000FF) << 8);
				code[0] |= ((buf[2] & 0x0000FF) << 16);
				code[0] |= ((buf[3] << 24) & 0xFF0000);
			}else{
				// recv failed
				return null;
			}
			
			// length part
			buf = new byte[4];
			recvSize = 0;
			
			recvSize = in.read(buf, 0, 4);
			if(recvSize == 4){
				length = (buf[0] & 0x0000FF);
				length += ((buf[1] & 0x0000FF) << 8);
				length += ((buf[2] & 0x0000FF) << 16);
				length += ((buf[3] << 24) & 0xFF0000);
			}else{
				// recv failed
				return null;
			}
			
			// payload part
			if(CssApi.IsValidBase64Response(code[0], length)){
				byte[] payload = new byte[length];
				i = 0;
				// read may return fewer bytes than asked for, so reading repeats until length
				// bytes are gathered.
				while(i < length){
					recvSize = in.read(payload, i, length-i);
					i += recvSize;
				}

				if(i == length){
					byte[] decodePayload = Base64.decode(payload, 0, length, Base64.DEFAULT);
					
					// check decode response length
					if(CssApi.IsValidResponse(code[0], decodePayload.length)){
						result = Arrays.copyOf(decodePayload, decodePayload.length);
						
						OutputDebugInfo(code[0], result);
					}
				}
			}				
		} catch (IOException e) {
			return null;
		}
		
		return result;
	}
	
	// parameter description:
	// host input,  address of the css server
	// opCode input,  ex: REQ_ECHO, CAOP_REQ_LOCK_DISC
	// payload input,  ex: input of REQ_ECHO, input of CAOP_REQ_LOCK_DISC
	// pLength input, length of payload
	// code output,  ex: CAOP_RESP_ECHO, CAOP_RESP_LOCK_DISC; code[1] is set to 1 on socket timeout
	// return value:
	// payload output, ex: output of CAOP_RESP_ECHO, output of CAOP_RESP_LOCK_DISC; null on failure
	public static byte[] execCmd(String host, int[] code, int opCode, byte[] payload, int pLength){
		SocketFactory socketFactory = null;
		Socket socket = null;
		InetSocketAddress addr = null;
		boolean result = true;
		OutputStream out = null;
		InputStream in = null;
		byte[] buf = null;

		// Socket part processing
		try {
			socketFactory = SocketFactory.getDefault();

			socket = socketFactory.createSocket();
			addr = new InetSocketAddress(host, mPortNum);
			socket.connect(addr, mSocketTimeout); // unit: ms
			socket.setSoTimeout(mSocketTimeout);
			if (socket.isConnected()) {
				out = socket.getOutputStream();
				result = RemoteCss.sendRequest(out, opCode, pLength, payload);
				if(result == false){
					return null;
				}

				in = socket.getInputStream();
				buf = null;

				// Left as -1 if the response header is never parsed.
				code[0] = -1; // timeout default
				buf = recvResponse(in, code);
			} else {
				return null; //socket disconnected
			}
		} catch (UnknownHostException e) {
			mLog.e(mLogTag, "Error: UnknownHostException: Error: "
					+ e.getMessage());
			return null;
		} catch (IllegalArgumentException e) {
			mLog.e(mLogTag, "Error: IllegalArgumentException: Error: "
					+ e.getMessage());
			return null;
		} catch (SocketTimeoutException e) {
			mLog.e(mLogTag, "Error: SocketTimeoutException: Error: "
					+ e.getMessage());
			code[1] = 1;
			return null;
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			mLog.i(mLogTag, "Error: " + e.getMessage());
			return null;
		} finally{
			// Also runs on the early returns above, so the connection is closed on every path
			// where it connected.
			try {
				if(socket != null && socket.isConnected()){
					if(in != null){
						in.close();
					}
					
					if(out != null){
						out.close();
					}

					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return buf;

	}
	
	/**
	 * Logs requests with "<==" and responses with "==>". Opcodes not listed here are not logged.
	 */
	private static void OutputDebugInfo(int code, byte[] payload){
		String log = null;
		switch(code){
		case CssApi.CAOP_REQ_ECHO:
		case CssApi.CAOP_RESP_ECHO:
		case CssApi.CAOP_RESP_LOCK_DISC:
		case CssApi.CAOP_RESP_AUTHENTICATE:
		case CssApi.CAOP_RESP_GET_VERSION_INFO:
			// Within this group only CAOP_REQ_ECHO is a request.
			if(code == CssApi.CAOP_REQ_ECHO){
				log = "<== ";
			}else{
				log = "==> ";
			}
			
			String output = null;
			switch ( code ) {
				case CssApi.CAOP_REQ_ECHO:         
					log += "REQ_ECHO";
					break;
				case CssApi.CAOP_RESP_ECHO:  
					log += "CAOP_RESP_ECHO";
					break;   
				case CssApi.CAOP_RESP_LOCK_DISC:
					log += "CAOP_RESP_LOCK_DISC";
					break;
				case CssApi.CAOP_RESP_AUTHENTICATE:
					log += "CAOP_RESP_AUTHENTICATE";
					break;
				case CssApi.CAOP_RESP_GET_VERSION_INFO:     
					log += "CAOP_RESP_GET_VERSION_INFO";
					break;   
			}			
			
			try {
				// An empty payload leaves output null, so the log shows "( null )".
				if(payload.length > 0){
					output = new String(payload, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
			}
				  
			log += " ( " + output + " )";
		    mLog.i(mLogTag , log);
			break;
			
		case CssApi.CAOP_REQ_LOCK_DISC:
			log = "<== CAOP_REQ_LOCK_DISC";
			mLog.i(mLogTag , log);
			break;
		case CssApi.CAOP_REQ_AUTHENTICATE:
			log = "<== CAOP_REQ_AUTHENTICATE";
			mLog.i(mLogTag , log);
			break;
		case CssApi.CAOP_REQ_GET_VERSION_INFO:
			log = "<== CAOP_REQ_GET_VERSION_INFO";
			mLog.i(mLogTag , log);
			break;
		case CssApi.CAOP_REQ_QUERY_DISC_REGION:
			log = "<== REQ_QUERY_DISC_REGION";
			mLog.i(mLogTag , log);
			break;
		case CssApi.CAOP_RESP_QUERY_DISC_REGION:
			// Prints the first two payload bytes as numbers. The drive-region response below
			// prints the first four.
			log = "==> RESP_QUERY_DISC_REGION ( " + payload[0] + " , " + payload[1] + " )";
			mLog.i(mLogTag , log);
			break;
		case CssApi.CAOP_REQ_QUERY_DRIVE_REGION:
			log = "<== REQ_QUERY_DRIVE_REGION";
			mLog.i(mLogTag , log);
			break;
		case CssApi.CAOP_RESP_QUERY_DRIVE_REGION:
			log = "==> RESP_QUERY_DRIVE_REGION ( " + payload[0] + " , " + payload[1] + " , " + payload[2] + " , " + payload[3] + " )";
			mLog.i(mLogTag , log);
			break;			
		}		
	}
	
}
