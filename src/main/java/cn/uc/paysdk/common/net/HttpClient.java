/*
 * Sends a form-encoded POST and returns the whole response body as bytes.
 */
package cn.uc.paysdk.common.net;

import android.content.Context;

import cn.uc.paysdk.common.sign.SignUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {

	public HttpClient(Context context) {
	}

	public byte[] post(String url, Map<String, String> params) throws IOException {
		// Params are sorted by key, null or empty values dropped and values URL-encoded, e.g.
		// {b:"x&y", a:"1"} gives "a=1&b=x%26y", so & or = inside a value can't split a field.
		String body = SignUtil.buildSignContent(params, null, true);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			// getInputStream throws IOException for HTTP error statuses such as 404, so only
			// successful responses reach the read loop.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				result.write(buffer, 0, len);
			}
			in.close();
			return result.toByteArray();
		} finally {
			// Runs whether writing or reading succeeded; any IOException still propagates to the
			// caller.
			conn.disconnect();
		}
	}
}
