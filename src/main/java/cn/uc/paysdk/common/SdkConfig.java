/*
 * Mutable static settings shared across the SDK: app context, game and business ids, signing keys,
 * gateway endpoint and client details; only serverUrl has a default, the others start null.
 */
package cn.uc.paysdk.common;

import android.content.Context;

public class SdkConfig {

	public static Context appContext;

	public static String gameId;
	public static String bizId;
	public static String signKey;
	public static String serverPublicKey;
	public static String serverUrl = "https://paycenter.example/game/psdk/api.htm";

	public static String gameVersion;
	public static String gameSdkVersion;
	public static String channelId;
	public static String imei;
}
