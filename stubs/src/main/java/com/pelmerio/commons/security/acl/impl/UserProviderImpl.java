// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserIdentityMapper;

import java.util.List;
import java.util.Map;

/**
 * Adds data to users found by a directory.
 */
public abstract class UserProviderImpl {

	private final String id;
	private UserIdentityMapper identityMapper;

	public UserProviderImpl(String id) {
		this.id = id;
	}

	public UserIdentityMapper getIdentityMapper() {
		return identityMapper;
	}

	public void setIdentityMapper(UserIdentityMapper identityMapper) {
		this.identityMapper = identityMapper;
	}

	/**
	 * The id recorded for this provider on the user, under "<provider id>.id".
	 */
	public String providerUserId(UserImpl user) throws UserException {
		return (String)user.getAttribute(id+".id");
	}

	public abstract void contribute(UserImpl user) throws UserException;

	public abstract List<Map<String,Object>> query(String query, String[] propertyNames, int offset, int limit, Map<String,Object> options) throws UserException;

	public abstract List<Map<String,Object>> typeAhead(String text, String[] propertyNames, int offset, int limit, Map<String,Object> options) throws UserException;
}
