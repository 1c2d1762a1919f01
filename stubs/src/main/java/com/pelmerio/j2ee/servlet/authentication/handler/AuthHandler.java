// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.j2ee.servlet.authentication.AuthenticationFilter;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AuthHandler {

	public void init(AuthenticationFilter filter, FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * Starts signing the user in; returns true when the request may go on.
	 */
	public abstract boolean authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String redirectUrl) throws IOException, ServletException;

	/**
	 * Returns true when the handler took the request.
	 */
	public abstract boolean processRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException;
}
