// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl;

public interface UserIdentityMapper {

	String dnToProviderId(String dn);
}
