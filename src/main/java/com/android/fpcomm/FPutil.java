/*
 * Gives milliseconds since boot, whether the default language is Chinese, and a byte as two
 * uppercase hex digits.
 */
package com.android.fpcomm;

import android.os.SystemClock;

import java.util.Locale;

public class FPutil {

	public static long getTickCount() {
		return SystemClock.elapsedRealtime();
	}

	public static boolean isLunarSetting() {
		return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
	}

	public static String bytehex(byte b) {
		return String.format("%02X", b & 0xFF);
	}
}
