// Base of the stand-in servers for the IBM services: a JDK HTTP server on 127.0.0.1 at a free port.
package standin;

import com.pelmerio.commons.json.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public abstract class StandInServer implements HttpHandler {

	private HttpServer server;

	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		return getUrl();
	}

	public String getUrl() {
		return "http://127.0.0.1:"+server.getAddress().getPort()+"/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			serve(x, x.getRequestURI().getPath().substring(1));
		} catch(Exception ex) {
			send(x, 500, "text/plain", ex.toString());
		}
		x.close();
	}

	/**
	 * Answers the request for the path, given without its leading slash.
	 */
	protected abstract void serve(HttpExchange x, String path) throws Exception;

	protected static Map<String,String> params(String encoded) {
		Map<String,String> params = new HashMap<>();
		for(String pair : encoded==null ? new String[0] : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length>1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	protected static String body(HttpExchange x) throws IOException {
		return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The credentials of an "Authorization: <scheme> ..." header, or null.
	 */
	protected static String credentials(HttpExchange x, String scheme) {
		String h = x.getRequestHeaders().getFirst("Authorization");
		// The scheme must match in case with exactly one space after it, though HTTP treats
		// authentication scheme names as case-insensitive. So a header starting with "basic ", or
		// with "Bearer" followed by two spaces, gives null here.
		if(h==null || !h.startsWith(scheme+" ")) {
			return null;
		}
		String c = h.substring(scheme.length()+1);
		return scheme.equals("Basic") ? new String(Base64.getDecoder().decode(c), StandardCharsets.UTF_8) : c;
	}

	protected static void send(HttpExchange x, int code, String contentType, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[])body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", contentType);
		x.sendResponseHeaders(code, bytes.length==0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
	}

	protected static void sendJson(HttpExchange x, int code, JsonObject json) throws IOException {
		send(x, code, "application/json", json);
	}
}
