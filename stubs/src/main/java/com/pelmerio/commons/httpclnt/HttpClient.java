// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.io.content.FormUrlEncodedContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * HTTP client over HttpURLConnection: base URL, encoded path parts and query parameters.
 */
public class HttpClient {

	public interface Authenticator {
		void authenticate(HttpURLConnection conn);
	}

	public static class HeaderAuthenticator implements Authenticator {
		private final Map<String,String> headers = new LinkedHashMap<>();
		public void add(String name, String value) {
			headers.put(name, value);
		}
		@Override
		public void authenticate(HttpURLConnection conn) {
			headers.forEach(conn::setRequestProperty);
		}
	}

	public static class BasicAuthenticator extends HeaderAuthenticator {
		public BasicAuthenticator(String user, String password) {
			add("Authorization", "Basic "+Base64.getEncoder().encodeToString((user+":"+password).getBytes(StandardCharsets.UTF_8)));
		}
	}

	public static class OAuth2Authenticator extends HeaderAuthenticator {
		public OAuth2Authenticator(String accessToken) {
			add("Authorization", "Bearer "+accessToken);
		}
	}

	public static class HttpContent {
		final String contentType;
		final byte[] bytes;
		HttpContent(String contentType, String text) {
			this.contentType = contentType;
			this.bytes = text.getBytes(StandardCharsets.UTF_8);
		}
	}

	public static class HttpContentJson extends HttpContent {
		public HttpContentJson(JsonObject json) {
			super("application/json", json.toString());
		}
	}

	public static class HttpContentBinary extends HttpContent {
		public HttpContentBinary(FormUrlEncodedContent content) {
			super(content.getContentType(), content.toString());
		}
	}

	public static class Response {
		private final HttpBinaryData data;
		Response(HttpBinaryData data) {
			this.data = data;
		}
		public HttpBinaryData asBinary() {
			return data;
		}
		public String asText() {
			return new String(data.getData(), StandardCharsets.UTF_8);
		}
		public Object asJson() throws JsonException {
			return JsonObject.fromJson(asText());
		}
		public Document asXml() throws JsonException {
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				return f.newDocumentBuilder().parse(new ByteArrayInputStream(data.getData()));
			} catch(Exception ex) {
				throw new JsonException(ex, "Invalid XML: "+ex.getMessage());
			}
		}
	}

	private final String url;
	private final Authenticator auth;
	private boolean trustAllSSLCertificates;
	private boolean gzipPost;

	public HttpClient(String url, Authenticator auth) {
		this.url = url;
		this.auth = auth;
	}

	public void setTrustAllSSLCertificates(boolean trustAllSSLCertificates) {
		this.trustAllSSLCertificates = trustAllSSLCertificates;
	}

	public void setGzipPost(boolean gzipPost) {
		this.gzipPost = gzipPost;
	}

	public Response get() throws JsonException {
		return execute("GET", null, null, null);
	}

	public Object getAsJson(String... parts) throws JsonException {
		return getAsJson(parts, null);
	}

	public Object getAsJson(String[] parts, Map<String,Object> params) throws JsonException {
		return execute("GET", parts, params, null).asJson();
	}

	public Document getAsXml(String[] parts, Map<String,Object> params) throws JsonException {
		return execute("GET", parts, params, null).asXml();
	}

	public HttpBinaryData getAsBinaryData(String... parts) throws JsonException {
		return getAsBinaryData(parts, null);
	}

	public HttpBinaryData getAsBinaryData(String[] parts, Map<String,Object> params) throws JsonException {
		return execute("GET", parts, params, null).asBinary();
	}

	public Object postAsJson(String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		return execute("POST", parts, params, content).asJson();
	}

	public Response execute(String method, String[] parts, Map<String,Object> params, HttpContent content) throws JsonException {
		StringBuilder u = new StringBuilder(url);
		for(int i=0; parts!=null && i<parts.length; i++) {
			if(u.charAt(u.length()-1)!='/') {
				u.append('/');
			}
			u.append(URLEncoder.encode(parts[i], StandardCharsets.UTF_8).replace("+", "%20"));
		}
		if(params!=null && !params.isEmpty()) {
			StringJoiner q = new StringJoiner("&", u.indexOf("?")<0 ? "?" : "&", "");
			params.forEach((k, v) -> {
				if(v!=null) {
					q.add(URLEncoder.encode(k, StandardCharsets.UTF_8)+"="+URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8));
				}
			});
			u.append(q);
		}
		try {
			HttpURLConnection conn = (HttpURLConnection)new URL(u.toString()).openConnection();
			if(trustAllSSLCertificates && conn instanceof HttpsURLConnection) {
				trustAll((HttpsURLConnection)conn);
			}
			conn.setRequestMethod(method);
			if(auth!=null) {
				auth.authenticate(conn);
			}
			if(content!=null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", content.contentType);
				if(gzipPost) {
					conn.setRequestProperty("Content-Encoding", "gzip");
				}
				try(OutputStream os = gzipPost ? new GZIPOutputStream(conn.getOutputStream()) : conn.getOutputStream()) {
					os.write(content.bytes);
				}
			}
			int code = conn.getResponseCode();
			if(code<200 || code>=300) {
				throw new HttpException(code, "HTTP "+code+" from "+u);
			}
			try(InputStream is = conn.getInputStream()) {
				return new Response(new HttpBinaryData(is.readAllBytes(), conn.getContentType(), conn.getHeaderFields()));
			}
		} catch(IOException ex) {
			throw new JsonException(ex, "HTTP request to "+u+" failed: "+ex.getMessage());
		}
	}

	private static void trustAll(HttpsURLConnection conn) throws IOException {
		try {
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, new TrustManager[]{new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}}, null);
			conn.setSSLSocketFactory(ssl.getSocketFactory());
			conn.setHostnameVerifier((host, session) -> true);
		} catch(Exception ex) {
			throw new IOException(ex);
		}
	}
}
