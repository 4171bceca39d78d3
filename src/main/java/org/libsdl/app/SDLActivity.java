/*
 * Plays one disc. onCreate reads the PATH and Bookmark extras and picks a USB mount or a DVD
 * server by the path's prefix. It then shows a progress dialog and opens a DvdEngine on a worker
 * thread. The engine reads the disc's files through CreateReader and reports through
 * postEngineMessage, which hops to the UI thread's onEngineMessage. The static mDiscPath lets the
 * static GetNativeDVDLBN and SCSICommand reach the USB drive. Position is kept in the bookmark
 * file between runs, the engine's UOP mask gates each control, and a low battery gives one toast.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.priravel.dvdplayer.css.RemoteCss;
import com.priravel.truedvdLogitec.R;
import com.priravel.uiwidget.SmiAlertDlg;
import com.priravel.uiwidget.SmiProgressDlg;
import com.priravel.uiwidget.SmiScrollAlertDlg;
import com.priravel.util.SmiLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import jp.co.calvero.fs.ScsiReqBlock;

/**
 * Playback screen; every UI change happens on the main thread, while the engine calls in from its
 * own threads.
 */
public class SDLActivity extends Activity {
	private static final SmiLog mLog = new SmiLog(false, false, false, false, false);
	private static final String mTag = "SDLActivity";

	/** HTTP port on which a DVD server serves the disc's files */
	public static final int HTTP_PORT = 9528;

	/* user operations (DVD-Video UOP bits) that the engine may prohibit */
	static final int UOP_PREV_CHAPTER  = 1 << 6;
	/**
	 * Each mask is one bit; isAllowed ANDs it with the engine's current mask, so a set bit blocks
	 * the matching control.
	 */
	static final int UOP_NEXT_CHAPTER  = 1 << 7;
	static final int UOP_FORWARD_SCAN  = 1 << 8;
	static final int UOP_BACKWARD_SCAN = 1 << 9;
	static final int UOP_MENU          = 1 << 11;
	static final int UOP_BUTTON        = 1 << 17;
	static final int UOP_PAUSE         = 1 << 19;
	static final int UOP_AUDIO         = 1 << 20;
	static final int UOP_SUBPICTURE    = 1 << 21;
	static final int UOP_ANGLE         = 1 << 22;

	/**
	 * Compared as level*100 against this value times the battery scale, so scales other than 100
	 * work too.
	 */
	private static final int BATTERY_POOR_PERCENT = 15;

	/**
	 * Static so the static GetNativeDVDLBN and SCSICommand can reach it; onCreate sets it only for
	 * USB paths.
	 */
	private static String mDiscPath = null;	/* mount path of the USB disc being played */

	/**
	 * Either a USB mount path, or the host that goes into the server's HTTP url.
	 */
	private String mPath = null;
	private String mBookmark = null;
	private boolean mIsUsb = false;
	private boolean mIsOpened = false;
	/**
	 * Set by onPause only when it paused running playback; onResume consumes it and plays again.
	 */
	private boolean mResumePlay = false;
	/**
	 * Keeps the low-battery toast to one per screen instance.
	 */
	private boolean mBatteryPoorShown = false;
	private DvdEngine mEngine = null;
	/**
	 * Records the lifecycle state; onEngineMessage drops messages once the state reaches
	 * ONDESTROY.
	 */
	private final ActivityFiniteStateMachine mStateMachine = new ActivityFiniteStateMachine();
	private SmiProgressDlg mProgressDlg = null;
	/**
	 * The radio group of the open stream dialog, with mStreamDialogCode naming its kind, so change
	 * messages can update only the matching dialog.
	 */
	private RadioGroup mStreamGroup = null;
	private int mStreamDialogCode = 0;
	private BroadcastReceiver mBatteryReceiver = null;

	private final JAudioStatus mAudioStatus = new JAudioStatus();
	private final JSpicStatus mSpicStatus = new JSpicStatus();
	private final JAngleStatus mAngleStatus = new JAngleStatus();
	private final JTimeCode mTimeCode = new JTimeCode();
	private final JUopStatus mUopStatus = new JUopStatus();

	private View mControlPanel, mRmctrlPane, mNotAllowedSign;
	private Button mPlayBtn;
	private TextView mElapseTime, mDurationTime;

	/**
	 * On the main looper, so engine messages are handled on the UI thread.
	 */
	private final Handler mMsgHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onEngineMessage(msg.what, msg.arg1);
		}
	};

	/**
	 * Posted by isAllowed to hide the not-allowed sign after a delay.
	 */
	private final Runnable mHideNotAllowed = new Runnable() {
		public void run() {
			mNotAllowedSign.setVisibility(View.GONE);
		}
	};

	/* ---- called by the engine ---- */

	/** A reader for a file of the disc (path relative to the disc's root, e.g. VIDEO_TS/VIDEO_TS.IFO). */
	JReaderInterface CreateReader(String pathOnDisc) {
		if (mIsUsb)
			return new JUsbFilelmpl(mPath + "/" + pathOnDisc);
		return new JHttpStreamlmpl("http://" + mPath + ":" + HTTP_PORT + "/" + pathOnDisc);
	}

	/** Engine messages are handed to the UI thread. */
	void postEngineMessage(int code, int param) {
		// May be called from the engine's thread; code becomes what, param becomes arg1, and arg2
		// is 0.
		mMsgHandler.obtainMessage(code, param, 0).sendToTarget();
	}

	/* ---- called by JUsbFilelmpl ---- */

	/** First logical block of a file of the mounted disc (path from the disc's root), -1 if unknown. */
	public static long GetNativeDVDLBN(String pathOnDisc) {
		// No separator is added here, unlike in CreateReader, so pathOnDisc has to start with "/".
		if (mDiscPath == null)
			return -1;
		return new jp.co.calvero.io.File(mDiscPath + pathOnDisc).getStartLBA();
	}

	/** Runs a CDB on the mounted drive; the bytes transferred, or a negative value on failure. */
	public static int SCSICommand(byte[] cdb, int cdbLength, byte[] buffer, int bufferLength, boolean dataOut) {
		if (mDiscPath == null)
			return -1;
		jp.co.calvero.io.File disc = new jp.co.calvero.io.File(mDiscPath);
		// Returns -1 when there is no USB disc or when the path has no mounted file system to
		// reach a device through.
		if (disc.m_fs == null || disc.m_fs.getFs() == null)
			return -1;
		// The caller's CDB, direction and buffer go into one block; setCDBLength trims it to
		// cdbLength bytes before it is sent to the file system's device.
		ScsiReqBlock srb = new ScsiReqBlock(cdb, dataOut, bufferLength, buffer);
		srb.setCDBLength(cdbLength);
		if (disc.m_fs.getFs().getDevice().exec(srb).getStatusCode() != 0)
			return -1;
		return srb.getTransferedDataLength();
	}

	/* ---- lifecycle ---- */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The state is recorded first, so the later steps run with ONCREATE set.
		mStateMachine.SetCurrentState(EActivityState.E_AS_ONCREATE);
		Bundle extras = getIntent().getExtras();
		// Either extra may be missing, which leaves the field null.
		mPath = (extras != null) ? extras.getString("PATH") : null;
		mBookmark = (extras != null) ? extras.getString("Bookmark") : null;
		// This prefix test picks the reader type for the whole session; a null path counts as a
		// server.
		mIsUsb = mPath != null && mPath.startsWith(jp.co.calvero.io.File.prefix);
		if (mIsUsb)
			mDiscPath = mPath;
		mLog.i(mTag, "PATH: " + mPath + " Bookmark: " + mBookmark);

		setContentView(R.layout.play_view);
		initControls();

		// Not cancelable; only engmsg_OPEN or an error message dismisses it.
		mProgressDlg = new SmiProgressDlg(this);
		mProgressDlg.setMessage(getString(R.string.loadingMsg));
		mProgressDlg.setCancelable(false);
		mProgressDlg.show();

		mEngine = new DvdEngine(this);
		// open runs off the UI thread, and its outcome comes back as engmsg_OPEN or an error
		// message.
		new Thread(new Runnable() {
			public void run() {
				mEngine.open();
			}
		}).start();
		mBatteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				batteryEvent(EBatteryEvent.E_BATTERY_CHANGED_EVENT, intent);
			}
		};
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is called with the current
		// level right after it registers.
		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStateMachine.SetCurrentState(EActivityState.E_AS_ONSTART);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mStateMachine.SetCurrentState(EActivityState.E_AS_ONRESTART);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mStateMachine.SetCurrentState(EActivityState.E_AS_ONRESUME);
		if (mResumePlay) {
			mResumePlay = false;
			mEngine.setPlayMode(EPlaybackMode.E_PM_PLAY);
		}
	}

	@Override
	protected void onPause() {
		mStateMachine.SetCurrentState(EActivityState.E_AS_ONPAUSE);
		// Before the engine has opened, nothing is paused or saved. Playback in any mode other
		// than pause or stop, such as fast forward, is paused and later resumed as play.
		if (mIsOpened) {
			mResumePlay = mEngine.getPlayMode() != EPlaybackMode.E_PM_PAUSE && mEngine.getPlayMode() != EPlaybackMode.E_PM_STOP;
			if (mResumePlay)
				mEngine.setPlayMode(EPlaybackMode.E_PM_PAUSE);
			saveBookmark();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		mStateMachine.SetCurrentState(EActivityState.E_AS_ONSTOP);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mStateMachine.SetCurrentState(EActivityState.E_AS_ONDESTROY);
		// Pending messages and the hide runnable are dropped before the engine closes, so none of
		// them runs after destruction.
		mMsgHandler.removeCallbacksAndMessages(null);
		batteryEvent(EBatteryEvent.E_BATTERY_UNREGISTER_EVENT, null);
		mEngine.close();
		// RemoteCss is released only after server playback.
		if (!mIsUsb)
			RemoteCss.releaseInstance();
		super.onDestroy();
	}

	/* ---- battery ---- */

	private void batteryEvent(EBatteryEvent event, Intent intent) {
		switch (event) {
		case E_BATTERY_CHANGED_EVENT:
			// A missing level gives -1 and skips the check; plugged 0 means running on battery.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// Example: level 3 on a scale of 20 gives 300 <= 15*20 = 300, so the toast shows;
			// level 4 gives 400 and does not.
			if (level >= 0 && plugged == 0 && level * 100 <= BATTERY_POOR_PERCENT * scale && !mBatteryPoorShown) {
				mBatteryPoorShown = true;
				Toast.makeText(this, R.string.batteryPoor, Toast.LENGTH_LONG).show();
			}
			break;
		case E_BATTERY_UNREGISTER_EVENT:
			if (mBatteryReceiver != null)
				unregisterReceiver(mBatteryReceiver);
			mBatteryReceiver = null;
			break;
		}
	}

	/* ---- bookmark: "title chapter elapsed-ms" ---- */

	private void saveBookmark() {
		// Overwrites the file with one line, such as "1 2 3000" for title 1, chapter 2, 3 s in.
		if (mBookmark == null)
			return;
		mEngine.getTimeCode(mTimeCode);
		try (FileWriter w = new FileWriter(mBookmark)) {
			w.write(mEngine.getTitle() + " " + mEngine.getChapter() + " " + mTimeCode.mElapseTime);
		} catch (IOException e) {
			mLog.e(mTag, "bookmark not written: " + mBookmark);
		}
	}

	private void startPlayback() {
		// Without a bookmark file, playback starts at title 1, chapter 1, 0 ms. If parsing fails
		// part way, the values read so far are kept and the rest keep their defaults.
		int title = 1, chapter = 1;
		long elapsed = 0;
		if (mBookmark != null && new File(mBookmark).exists()) {
			try (Scanner s = new Scanner(new FileReader(mBookmark))) {
				title = s.nextInt();
				chapter = s.nextInt();
				elapsed = s.nextLong();
			} catch (Exception e) {
				mLog.e(mTag, "bookmark not read: " + mBookmark);
			}
		}
		mEngine.resume(title, chapter, elapsed);
	}

	/* ---- engine messages ---- */

	private static String formatTime(long ms) {
		if (ms < 0)
			return "--:--:--";
		// Example: 3725000 ms gives 3725 s, shown as 01:02:05; a negative value shows dashes.
		long s = ms / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	private void onEngineMessage(int code, int param) {
		// Messages queued before destruction are ignored, so no dialog or engine call follows
		// close.
		if (mStateMachine.GetCurrentState() == EActivityState.E_AS_ONDESTROY)
			return;
		switch (code) {
		case JEngineMsgCode.engmsg_OPEN:
			mProgressDlg.dismiss();
			// From here on, control clicks reach onControl.
			mIsOpened = true;
			startPlayback();
			break;
		case JEngineMsgCode.engmsg_ERROR:
			// An engine error keeps the position so the next start can continue; FILE_INVALID
			// saves nothing.
			saveBookmark();
			/* falls through: the same error dialog, whose button finishes */
		case JEngineMsgCode.engmsg_FILE_INVALID:
			mProgressDlg.dismiss();
			SmiAlertDlg dlg = new SmiAlertDlg(this);
			dlg.setTitle(R.string.errorTitle);
			// A USB drive is told to have lost its disc; a server is told to have been lost.
			dlg.setMessage(getString(mIsUsb ? R.string.discEjectMsg : R.string.serverLostMsg));
			dlg.setCancelable(false);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yesBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					finish();
				}
			});
			dlg.show();
			break;
		case JEngineMsgCode.engmsg_TIMECODE_CHANGE:
			mEngine.getTimeCode(mTimeCode);
			mElapseTime.setText(formatTime(mTimeCode.mElapseTime));
			mDurationTime.setText(formatTime(mTimeCode.mTotalDuration));
			break;
		case JEngineMsgCode.engmsg_DOMAIN_CHANGE:
			EDvdDomain domain = EDvdDomain.getEnumOf(param);
			// The remote-control pad shows only in the two menu domains.
			boolean menu = domain == EDvdDomain.E_DOM_VMGM || domain == EDvdDomain.E_DOM_VTSM;
			mRmctrlPane.setVisibility(menu ? View.VISIBLE : View.GONE);
			break;
		case JEngineMsgCode.engmsg_UOPS_CHANGE:
			// Refreshes the mask that isAllowed reads.
			mEngine.getUopStatus(mUopStatus);
			break;
		case JEngineMsgCode.engmsg_PLAY_MODE_CHANGE:
			boolean playing = EPlaybackMode.getEnumOf(param) == EPlaybackMode.E_PM_PLAY;
			mPlayBtn.setCompoundDrawablesWithIntrinsicBounds(0, playing ? R.drawable.ic_pause : R.drawable.ic_play, 0, 0);
			break;
		case JEngineMsgCode.engmsg_AUDIO_STREAM_CHANGE:
		case JEngineMsgCode.engmsg_SUBPICTURE_STREAM_CHANGE:
		case JEngineMsgCode.engmsg_ANGLE_CHANGE:
			// Only the open dialog of the same kind follows the change; radio id is the stream
			// number plus 1.
			if (mStreamGroup != null && mStreamDialogCode == code)
				mStreamGroup.check(param + 1);
			break;
		case JEngineMsgCode.engmsg_AUTO_STOP:
			/* the title's end: nothing to continue, the next start plays from the beginning */
			if (mBookmark != null)
				new File(mBookmark).delete();
			// Cleared so the onPause that follows finish does not write the bookmark again.
			mBookmark = null;
			finish();
			break;
		case JEngineMsgCode.engmsg_CLOSE:
			mLog.i(mTag, "engine ends playback: " + code);
			// Saves the position before the screen closes, so the next start continues from it.
			saveBookmark();
			finish();
			break;
		default:
			break;
		}
	}

	/* ---- controls ---- */

	/** false, and the not-allowed sign, when the engine prohibits the operation */
	private boolean isAllowed(int uop) {
		// Example: with bit 19 set in the mask, pause is refused and the sign shows for 1.5 s;
		// each refused press restarts that delay.
		if ((mUopStatus.mUopStatus & uop) == 0)
			return true;
		mNotAllowedSign.setVisibility(View.VISIBLE);
		mMsgHandler.removeCallbacks(mHideNotAllowed);
		mMsgHandler.postDelayed(mHideNotAllowed, 1500);
		return false;
	}

	private void initControls() {
		mControlPanel = findViewById(R.id.controlPanel);
		mRmctrlPane = findViewById(R.id.rmctrlPane);
		mNotAllowedSign = findViewById(R.id.notAllowedSign);
		mPlayBtn = findViewById(R.id.playBtn);
		mElapseTime = findViewById(R.id.elapseTime);
		mDurationTime = findViewById(R.id.durationTime);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the engine has opened are ignored.
				if (!mIsOpened)
					return;
				onControl(v.getId());
			}
		};
		int[] ids = { R.id.videoSurface, R.id.playBtn, R.id.prevBtn, R.id.nextBtn, R.id.bwdJumpBtn, R.id.fwdJumpBtn,
				R.id.menuBtn, R.id.adoBtn, R.id.spicBtn, R.id.angleBtn, R.id.rmctrlBtnUp, R.id.rmctrlBtnDown,
				R.id.rmctrlBtnLeft, R.id.rmctrlBtnRight, R.id.rmctrlBtnOK };
		// All the listed views share one listener and are told apart by id in onControl.
		for (int id : ids)
			findViewById(id).setOnClickListener(listener);
	}

	private void onControl(int id) {
		switch (id) {
		case R.id.videoSurface:
			mControlPanel.setVisibility(mControlPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.playBtn:
			// Starting play is never blocked; only pausing running playback checks the UOP mask.
			if (mEngine.getPlayMode() != EPlaybackMode.E_PM_PLAY)
				mEngine.setPlayMode(EPlaybackMode.E_PM_PLAY);
			else if (isAllowed(UOP_PAUSE))
				mEngine.setPlayMode(EPlaybackMode.E_PM_PAUSE);
			break;
		case R.id.prevBtn:
			if (isAllowed(UOP_PREV_CHAPTER))
				mEngine.jumpChapter(-1);
			break;
		case R.id.nextBtn:
			if (isAllowed(UOP_NEXT_CHAPTER))
				mEngine.jumpChapter(1);
			break;
		case R.id.bwdJumpBtn:
			if (isAllowed(UOP_BACKWARD_SCAN))
				mEngine.setPlayMode(EPlaybackMode.E_PM_FB);
			break;
		case R.id.fwdJumpBtn:
			if (isAllowed(UOP_FORWARD_SCAN))
				mEngine.setPlayMode(EPlaybackMode.E_PM_FF);
			break;
		case R.id.menuBtn:
			if (isAllowed(UOP_MENU))
				mEngine.menu();
			break;
		case R.id.adoBtn:
			if (isAllowed(UOP_AUDIO)) {
				mEngine.getAudioStatus(mAudioStatus);
				showStreamDialog(JEngineMsgCode.engmsg_AUDIO_STREAM_CHANGE, R.string.audioDialogTitle,
						R.string.audioTrackMsg, mAudioStatus.mAudioStreamMax, mAudioStatus.mCurrentAudioStream, false);
			}
			break;
		case R.id.spicBtn:
			if (isAllowed(UOP_SUBPICTURE)) {
				mEngine.getSpicStatus(mSpicStatus);
				showStreamDialog(JEngineMsgCode.engmsg_SUBPICTURE_STREAM_CHANGE, R.string.subtitleDialogTitle,
						R.string.subtitleStreamMsg, mSpicStatus.mSpicStreamMax, mSpicStatus.mCurrentSpicStream, true);
			}
			break;
		case R.id.angleBtn:
			if (isAllowed(UOP_ANGLE)) {
				mEngine.getAngleStatus(mAngleStatus);
				showStreamDialog(JEngineMsgCode.engmsg_ANGLE_CHANGE, R.string.angleDialogTitle,
						R.string.angleNumberMsg, mAngleStatus.mAngleNumMax, mAngleStatus.mCurrentAngleNum, false);
			}
			break;
		case R.id.rmctrlBtnUp:
		case R.id.rmctrlBtnDown:
		case R.id.rmctrlBtnLeft:
		case R.id.rmctrlBtnRight:
		case R.id.rmctrlBtnOK:
			if (isAllowed(UOP_BUTTON)) {
				// Picks the engine key that matches the pressed arrow or OK button.
				int key = (id == R.id.rmctrlBtnUp) ? DvdEngine.BUTTON_UP : (id == R.id.rmctrlBtnDown) ? DvdEngine.BUTTON_DOWN
						: (id == R.id.rmctrlBtnLeft) ? DvdEngine.BUTTON_LEFT : (id == R.id.rmctrlBtnRight) ? DvdEngine.BUTTON_RIGHT
						: DvdEngine.BUTTON_OK;
				mEngine.button(key);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Lists the streams (radio id = stream + 1; id 0 is "off" where streams can be turned off);
	 * the choice goes to the engine, whose change message checks the current choice.
	 */
	private void showStreamDialog(final int code, int titleId, int itemId, int count, int current, boolean canTurnOff) {
		SmiScrollAlertDlg dlg = new SmiScrollAlertDlg(this);
		dlg.setTitle(titleId);
		final RadioGroup group = dlg.addScrollableRadioGroup();
		mStreamGroup = group;
		mStreamDialogCode = code;
		// Example: with off allowed and 3 streams, the ids are 0 for off, then 1, 2 and 3 for
		// streams 0 to 2.
		for (int i = canTurnOff ? -1 : 0; i < count; i++) {
			RadioButton rb = new RadioButton(this);
			rb.setId(i + 1);
			rb.setText(i < 0 ? getString(R.string.disableMsg) : String.format(getString(itemId), i + 1));
			mStreamGroup.addView(rb);
		}
		// The current stream is checked before the listener is attached, so showing the dialog
		// sends nothing to the engine.
		mStreamGroup.check(current + 1);
		mStreamGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The radio id minus 1 gives the stream; id 0 gives -1, the off choice.
				int stream = checkedId - 1;
				if (code == JEngineMsgCode.engmsg_AUDIO_STREAM_CHANGE)
					mEngine.setAudioStream(stream);
				else if (code == JEngineMsgCode.engmsg_SUBPICTURE_STREAM_CHANGE)
					mEngine.setSpicStream(stream);
				else
					mEngine.setAngle(stream);
			}
		});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// Clears the field only if no newer dialog has taken it over.
				if (mStreamGroup == group)
					mStreamGroup = null;
			}
		});
		dlg.show();
	}
}
