package com.priravel.dvdplayer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Pair;

import com.priravel.util.SmiLog;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Vector;

import jp.co.calvero.fs.UsbBotDev;
import jp.co.calvero.io.File;
import jp.co.calvero.io.FileInputStream;

import org.libsdl.app.JUsbFilelmpl;

/**
 * DVD drives on USB, through jp.co.calvero. An entry's URL is the protocol prefix and the
 * device name; its media path is the jp.co.calvero mount path of the drive.
 */
public class JDVDMediaUSB implements JIDVDMedia {
	private static final SmiLog mLog = new SmiLog(false, false, false, false, false);
	private static final String mTag = "MediaUSB";
	private static final String PROTOCOL = "usb://";
	private static final String DISC_PROBE = "/VIDEO_TS/VIDEO_TS.IFO";

	private final Context mContext;
	/**
	 * Accepted (vendor, product) pairs; an empty list refuses every device.
	 */
	private final Vector<Pair<Integer, Integer>> mVendorAndProductIds;
	private final HashMap<String, UsbBotDev> mDrives = new HashMap<String, UsbBotDev>();
	/**
	 * mount sets this field and mMountPath together and clears both at its start, so both are null
	 * after a failed mount.
	 */
	private String mMountedUrl = null;
	private String mMountPath = null;

	public JDVDMediaUSB(Context context, Vector<Pair<Integer, Integer>> vendorAndProductIds) {
		mContext = context;
		mVendorAndProductIds = vendorAndProductIds;
	}

	private boolean isSupported(UsbDevice device) {
		for (Pair<Integer, Integer> id : mVendorAndProductIds) {
			// Comparing an Integer with an int unboxes it, so this compares values, not
			// references; the first matching pair wins.
			if (id.first == device.getVendorId() && id.second == device.getProductId())
				return true;
		}
		return false;
	}

	/** Mounts the drive of an entry; its mount path when it is a DVD drive (INQUIRY type 5), else null. */
	private synchronized String mount(String url) {
		UsbBotDev drive = mDrives.get(url);
		// The old mount is forgotten first, so a missing drive or a failed OnMounted leaves
		// nothing mounted.
		mMountedUrl = null;
		mMountPath = null;
		if (drive == null || !JUsbFilelmpl.OnMounted(drive))
			return null;
		for (String path : File.getMountPath()) {
			byte[] inquiry = new File(path).getInquiry();
			// The first path with the library prefix whose INQUIRY byte 0, masked to its low five
			// bits, is 5 wins; paths of other device types are passed over.
			if (path.startsWith(File.prefix) && inquiry != null && (inquiry[0] & 0x1f) == 5) {
				mMountedUrl = url;
				mMountPath = path;
				break;
			}
		}
		mLog.i(mTag, "mount " + url + ": " + mMountPath);
		return mMountPath;
	}

	/** The disc's ID: MD5 of its VIDEO_TS.IFO and of its title sets' VTS_nn_0.IFO (count at 0x3E), in hex (a file name). */
	private static byte[] discId(String path) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[2048];
			int titleSets = 0;
			// titleSets is read again at each test, so the count taken from the first chunk of
			// VIDEO_TS.IFO widens the loop. For example, bytes 0x00 0x02 give 2, and the code
			// hashes VIDEO_TS.IFO, VTS_01_0.IFO and VTS_02_0.IFO in that order.
			for (int vts = 0; vts <= titleSets; vts++) {
				String name = (vts == 0) ? DISC_PROBE : String.format("/VIDEO_TS/VTS_%02d_0.IFO", vts);
				FileInputStream in = new FileInputStream(new File(path + name));
				for (int n, total = 0; (n = in.read(buf, 0, buf.length)) > 0; total += n) {
					if (vts == 0 && total == 0 && n >= 0x40)
						titleSets = ((buf[0x3E] & 0xff) << 8) | (buf[0x3F] & 0xff);
					md5.update(buf, 0, n);
				}
				in.close();
			}
			StringBuilder id = new StringBuilder();
			// The 16 digest bytes become 32 lowercase hex characters, returned as their bytes.
			for (byte b : md5.digest())
				id.append(String.format("%02x", b));
			return id.toString().getBytes();
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	@Override
	public byte[] Get(Property property, int[] status, Object... args) {
		status[0] = 0;
		switch (property) {
		case GET_MEDIA_PROTOCAL:
			return PROTOCOL.getBytes();
		case GET_MEDIA_URL: {
			String url = (String) args[0];
			// A url other than the mounted one is mounted now, which replaces the current mount.
			String path = url.equals(mMountedUrl) ? mMountPath : mount(url);
			if (path == null) {
				status[0] = -1;
				return null;
			}
			return path.getBytes();
		}
		case GET_MEDIA_INFO: {
			File disc = new File((String) args[0]);
			// Returns -29 when nothing was mounted or when the drive at the given path reports no
			// medium or a disconnection.
			if (mMountedUrl == null || disc.isNoMedium() || disc.isDisconnect()) {
				status[0] = -29;
				return null;
			}
			/* read the disc as it is in the drive now */
			String path = mount(mMountedUrl);
			// Returns -31 when remounting fails or the disc has no VIDEO_TS.IFO.
			if (path == null || !JUsbFilelmpl.probeExist(path + DISC_PROBE)) {
				status[0] = -31;
				return null;
			}
			byte[] id = discId(path);
			if (id == null)
				status[0] = -31;
			return id;
		}
		default:
			status[0] = -1;
			return null;
		}
	}

	@Override
	public byte[] Set(Property property, int[] status, Object... args) {
		status[0] = 0;
		switch (property) {
		case SET_MEDIA_SEARCH: {
			UsbDevice device = (UsbDevice) args[0];
			if (!isSupported(device)) {
				status[0] = -1;
				return null;
			}
			String url = PROTOCOL + device.getDeviceName();
			// A device name seen before replaces its earlier UsbBotDev. If mounting fails the
			// entry is removed, so mDrives holds only drives that mounted.
			mDrives.put(url, new UsbBotDev(mContext, device));
			String path = mount(url);
			if (path == null) {
				mDrives.remove(url);
				status[0] = -1;
				return null;
			}
			return path.getBytes();
		}
		case SET_CLEAN_RESOURCE:
			// Resets the library's mount table before the drives and the current mount are
			// forgotten.
			File.init(null);
			mDrives.clear();
			mMountedUrl = null;
			mMountPath = null;
			return null;
		// Any other property, such as SET_PIN_CODE or SET_MEDIA_CLOSE, gives -1 here.
		default:
			status[0] = -1;
			return null;
		}
	}
}
