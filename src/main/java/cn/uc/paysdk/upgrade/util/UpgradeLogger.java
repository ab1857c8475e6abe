/*
 * Thin wrappers over android.util.Log; error prefixes the message with its code, e.g. code 8011
 * gives "(8011) message".
 */
package cn.uc.paysdk.upgrade.util;

import android.util.Log;

public class UpgradeLogger {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, int code, String msg) {
		Log.e(tag, "(" + code + ") " + msg);
	}
}
