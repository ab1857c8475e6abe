/*
 * Accumulates an MD5 digest and byte count over chunks fed to update, then gives the hex digest.
 */
package cn.uc.paysdk.upgrade.util;

import cn.uc.paysdk.common.crypto.Md5Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Computer {

	private final MessageDigest digest;
	private long length;
	private String result;

	public Md5Computer() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Clears digest, count and cached hex so one instance can hash another stream.
	 */
	public void reset() {
		digest.reset();
		length = 0;
		result = null;
	}

	public void update(byte[] data, int offset, int len) {
		digest.update(data, offset, len);
		length += len;
	}

	/**
	 * digest() finishes and resets the MessageDigest, so the hex is cached; later updates still
	 * add to the count but leave the cached value unchanged until reset.
	 */
	public String getDigest() {
		if (result == null) {
			result = Md5Util.toHex(digest.digest());
		}
		return result;
	}

	public long getLength() {
		return length;
	}
}
