// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.servlet.authentication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.j2ee.servlet.authentication.handler.AuthHandlerFactory;
import com.pelmerio.j2ee.servlet.authentication.handler.OAuth2Handler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs requests in through the UserService's handler for the "mode" init parameter; a signed-in
 * request goes on with the user's dn as its remote user.
 */
public class AuthenticationFilter implements Filter {

	private OAuth2Handler handler;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		AuthHandlerFactory factory = (AuthHandlerFactory)Platform.getService(UserService.class);
		handler = (OAuth2Handler)factory.getAuthHandler(filterConfig.getInitParameter("mode"));
		handler.init(this, filterConfig);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		if(handler.processRequest(httpRequest, httpResponse)) {
			return;
		}
		OAuth2Handler.OAuthTokenWithUserDn token = handler.readOAuth2Token(httpRequest);
		if(token==null) {
			String query = httpRequest.getQueryString();
			handler.authenticate(httpRequest, httpResponse, httpRequest.getRequestURL()+(query!=null ? "?"+query : ""));
			return;
		}
		if(token.getExpiresOn()<=System.currentTimeMillis()) {
			token = handler.getDance().refreshToken(httpRequest, httpResponse, token);
			handler.writeOAuth2Token(httpRequest, httpResponse, token);
		}
		final String dn = token.getUserDn();
		chain.doFilter(new HttpServletRequestWrapper(httpRequest) {
			@Override
			public String getRemoteUser() {
				return dn;
			}
		}, response);
	}

	@Override
	public void destroy() {
	}
}
