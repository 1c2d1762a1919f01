// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.config.user;

import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the user directories.
 */
public abstract class UserDir implements UserService {

	private String dnPatternregExp;
	private final Map<String,String> loginIds = new ConcurrentHashMap<>();

	public String getDnPatternregExp() {
		return dnPatternregExp;
	}

	public void setDnPatternregExp(String dnPatternregExp) {
		this.dnPatternregExp = dnPatternregExp;
	}

	public UserImpl findUser(String dn) throws UserException {
		return looksLikeDn(dn) ? _findUser(dn) : null;
	}

	public UserImpl findUserByLoginId(String id) throws UserException {
		String dn = loginIds.get(id);
		return dn!=null ? findUser(dn) : _findUserByLoginId(id);
	}

	protected void addLogingIdMapping(String loginId, String dn) {
		loginIds.put(loginId, dn);
	}

	public boolean looksLikeDn(String dn) throws UserException {
		return dnPatternregExp==null || dn.matches(dnPatternregExp);
	}

	protected abstract UserImpl _findUser(String dn) throws UserException;

	protected abstract UserImpl _findUserByLoginId(String id) throws UserException;
}
