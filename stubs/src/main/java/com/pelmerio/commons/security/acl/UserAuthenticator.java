// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl;

public interface UserAuthenticator {

	/**
	 * Returns the dn of the user signed in with this name and password.
	 */
	String authenticate(String userName, String password) throws UserException;
}
