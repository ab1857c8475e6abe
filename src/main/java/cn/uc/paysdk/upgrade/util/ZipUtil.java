/*
 * Extracts each ZIP entry under a destination directory and returns true, or logs code 8012 and
 * returns false on the first I/O failure, leaving files already written in place.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	private static final String TAG = "ZipUtil";

	public static boolean unzip(Context context, String zipPath, String destDir) {
		byte[] buffer = new byte[4096];
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An archive may list d/b.txt without a d/ entry, so each file's parent directory
				// is created here.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					int len;
					// zin.read returns -1 at the end of the current entry, not of the archive, so
					// this loop copies exactly one entry.
					while ((len = zin.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				}
			}
			return true;
		} catch (IOException e) {
			UpgradeLogger.error(TAG, 8012, "解压失败:" + e.getMessage());
			return false;
		}
	}
}
