/*
 * Audio stream count, current stream, attribute and per-stream language data, zeroed or null at
 * construction.
 */
package org.libsdl.app;

class JAudioStatus {   
	public int mAudioStreamMax;		  
	public int mCurrentAudioStream;	    
	public int mAudioAttribute;
	public int[] mLangInfo;
	public JAudioStatus() {
		mAudioStreamMax = 0;
		mCurrentAudioStream = 0;
		mAudioAttribute = 0;
		mLangInfo = null;
	}
}
