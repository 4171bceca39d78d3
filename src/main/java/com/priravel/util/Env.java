/*
 * Static helpers for an Android app: integer and serial-number values kept in the private
 * SharedPreferences file "Env", the package's own PackageInfo, and the display's aspect ratio
 * compared with 16:9. It also gives the Wi-Fi IP and MAC address read from WifiManager, and the
 * device model name.
 */
package com.priravel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

public class Env {
	private static final String PREFS = "Env";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static int getRegInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void setRegInt(Context context, String key, int value) {
		// commit() writes synchronously, so the value is stored by the time this returns.
		prefs(context).edit().putInt(key, value).commit();
	}

	public static String getPlayerSN(Context context) {
		// Returns "" when no serial number has been stored.
		return prefs(context).getString("PlayerSN", "");
	}

	public static void setPlayerSN(Context context, String sn) {
		prefs(context).edit().putString("PlayerSN", sn).commit();
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 request no extra package details; null is returned if the package name isn't
			// found.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The display's long side over its short side, relative to 16:9 (below 1.0: narrower, e.g. 4:3). */
	public static float getDisplayAspectRatio(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Orientation-independent ratio, e.g. 1920x1080 gives 1.778/1.778 = 1.0, 1024x768 gives
		// 1.333/1.778 = 0.75.
		float ratio = (float) Math.max(dm.widthPixels, dm.heightPixels) / Math.min(dm.widthPixels, dm.heightPixels);
		return ratio / (16.0f / 9.0f);
	}

	private static WifiInfo wifiInfo(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return (wm == null) ? null : wm.getConnectionInfo();
	}

	/** Dotted address of the Wi-Fi interface, null when it has none. */
	public static String GetDeviceWifiIP(Context context) {
		WifiInfo info = wifiInfo(context);
		// An address of 0 is treated as no Wi-Fi address, as is a missing WifiInfo.
		int ip = (info == null) ? 0 : info.getIpAddress();
		if (ip == 0)
			return null;
		// WifiInfo packs the first octet in the low byte, so 0x0100A8C0 becomes 192.168.0.1.
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	public static String getWifiMacAddr(Context context) {
		WifiInfo info = wifiInfo(context);
		// Empty string when no WifiInfo is available; otherwise whatever WifiInfo reports.
		return (info == null) ? "" : info.getMacAddress();
	}

	public static String GetDeviceName() {
		return Build.MODEL;
	}
}
