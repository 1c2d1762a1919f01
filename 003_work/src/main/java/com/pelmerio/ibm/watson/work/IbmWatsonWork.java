/*
 * Holds the base URL, application credentials and SSL setting for one application, and builds HTTP
 * clients against that URL. Clients for application calls carry an OAuth2 bearer token from
 * getAppAccessToken, which tries three sources in order: the in-memory field, the platform
 * CredentialStore, then a client-credentials POST to oauth/token signed with the app id and
 * secret. An expired token from memory or the store is discarded before the next source is tried.
 * A freshly fetched token is saved to the store together with its computed expiry.
 */
package com.pelmerio.ibm.watson.work;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.credentials.CredentialStore;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.io.content.FormUrlEncodedContent;
import com.pelmerio.ibm.watson.work.credentials.AppAccessToken;

public class IbmWatsonWork {
	
	public static final String BEAN_TYPE = "pelmerio/ibmwatsonwork";
	
	private String url;
	
	private String appId;
	private String appSecret;
	private String webhookSecret;
	
	private boolean trustAllSSLCertificates;
	
	private AppAccessToken appAccessToken;
	
	public IbmWatsonWork() {
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getAppSecret() {
		return appSecret;
	}
	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
	public String getWebhookSecret() {
		return webhookSecret;
	}
	public void setWebhookSecret(String webhookSecret) {
		this.webhookSecret = webhookSecret;
	}
	public boolean isTrustAllSSLCertificates() {
		return trustAllSSLCertificates;
	}
	public void setTrustAllSSLCertificates(boolean trustAllSSLCertificates) {
		this.trustAllSSLCertificates = trustAllSSLCertificates;
	}

	// *******************************************************************************************
	// * BASE CLIENT
	// *******************************************************************************************
	public HttpClient createHttpClient(HttpClient.Authenticator auth) throws JsonException {
		HttpClient c = Platform.getService(HttpClientService.class).createHttpClient(url,auth);
		if(isTrustAllSSLCertificates()) {
			c.setTrustAllSSLCertificates(true);
		}
		c.setGzipPost(false);
		return c;
	}
	
	/**
	 * Every call goes through getAppAccessToken, so a call made after the cached token expires can
	 * trigger a network token request before the client is returned.
	 */
	public HttpClient createApplicationHttpClient() throws JsonException {
		AppAccessToken tk = getAppAccessToken();
		HttpClient.Authenticator auth = new HttpClient.OAuth2Authenticator(tk.getAccessToken());
		return createHttpClient(auth);
	}
	
	
	/**
	 * Synchronized so concurrent callers check and replace the single cached token one at a time.
	 */
	public synchronized AppAccessToken getAppAccessToken() throws JsonException {
		if(appAccessToken!=null) {
			if(!appAccessToken.isExpired()) {
				return appAccessToken;
			}
			// Cleared before the lookups below, so a stale token is never returned if those
			// lookups fail.
			appAccessToken = null;
		}
		
		// Check if we have anything in the cache
		CredentialStore store = Platform.getServiceUnchecked(CredentialStore.class);
		// The key is scoped by app id, so different app ids never share a stored token; a null id
		// gives the key suffix "null".
		String storeKey = "IbmWatsonWork!"+getAppId(); //$NON-NLS-1$
		// The store is optional; without one, tokens live only in this object's field.
		if(store!=null) {
			JsonObject json = store.load(storeKey);
			if(json!=null) {
				AppAccessToken tk = new AppAccessToken(json); 
				if(!tk.isExpired()) {
					appAccessToken = tk;
					return appAccessToken;
				}
				// The expired entry is removed so later lookups do not load and reject it again.
				store.delete(storeKey);
			}
		}

		HttpClient.BasicAuthenticator auth = new HttpClient.BasicAuthenticator(getAppId(),getAppSecret());
		FormUrlEncodedContent content = new FormUrlEncodedContent(JsonObject.of("grant_type", "client_credentials")); //$NON-NLS-1$ //$NON-NLS-2$
		HttpClient c = createHttpClient(auth);
		
		// POST the form content to oauth/token and read the JSON response
		JsonObject json = (JsonObject)c.postAsJson(new String[]{"oauth","token"},null,new HttpClient.HttpContentBinary(content)); //$NON-NLS-1$ //$NON-NLS-2$

		// The response has no expires_at yet, so the expiry is counted from now plus expires_in.
		appAccessToken = new AppAccessToken(json);
		
		// Save the token
		if(store!=null) {
			// The computed expiry is stored with the response, so a token loaded back keeps it.
			json.put("expires_at", appAccessToken.getExpirationDate()); //$NON-NLS-1$
			// expires_at was put into the response object itself, so the saved JSON carries the
			// absolute expiry.
			store.save(storeKey, json);
		}
		
		return appAccessToken;
	}
	
}
