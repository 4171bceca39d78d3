/*
 * Checks that a string is exactly five characters, each a digit or an uppercase ASCII letter.
 */
package com.priravel.util;

public class UtilFunctions {
	public static boolean isWellFormedSnChunk(String sn) {
		boolean wellFormed = true;

		if ((sn.compareTo("") == 0) || (sn.length() != 5)) {
			wellFormed = false;
		} else {
			// Bytes use the default charset; a non-ASCII character gives a negative byte, which
			// fails the first test below.
			byte[] snBytes = sn.getBytes();
			for (int i = 0; i < 5; ++i) {
				if ((snBytes[i] < 0x30) || ((snBytes[i] > 0x39) && (snBytes[i] < 0x41)) || (snBytes[i] > 0x5a)) {
					wellFormed = false;
					break;
				}
			}
		}
		return wellFormed;
	}
}
