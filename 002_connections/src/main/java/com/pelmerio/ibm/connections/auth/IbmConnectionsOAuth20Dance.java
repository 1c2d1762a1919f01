/*
 * Runs the OAuth 2.0 authorization-code flow against a remote server, reading token responses as
 * form-encoded values in cloud mode and as JSON otherwise. createAuthorizationUrl builds the login
 * redirect. processCallbackRequest trades the returned code for a token and passes it to
 * acquiredToken, which subclasses override. refreshToken sends a refresh grant and returns a new
 * token that keeps the old user DN. Both exchanges share the same parsing and expiry arithmetic,
 * and the cloud flag set at construction picks the response format and the time unit for both.
 */
package com.pelmerio.ibm.connections.auth;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.credentials.oauth2.OAuth2Token;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.authentication.oauth2.OAuth20Dance;
import com.pelmerio.j2ee.servlet.ServletExceptionEx;
import com.pelmerio.j2ee.servlet.authentication.handler.OAuth2Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class IbmConnectionsOAuth20Dance extends OAuth20Dance {
	
	/**
	 * Fixed callback path handed to the superclass, so every instance listens for its callback on
	 * this same path.
	 */
	public static final String OAUTH2_CALLBACK = "/dwo_auth_ibmconn_oa2";
	
	
	/**
	 * Chosen once in the constructor; it selects the token response format and whether expires_in
	 * is converted from seconds.
	 */
	private boolean cloud;
	
	
	public IbmConnectionsOAuth20Dance(String authorizationUrl, String tokenUrl, String clientId, String clientSecret, boolean cloud, boolean trustAllSSLCertificates) {
		super(authorizationUrl, tokenUrl, clientId, clientSecret, OAUTH2_CALLBACK, trustAllSSLCertificates);
		this.cloud = cloud;
	}
	
	public boolean isCloud() {
		return cloud;
	}
	
	
	/**
	 * The client id and the callback URL are URL-encoded before being placed in the query, while
	 * the authorization URL is inserted unchanged.
	 */
	protected String createAuthorizationUrl(HttpServletRequest httpRequest) {
		return StringUtil.format("{0}?response_type=code&client_id={1}&callback_uri={2}",
	               getAuthorizationUrl(),
	               encodeUrlParam(getClientId()),
	               encodeUrlParam(calculateCallbackUrl(httpRequest))
		);
	}

	public void processCallbackRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {		
		// Get the OAuth code from the call
		try {
			String code = httpRequest.getParameter("code");
			// With no code parameter the method returns without requesting a token or writing to
			// the response.
			if (StringUtil.isNotEmpty(code)) {
		       	HttpClient c = Platform.getService(HttpClientService.class).createHttpClient(getTokenUrl());
				c.setTrustAllSSLCertificates(isTrustAllSSLCertificates());

		     // Add the callback info
			    Map<String,Object> values = new HashMap<String,Object>();
			    // The callback URL is recomputed from the current request so it matches the one
			    // sent in the authorization URL.
			    values.put("callback_uri", calculateCallbackUrl(httpRequest));
			    values.put("client_id", getClientId());
			    values.put("client_secret", getClientSecret());
			    values.put("grant_type", "authorization_code");
			    values.put("code", code);
	
	            // Exchange the authorization code for an access token
			    String text = tokenFromPostForm(c, values);
			    Map<String,Object> params = null;
			    if(isCloud()) {
	                params = parseFormEncodedValues(text);
			    } else {
			        // Unchecked cast: the non-cloud token response must parse to a JSON object,
			        // and a JsonException is turned into a ServletExceptionEx below.
			        params = (Map<String,Object>)JsonObject.fromJson(text);
			    }
			    // Get the access token
			    String accessToken = toString(params.get("access_token"));
	            String refreshToken = toString(params.get("refresh_token"));
	            String issuedOn = toString(params.get("issued_on"));
	            String expiresIn = toString(params.get("expires_in"));
	            // When issued_on is absent, the issue time is set five seconds before now, so the
	            // computed expiry comes slightly earlier.
	            long _issuedOn = StringUtil.isNotEmpty(issuedOn) ? Long.parseLong(issuedOn) : (System.currentTimeMillis()-5000); // issued_on may be missing
	            // A missing or non-numeric expires_in makes Long.parseLong throw
	            // NumberFormatException, which this method does not catch.
	            long _expiresIn = Long.parseLong(expiresIn);
				if (!isCloud()) {
					// expires_in is in seconds
					_expiresIn *= 1000l;
				}
	            // Example, non-cloud: expires_in "3600" becomes 3,600,000 ms, so with no issued_on
	            // at time T the token expires at T-5000+3600000. In cloud mode the value is
	            // already taken as milliseconds.
	            long _expiresOn = _issuedOn+_expiresIn;
			    OAuth2Token token = new OAuth2Token(accessToken,refreshToken,_expiresOn);
			    
				// Call back to handle the token
			    acquiredToken(httpRequest, httpResponse, token);
			}
		} catch(JsonException ex) {
			throw new ServletExceptionEx(ex);
		}
	}

	/**
	 * Uses the same exchange and expiry arithmetic as processCallbackRequest, but returns the
	 * token to the caller instead of calling acquiredToken. The user DN is copied from the token
	 * passed in, since the refresh response does not carry one.
	 */
	public OAuth2Handler.OAuthTokenWithUserDn refreshToken(HttpServletRequest httpRequest, HttpServletResponse httpResponse, OAuth2Handler.OAuthTokenWithUserDn token) throws IOException, ServletException {
		try {
		       	HttpClient c = Platform.getService(HttpClientService.class).createHttpClient(getTokenUrl());
				c.setTrustAllSSLCertificates(isTrustAllSSLCertificates());

		     // Add the refresh info
			    Map<String,Object> values = new HashMap<String,Object>();
			    values.put("grant_type", "refresh_token");
			    values.put("client_id", getClientId());
			    values.put("client_secret", getClientSecret());
			    values.put("refresh_token", token.getRefreshToken());
	
	            // Exchange the refresh token for a new access token
			    String text = tokenFromPostForm(c, values);
			    Map<String,Object> params = null;
			    if(isCloud()) {
	                params = parseFormEncodedValues(text);
			    } else {
			        params = (Map<String,Object>)JsonObject.fromJson(text);
			    }
			    // Get the access token
			    String accessToken = toString(params.get("access_token"));
			    String refreshToken = toString(params.get("refresh_token"));
			    String issuedOn = toString(params.get("issued_on"));
	            String expiresIn = toString(params.get("expires_in"));
	            long _issuedOn = StringUtil.isNotEmpty(issuedOn) ? Long.parseLong(issuedOn) : (System.currentTimeMillis()-5000); // issued_on may be missing
	            long _expiresIn = Long.parseLong(expiresIn);
				if (!isCloud()) {
					// expires_in is in seconds
					_expiresIn *= 1000l;
				}
	            long _expiresOn = _issuedOn+_expiresIn;
	            return new OAuth2Handler.OAuthTokenWithUserDn(token.getUserDn(), accessToken,refreshToken,_expiresOn);
		} catch(JsonException ex) {
			throw new ServletExceptionEx(ex);
		}
	}

}
