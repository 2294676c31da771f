/*
 * Passes messages to android.util.Log at debug or error level, and shows a message as a short
 * Toast.
 */
package com.android.fpcomm;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class FPLogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void ToastD(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
