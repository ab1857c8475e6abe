/*
 * Recursively deletes a path, removing children before their directory because File.delete cannot
 * remove a non-empty directory.
 */
package cn.uc.paysdk.common.util;

import java.io.File;

public class FileUtil {

	public static void delete(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
