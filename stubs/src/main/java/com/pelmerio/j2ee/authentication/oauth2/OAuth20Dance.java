// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.authentication.oauth2;

import com.pelmerio.commons.credentials.oauth2.OAuth2Token;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.content.FormUrlEncodedContent;
import com.pelmerio.j2ee.servlet.authentication.handler.OAuth2Handler;
import com.pelmerio.runtime.util.HttpUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The OAuth 2.0 authorization-code flow: the browser goes to the authorization URL and comes back
 * to the callback path, whose code is exchanged for a token.
 */
public abstract class OAuth20Dance {

	private final String authorizationUrl;
	private final String tokenUrl;
	private final String clientId;
	private final String clientSecret;
	private final String callbackPath;
	private final boolean trustAllSSLCertificates;

	public OAuth20Dance(String authorizationUrl, String tokenUrl, String clientId, String clientSecret, String callbackPath, boolean trustAllSSLCertificates) {
		this.authorizationUrl = authorizationUrl;
		this.tokenUrl = tokenUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.callbackPath = callbackPath;
		this.trustAllSSLCertificates = trustAllSSLCertificates;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public boolean isTrustAllSSLCertificates() {
		return trustAllSSLCertificates;
	}

	protected abstract String createAuthorizationUrl(HttpServletRequest httpRequest);

	protected abstract void acquiredToken(HttpServletRequest httpRequest, HttpServletResponse httpResponse, OAuth2Token token) throws IOException;

	public abstract OAuth2Handler.OAuthTokenWithUserDn refreshToken(HttpServletRequest httpRequest, HttpServletResponse httpResponse, OAuth2Handler.OAuthTokenWithUserDn token) throws IOException, ServletException;

	public void startOAuthDance(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		httpResponse.sendRedirect(createAuthorizationUrl(httpRequest));
	}

	public boolean isCallbackRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		return httpRequest.getRequestURI().equals(httpRequest.getContextPath()+callbackPath);
	}

	protected String calculateCallbackUrl(HttpServletRequest httpRequest) {
		return HttpUtil.getContextUrl(httpRequest)+callbackPath;
	}

	protected String tokenFromPostForm(HttpClient client, Map<String,Object> values) throws JsonException {
		return client.execute("POST", null, null, new HttpClient.HttpContentBinary(new FormUrlEncodedContent(values))).asText();
	}

	protected Map<String,Object> parseFormEncodedValues(String text) {
		Map<String,Object> values = new HashMap<String,Object>();
		for(String pair : text.trim().split("&")) {
			int pos = pair.indexOf('=');
			if(pos>0) {
				values.put(URLDecoder.decode(pair.substring(0, pos), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(pos+1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	protected static String encodeUrlParam(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	protected static String toString(Object value) {
		return value!=null ? value.toString() : null;
	}
}
