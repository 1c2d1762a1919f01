// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl;

import java.util.List;
import java.util.Map;

public interface UserService {

	String[] DEFAULT_SEARCH_ATTRIBUTES = {"dn", "cn", "email"};

	UserAuthenticator getAuthenticator() throws UserException;

	List<Map<String,Object>> query(String query, String[] attributes, int skip, int limit, Map<String,Object> options) throws UserException;

	List<Map<String,Object>> typeAhead(String query, String[] attributes, int skip, int limit, Map<String,Object> options) throws UserException;
}
