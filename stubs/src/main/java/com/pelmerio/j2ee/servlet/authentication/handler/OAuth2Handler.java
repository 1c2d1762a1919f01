// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.commons.credentials.oauth2.OAuth2Token;
import com.pelmerio.j2ee.authentication.oauth2.OAuth20Dance;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Keeps the token and the redirect page in the HTTP session.
 */
public abstract class OAuth2Handler extends AuthHandler {

	private static final String REDIRECT_PAGE = "pelmerio.oauth2.redirect";

	public static class OAuthTokenWithUserDn extends OAuth2Token {
		private final String userDn;
		public OAuthTokenWithUserDn(String userDn, String accessToken, String refreshToken, long expiresOn) {
			super(accessToken, refreshToken, expiresOn);
			this.userDn = userDn;
		}
		public String getUserDn() {
			return userDn;
		}
	}

	public abstract OAuth20Dance getDance();

	public String getAuthTokenName() {
		return "pelmerio.oauth2.token";
	}

	public OAuthTokenWithUserDn readOAuth2Token(HttpServletRequest httpRequest) {
		HttpSession s = httpRequest.getSession(false);
		return s==null ? null : (OAuthTokenWithUserDn)s.getAttribute(getAuthTokenName());
	}

	public void writeOAuth2Token(HttpServletRequest httpRequest, HttpServletResponse httpResponse, OAuthTokenWithUserDn token) {
		httpRequest.getSession().setAttribute(getAuthTokenName(), token);
	}

	public void removeToken(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String name) {
		HttpSession s = httpRequest.getSession(false);
		if(s!=null) {
			s.removeAttribute(name);
		}
	}

	public void saveRedirectPage(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String url) {
		httpRequest.getSession().setAttribute(REDIRECT_PAGE, url);
	}

	public String loadRedirectPage(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		HttpSession s = httpRequest.getSession(false);
		return s==null ? null : (String)s.getAttribute(REDIRECT_PAGE);
	}
}
