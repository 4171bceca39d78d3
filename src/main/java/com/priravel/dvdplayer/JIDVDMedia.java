package com.priravel.dvdplayer;

/**
 * A source of DVD discs (USB drive or DVD server). status[0]: 0 ok, -11 server timeout, -29 no disc,
 * -30 server occupied, -31 disc is not DVD-Video, -5 invalid serial number (the server's code).
 */
public interface JIDVDMedia {
	enum Property {
		GET_MEDIA_PROTOCAL,
		GET_MEDIA_URL,
		GET_MEDIA_INFO,
		GET_SVR_VER,
		SET_MEDIA_SEARCH,
		SET_MEDIA_CLOSE,
		SET_PIN_CODE,
		SET_CLEAN_RESOURCE
	}

	byte[] Get(Property property, int[] status, Object... args);

	byte[] Set(Property property, int[] status, Object... args);
}
