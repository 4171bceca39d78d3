/*
 * Stand-in for a USB DVD drive (a device, not rebuilt): a USB mass-storage device for
 * Robolectric with one interface, a bulk OUT and a bulk IN endpoint. It answers Bulk-Only
 * Transport (CBW, data, CSW; REQUEST SENSE after a failure) with SCSI served by the project's
 * VolFileCmd (peripheral type 5) from a disc image, or as an empty drive (NOT READY, 3A/00).
 * Its two shadows (registered with @Config(shadows = ...)) stand in for the phone's USB stack:
 * Connection carries bulk transfers to the drive (IN waits until the drive has written), and
 * Manager shows the permission request to the user, whose answer is answerPermission().
 * A test may make one transfer fail (glitch()), as a bad contact on the cable does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiReqBlock;
import jp.co.calvero.fs.UsbBotDev;
import jp.co.calvero.fs.VolFileCmd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

public class UsbDvdDrive {
	/** the Logitec drive of res/xml/device_filter.xml */
	public static final int VENDOR_ID = 1929, PRODUCT_ID = 521;

	private static final Map<String, UsbDvdDrive> DRIVES = new ConcurrentHashMap<String, UsbDvdDrive>();
	private static volatile PendingIntent sPermissionRequest;
	private static volatile UsbDevice sPermissionDevice;

	private final UsbDevice mDevice;
	private final VolFileCmd mMedium;
	private final BlockingQueue<byte[]> mToHost = new LinkedBlockingQueue<byte[]>();
	private byte[] mChunk;
	private int mChunkOfs;
	private ScsiReqBlock mDataOut;
	private int mDataOutOfs;
	private int mTag;
	private byte[] mSense = new byte[ScsiReqBlock.SCSI_SENSE_LEN];
	private volatile boolean mGlitch;

	/** image: the disc in the drive, or null for an empty drive */
	public UsbDvdDrive(String deviceName, int vendorId, int productId, File image) {
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		intf.setEndpoints(new Parcelable[] { out, in });
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new Parcelable[] { intf });
		mDevice = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, "Logitec", "DVD drive", "1.0",
				new UsbConfiguration[] { config }, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		mMedium = new VolFileCmd(path(image), 2048, 5);
	}

	private static String path(File image) {
		return (image != null) ? image.getPath() : "/nonexistent/no-disc.iso";
	}

	public UsbDevice device() {
		return mDevice;
	}

	/** Plugs the drive in (with or without the app's permission) and broadcasts it. */
	public void attach(Context context, boolean permission) {
		DRIVES.put(mDevice.getDeviceName(), this);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(mDevice, permission);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
	}

	public void detach(Context context) {
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mDevice);
		DRIVES.remove(mDevice.getDeviceName());
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
	}

	/** Puts a disc in the tray (null: takes it out); the drive reports the change on its next command. */
	public void insert(File image) {
		mMedium.setVolFile(path(image));
	}

	/** The next command's transfer fails once, as a glitch on the cable. */
	public void glitch() {
		mGlitch = true;
	}

	/** The app asked the user for permission to use a drive. */
	public static boolean permissionRequested() {
		return sPermissionRequest != null;
	}

	/**
	 * The user's answer to the app's permission request: grants (or refuses) it and sends the
	 * request's broadcast back to the app.
	 */
	public static void answerPermission(Context context, boolean grant) throws Exception {
		PendingIntent request = sPermissionRequest;
		UsbDevice device = sPermissionDevice;
		sPermissionRequest = null;
		Thread.sleep(100); // the user reads the dialog
		if (grant)
			((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device);
		request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
	}

	private static int le32(byte[] b, int ofs) {
		return (b[ofs] & 0xff) | (b[ofs + 1] & 0xff) << 8 | (b[ofs + 2] & 0xff) << 16 | (b[ofs + 3] & 0xff) << 24;
	}

	/** One bulk transfer; the bytes transferred, or -1. */
	synchronized int transfer(boolean toHost, byte[] buf, int length) throws InterruptedException {
		if (toHost) {
			if (mChunk == null) {
				mChunk = mToHost.poll(10, TimeUnit.SECONDS);
				mChunkOfs = 0;
				if (mChunk == null)
					return -1;
			}
			int n = Math.min(length, mChunk.length - mChunkOfs);
			System.arraycopy(mChunk, mChunkOfs, buf, 0, n);
			mChunkOfs += n;
			if (mChunkOfs == mChunk.length)
				mChunk = null;
			return n;
		}
		if (mDataOut != null) {
			int n = Math.min(length, mDataOut.nDataLength - mDataOutOfs);
			System.arraycopy(buf, 0, mDataOut.pbDataBuffer, mDataOutOfs, n);
			mDataOutOfs += n;
			if (mDataOutOfs == mDataOut.nDataLength) {
				execute(mDataOut);
				mDataOut = null;
			}
			return n;
		}
		if (length != UsbBotDev.BOT_CBW_LEN || le32(buf, 0) != 0x43425355 || mGlitch) { // "USBC"
			mGlitch = false;
			return -1;
		}
		mTag = le32(buf, 4);
		int dataLength = le32(buf, 8);
		ScsiReqBlock srb = new ScsiReqBlock();
		srb.setLun(buf[13]);
		srb.setCDB(java.util.Arrays.copyOfRange(buf, 15, 15 + buf[14]), buf[14]);
		srb.setDataDirection((buf[12] & 0x80) == 0);
		srb.setDataBuffer(new byte[dataLength], dataLength);
		if (srb.fDataDirectionOut && dataLength > 0) {
			mDataOut = srb;
			mDataOutOfs = 0;
		} else {
			execute(srb);
		}
		return length;
	}

	private void execute(ScsiReqBlock srb) {
		// The last failure's sense stays until the next failure, so a second REQUEST SENSE reports
		// it again. A SCSI device clears its sense once it has reported it.
		if (srb.pbCDB[0] == ScsiCmd.SCSI_CMD_REQUEST_SENSE) { // the sense of the last failure
			srb.nDataTransferedLength = Math.min(srb.nDataLength, mSense.length);
			System.arraycopy(mSense, 0, srb.pbDataBuffer, 0, srb.nDataTransferedLength);
			srb.nStatus = ScsiCmd.SCSI_STAT_GOOD;
		} else {
			mMedium.execScsiCommand(srb);
			if (srb.nStatus != ScsiCmd.SCSI_STAT_GOOD)
				mSense = srb.pbSense.clone();
		}
		int done = Math.min(srb.nDataTransferedLength, srb.nDataLength);
		if (!srb.fDataDirectionOut && srb.nDataLength > 0) // data, or a zero-length packet
			mToHost.add(java.util.Arrays.copyOf(srb.pbDataBuffer, done));
		byte[] csw = new byte[UsbBotDev.BOT_CSW_LEN];
		csw[0] = 'U'; csw[1] = 'S'; csw[2] = 'B'; csw[3] = 'S';
		for (int i = 0; i < 4; i++) {
			csw[4 + i] = (byte) (mTag >> (8 * i));
			csw[8 + i] = (byte) ((srb.nDataLength - done) >> (8 * i));
		}
		csw[12] = (srb.nStatus == ScsiCmd.SCSI_STAT_GOOD) ? UsbBotDev.BOT_CSW_STAT_SUCCESS : UsbBotDev.BOT_CSW_STAT_FAILED;
		mToHost.add(csw);
	}

	/** The phone's USB connection to a drive. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		@RealObject private UsbDeviceConnection mReal;

		@Implementation
		@Override
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
			return length; // GET MAX LUN: buffer left at 0, one LUN
		}

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			UsbDevice device = ReflectionHelpers.getField(mReal, "mDevice");
			UsbDvdDrive drive = DRIVES.get(device.getDeviceName());
			try {
				// The timeout is ignored: an IN transfer waits up to 10 s for the drive's data,
				// whatever timeout the app passes.
				return (drive == null) ? -1 : drive.transfer(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, length);
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}

	/** The phone's USB manager: a permission request is shown to the user. */
	@Implements(UsbManager.class)
	public static class Manager extends ShadowUsbManager {
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			// Unlike Android, no dialog appears and nothing is sent back until answerPermission. A
			// second request before the answer replaces the first.
			sPermissionDevice = device;
			sPermissionRequest = pi;
		}
	}
}
