package com.instabug.library.util;

import android.util.Log;

/**
 * The library's log helper, a thin wrapper over android.util.Log.
 */
public class LL {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
