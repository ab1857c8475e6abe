/*
 * Robolectric tests run the request and update-check flow against a local HTTP gateway on
 * 127.0.0.1. Each test builds a two-file ZIP, starts the gateway with an offered version and
 * update type, and points SdkConfig at its URL and keys. GatewayService requests and
 * UpgradeCtrl.checkUpdate run unmocked; the test class is itself the callback listener, recording
 * the success status or error for the asserts. The gateway is stopped after every test.
 */
package cn.uc.paysdk.upgrade.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.uc.paysdk.common.SdkConfig;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import paygateway.PayGateway;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest implements SDKCallbackListener {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private PayGateway gateway;
	private Integer status;
	private SDKError error;

	/**
	 * Builds a ZIP holding a.txt and d/b.txt, each containing its own name, starts the gateway on
	 * an OS-chosen port (0) offering the given version with update type 1, and copies its URL, the
	 * game's private key and the gateway's public key into SdkConfig.
	 */
	private void start(String version) throws Exception {
		File zip = File.createTempFile("pack", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] {"a.txt", "d/b.txt"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		gateway = new PayGateway(0, zip.getPath(), version, 1);
		SdkConfig.appContext = activity.getApplicationContext();
		SdkConfig.gameId = "1";
		SdkConfig.bizId = "2";
		SdkConfig.serverUrl = gateway.serverUrl();
		SdkConfig.signKey = gateway.signKey();
		SdkConfig.serverPublicKey = gateway.serverPublicKey();
	}

	@After
	public void stop() {
		gateway.stop();
	}

	/**
	 * Sends one update-check request reporting SDK version 3.7.1 in the given secure mode; the
	 * tests expect the rsp_data object holding check_result on success and null when the answer is
	 * rejected or empty.
	 */
	private JSONObject request(String mode) {
		return GatewayService.requestUrl(activity, SdkConfig.serverUrl, new GatewayService.GatewayRequest() {
			public String getService() { return "cn.uc.paysdk.update.check"; }
			public String getSecureMode() { return mode; }
			public void fillParams(JSONObject jobj) throws JSONException { jobj.put("pay_sdk_ver", "3.7.1"); }
		});
	}

	private void checkUpdate() throws Exception {
		// checkUpdate runs on a separate thread and is joined, then the main looper is idled so
		// work posted to the UI thread, such as callbacks and dialog calls, runs before the
		// asserts.
		Thread thread = new Thread(() -> new UpgradeCtrl(activity, this).checkUpdate());
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void md5RequestReturnsVerifiedRspData() throws Exception {
		start("3.8.0");
		// The gateway offers 3.8.0 against the reported 3.7.1, so check_result is 1.
		assertEquals(1, request("MD5").getInt("check_result"));
	}

	@Test
	public void answerWithWrongSignIsRejected() throws Exception {
		start("3.8.0");
		// A freshly generated public key replaces the gateway's, so the gateway's RSA-signed
		// answer fails verification and the request yields null.
		SdkConfig.serverPublicKey = Base64.getEncoder().encodeToString(
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		assertNull(request("RSA"));
	}

	@Test
	public void emptyAnswerIsReportedAsEmpty() throws Exception {
		// An empty file served at /resource.zip gives a 200 reply with no body; the test expects
		// null and a log line coded 8002.
		gateway = new PayGateway(0, File.createTempFile("empty", "").getPath(), "1", 1);
		SdkConfig.serverUrl = gateway.serverUrl().replace("game/psdk/api.htm", "resource.zip");
		assertNull(request("MD5"));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("(8002)")));
	}

	@Test
	public void forcedUpdateDownloadsAndUnpacks() throws Exception {
		start("3.8.0");
		// Offered 3.8.0 with update type 1, the update must end with status 1, both ZIP files
		// present under download and temp in files/ucpaysdk, and the downloaded resource.zip
		// removed.
		checkUpdate();
		assertEquals(Integer.valueOf(1), status);
		File root = new File(activity.getFilesDir(), "ucpaysdk");
		for (String dir : new String[] {"download", "temp"}) {
			assertTrue(new File(root, dir + "/a.txt").isFile());
			assertTrue(new File(root, dir + "/d/b.txt").isFile());
		}
		assertFalse(new File(root, "download/resource.zip").exists());
	}

	@Test
	public void noNewerVersionDownloadsNothing() throws Exception {
		// Equal versions give check_result 0, so status is 0 and no ucpaysdk folder is created.
		start("3.7.1");
		checkUpdate();
		assertEquals(Integer.valueOf(0), status);
		assertFalse(new File(activity.getFilesDir(), "ucpaysdk").exists());
	}

	@Test
	public void noNetworkReportsError() throws Exception {
		start("3.8.0");
		// With no active network, checkUpdate must report an error and never call onSuccessful.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		checkUpdate();
		assertNotNull(error);
		assertNull(status);
	}

	public void onSuccessful(int status, Object result) {
		this.status = status;
	}

	public void onErrorResponse(SDKError error) {
		this.error = error;
	}
}
