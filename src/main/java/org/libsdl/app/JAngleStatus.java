/*
 * Holds the number of angles and the selected angle, both starting at zero.
 */
package org.libsdl.app;

class JAngleStatus {
	public int mAngleNumMax;
	public int mCurrentAngleNum;
	public JAngleStatus() {
		mAngleNumMax = 0;
		mCurrentAngleNum = 0;
	}
}
