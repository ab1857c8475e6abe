/*
 * Checks the gateway for a resource update and, when one is offered, downloads a zip, verifies it
 * and unpacks it into app-private storage. checkUpdate is the entry point. It requires network
 * access, calls GatewayService with the update-check service in RSA mode, and validates the
 * returned url, size and md5. It then runs downloadAndUnzip in one of two ways. A forced update
 * runs on the calling thread with a DownloadProgress. An optional update runs on a new background
 * thread without one. Outcomes reach the SDKCallbackListener as onSuccessful codes or as
 * onErrorResponse.
 */
package cn.uc.paysdk.upgrade.control;

import android.app.Activity;
import android.text.TextUtils;

import cn.uc.paysdk.common.SdkConfig;
import cn.uc.paysdk.common.util.FileUtil;
import cn.uc.paysdk.common.util.NetworkChecker;
import cn.uc.paysdk.stat.StatisticsReporter;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.download.Downloader;
import cn.uc.paysdk.upgrade.ui.DownloadProgress;
import cn.uc.paysdk.upgrade.util.Md5Computer;
import cn.uc.paysdk.upgrade.util.NetworkUtil;
import cn.uc.paysdk.upgrade.util.UpgradeLogger;
import cn.uc.paysdk.upgrade.util.ZipUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeCtrl {

	private static final String TAG = "UpgradeCtrl";

	/**
	 * Reported to the gateway as pay_sdk_ver in the check request.
	 */
	private static final String PAY_SDK_VERSION = "3.7.1";

	/**
	 * Any update_type other than 1, including a missing one, is handled as optional.
	 */
	private static final int UPDATE_TYPE_OPTIONAL = 0;
	private static final int UPDATE_TYPE_FORCED   = 1;

	/**
	 * Any check_result other than 1 means no update; optInt returns 0 when the key is missing.
	 */
	private static final int CHECK_NO_UPDATE = 0;
	private static final int CHECK_NEEDS_UPDATE = 1;

	private static final int DOWNLOAD_STATE_IDLE = 0;
	private static final int DOWNLOAD_STATE_BUSY = 1;

	private static final String DIR_ROOT = "ucpaysdk";
	private static final String DIR_TEMP = "temp";
	private static final String DIR_DOWNLOAD = "download";
	private static final String FILE_RESOURCE_ZIP = "resource.zip";

	private final Activity activity;
	private final SDKCallbackListener callback;

	private final String tempDir;
	private final String downloadDir;
	private final String zipPath;

	public UpgradeCtrl(Activity activity, SDKCallbackListener callback) {
		this.activity = activity;
		this.callback = callback;

		// With filesDir F, the paths are F/ucpaysdk/temp and F/ucpaysdk/download, and the zip is
		// saved as F/ucpaysdk/download/resource.zip.
		this.tempDir = activity.getFilesDir() + File.separator + DIR_ROOT + File.separator + DIR_TEMP;
		this.downloadDir = activity.getFilesDir() + File.separator + DIR_ROOT + File.separator + DIR_DOWNLOAD;
		this.zipPath = downloadDir + File.separator + FILE_RESOURCE_ZIP;
	}

	/**
	 * Every error is logged as 8013. The caller is told only when isShowDialog is true, so
	 * failures in the optional background path reach only the log.
	 */
	private void showError(String error, boolean isShowDialog) {
		UpgradeLogger.error(TAG, 8013, error);
		
		if(!isShowDialog) return;
		this.callback.onErrorResponse(new SDKError(error));
	}

	/**
	 * Returns true only when the download succeeds, the digest and byte count match, and both
	 * extractions succeed. Once the download succeeds, the zip is deleted on every outcome.
	 */
	private boolean downloadAndUnzip(String url, final int size, String md5, boolean isShowDialog) {
			
		DownloadProgress progress = null;
		if(isShowDialog)
			progress = new DownloadProgress(activity, size);

		// The MD5 is computed from the bytes as they arrive rather than by reading the saved file.
		// onStart resets it, so the digest and length cover only bytes received since the last
		// start.
		final Md5Computer md5Computer = new Md5Computer();
		Downloader.DownloadListener listener = new Downloader.DownloadListener() {
			@Override
			public void onStart() {
				md5Computer.reset();
			}

			@Override
			public void onReceive(byte[] data, int offset, int length) {
				md5Computer.update(data, offset, length);
			}
		};

		if(!Downloader.download(url, downloadDir, zipPath, progress, listener)) {
			
			StatisticsReporter.report("upgrade", "upgrade.download_error");
			showError("下载文件失败!", isShowDialog);
			return false;
		}

		UpgradeLogger.debug(TAG, "完成下载，开始校验数据!");
		UpgradeLogger.debug(TAG, "检查版本详细参数"
		+ "getDigest:" + md5Computer.getDigest()+":md5Computer.getLength()="+md5Computer.getLength());

		// The digest comparison ignores letter case, and the length must equal size exactly. For
		// example, with size 1000 and 999 bytes received, the download is rejected.
		if(!md5.equalsIgnoreCase(md5Computer.getDigest())
				|| md5Computer.getLength() != size) {
			
			FileUtil.delete(zipPath);
			StatisticsReporter.report("upgrade", "upgrade.verify_download_file_failed");
			showError("校验md5失败,删除已下载文件 " + zipPath +"!", isShowDialog);
			return false;
		}
		UpgradeLogger.debug(TAG, "完成数据校验，开始解压缩!");

		// The zip is extracted twice. Because || short-circuits, a failed extraction into tempDir
		// skips the downloadDir extraction.
		if(!ZipUtil.unzip(activity, zipPath, tempDir)
				|| !ZipUtil.unzip(activity, zipPath, downloadDir)) {
			FileUtil.delete(zipPath);
			
			StatisticsReporter.report("upgrade", "upgrade.unzip_failed");
			showError("解压失败,删除已下载文件：" + zipPath + " 删除下载文件夹：" + downloadDir + "!", isShowDialog);
			return false;
		}
		else {
			UpgradeLogger.debug(TAG, "解压缩成功"
					+ "From:" + zipPath + " To:" + tempDir + " To:" + downloadDir + "删除下载ZIP包!");
			FileUtil.delete(zipPath);
			return true;
		}

	}

	public void checkUpdate() {

		UpgradeLogger.debug(TAG, "检查网络状态...");
		if(!NetworkChecker.isNetworkAvailable(activity)) {
			//网络异常，给调用方返回错误信息，提示网络异常
			StatisticsReporter.report("upgrade", "upgrade.no_network");
			showError("网络不可用!", true);
		}
		else {
			
			UpgradeLogger.debug(TAG, "网络状态可用， "
			+ "加载密钥信息!");
			
			UpgradeLogger.debug(TAG, "加载密钥信息成功， "
			+ "开始检查版本!");
			// The gateway call is made on the caller's thread and returns only after the HTTP
			// exchange completes. It uses SdkConfig.appContext rather than the activity.
			JSONObject response = GatewayService.request(SdkConfig.appContext,
					new GatewayService.GatewayRequest() {
				@Override
				public String getService() {
					
					return "cn.uc.paysdk.update.check";
				}

				@Override
				public String getSecureMode() {
					return GatewayService.SIGN_RSA;
				}

				@Override
				public void fillParams(JSONObject jobj) throws JSONException {
					jobj.put("game_ver", SdkConfig.gameVersion);
					jobj.put("game_sdk_ver", SdkConfig.gameSdkVersion);
					jobj.put("pay_sdk_ver", PAY_SDK_VERSION);
					jobj.put("channel_id", SdkConfig.channelId);
					jobj.put("imei", SdkConfig.imei);
					jobj.put("network", NetworkUtil.getNetworkType(UpgradeCtrl.this.activity));

					UpgradeLogger.debug(TAG, "构建检查升级业务参数："+jobj.toString());
				}
			});

			// A null response covers every failure inside GatewayService, because it does not
			// throw.
			if(response == null) {
				StatisticsReporter.report("upgrade", "upgrade.get_remote_version_error");
				UpgradeLogger.warn(TAG, "response == null");
				showError("检查版本失败!", true);
			}
			else {
				UpgradeLogger.debug(TAG, "response ="+":"+response);
												
				final int checkResult = response.optInt("check_result");

				UpgradeLogger.debug(TAG, "检查版本成功"
						+ "checkResult:" + checkResult);
				
				if (checkResult == CHECK_NEEDS_UPDATE) {
					final String version = response.optString("ver");
					final int updateType = response.optInt("update_type");
					final String url = response.optString("down_url");
					final int size = response.optInt("down_size");
					final String md5 = response.optString("down_md5");
					
					UpgradeLogger.debug(TAG, "检查版本详细参数"
							+ "checkResult:" + checkResult + " version:" + version
							+ " update_type:" + updateType
							+ " down_url:" + url + " size:" + size + " md5:" + md5);

					// A missing url or md5, or a size of 0 or less, stops the update before any
					// download starts.
					if(TextUtils.isEmpty(url) || size <= 0 || TextUtils.isEmpty(md5)) {
						StatisticsReporter.report("upgrade", "upgrade.get_remote_version_error");
						showError("校验服务器返回的参数失败!", true);
						UpgradeLogger.warn(TAG, "校验服务器返回的参数失败");
					}
					else {
						// In a forced update, onSuccessful(1) fires only after a full download and
						// unzip. On failure, showError has already called onErrorResponse, so
						// exactly one callback is made.
						if(updateType == UPDATE_TYPE_FORCED) {
							UpgradeLogger.debug(TAG, "升级类型为强制升级!");
							//强制升级
							if(downloadAndUnzip(url, size, md5, true)) {
								
								callback.onSuccessful(1, null);
							}
						}
						else {
							//可选升级
							//开启新线程执行
							new Thread(new Runnable() {
								@Override
								public void run() {
									downloadAndUnzip(url, size, md5, false);
								}
							}).start();

							callback.onSuccessful(0, null);
						}
					}
				}
				else {
					UpgradeLogger.debug(TAG, "不需要升级!");
					// Code 0 is used both when no update is needed and when an optional update has
					// only been started.
					callback.onSuccessful(0, null);
				}
			}
		}
	}

}
