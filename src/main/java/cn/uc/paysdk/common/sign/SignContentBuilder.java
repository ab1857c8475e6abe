/*
 * Builds the signing input: the sorted key=value string from SignUtil, values not URL-encoded and
 * no key excluded.
 */
package cn.uc.paysdk.common.sign;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class SignContentBuilder {

	public static String build(Map<String, String> params) throws UnsupportedEncodingException {
		return SignUtil.buildSignContent(params, null, false);
	}
}
