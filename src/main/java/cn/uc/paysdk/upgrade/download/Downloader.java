/*
 * Streams a URL into a file, handing each chunk to a listener and the running byte total to an
 * optional progress dialog, and returns whether it finished without an IOException; the dialog is
 * closed in either case.
 */
package cn.uc.paysdk.upgrade.download;

import cn.uc.paysdk.upgrade.ui.DownloadProgress;
import cn.uc.paysdk.upgrade.util.UpgradeLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	private static final String TAG = "Downloader";

	public interface DownloadListener {
		void onStart();

		void onReceive(byte[] data, int offset, int length);
	}

	public static boolean download(String url, String dir, String filePath, DownloadProgress progress,
			DownloadListener listener) {
		// The result is not checked; if the directory can't be made, opening the output file
		// throws and the method returns false.
		new File(dir).mkdirs();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// openConnection does not connect, so onStart runs before the request is sent;
			// getInputStream below is what connects.
			listener.onStart();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(filePath)) {
				byte[] buffer = new byte[8192];
				int total = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					// The listener gets the buffer that the next read overwrites, so it must
					// consume or copy the bytes before returning.
					listener.onReceive(buffer, 0, len);
					total += len;
					if (progress != null) {
						progress.setProgress(total);
					}
				}
			}
			return true;
		} catch (IOException e) {
			UpgradeLogger.error(TAG, 8011, "下载失败:" + e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (progress != null) {
				progress.close();
			}
		}
	}
}
