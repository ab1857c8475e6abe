package cn.uc.paysdk.stat;

import cn.uc.paysdk.upgrade.util.UpgradeLogger;

/**
 * Stand-in for the statistics service, which is not part of this module:
 * it only writes each event to the log.
 */
public class StatisticsReporter {

	private static final String TAG = "StatisticsReporter";

	public static void report(String category, String event) {
		UpgradeLogger.debug(TAG, category + ":" + event);
	}
}
