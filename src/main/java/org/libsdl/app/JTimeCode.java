package org.libsdl.app;

/**
 * This class is used to store timecode information.
 */
class JTimeCode {
	/**
	 * Both values hold -1 until the caller sets them.
	 */
	public long mElapseTime = -1;
	public long mTotalDuration = -1;
}
