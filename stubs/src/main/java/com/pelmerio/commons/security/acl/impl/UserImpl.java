// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's attributes (the dn under "dn") and the data its providers added.
 */
public class UserImpl implements User {

	private final Map<String,Object> attributes = new HashMap<>();
	private final Map<String,UserDataImpl> userData = new HashMap<>();

	public Map<String,Object> _getAttributes() {
		return attributes;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String getDn() {
		return (String)attributes.get("dn");
	}

	public void _putUserData(String providerId, UserDataImpl data) {
		data.owner = this;
		userData.put(providerId, data);
	}

	/**
	 * The provider's data, loaded on this first read.
	 */
	public UserDataImpl getUserData(String providerId) throws UserException {
		UserDataImpl data = userData.get(providerId);
		return data==null ? null : data.load(this);
	}
}
