/*
 * DVD domain codes mapped to and from fixed integers 0 to 5.
 */
package org.libsdl.app;

enum EDvdDomain {
	E_DOM_INVALID(	0),
	E_DOM_FIRST_PLAY(1),
	E_DOM_VMGM(2),
	E_DOM_VTSM(3),
	E_DOM_TITLE(4),
	E_DOM_STOP(5);
	private int value = 0;

	EDvdDomain(int value) {
		this.value = value;
	}

	/**
	 * Any code outside 1 to 5, including 0, maps to E_DOM_INVALID.
	 */
	public static EDvdDomain getEnumOf(int value) {
		switch (value) {
		case 1: return E_DOM_FIRST_PLAY;
		case 2: return E_DOM_VMGM;
		case 3: return E_DOM_VTSM;
		case 4: return E_DOM_TITLE;
		case 5: return E_DOM_STOP;
		default: return E_DOM_INVALID;
		}
	}

	public int getIntOf() {
		return value;
	}

}
