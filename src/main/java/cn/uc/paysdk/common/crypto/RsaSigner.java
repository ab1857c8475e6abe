/*
 * Signs and verifies UTF-8 text with SHA1withRSA, taking keys as Base64 strings (PKCS#8 private,
 * X.509 public) and Base64 signatures; any failure, including a malformed key or bad Base64, is
 * rethrown as SDKError with the cause's text.
 */
package cn.uc.paysdk.common.crypto;

import android.util.Base64;

import cn.uc.paysdk.face.commons.SDKError;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RsaSigner {

	private static final String ALGORITHM = "SHA1withRSA";

	public static String sign(String content, String privateKey) throws SDKError {
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
			signature.update(content.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the signature on one line, so it can be placed in a form field or JSON
			// value without embedded line breaks.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new SDKError("RSA签名失败:" + e);
		}
	}

	public static boolean verify(String content, String sign, String publicKey) throws SDKError {
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			signature.update(content.getBytes(StandardCharsets.UTF_8));
			// A well-formed signature that does not match gives false rather than an exception;
			// malformed keys or Base64 fall into the catch below.
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			throw new SDKError("RSA验签失败:" + e);
		}
	}
}
