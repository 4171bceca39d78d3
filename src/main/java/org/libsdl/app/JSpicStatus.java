/*
 * Subpicture stream count, current stream and per-stream language data, zeroed or null initially.
 */
package org.libsdl.app;

class JSpicStatus {
	public int mSpicStreamMax;		   
	public int mCurrentSpicStream;
	public int[] mLangInfo;

	public JSpicStatus() {
		mSpicStreamMax = 0;
		mCurrentSpicStream = 0;
		mLangInfo = null;
	}
}
