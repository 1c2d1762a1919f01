// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl;

public interface User {

	String getDn();

	Object getAttribute(String name);
}
