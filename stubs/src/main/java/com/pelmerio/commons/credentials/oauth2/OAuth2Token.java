// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.credentials.oauth2;

public class OAuth2Token {

	private final String accessToken;
	private final String refreshToken;
	private final long expiresOn;

	public OAuth2Token(String accessToken, String refreshToken, long expiresOn) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresOn = expiresOn;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpiresOn() {
		return expiresOn;
	}
}
