/*
 * Wraps android.util.Log behind a compile-time isDebug switch; while it is false, every method
 * discards its message, though callers still build the strings.
 */
package com.cydetra.gamesdk.utils;

public class Mlog {
	private static final boolean isDebug = false;

	public static void e(String tag, String str) {
		if (isDebug) {
			android.util.Log.e(tag, str);
		}
	}

	public static void w(String tag, String str) {
		if (isDebug) {
			android.util.Log.w(tag, str);
		}
	}

	public static void i(String tag, String str) {
		if (isDebug) {
			android.util.Log.i(tag, str);
		}
	}

	public static void d(String tag, String str) {
		if (isDebug) {
			android.util.Log.d(tag, str);
		}
	}

}
