/*
 * Wraps android.util.Log with one on/off switch per level. Each method passes its tag and message
 * to the matching Log call only when that level's switch is true. All switches start false and are
 * then set by the constructor, and set() can change them while running.
 */
package com.priravel.util;

import android.util.Log;

public class SmiLog {
	/**
	 * Package-private, so other classes in com.priravel.util can also flip these switches
	 * directly.
	 */
	boolean LOG_V = false;
	boolean LOG_E = false;
	boolean LOG_W = false;
	boolean LOG_D = false;
	boolean LOG_I = false;

	public SmiLog(boolean log_v, boolean log_e, boolean log_w, boolean log_d, boolean log_i) {
		LOG_V= log_v;
		LOG_E = log_e;
		LOG_W = log_w;
		LOG_D = log_d;
		LOG_I = log_i;
	}

	public void set(boolean log_v, boolean log_e, boolean log_w, boolean log_d, boolean log_i) {
		LOG_V= log_v;
		LOG_E = log_e;
		LOG_W = log_w;
		LOG_D = log_d;
		LOG_I = log_i;
	}

	public void v(String subTag, String string) {
		if (LOG_V) {
			Log.v(subTag, string);
		}
	}

	/**
	 * e() is gated like the others, so errors are dropped when LOG_E is false.
	 */
	public void e(String subTag, String string) {
		if (LOG_E) {
			Log.e(subTag, string);
		}
	}

	public void w(String subTag, String string) {
		if (LOG_W) {
			Log.w(subTag, string);
		}
	}

	public void d(String subTag, String string) {
		if (LOG_D) {
			Log.d(subTag, string);
		}
	}

	public void i(String subTag, String string) {
		if (LOG_I) {
			Log.i(subTag, string);
		}
	}
}
