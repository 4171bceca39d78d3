/*
 * Drives a USB mass-storage device with the Bulk-Only Transport (BOT) protocol, as a ScsiCmd
 * implementation on top of Android's USB host API. A constructor picks a device and records which
 * interface and which bulk IN and OUT endpoints to use, parsing the configuration descriptor by
 * hand when Android reports no interfaces. execScsiCommand then opens and claims the interface on
 * first use and runs each request as CBW, data phase and CSW, issuing REQUEST SENSE when the
 * device reports a failed command. One semaphore serialises the protocol runs because the CBW, CSW
 * and bounce buffers are shared fields. Any failure is recorded in m_state, which blocks later
 * commands until a rescan finds the same device again.
 */
package jp.co.calvero.fs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcel;

import java.util.concurrent.Semaphore;

@SuppressLint("NewApi")
public class UsbBotDev implements ScsiCmd {
	private static final boolean use_jni_bot = false, use_jni_bulk = false;
	// 接続を許可するデバイスの制限 (vendor_id, product_id)
    private static final boolean restrict_device = false;
    private static final int restrict_vid = 0x0789;
    private static final int restrict_pid = 0x0209;
	private static final String TAG = "UsbBotDev";

    /**
     * Upper bound on a single bulk data transfer, and the size of the temp bounce buffer that
     * every data chunk passes through.
     */
    private static final int MAX_TRANSFER = 16384;
	public static final byte BOT_CBW_FLAG_DIR_OUT = 0x00; // BOT のCBW Flag に設定する方向指定。To Device (Out)
	public static final byte BOT_CBW_FLAG_DIR_IN = (byte) 0x80; // BOT のCBW Flag に設定する方向指定。To Host (In)
	public static final int BOT_CBW_LEN = 31; // BOT のCBW のサイズ。
	public static final int BOT_CSW_LEN = 13; // BOT のCSW のサイズ。
	public static final byte BOT_CSW_STAT_SUCCESS = 0; // BOT のCSW Status に設定する値。0=成功
	public static final byte BOT_CSW_STAT_FAILED = 1; // BOT のCSW Status に設定する値。1=失敗
	public static final byte BOT_CSW_STAT_PHASE_ERROR = 2; // BOT のCSW Status に設定する値。2=フェーズエラー
	private UsbDevice m_UsbDevice;
	private int m_nUsbBotInterfaceIndex, m_nUsbBotBulkInEndpointIndex, m_nUsbBotBulkOutEndpointIndex;
	private UsbDeviceConnection m_UsbDeviceConnection = null;
    private Context m_Context;
    private UsbManager m_UsbManager;
    private UsbInterface m_usbIFs[];
	/**
	 * Single-permit semaphore taken around the protocol exchanges so that only one thread at a
	 * time uses the shared CBW/CSW/temp buffers and the open connection.
	 */
	private Semaphore m_semaphore;
	private int nMaxLun = -1;
	/**
	 * Bytes 0 to 7 of pbCBW (signature and tag) never change, so they are written only on the
	 * first command and reused afterwards.
	 */
	private boolean readyCBW = false;
	private byte pbCBW[] = new byte[BOT_CBW_LEN], pbCSW[] = new byte[BOT_CSW_LEN], temp[] = new byte[MAX_TRANSFER];

	/**
	 * Values reported by getState. Any value other than STATE_NORMAL makes execScsiCommand return
	 * false immediately; only the device rescan after a failed command puts it back to
	 * STATE_NORMAL.
	 */
	final int STATE_NORMAL = 0, STATE_MANAGER_FAIL = 1, STATE_DEVICE_FAIL = 2, STATE_INTERFACE_FAIL = 3
			, STATE_ENDPOINT_FAIL = 4, STATE_CONNECTION_FAIL = 5, STATE_CLAIM_FAIL = 6, STATE_FUNCTION_FAIL = 7;
	private int m_state = STATE_NORMAL;

	/**
	 * コンストラクタ。UsbManager を取得するくらい。
	 * @param cx
	 */
	private UsbBotDev(final Context cx) {
		// When the USB service is unavailable the method returns early, so the semaphore is never
		// created; the public constructors and execScsiCommand check m_UsbManager or m_state
		// before going further.
		m_Context = cx;
		m_UsbManager = (UsbManager)cx.getSystemService(Context.USB_SERVICE);
		if (m_UsbManager == null) { m_state = STATE_MANAGER_FAIL; return; }
		m_semaphore = new Semaphore(1);
		m_usbIFs = null;
	}

	/**
	 * USB BOT デバイスを見つけて保存する。(setUsbBotDevice() を自動でコールする)
	 * @param dev Android usb devの一つ
	 */
	public UsbBotDev(final Context cx, final UsbDevice dev) {
		this(cx);
		// Without a manager no device is stored, and m_state already holds STATE_MANAGER_FAIL from
		// the private constructor.
		if (m_UsbManager != null) {
			setUsbBotDevice(dev);
		}
	}

	/**
	 * USB BOT デバイスを見つけて保存する。(setUsbBotDevice() を自動でコールする)
	 * @param vid Vendor IDの値
	 * @param pid Product IDの値
	 */
	public UsbBotDev(final Context cx, final int vid, final int pid) {
		this(cx);
		if (m_UsbManager == null) {
			m_state = STATE_MANAGER_FAIL;
		} else {
	        // The first device that matches both IDs and also exposes a bulk IN/OUT pair is kept.
	        // If no device matches at all, m_UsbDevice stays null and m_state stays STATE_NORMAL,
	        // so later commands return false at the null device check.
	        for (UsbDevice dev : m_UsbManager.getDeviceList().values()) {
	        	if (dev.getVendorId() == vid && dev.getProductId() == pid
	        	&& setUsbBotDevice(dev)) { break; } // ここで break;
	        }
		}
	}

	public UsbDevice getUsbDevice() { return m_UsbDevice; }
	/**
	 * USB BOT用のインターフェースを取得する。
	 * @return インターフェース。デバイスが無い時はnull
	 */
	public UsbInterface getUsbInterface() {
		if (m_UsbDevice == null) { m_state = STATE_DEVICE_FAIL; return null; }
		// A synthesized interface array from getInterface is used in preference to the platform's
		// list, because it is only built when the device reported zero interfaces.
		if (m_usbIFs != null) return m_usbIFs[m_nUsbBotInterfaceIndex];
		return m_UsbDevice.getInterface(m_nUsbBotInterfaceIndex);
	}

	/**
	 * USB BULK OUTのエンドポイントを取得する。
	 * @return エンドポイント。デバイスかインターフェースが無い時はnull
	 */
	public UsbEndpoint getUsbBulkOutEndpoint() {
		if (m_UsbDevice == null) { m_state = STATE_DEVICE_FAIL; return null; }
		UsbInterface uif;
		if (m_usbIFs != null) uif = m_usbIFs[m_nUsbBotInterfaceIndex];
		else uif = m_UsbDevice.getInterface(m_nUsbBotInterfaceIndex);
		if (uif == null) { m_state = STATE_INTERFACE_FAIL; return null; }
		return uif.getEndpoint(m_nUsbBotBulkOutEndpointIndex);
	}

	/**
	 * USB BULK INのエンドポイントを取得する。
	 * @return エンドポイント。デバイスかインターフェースが無い時はnull
	 */
	public UsbEndpoint getUsbBulkInEndpoint() {
		if (m_UsbDevice == null) { m_state = STATE_DEVICE_FAIL; return null; }
		UsbInterface uif;
		if (m_usbIFs != null) uif = m_usbIFs[m_nUsbBotInterfaceIndex];
		else uif = m_UsbDevice.getInterface(m_nUsbBotInterfaceIndex);
		if (uif == null) { m_state = STATE_INTERFACE_FAIL; return null; }
		return uif.getEndpoint(m_nUsbBotBulkInEndpointIndex);
	}

	/**
	 * 指定のUsbDeviceの中身を精査して、
	 * m_UsbDevice, m_nUsbBotInterfaceIndex, m_nUsbBotBulkIn/OutEndpointIndexを整える。
	 * @param dev
	 * @return 問題無いか
	 */
	private boolean setUsbBotDevice(final UsbDevice dev) {
		// Some devices report zero interfaces; for those the interfaces are rebuilt from the raw
		// configuration descriptor, and that array is indexed from here on.
		int ncnt = dev.getInterfaceCount();
		if (ncnt == 0) {
			m_usbIFs = getInterface(m_UsbManager, dev);
			if (m_usbIFs != null) { ncnt = m_usbIFs.length; }
		}
		if (ncnt == 0) { m_state = STATE_INTERFACE_FAIL; return false; }
		// ここまで到達したら、インターフェース数が得られている
		for (int i = 0; i < ncnt; i++) {
			UsbInterface uif;
			if (m_usbIFs != null) uif = m_usbIFs[i];
			else uif = dev.getInterface(i);
			// Slots left null by getInterface (descriptors it could not parse) are skipped.
			if (uif == null) continue;
			final int necnt = uif.getEndpointCount();
			if (necnt >= 2) { // 2つ以上=BULK IN/OUTがあるはず。
				int nbulkin = -1, nbulkout = -1;
				for (int j = 0; j < necnt; j++) {
					final UsbEndpoint ep = uif.getEndpoint(j);
					// Only bulk endpoints count, and the first OUT and first IN are taken. For
					// example, endpoints [interrupt IN, bulk IN, bulk OUT, bulk IN] give nbulkin=1
					// and nbulkout=2.
					if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
							if (nbulkout == -1) nbulkout = j;
						} else {
							if (nbulkin == -1) nbulkin = j;
						}
					}
				}
				if (nbulkin != -1 && nbulkout != -1) {
					m_UsbDevice = dev;
					m_nUsbBotInterfaceIndex = i;
					m_nUsbBotBulkOutEndpointIndex = nbulkout;
					m_nUsbBotBulkInEndpointIndex = nbulkin;
					nMaxLun = 0; // とりあえずLUN=0のみ
					return true;
				}
			}
		}
		// Reached when no interface has both a bulk IN and a bulk OUT endpoint, including when
		// every interface has fewer than two endpoints.
		m_state = STATE_INTERFACE_FAIL;
		return false;
	}

	@Override
	public boolean execScsiCommand(ScsiReqBlock req) {
		// A previous failure blocks every command until the rescan below resets the state.
		if (m_state != STATE_NORMAL) return false;
		boolean ndone = false;
		if (m_UsbManager != null) {
			try {
			// The connection is opened lazily and kept open across calls;
			// acquireUsbDeviceConnection sets m_state itself when opening or claiming fails.
			if (m_UsbDevice != null && acquireUsbDeviceConnection()) {
				m_semaphore.acquire();
				ndone = startBotProtocol(m_UsbDeviceConnection, req);
				m_semaphore.release();
				// On failure the connection is closed and the device list searched for an entry
				// with the same device path and IDs; if one is found the state returns to normal
				// and the next command reopens a fresh connection, otherwise STATE_FUNCTION_FAIL
				// stays and all later commands are refused.
				if (!ndone) {
					m_state = STATE_FUNCTION_FAIL;
					releaseUsbDeviceConnection();// 何度でも閉じてみる。
					for (UsbDevice dev : m_UsbManager.getDeviceList().values()) { // 再度探してみる
						// 保存されている /dev/bus/usb のポートとdeviceNameが同じdev
						if (dev.getDeviceName().equals(m_UsbDevice.getDeviceName())
						// vendor/productも一致するもの
						&& dev.getVendorId() == m_UsbDevice.getVendorId()
						&& dev.getProductId() == m_UsbDevice.getProductId()) {
							// 新たなm_UsbDeviceが無事見つかった。
							m_UsbDevice = dev; // acquireUsbDeviceConnection() で再利用させる。
							m_state = STATE_NORMAL; // 次のコマンドから再接続して使う。
							break;
						}
					}
				}
			}
			} catch (InterruptedException e) {
				// 割り込まれた場合は失敗扱い
			}
		}
		return ndone;
	}

	@Override
	public int getState() { return m_state; }

	/**
	 * UsbDeviceConnectionを得る操作を集約する。
	 * @return 成功時はTrue。false=接続できないか、接続後にclaimに失敗した時
	 */
	private boolean acquireUsbDeviceConnection() {
		// Opening and claiming happen only while no connection is held; once it is set, later
		// calls return true without touching the device.
		if (m_UsbDeviceConnection == null) {
		    m_UsbDeviceConnection = m_UsbManager.openDevice(m_UsbDevice);
		    if (m_UsbDeviceConnection == null) { m_state = STATE_CONNECTION_FAIL; return false; }
			// 転送前にインターフェースを claim する。
			if (!m_UsbDeviceConnection.claimInterface(getUsbInterface(), true)) {
				m_state = STATE_CLAIM_FAIL;
				return false;
			}
		}
		return true;
	}

	private void releaseUsbDeviceConnection() {
		if (m_UsbDeviceConnection != null) {
		    // The interface is released before close and the field cleared, so a later
		    // acquireUsbDeviceConnection opens and claims from scratch.
		    m_UsbDeviceConnection.releaseInterface(getUsbInterface());
		    m_UsbDeviceConnection.close();
		    m_UsbDeviceConnection = null;
		}
	}

	/**
	 * 最大LUN番号を得る。0=単一LUN
	 * @return LUN数。接続できない時は0
	 */
	@Override
	public int getMaxLun() {
		// Returns the number of LUNs, not the highest index: 0 when no connection can be made, 1
		// when the Get Max LUN request fails or is interrupted, otherwise the device's answer plus
		// one.
		int res = 0;
		if (acquireUsbDeviceConnection()) {
			byte[] resbuf = new byte[1];
			try {
				m_semaphore.acquire();
				// Get Max LUN リクエスト
				if (sendControlTransfer(m_UsbDeviceConnection, 0xA1, 0xFE, 0, 0
						, resbuf, resbuf.length) == resbuf.length) {
					// The device returns the highest LUN index, so a reply of 1 gives 2 LUNs.
					res = resbuf[0] + 1;
				} else { res = 1; } // エラー時は1
				m_semaphore.release();
			} catch (InterruptedException e) {
				res = 1;
			}
		}
		return res;
	}

	/**
	 * BOTプロトコル処理。CBW送信、データ送受信、CSW受信を行い、
	 * 失敗ステータスの場合はREQUEST SENSEを自動で発行する。
	 * @param devc
	 * @param req
	 * @return 成功したか
	 */
	private boolean startBotProtocol(
			final UsbDeviceConnection devc, final ScsiReqBlock req) {
		UsbInterface uif;
		if (m_usbIFs != null) uif = m_usbIFs[m_nUsbBotInterfaceIndex];
		else uif = m_UsbDevice.getInterface(m_nUsbBotInterfaceIndex);
		final UsbEndpoint bulkoutep = uif.getEndpoint(m_nUsbBotBulkOutEndpointIndex);
		if (bulkoutep == null) return false;
		final UsbEndpoint bulkinep = uif.getEndpoint(m_nUsbBotBulkInEndpointIndex);
		if (bulkinep == null) return false;
		byte[] pbCBW = this.pbCBW;
		// 送られてきたcmd情報reqを元にCBW整形
		if (!readyCBW) {
			pbCBW[0] = (byte) 0x55;
			pbCBW[1] = (byte) 0x53;
			pbCBW[2] = (byte) 0x42;
			pbCBW[3] = (byte) 0x43;
			pbCBW[4] = (byte) 0x12;
			pbCBW[5] = (byte) 0x34;
			pbCBW[6] = (byte) 0x56;
			pbCBW[7] = (byte) 0x78; // dCBWTag = 0x78563412
			readyCBW = true;
		}
		// dCBWDataTransferLength is little-endian. For example, nDataLength 0x00012345 fills bytes
		// 8 to 11 with 0x45, 0x23, 0x01, 0x00.
		pbCBW[8] = (byte) ((req.nDataLength >> 8*0) & 0xff); // LEN(1)
		pbCBW[9] = (byte) ((req.nDataLength >> 8*1) & 0xff); // LEN(2)
		pbCBW[10] = (byte) ((req.nDataLength >> 8*2) & 0xff); // LEN(3)
		pbCBW[11] = (byte) ((req.nDataLength >> 8*3) & 0xff); // LEN(4)
		if (req.fDataDirectionOut) {
			pbCBW[12] = BOT_CBW_FLAG_DIR_OUT;
		} else {
			pbCBW[12] = BOT_CBW_FLAG_DIR_IN;
		}
		pbCBW[13] = (byte) req.nLun; // LUN
		pbCBW[14] = (byte) req.nCdbLength; // CDB長
		// Clears the 16-byte CDB area, bytes 15 to 30, so bytes left over from a longer earlier
		// CDB are not sent after a shorter one.
		ByteArray.memclr(pbCBW, 15, 16); // 残り全部を0クリア
		for (int i = 0; i < req.nCdbLength; i++) { pbCBW[i + 15] = req.pbCDB[i]; }

		// Reset before any transfer so the caller sees 0 bytes moved and a not-completed status if
		// the CBW phase fails.
		req.nDataTransferedLength = 0; // 転送したサイズは0とするという指示
		req.nStatus = SCSI_STAT_CMD_NOT_COMPLETED; // 成功も失敗もまだ
		// CBW送信 ---- (1)送信行程
		if (sendCBW(devc, bulkoutep, pbCBW) < 0) {
			// A failed bulk transfer can leave the endpoint stalled; the halt is cleared before
			// returning so the next command can use it.
			clearHalt(devc, bulkoutep);
			return false; // 送信失敗によるエラー
		}
		// 要求データ送受信 ---- (2)データ送受信行程
		if (req.nDataLength != 0) { // データ転送なしの場合に必要な処理なし
			int ntransferred = 0;
			// Data moves in chunks of at most MAX_TRANSFER bytes. For example, nDataLength 40000
			// goes as 16384, 16384 and 7232 bytes, each through temp at offset ntransferred.
			while (ntransferred < req.nDataLength) { // 未達成ガードでwhile
				int n = req.nDataLength - ntransferred; // 全体の長さと基準点からdata残量を得る
				if (n > MAX_TRANSFER) n = MAX_TRANSFER; // 1回転送の上限を制限する
				int r = 0;
				if (req.fDataDirectionOut) { // 要求:データ送信
					ByteArray.memcpy(temp, 0, req.pbDataBuffer, ntransferred, n);
					r = devc.bulkTransfer(bulkoutep, temp, n, 0); // 要注意タイムアウト=0
				} else { // 要求:データ受信
					r = devc.bulkTransfer(bulkinep, temp, n, 0); // 要注意タイムアウト=0
					if (r > 0) { ByteArray.memcpy(req.pbDataBuffer, ntransferred, temp, 0, r); }
				}
				if (r > 0) ntransferred += r;
				// A short or failed chunk ends the data phase. On OUT any mismatch clears the
				// halt, while on IN only a negative result does, since a short read is a valid
				// early end of data; the loop then falls through to the CSW phase.
				if (r != n) { // データ転送エラー
					if (req.fDataDirectionOut) { // 要求:データ送信の場合
						clearHalt(devc, bulkoutep); // エラー処理
					} else {
						if (r < 0) { // 要求:データ受信の場合
							clearHalt(devc, bulkinep); // エラー処理
						}
					}
					break; // 転送エラーによる強制終了
				} // else --- whileループ再度
			}
			req.nDataTransferedLength = ntransferred; // 最終的に処理したbyte数
		}
		// CSW受信 ---- (3)ステータス受信行程
		int r = 0;
		// A failed CSW read gets one halt clear and one retry before the phase counts as failed.
		r = receiveCSW(devc, bulkinep, pbCSW); // 要注意タイムアウト=0
		if (r < 0) { // 受信失敗
			clearHalt(devc, bulkinep);
			r = receiveCSW(devc, bulkinep, pbCSW); // 要注意タイムアウト=0
		}
		if (r < 0) { // 再度受信トライでも失敗
			clearHalt(devc, bulkinep);
		}
		// CSWの内容に対し、ステータス解析したあと、失敗に対しREQUEST SENSEでエラー情報要求
		if (r != BOT_CSW_LEN) { // 受信失敗
			return false; // ステータス受信エラーによる強制終了
		}
		// 取得したCSWから、bCSWStatusを状況に変換する
		if (!(pbCSW[0] == 0x55 && pbCSW[1] == 0x53 && pbCSW[2] == 0x42 && pbCSW[3] == 0x53
			&& pbCSW[4] == 0x12 && pbCSW[5] == 0x34 && pbCSW[6] == 0x56 && pbCSW[7] == 0x78)) {
			return false; // 不正Signatureによる強制終了
		}
		// Status 0 maps to GOOD and 1 to CHECK CONDITION; any other value, including phase error,
		// leaves nStatus as not completed while the method still returns true.
		switch (pbCSW[12]) { // CSW#bStatus
		case BOT_CSW_STAT_SUCCESS:
			req.nStatus = SCSI_STAT_GOOD;
			break;
		case BOT_CSW_STAT_FAILED:
			req.nStatus = SCSI_STAT_CHECK_CONDITION;
			break;
		}
		// REQUEST SENSE要求 ---- (4)REQUEST SENSE行程
		if (req.nStatus == SCSI_STAT_CHECK_CONDITION) {
			// The sense data goes into req.pbSense, and the command's result then depends on
			// whether REQUEST SENSE itself succeeded.
			return autoRequestSense(devc, bulkoutep, bulkinep, req.nLun, req.pbSense, ScsiReqBlock.SCSI_SENSE_LEN);
		}
		return true;
	}

	private boolean autoRequestSense(final UsbDeviceConnection devc
			, final UsbEndpoint bulkoutep, final UsbEndpoint bulkinep
			, final int lun, final byte[] pSense, final int senselen) {
		// Uses its own local CBW/CSW buffers, so the shared pbCBW and pbCSW fields and the cached
		// header flag are not disturbed.
		byte[] pbCBW = new byte[BOT_CBW_LEN];
		byte[] pbCSW = new byte[BOT_CSW_LEN];
		pbCBW[0] = (byte) 0x55;
		pbCBW[1] = (byte) 0x53;
		pbCBW[2] = (byte) 0x42;
		pbCBW[3] = (byte) 0x43;
		pbCBW[4] = (byte) 0x12;
		pbCBW[5] = (byte) 0x34;
		pbCBW[6] = (byte) 0x56;
		pbCBW[7] = (byte) 0x78; // dCBWTag = 0x78563412
		// senselen is written into a single byte, both as the transfer length and as the CDB
		// allocation length at byte 19, so only its low eight bits reach the device.
		pbCBW[8] = (byte) senselen; // LEN(1)
		pbCBW[12] = BOT_CBW_FLAG_DIR_IN;
		pbCBW[13] = (byte) lun;
		pbCBW[14] = 0x06; // Size of command
		// REQUEST SENSE (0x03)
		pbCBW[15] = 0x03; // CDB[0]
		pbCBW[16] = 0x00; // CDB[1]
		pbCBW[17] = 0x00; // CDB[2]
		pbCBW[18] = 0x00; // CDB[3]
		pbCBW[19] = (byte) senselen; // CDB[4]
		pbCBW[20] = 0x00; // CDB[5]
		if (sendCBW(devc, bulkoutep, pbCBW) < 0) { // CBW送信
			clearHalt(devc, bulkoutep);
			return false; // REQUEST SENSE失敗によるエラー
		}
		// A failed sense data read only clears the halt; the CSW is still read, so the device's
		// status phase is consumed.
		if (receiveData(devc, bulkinep, pSense, 0, senselen) < 0) { // DATA受信
			clearHalt(devc, bulkinep); // エラー処理
		}
		// CSW受信
		int r = receiveCSW(devc, bulkinep, pbCSW); // 要注意タイムアウト=0
		if (r < 0) { // 受信失敗
			clearHalt(devc, bulkinep);
			r = receiveCSW(devc, bulkinep, pbCSW); // 要注意タイムアウト=0
		}
		if (r < 0) { // 再度受信トライでも失敗
			clearHalt(devc, bulkinep);
		}
		if (r != BOT_CSW_LEN) { // 受信失敗
			return false; // REQUEST SENSE失敗によるエラー
		}
		// 取得したCSWから、bCSWStatusを状況に変換する
		if (!(pbCSW[0] == 0x55 && pbCSW[1] == 0x53 && pbCSW[2] == 0x42 && pbCSW[3] == 0x53
			&& pbCSW[4] == 0x12 && pbCSW[5] == 0x34 && pbCSW[6] == 0x56 && pbCSW[7] == 0x78)) {
			return false; // REQUEST SENSE失敗によるエラー
		}
		// Returns true only when the REQUEST SENSE command itself completed with status 0.
		return (pbCSW[12] == BOT_CSW_STAT_SUCCESS);
	}

	/**
	 * 指定ミリ秒間スリープする。通知で割り込まれる。
	 * @param msecs
	 */
	public synchronized void sleep(long msecs) {
        // wait releases this object's monitor, so notify or notifyAll on this instance ends the
        // sleep early; an interrupt also ends it silently.
        try { wait(msecs); } catch (InterruptedException ex) { }
	}

	private int sendCBW(final UsbDeviceConnection devc, final UsbEndpoint ep, final byte[] cbw) {
		// Always sends exactly 31 bytes with a timeout of 0, which blocks until the transfer
		// finishes or fails, and returns the byte count or a negative error.
		return(devc.bulkTransfer(ep, cbw, BOT_CBW_LEN, 0));
	}

	private int sendData(final UsbDeviceConnection devc, final UsbEndpoint ep, final byte[] src, int offset, final int nlen) {
		if (offset != 0) {
			byte[] dat = new byte[nlen];
			ByteArray.memcpy(dat, 0, src, offset, nlen);
			return sendData(devc, ep, dat, nlen);
		}
		return sendData(devc, ep, src, nlen);
	}

	private int sendData(final UsbDeviceConnection devc, final UsbEndpoint ep, final byte[] buf, final int max) {
		return(devc.bulkTransfer(ep, buf, max, 0));
	}

	private int receiveData(final UsbDeviceConnection devc, final UsbEndpoint ep, final byte[] buf, int offset, final int nlen) {
		// With a nonzero offset the data is read into a temporary array and the received bytes
		// copied to buf at that offset.
		if (offset != 0) {
			byte[] dat = new byte[nlen];
			int r = receiveData(devc, ep, dat, nlen);
			if (r > 0) ByteArray.memcpy(buf, offset, dat, r);
			return r;
		}
		return receiveData(devc, ep, buf, nlen);
	}

	private int receiveData(final UsbDeviceConnection devc, final UsbEndpoint ep, final byte[] buf, final int nlen) {
		return(devc.bulkTransfer(ep, buf, nlen, 0));
	}

	private int receiveCSW(final UsbDeviceConnection devc, final UsbEndpoint ep, final byte[] buf) {
		// Returns the number of bytes read; callers treat anything other than 13 as a failed
		// status phase.
		return(devc.bulkTransfer(ep, buf, BOT_CSW_LEN, 0));
	}

	/**
	 * コントロール転送の基本関数。
	 * @param devc UsbDeviceConnection
	 * @param rtype リクエストタイプ
	 * @param req リクエストコード
	 * @param value Value
	 * @param index Index/wIndex
	 * @param rcve 送受バッファ情報。送信時はこのバッファの内容をdevcに転送
	 * @param length 上限length。rcve.lengthは関係なく上限はこっち
	 * @return 実際に送受されたbyte長。負の値は転送エラーを意味する。
	 */
	private int sendControlTransfer(final UsbDeviceConnection devc, final int rtype, final int req
			, final int value, final int index, final byte[] rcve, final int length) {
		// Synchronised on this instance, which sleep also uses through wait.
		synchronized(this) {
			return devc.controlTransfer(rtype, req, value, index, rcve, length, 0);
		}
	}

	/**
	 * getInterfaceCount() が0を返すデバイス向けに、
	 * Configuration Descriptor を直接読んで UsbInterface の配列を組み立てる。
	 * @param man
	 * @param dev
	 * @return インターフェースの配列。取得できない時はnull
	 */
	public static UsbInterface[] getInterface(final UsbManager man, final UsbDevice dev) {
		UsbInterface[] result = null;
		// Opens a separate short-lived connection only to read descriptors, and closes it before
		// returning whether parsing succeeded or not.
		UsbDeviceConnection usbdevc = man.openDevice(dev);
		if (usbdevc != null) {
			byte[] desc = new byte[4];
			// Configuration Descriptorの先頭を得る
			int nsize = usbdevc.controlTransfer(0x80, 0x06, 0x0200, 0, desc, desc.length, 0);
			if (nsize == 4 && desc[1] == 0x02/*=CONFIGURATION*/) {
				// wTotalLength 分を改めて取得する
				int wTotalLength = (((desc[2] & 0xff) << 0) | ((desc[3] & 0xff) << 8));
				byte[] config = new byte[wTotalLength];
				nsize = usbdevc.controlTransfer(0x80, 0x06, 0x0200, 0, config, config.length, 0);
				// At least the 9-byte configuration descriptor must be present, and a short read
				// gives null.
				if (wTotalLength >= 9 && nsize == wTotalLength) {
					int ninterface = config[4] & 0xff;
					// The array is sized from bNumInterfaces at offset 4; entries whose descriptor
					// does not match stay null, and setUsbBotDevice skips them.
					result = UsbInterface.CREATOR.newArray(ninterface); // 今後参照される
					int i_config = 9;
					for (int i = 0; i < ninterface; i++) {
						// Parsing starts right after the configuration descriptor at offset 9 and
						// moves on only when a 9-byte interface descriptor is matched; otherwise
						// the cursor stays where it is.
						if (i_config + 9 <= config.length
								&& config[i_config + 0] == 9/*len*/ && config[i_config + 1] == 0x04/*type:INTERFACE*/) {
							Parcel p = Parcel.obtain(); // Parcel経由でUsbInterfaceを生成する
							p.writeInt(config[i_config + 2] & 0xff); // ID
							p.writeInt(config[i_config + 3] & 0xff); // AlternateSetting
							// Interface name slot; no string descriptor is fetched, so it is
							// written as null.
							p.writeString(null); // String
							p.writeInt(config[i_config + 5] & 0xff); // Class
							p.writeInt(config[i_config + 6] & 0xff); // Subclass
							p.writeInt(config[i_config + 7] & 0xff); // Protocol
							int nendpoints = config[i_config + 4] & 0xff;
							UsbEndpoint[] epobj = UsbEndpoint.CREATOR.newArray(nendpoints);
							int i_endpoint = i_config + 9;
							for (int ii = 0; ii < nendpoints; ii++) {
								// Endpoint descriptors are read right after the interface
								// descriptor, stepping by each one's own length. A slot that does
								// not match leaves a null entry and does not advance the cursor.
								if (i_endpoint + 7 <= config.length
										&& config[i_endpoint + 0] == 7/*len*/ && config[i_endpoint + 1] == 0x05/*type:ENDPOINT*/) {
									Parcel ep = Parcel.obtain();
									ep.writeInt(config[i_endpoint + 2] & 0xff); // address
									ep.writeInt(config[i_endpoint + 3] & 0xff); // attribute
									// wMaxPacketSize is little-endian at offsets 4 and 5. For
									// example, 0x00 and 0x02 give 512.
									ep.writeInt(((config[i_endpoint + 5] & 0xff) << 8)
											| ((config[i_endpoint + 4] & 0xff) << 0)); // max packet
									ep.writeInt(config[i_endpoint + 6] & 0xff); // interval
									// Rewinds so createFromParcel reads from the first value
									// written.
									ep.setDataPosition(0); // create前に先頭へ戻す
									epobj[ii] = UsbEndpoint.CREATOR.createFromParcel(ep);
									ep.recycle();
									i_endpoint += (config[i_endpoint + 0] & 0xff);
								}
							}
							p.writeParcelableArray(epobj, 0);
							p.setDataPosition(0); // create前に先頭へ戻す
							result[i] = UsbInterface.CREATOR.createFromParcel(p);
							p.recycle();
							// Advances the cursor by the interface descriptor's own length field.
							i_config += (config[i_config + 0] & 0xff);
						}
					}
				}
			}
			usbdevc.close();
		}
		return result;
	}

	/*
	 * JNIゲートウエイ関数
	 */
	private int clearHalt(final UsbDeviceConnection ud, final UsbEndpoint ep) {
		// Clears a stalled endpoint through native code, using the connection's file descriptor
		// and the endpoint address; callers ignore the return value.
		return nativeClearHalt(ud.getFileDescriptor(), ep.getAddress());
	}

	private int bulkTransfer(final UsbDeviceConnection ud, final UsbEndpoint ep
			, final byte[] buf, final int length, final int timeout) {
		return nativeBulkTransfer(ud.getFileDescriptor(), ep.getAddress(), buf, length, timeout);
	}

	private boolean BOTProtocol(final UsbDeviceConnection ud, final UsbEndpoint outep
			, final UsbEndpoint inep, final byte[] pbCBW, final int cbwlen, final boolean dataoutdir
			, final byte cmdcode, final byte[] pbData, final int datalen
			, final int[] pnbytes, final byte[] pbCSW, final int cswlen) {
		return nativeBOTProtocol(ud.getFileDescriptor(), outep.getAddress(), inep.getAddress()
				, pbCBW, cbwlen, dataoutdir, cmdcode, pbData, datalen, pnbytes, pbCSW, cswlen);
	}

	static {
		// Runs when the class is first initialised; if the native library cannot be loaded, class
		// initialisation fails and the class cannot be used at all.
		System.loadLibrary("USB");
	}
	private static native boolean nativeBOTProtocol(final int fd
			, final int outep, final int inep, final byte[] pbCBW, final int cbwlen, final boolean dataoutdir
			, final byte cmdcode, final byte[] pbData, final int datalen
			, final int[] pnbytes, final byte[] pbCSW, final int cswlen);

	private static native int nativeBulkTransfer(final int fd
			, final int endpoint, final byte[] buf, final int length, final int timeout);

	private static native int nativeClearHalt(final int fd, final int ep);
}
