// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.servlet.authentication.handler;

import javax.servlet.ServletException;

public interface AuthHandlerFactory {

	String[] getAuthModes() throws ServletException;

	AuthHandler getAuthHandler(String mode) throws ServletException;
}
