// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.security.acl.UserException;

/**
 * What a provider adds to a user; its attributes are the user's.
 */
public abstract class UserDataImpl {

	UserImpl owner;

	public Object getAttribute(String name) {
		return owner.getAttribute(name);
	}

	public abstract UserDataImpl load(UserImpl user) throws UserException;

	public abstract HttpBinaryData getContent(String dataType) throws UserException;

	public abstract String getContentUrl(String dataType) throws UserException;
}
