/*
 * Connects to a DVD server on the Wi-Fi network through RemoteCss, keyed by the server's IP
 * address. GET_MEDIA_INFO opens a session and locks the disc. That session's IP is remembered so
 * SET_PIN_CODE can authenticate against it, and SET_MEDIA_CLOSE releases it. Results come back as
 * byte arrays, with the outcome code written to status[0].
 */
package com.priravel.dvdplayer;

import com.priravel.dvdplayer.css.CssApi;
import com.priravel.dvdplayer.css.RemoteCss;

import org.libsdl.app.JHttpStreamlmpl;
import org.libsdl.app.SDLActivity;

/**
 * DVD servers on the Wi-Fi network, through RemoteCss. An entry's URL is the server's address.
 */
public class JDVDMediaWifi implements JIDVDMedia {
	private String mLockedIp = null;

	private static byte[] bytes(Object s) {
		return (s == null) ? new byte[0] : ((String) s).getBytes();
	}

	@Override
	public byte[] Get(Property property, int[] status, Object... args) {
		// Scratch array that receives RemoteCss's result code, so the caller's status is only set
		// by this method's own mapping.
		int[] code = { 0, 0 };
		switch (property) {
		case GET_MEDIA_URL:
			status[0] = 0;
			return bytes(args[0]);
		case GET_MEDIA_INFO: {
			String ip = (String) args[0];
			if (RemoteCss.getInstance(ip) == null) {	/* another server's session is taken */
				status[0] = -30;
				return null;
			}
			// Remembered as soon as a session is obtained; SET_PIN_CODE sends its PIN to this
			// address and SET_MEDIA_CLOSE clears it.
			mLockedIp = ip;
			byte[] discId = RemoteCss.execCmd(ip, code, CssApi.CAOP_REQ_LOCK_DISC, null, 0);
			if (code[0] == CssApi.CAERR_SERVER_OCCUPIED_ERROR)
				status[0] = -30;
			else if (discId == null)
				status[0] = -11;
			else if (discId.length == 0)
				status[0] = -29;
			else if (!JHttpStreamlmpl.probeExist("http://" + ip + ":" + SDLActivity.HTTP_PORT + "/VIDEO_TS/VIDEO_TS.IFO"))
				status[0] = -31;
			else {
				status[0] = 0;
				return discId;
			}
			return null;
		}
		case GET_SVR_VER: {
			byte[] version = RemoteCss.execCmd((String) args[0], code, CssApi.CAOP_REQ_GET_VERSION_INFO, null, 0);
			status[0] = (version != null) ? 0 : -1;
			return version;
		}
		default:
			status[0] = -1;
			return null;
		}
	}

	@Override
	public byte[] Set(Property property, int[] status, Object... args) {
		switch (property) {
		case SET_MEDIA_SEARCH: {
			byte[] msg = bytes(args[2]);
			// The caller's status array goes straight to execCmd as its code array, so status
			// reflects RemoteCss's own result.
			return RemoteCss.execCmd((String) args[0], status, (Integer) args[1], msg, msg.length);
		}
		case SET_PIN_CODE: {
			byte[] pin = bytes(args[0]);
			int[] code = { 0, 0 };
			byte[] version = (mLockedIp == null) ? null
					: RemoteCss.execCmd(mLockedIp, code, CssApi.CAOP_REQ_AUTHENTICATE, pin, pin.length);
			// On failure the server's code is passed through, such as -5, and -1 stands in when
			// that code is 0.
			status[0] = (version != null) ? 0 : (code[0] != 0 ? code[0] : -1);
			return version;
		}
		case SET_MEDIA_CLOSE:
			RemoteCss.releaseInstance();
			mLockedIp = null;
			status[0] = 0;
			return null;
		default:
			status[0] = -1;
			return null;
		}
	}
}
