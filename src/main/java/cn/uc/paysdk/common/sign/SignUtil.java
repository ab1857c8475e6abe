/*
 * Joins parameters into one key=value&key=value string in key order, used both as signing input
 * and, URL-encoded, as a form body.
 */
package cn.uc.paysdk.common.sign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class SignUtil {

	public static final String SECURE_MODE_RSA = "RSA";

	public static String buildSignContent(Map<String, String> params, String excludeKey, boolean urlEncode)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// Copying into a TreeMap orders keys by String natural order whatever map is passed in, so
		// equal params always give the same string; a null key throws here.
		for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
			String value = entry.getValue();
			// A null excludeKey excludes nothing; entries with null or empty values are skipped,
			// e.g. {b:"", a:"1"} gives "a=1".
			if (entry.getKey().equals(excludeKey) || value == null || value.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(urlEncode ? URLEncoder.encode(value, "UTF-8") : value);
		}
		return sb.toString();
	}
}
