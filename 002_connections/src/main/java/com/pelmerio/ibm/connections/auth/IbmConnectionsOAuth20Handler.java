/*
 * Authentication handler that signs users in through the OAuth dance against the server configured
 * in the platform user service. init checks that this service is an IbmConnectionsUserDir with
 * OAuth credentials, then builds a dance whose acquiredToken finds the user's id, stores the token
 * and redirects. authenticate saves the target page and starts the dance. processRequest handles
 * the callback that comes back. init must run before the other two methods, because the dance
 * field stays null until it does.
 */
package com.pelmerio.ibm.connections.auth;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.credentials.oauth2.OAuth2Token;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.ibm.connections.IbmConnections;
import com.pelmerio.ibm.connections.IbmConnectionsUserDir;
import com.pelmerio.j2ee.authentication.oauth2.OAuth20Dance;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationFilter;
import com.pelmerio.j2ee.servlet.authentication.handler.OAuth2Handler;
import com.pelmerio.runtime.util.HttpUtil;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IbmConnectionsOAuth20Handler extends OAuth2Handler {
	
	private IbmConnectionsOAuth20Dance dance;
	
	public OAuth20Dance getDance() {
		return dance;
	}
	
	@Override
	public void init(AuthenticationFilter filter, FilterConfig filterConfig) throws ServletException {
		super.init(filter, filterConfig);
		
		// Get the user service
		final UserService svc = Platform.getService(UserService.class);
		// Setup fails unless the user service is the directory type that exposes the server
		// settings.
		if(!(svc instanceof IbmConnectionsUserDir )) {
			throw new ServletException(StringUtil.format("The user service is not of class {0} but {1}", IbmConnectionsUserDir.class.getName(), svc.getClass().getName()));
		}
		final IbmConnectionsUserDir connectionsDir = (IbmConnectionsUserDir)svc;
		IbmConnections connections = connectionsDir.getConnections();

		// Check the settings
		if(connections.getOauthCredentials()==null) {
			throw new ServletException(StringUtil.format("The IBM Connections user service is missing OAuth credentials"));			
		}
		
		// Extract the values
		final IbmConnections.OauthCredentials oauthCredentials = connections.getOauthCredentials();
		String authorizationURL = connections.getAuthorizationURL();
		String accessTokenURL = connections.getAccessTokenURL();
		String clientId = oauthCredentials.getConsumerKey();
		String clientSecret = oauthCredentials.getConsumerSecret();
		String accessId = oauthCredentials.getAccessToken();
		String accessSecret = oauthCredentials.getAccessSecret();
		if (StringUtil.isNotEmpty(accessId) && StringUtil.isNotEmpty(accessSecret)) {
		}

		// Anonymous subclass that captures the local connections settings; cloud mode and
		// certificate trust come from the same settings.
		dance = new IbmConnectionsOAuth20Dance(authorizationURL, accessTokenURL, clientId, clientSecret,
				connections.isCloud(), connections.isTrustAllSSLCertificates()) {
			@Override
			protected void acquiredToken(HttpServletRequest httpRequest, HttpServletResponse httpResponse, OAuth2Token token) throws IOException {
				try {
					// Get the user name
					HttpClient.OAuth2Authenticator auth = new HttpClient.OAuth2Authenticator(token.getAccessToken());
			    	String url = connections.getUrl();
			       	// Test client that calls the server's base URL with the new access token as
			       	// OAuth2 credentials, only to find out who the user is.
			       	HttpClient testClient = Platform.getService(HttpClientService.class).createHttpClient(url, auth);
					if (connections.isTrustAllSSLCertificates()) {
						testClient.setTrustAllSSLCertificates(true);					
					}
			       	// Cloud uses the subscriber id; on-premises uses the last segment of the
			       	// profile id.
			       	String dn = isCloud() ? getUserCloud(testClient) : getUserOnPrem(testClient);
			       	
					OAuthTokenWithUserDn credentials = new OAuthTokenWithUserDn(dn,token.getAccessToken(),token.getRefreshToken(),token.getExpiresOn());
					// The token is stored together with the user id before the redirect, so the
					// next request finds it.
					IbmConnectionsOAuth20Handler.this.writeOAuth2Token(httpRequest, httpResponse, credentials);
				    
					// Lookup the redirect page 
					String uri = IbmConnectionsOAuth20Handler.this.loadRedirectPage(httpRequest, httpResponse);
					if(StringUtil.isNotEmpty(uri)) {
				        httpResponse.sendRedirect(uri);						
					} else {
				        httpResponse.sendRedirect(HttpUtil.getContextUrl(httpRequest));						
					}
				} catch(JsonException ex) {
					// A JSON failure is logged and raised: no token is written and no redirect is sent.
					Platform.log(ex);
					throw new IOException(ex);
				}
			}
			protected String getUserOnPrem(HttpClient client) throws JsonException {
				// Example: an id "a:b:1234" gives "1234"; an id with no colon is returned whole.
				JsonObject o = (JsonObject)client.getAsJson(new String[] {"connections","opensocial","oauth","rest","people","@me","@self"});
				String id = o.getObject("entry").getAsString("id");
				int pos = id.lastIndexOf(':');
				if(pos>=0) {
					return id.substring(pos+1);
				}
				return id;
			}
			protected String getUserCloud(HttpClient client) throws JsonException {
				JsonObject o = (JsonObject)client.getAsJson(new String[] {"manage","oauth","getUserIdentity"});
				return o.getAsString("subscriberid");
			}
		}; 
	}
	
	public boolean authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String redirectUrl) throws IOException, ServletException {
		// Save the redirect page
		saveRedirectPage(httpRequest, httpResponse, redirectUrl);
		dance.startOAuthDance(httpRequest, httpResponse);
		// Returns false in every case; the request is not yet authenticated when the dance starts.
		return false;
	}
	
	public boolean processRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
		// Returns true only when this is the callback and it is processed without a
		// ServletException; any other request is left to other handling.
		if(dance.isCallbackRequest(httpRequest, httpResponse)) {
			try {
				dance.processCallbackRequest(httpRequest, httpResponse);
				return true;
			
			} catch(ServletException ex) {
				// Remove the token before rethrowing
				removeToken(httpRequest, httpResponse, getAuthTokenName());
				
				throw ex;
			}
		}
		return false;
	}
}
