// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user in an instance, with the roles it is given there.
 */
public class UserContext implements User {

	private final User user;
	private final String instanceId;
	private final Set<String> roles = new LinkedHashSet<>();

	public UserContext(User user, String instanceId) {
		this.user = user;
		this.instanceId = instanceId;
	}

	@Override
	public String getDn() {
		return user.getDn();
	}

	@Override
	public Object getAttribute(String name) {
		return user.getAttribute(name);
	}

	public void addRole(String role) {
		roles.add(role);
	}

	public Set<String> getRoles() {
		return roles;
	}
}
