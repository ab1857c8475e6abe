/*
 * Stand-in for the pay gateway, which can't be had here: checks each request's sign,
 * answers cn.uc.paysdk.update.check signed, serves ZIP as /resource.zip.
 */
package paygateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayGateway {

	private final byte[] zip;
	private final String version;
	private final int updateType;
	private final KeyPair gameKeys;
	private final KeyPair ownKeys;
	private final HttpServer server;

	public PayGateway(int port, String zipPath, String version, int updateType) throws Exception {
		this.zip = Files.readAllBytes(Paths.get(zipPath));
		this.version = version;
		this.updateType = updateType;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		gameKeys = generator.generateKeyPair();
		ownKeys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/game/psdk/api.htm", this::api);
		server.createContext("/resource.zip", exchange -> send(exchange, zip));
		server.start();
	}

	public String serverUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/game/psdk/api.htm";
	}

	public String signKey() {
		return Base64.getEncoder().encodeToString(gameKeys.getPrivate().getEncoded());
	}

	public String serverPublicKey() {
		return Base64.getEncoder().encodeToString(ownKeys.getPublic().getEncoded());
	}

	public void stop() {
		server.stop(0);
	}

	private void api(HttpExchange exchange) throws IOException {
		Map<String, String> params = new TreeMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		String mode = params.getOrDefault("secure_mode", "");
		String sign = params.remove("sign");
		String answer;
		try {
			if (sign == null || !verify(content(params), sign, mode)) {
				answer = error(1001, "sign error");
			} else if (!"cn.uc.paysdk.update.check".equals(params.get("service"))) {
				answer = error(1002, "unknown service");
			} else {
				Map<String, String> reply = new TreeMap<>();
				reply.put("status", "ok");
				reply.put("secure_mode", mode);
				reply.put("rsp_data", check(params.get("req_data"), exchange.getRequestHeaders().getFirst("Host")));
				reply.put("sign", sign(content(reply), mode));
				answer = "{";
				for (Map.Entry<String, String> e : reply.entrySet()) {
					answer += "\"" + e.getKey() + "\":\"" + e.getValue().replace("\"", "\\\"") + "\",";
				}
				answer = answer.replaceAll(",$", "}");
			}
		} catch (Exception e) {
			answer = error(1003, e.getClass().getName());
		}
		send(exchange, answer.getBytes("UTF-8"));
	}

	private String check(String reqData, String host) throws Exception {
		Matcher m = Pattern.compile("\"pay_sdk_ver\":\"([^\"]*)\"").matcher(reqData);
		if (!m.find() || !newer(version.split("\\."), m.group(1).split("\\."))) {
			return "{\"check_result\":0}";
		}
		return "{\"check_result\":1,\"ver\":\"" + version + "\",\"update_type\":" + updateType
				+ ",\"down_url\":\"http://" + host + "/resource.zip\",\"down_size\":" + zip.length
				+ ",\"down_md5\":\"" + md5(zip) + "\"}";
	}

	private static boolean newer(String[] a, String[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int diff = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
			if (diff != 0) {
				return diff > 0;
			}
		}
		return false;
	}

	private static String content(Map<String, String> params) {
		String content = "";
		for (Map.Entry<String, String> e : params.entrySet()) {
			content += e.getValue().isEmpty() ? "" : "&" + e.getKey() + "=" + e.getValue();
		}
		return content.substring(1);
	}

	private String sign(String content, String mode) throws Exception {
		if (!"RSA".equalsIgnoreCase(mode)) {
			return md5((content + signKey()).getBytes("UTF-8"));
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(ownKeys.getPrivate());
		signer.update(content.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signer.sign());
	}

	private boolean verify(String content, String sign, String mode) throws Exception {
		if (!"RSA".equalsIgnoreCase(mode)) {
			return sign.equalsIgnoreCase(sign(content, mode));
		}
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(gameKeys.getPublic());
		verifier.update(content.getBytes("UTF-8"));
		return verifier.verify(Base64.getDecoder().decode(sign));
	}

	private static String error(int code, String msg) {
		return "{\"status\":\"error\",\"error_code\":\"" + code + "\",\"error_msg\":\"" + msg + "\"}";
	}

	private static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		PayGateway gateway = new PayGateway(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
		System.out.println("serverUrl=" + gateway.serverUrl());
		System.out.println("signKey=" + gateway.signKey());
		System.out.println("serverPublicKey=" + gateway.serverPublicKey());
	}
}
