// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl;

public abstract class UserContextFactory {

	/**
	 * What the platform calls for a user's context in an instance.
	 */
	public User getUserContext(User user, String instanceId) throws UserException {
		return wrapUser(user, instanceId);
	}

	protected abstract User wrapUser(User user, String instanceId) throws UserException;
}
