/*
 * Gives users owner or member roles in a community, using the instance id as the community id.
 * Membership is read from the server's community members feed and kept in an MRU cache that loads
 * lazily on a miss. When a user is not found in an entry older than five seconds, the entry is
 * dropped and reloaded once. Settings are made through setters, with periods given as strings, and
 * the server bean is looked up on first use.
 */
package com.pelmerio.ibm.connections.usercontext;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.cache.CacheException;
import com.pelmerio.commons.cache.MRUCache;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContext;
import com.pelmerio.commons.security.acl.UserContextFactory;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.InstanciationExceptionEx;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.xml.XmlException;
import com.pelmerio.commons.xml.nav.XmlNav;
import com.pelmerio.ibm.connections.IbmConnections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public class CommunityContext extends UserContextFactory {
	
	private static final String ROLE_OWNER = "owner";
	private static final String ROLE_MEMBER = "member";
	
	
	/**
	 * User ids from one members feed, split by role; an id seen under both roles is in both sets.
	 */
	private static class Community {
		Set<String> members = new HashSet<String>();
		Set<String> owners = new HashSet<String>();
	}
	
	private String bean;
	private IbmConnections connections;
	private String useridAttribute;
	/**
	 * Milliseconds to wait on a cache load; 10000 by default.
	 */
	private long timeout;
	/**
	 * Cache entry lifetime in milliseconds; it stays 0 unless setExpires is called.
	 */
	private long expires;
	private int maxEntries;
	private MRUCache<Community> cache;
	
	public CommunityContext() {
		this(null);
	}
	public CommunityContext(IbmConnections connections) {
		this.connections = connections;
		this.maxEntries = 128;
		this.timeout = 10000;
	}
	
	/**
	 * expires and maxEntries are read only here, so changing them later has no effect until
	 * clear() lets the cache be rebuilt.
	 */
	protected MRUCache<Community> createCache() {
		MRUCache<Community> c = new MRUCache<Community>(getMaxEntries()) {
			@Override
			protected Community loadValue(String key) throws InstantiationException {
				return CommunityContext.this.loadCommunity(key);
			}
		};
		c.setExpiresMs(expires);
		return c;
	}
    public synchronized MRUCache<Community> getCache() {
    	if(cache==null) {
    		cache = createCache();
    	}
    	return cache;
    }
    /**
     * Drops the whole cache; the next getCache call builds a new one with the current settings.
     */
    public synchronized void clear() {
    	cache = null;
    }
	
	public String getBean() {
		return bean;
	}
	public void setBean(String bean) {
		this.bean = bean;
	}
	
	public String getUseridAttribute() {
		return useridAttribute;
	}
	public void setUseridAttribute(String useridAttribute) {
		this.useridAttribute = useridAttribute;
	}
	
	public String getTimeout() {
		return DateTimePeriod.formatPeriod(timeout);
	}
	public void setTimeout(String timeout) {
		this.timeout = DateTimePeriod.parsePeriod(timeout);
	}
	
	public String getExpires() {
		return DateTimePeriod.formatPeriod(expires);
	}
	public void setExpires(String expires) {
		this.expires = DateTimePeriod.parsePeriod(expires);
	}
	
	public int getMaxEntries() {
		return maxEntries;
	}
	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}
	
	public boolean isCloud() {
		return getConnections().isCloud();
	}

	public IbmConnections getConnections() {
		if(connections==null) {
			// The resolved bean is kept in the field, so the lookup happens only once; if the bean
			// is absent, a RuntimeException is thrown on each call.
			connections = (IbmConnections)Platform.getManagedBean("pelmerio/ibmconnections", getBean());
			if(connections==null) {
				throw new RuntimeException(StringUtil.format("IBM Connections bean {0} is not available", getBean()));					
			}
		}
		return connections;
	}

	protected User wrapUser(User u, String instanceId) throws UserException {
		String cid = getCommunityId(instanceId);
		try {
			// A CacheException, which includes load failures from loadCommunity, is rethrown as a
			// UserException naming the community.
			Community c = getCache().get(cid, timeout, null);
			return wrapUser(u,instanceId,c,cid);
		} catch(CacheException ex) {
			throw new UserException(ex,"Error while loading community {0}",cid);
		}
	}

	/**
	 * A user with no id comes back unwrapped. Otherwise a UserContext is returned even when no
	 * role could be added.
	 */
	protected User wrapUser(User u, String instanceId, Community c, String cid) throws UserException, CacheException {
		String uid = getUserId(u);
		if(StringUtil.isNotEmpty(uid)) {
			UserContext us = new UserContext(u,instanceId);
			if(!addRole(us,uid,c)) {
				// The user was not found: if the cache entry is more than 5 seconds old,
				// eject it and reload the community
				if(!getCache().isEntryNewerThan(cid, 5000)) {
					getCache().remove(cid);					
					c = getCache().get(cid, timeout, null);
					addRole(us,uid,c);
				}
			}
			return us;
		}
		return u;
	}

	protected boolean addRole(UserContext u, String uid, Community c) throws UserException {
		// Owner is checked first, so a user in both sets gets only the owner role.
		if(c.owners.contains(uid)) {
			u.addRole(ROLE_OWNER);
			return true;
		}
		if(c.members.contains(uid)) {
			u.addRole(ROLE_MEMBER);
			return true;
		}
		return false;
	}

	//
	// User Id
	//
	
	protected String getUserId(User u) throws UserException {
		if(StringUtil.isNotEmpty(useridAttribute)) {
			// The attribute value is cast to String and must hold the same id form as the feed's
			// userid.
			return (String)u.getAttribute(useridAttribute);
		}
		return u.getDn();
	}

	//
	// Community Id
	//
	
	protected String getCommunityId(String instanceId) {
		// Instance and community ids are the same here; subclasses can override this method to map
		// between them.
		return instanceId;

	}

	//
	// Community loading
	//
	
	protected Community loadCommunity(String id) throws InstantiationException {
		try {
			IbmConnections.CommunitiesService svc = getConnections().getCommunitiesService();
			HttpClient c = getConnections().createHttpClient(getConnections().getUrl(), true);
			
			Map<String,Object> params = Collections.singletonMap("communityUuid",id);
			// The members feed is fetched with the community id passed as the communityUuid
			// parameter.
			Document doc = c.getAsXml(svc.getCommunityMembersUrl(c),params);
			
			XmlNav nav = XmlNav.create(doc, IbmConnections.namespaceCtx).get("a:feed").get("a:entry");
			final Community community = new Community();
			nav.forEach(new XmlNav.Handler() {
	            public void handle(XmlNav nav) throws XmlException {
	            	// Entries with an empty userid are skipped, and roles other than member and
	            	// owner are ignored.
	            	String id = nav.get("a:contributor").get("snx:userid").stringValue();
	            	if(StringUtil.isNotEmpty(id)) {
	            		String role = nav.get("snx:role").stringValue();
	            		if(StringUtil.equals(role, ROLE_MEMBER)) {
	            			community.members.add(id);
	            		} else if(StringUtil.equals(role, ROLE_OWNER)) {
	            			community.owners.add(id);	
	            		}
	            	}
	            }
	        });
			return community;
		} catch(Exception ex) {
			// Any failure, whether HTTP, XML or settings, becomes an InstantiationException that
			// the cache reports.
			throw new InstanciationExceptionEx(ex);
		}
	}
}
