/*
 * Playback modes paired with integer codes 0 to 4.
 */
package org.libsdl.app;

enum EPlaybackMode {
	E_PM_PLAY(0),
	E_PM_FB(1),
	E_PM_FF(2),
	E_PM_PAUSE(3),
	E_PM_STOP(4);
	private int value = 0;

	EPlaybackMode(int value) {
		this.value = value;
	}

	/**
	 * Any unknown code, like 7 or -1, falls back to E_PM_STOP.
	 */
	public static EPlaybackMode getEnumOf(int value) {
		switch (value) {
		case 0:	return E_PM_PLAY;
		case 1: return E_PM_FB;
		case 2: return E_PM_FF;
		case 3: return E_PM_PAUSE;
		default: return E_PM_STOP;
		}
	}

	public int getIntOf() {
		return value;
	}

}
