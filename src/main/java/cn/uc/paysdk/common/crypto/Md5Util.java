/*
 * Computes MD5 digests of UTF-8 text and formats digests as lowercase hex.
 */
package cn.uc.paysdk.common.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	public static String md5(String content) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String toHex(byte[] data) {
		// Reading the bytes as a positive BigInteger and zero-padding to 32 digits keeps leading
		// zero bytes, so a 16-byte digest always gives exactly 32 hex characters.
		return String.format("%032x", new BigInteger(1, data));
	}
}
