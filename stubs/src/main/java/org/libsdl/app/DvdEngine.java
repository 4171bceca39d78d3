/*
 * Stand-in for the native DVD engine (SDL + DVD navigation + decoders, a .so in the product)
 * that SDLActivity drives. It does not decode or draw. It reads the disc for real through the
 * readers SDLActivity hands it: VIDEO_TS/VIDEO_TS.IFO must start with "DVDVIDEO-VMG" (title sets
 * at 0x3E), VIDEO_TS/VTS_01_0.IFO with "DVDVIDEO-VTS" (audio streams at 0x202, sub-picture
 * streams at 0x254), and while it plays it reads VIDEO_TS/VTS_01_1.VOB block after block.
 * Its navigation (domain, play mode, title, chapter, streams, elapsed time) is its own plain
 * state; what it cannot know without decoding is plain too: one angle, no duration (-1).
 */
package org.libsdl.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class DvdEngine {
	static final int BUTTON_UP = 0, BUTTON_DOWN = 1, BUTTON_LEFT = 2, BUTTON_RIGHT = 3, BUTTON_OK = 4;
	private static final int BLOCK = 2048;
	private static final int BLOCKS_PER_SECOND = 8;
	private static final int SCAN_RATE = 4;
	private static final int UOPS_MENU = SDLActivity.UOP_PREV_CHAPTER | SDLActivity.UOP_NEXT_CHAPTER
			| SDLActivity.UOP_FORWARD_SCAN | SDLActivity.UOP_BACKWARD_SCAN | SDLActivity.UOP_PAUSE
			| SDLActivity.UOP_AUDIO | SDLActivity.UOP_SUBPICTURE | SDLActivity.UOP_ANGLE;

	private final SDLActivity mHost;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private JReaderInterface mVob;
	private int mTitleSets, mAudioMax, mSpicMax;
	private int mAudio = 0, mSpic = -1, mAngle = 0;
	private int mTitle = 1, mChapter = 1, mButton = 1;
	private long mElapsed = 0, mLastTick;
	private long mBlock = 0;
	private EDvdDomain mDomain = EDvdDomain.E_DOM_STOP;
	private EPlaybackMode mMode = EPlaybackMode.E_PM_STOP;

	private final Runnable mTick = new Runnable() {
		public void run() {
			tick();
		}
	};

	DvdEngine(SDLActivity host) {
		mHost = host;
	}

	private static int word(byte[] b, int ofs) {
		return ((b[ofs] & 0xff) << 8) | (b[ofs + 1] & 0xff);
	}

	private byte[] header(String path, String id, int length) {
		JReaderInterface r = mHost.CreateReader(path);
		byte[] b = new byte[length];
		boolean ok = r.Open() != -1 && r.Read(b, length) == length && new String(b, 0, id.length()).equals(id);
		r.Close();
		return ok ? b : null;
	}

	/** Opens the disc; runs off the UI thread and answers engmsg_OPEN or engmsg_FILE_INVALID. */
	boolean open() {
		byte[] vmg = header("VIDEO_TS/VIDEO_TS.IFO", "DVDVIDEO-VMG", 0x40);
		byte[] vts = (vmg == null) ? null : header("VIDEO_TS/VTS_01_0.IFO", "DVDVIDEO-VTS", 0x256);
		if (vts != null) {
			mVob = mHost.CreateReader("VIDEO_TS/VTS_01_1.VOB");
			if (mVob.Open() == -1 || mVob.GetLength() <= 0)
				vts = null;
		}
		if (vts == null) {
			mHost.postEngineMessage(JEngineMsgCode.engmsg_FILE_INVALID, 0);
			return false;
		}
		mTitleSets = word(vmg, 0x3E);
		mAudioMax = word(vts, 0x202);
		mSpicMax = word(vts, 0x254);
		mHost.postEngineMessage(JEngineMsgCode.engmsg_OPEN, mTitleSets);
		return true;
	}

	void close() {
		mHandler.removeCallbacks(mTick);
		if (mVob != null)
			mVob.Close();
		mVob = null;
	}

	/** Starts the title at a position (from the bookmark) or at its beginning. */
	void resume(int title, int chapter, long elapsed) {
		mTitle = title;
		mChapter = chapter;
		mElapsed = elapsed;
		// A position maps to blocks at a fixed 8 a second, not at the stream's real bit rate: 90
		// 000 ms gives block 720.
		mBlock = elapsed / 1000 * BLOCKS_PER_SECOND;
		setDomain(EDvdDomain.E_DOM_TITLE);
		setPlayMode(EPlaybackMode.E_PM_PLAY);
	}

	private void setDomain(EDvdDomain domain) {
		mDomain = domain;
		mHost.postEngineMessage(JEngineMsgCode.engmsg_DOMAIN_CHANGE, domain.getIntOf());
		mHost.postEngineMessage(JEngineMsgCode.engmsg_UOPS_CHANGE, 0);
	}

	void setPlayMode(EPlaybackMode mode) {
		mHandler.removeCallbacks(mTick);
		mMode = mode;
		mLastTick = SystemClock.uptimeMillis();
		if (mode != EPlaybackMode.E_PM_PAUSE && mode != EPlaybackMode.E_PM_STOP)
			mHandler.postDelayed(mTick, 1000);
		mHost.postEngineMessage(JEngineMsgCode.engmsg_PLAY_MODE_CHANGE, mode.getIntOf());
	}

	private void tick() {
		long now = SystemClock.uptimeMillis();
		int rate = (mMode == EPlaybackMode.E_PM_FF) ? SCAN_RATE : (mMode == EPlaybackMode.E_PM_FB) ? -SCAN_RATE : 1;
		if (mDomain == EDvdDomain.E_DOM_TITLE) {
			mElapsed = Math.max(0, mElapsed + (now - mLastTick) * rate);
			mBlock = Math.max(0, mBlock + (long) BLOCKS_PER_SECOND * rate);
			// Play ends at the end of VTS_01_1.VOB. The title's later VOB files are never read,
			// where a real title plays on through them.
			if (mBlock * BLOCK >= mVob.GetLength()) {
				mHost.postEngineMessage(JEngineMsgCode.engmsg_AUTO_STOP, 0);
				return;
			}
			byte[] b = new byte[BLOCK];
			if (mVob.Seek(mBlock * BLOCK) < 0 || mVob.Read(b, BLOCK) <= 0) {
				mHost.postEngineMessage(JEngineMsgCode.engmsg_ERROR, 0);
				return;
			}
			mHost.postEngineMessage(JEngineMsgCode.engmsg_TIMECODE_CHANGE, 0);
		}
		mLastTick = now;
		if (mMode == EPlaybackMode.E_PM_FB && mElapsed == 0)
			setPlayMode(EPlaybackMode.E_PM_PLAY);
		else
			mHandler.postDelayed(mTick, 1000);
	}

	void jumpChapter(int delta) {
		mChapter = Math.max(1, mChapter + delta);
		mHost.postEngineMessage(JEngineMsgCode.engmsg_CHAPTER_CHANGE, mChapter);
	}

	/** Menu call: the title set's menu, or back to the title from a menu. */
	void menu() {
		setDomain(mDomain == EDvdDomain.E_DOM_TITLE ? EDvdDomain.E_DOM_VTSM : EDvdDomain.E_DOM_TITLE);
		if (mMode != EPlaybackMode.E_PM_PLAY)
			setPlayMode(EPlaybackMode.E_PM_PLAY);
	}

	void button(int key) {
		if (key == BUTTON_OK) {
			setDomain(EDvdDomain.E_DOM_TITLE);
			return;
		}
		mButton = Math.max(1, mButton + ((key == BUTTON_UP || key == BUTTON_LEFT) ? -1 : 1));
		mHost.postEngineMessage(JEngineMsgCode.engmsg_BUTTON_CHANGE, mButton);
	}

	void setAudioStream(int stream) {
		mAudio = stream;
		mHost.postEngineMessage(JEngineMsgCode.engmsg_AUDIO_STREAM_CHANGE, stream);
	}

	/** -1 turns the sub-pictures off. */
	void setSpicStream(int stream) {
		mSpic = stream;
		mHost.postEngineMessage(JEngineMsgCode.engmsg_SUBPICTURE_STREAM_CHANGE, stream);
	}

	void setAngle(int angle) {
		mAngle = angle;
		mHost.postEngineMessage(JEngineMsgCode.engmsg_ANGLE_CHANGE, angle);
	}

	void getAudioStatus(JAudioStatus s) {
		s.mAudioStreamMax = mAudioMax;
		s.mCurrentAudioStream = mAudio;
	}

	void getSpicStatus(JSpicStatus s) {
		s.mSpicStreamMax = mSpicMax;
		s.mCurrentSpicStream = mSpic;
	}

	void getAngleStatus(JAngleStatus s) {
		s.mAngleNumMax = 1;
		s.mCurrentAngleNum = mAngle;
	}

	void getTimeCode(JTimeCode t) {
		t.mElapseTime = mElapsed;
		t.mTotalDuration = -1;
	}

	void getUopStatus(JUopStatus u) {
		u.mUopStatus = (mDomain == EDvdDomain.E_DOM_TITLE) ? SDLActivity.UOP_BUTTON : UOPS_MENU;
	}

	EDvdDomain getDomain() {
		return mDomain;
	}

	EPlaybackMode getPlayMode() {
		return mMode;
	}

	int getTitle() {
		return mTitle;
	}

	int getChapter() {
		return mChapter;
	}
}
