/*
 * Attaches lazily loaded profile data from a Connections server to users that belong to other
 * directories. contribute stores a fresh Data on each user under the "connections" id. The first
 * load resolves the user's Connections id through providerUserId, fetches the profile and copies
 * its fields into the user's attributes, and later loads reuse that result. Data also serves the
 * photo and the raw profile, either as content or as URLs, while query and typeAhead are not
 * supported.
 */
package com.pelmerio.ibm.connections;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserIdentityMapper;
import com.pelmerio.commons.security.acl.impl.UserDataImpl;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.security.acl.impl.UserProviderImpl;
import com.pelmerio.commons.util.NotImplementedException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.xml.nav.XmlNav;

import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public class IbmConnectionsUserProvider extends UserProviderImpl {

	/**
	 * The user field is set after the first load attempt whether it succeeded or threw, so a
	 * failing profile fetch is not repeated on later loads.
	 */
	protected class Data extends UserDataImpl {
		private UserImpl user;
		
		@Override
		public Data load(UserImpl user) throws UserException {
			if(this.user==null) {
				try {
					loadUser(user);
				}finally{
					this.user = user;
				}
			}
			return this;
		}
		
		/**
		 * A user whose id cannot be resolved is left untouched. A 404 leaves the user unchanged
		 * without a log entry, while other HTTP errors are logged and rethrown.
		 */
		protected void loadUser(UserImpl user) throws UserException {
			try {
				String connId = providerUserId(user);
				if(StringUtil.isNotEmpty(connId)) {
					Document doc = getConnections().getProfilesService().getProfile(connId);
					try {
						loadFromProfile(user, doc);
					} catch (XPathExpressionException e) {
						throw new UserException(e);
					}
				}
			} catch (HttpException ex) {
				if(ex.getCode()!=404) {
					Platform.log("IBM Connections error: {0}", ex.getMessage());
					throw new UserException(ex);
				}
			} catch(JsonException ex) {
				throw new UserException(ex);
			}
		}

		@Override
		public HttpBinaryData getContent(String dataType) throws UserException {
			if(StringUtil.equals(dataType, "photo")) {
				return readProfilePhoto();
			}
			if(StringUtil.equals(dataType, "payload")) {
				return readProfilePayload();
			}
			return null;
		}

		/**
		 * Returns URLs rather than content: the photourl attribute for "photo", or the profile URL
		 * for the Connections id of the user recorded by load. Failures give null, and only
		 * non-404 HTTP errors are logged.
		 */
		@Override
		public String getContentUrl(String dataType) throws UserException {
			if(StringUtil.equals(dataType, "photo")) {
				return (String)getAttribute("photourl");
			}
			if(StringUtil.equals(dataType, "payload")) {
				String connId = providerUserId(user);
				if(StringUtil.isNotEmpty(connId)) {
					try {
						return getConnections().getProfilesService().getProfileUrl(connId);
					} catch (HttpException ex) {
						if(ex.getCode()!=404) {
							Platform.log("IBM Connections error: {0}", ex.getMessage());
						}
						return null;
					} catch(JsonException ex) {
						return null;
					}
				}
			}
			return null;
		}

		protected HttpBinaryData readProfilePhoto() throws UserException {
	        try {
	            String url = (String)getAttribute("photourl");
	            if(!StringUtil.isNotEmpty(url)) {
	            	return null;
	            }
	            HttpClient c = getConnections().createHttpClient(url,true);
	            return c.get().asBinary().removeProxyHeaders();
		    } catch(Exception e) {
		    	Platform.log(e);
		    }
	        return null;
	    }
	    
	    /**
	     * Fetches the profile document from the URL for the user's Connections id. No id or no URL
	     * gives null, and any error is logged and gives null.
	     */
	    protected HttpBinaryData readProfilePayload() throws UserException {
	        try {
	            String connId = providerUserId(user);
	            if(!StringUtil.isNotEmpty(connId)) {
	            	return null;
	            }
	            String url = getConnections().getProfilesService().getProfileUrl(connId);
	            if(!StringUtil.isNotEmpty(url)) {
	            	return null;
	            }
	            HttpClient c = getConnections().createHttpClient(url,true);
	            return c.get().asBinary().removeProxyHeaders();
		    } catch(Exception e) {
		    	Platform.log(e);
		    }
	        return null;
	    }
	}

	/**
	 * Key under which contribute stores the Data on each user; it is also passed to the base
	 * constructor.
	 */
	public static final String PROVIDER_ID = "connections";
	
	private IbmConnections connections;
	private String bean;
	
	public IbmConnectionsUserProvider() {
		super(PROVIDER_ID);
	}
	
	public String getBean() {
		return bean;
	}

	public void setBean(String bean) {
		this.bean = bean;
	}
	
	/**
	 * Resolved once by bean name and cached for later calls.
	 */
	public IbmConnections getConnections() {
		if (connections==null) {
			connections = (IbmConnections)Platform.getManagedBean("pelmerio/ibmconnections", bean);
		}
		return connections;
	}
	
	@Override
	public void contribute(UserImpl user) throws UserException {
		user._putUserData(PROVIDER_ID, new Data());
	}

	@Override
	public List<Map<String, Object>> query(String query,
			String[] propertyNames, int offset, int limit, Map<String, Object> options) throws UserException {
		throw new NotImplementedException("Query is not implemented in this driver");
	}

	@Override
	public List<Map<String, Object>> typeAhead(String text,
			String[] propertyNames, int offset, int limit, Map<String, Object> options) 
	throws UserException {
		throw new NotImplementedException("TypeAhead is not implemented in this driver");
	}
	
	/**
	 * Tries each source in turn: the base class id, then the attribute named by
	 * getIbmConnectionsId, then the identity mapper's dnToProviderId, then the email attribute.
	 * The first non-empty value wins, and null is returned if all are empty.
	 */
	@Override
	public String providerUserId(UserImpl user) throws UserException {
		// Try to get the id from the base class method first
		String pid = super.providerUserId(user);
		if(StringUtil.isNotEmpty(pid)) {
			return pid;
		}
		
		String connId = getIbmConnectionsId();
		if(StringUtil.isNotEmpty(connId)) {
			String id = (String)user.getAttribute(connId);
			if(StringUtil.isNotEmpty(id)) {
				return id;
			}
		}
		
		// Third try to use the explicit identity mapper			
		UserIdentityMapper mapper = getIdentityMapper();
		if(mapper!=null) {
			String id = mapper.dnToProviderId(user.getDn());
			if(StringUtil.isNotEmpty(id)) {
				return id;
			}
		}

		// Then we try with the user's email
		String email = (String)user.getAttribute("email");
		if(StringUtil.isNotEmpty(email)) {
			return email;
		}
				
		return null;
	}

	/**
	 * @return The default user attribute to read the provider user id.
	 */
	public String getIbmConnectionsId() {
		return "ibmconnectionsid";
	}
	
	/**
	 * Copies the same profile fields as IbmConnectionsUserDir.loadFromProfile, except dn, cn and
	 * the external flag, which are left as the user already has them.
	 */
	public void loadFromProfile(UserImpl user, Document profileDoc) throws XPathExpressionException {
		XmlNav nav = XmlNav.create(profileDoc, IbmConnections.namespaceCtx);
		Map<String,Object> attrs = user._getAttributes();
		attrs.put("email",         nav.path("a:entry/a:content/h:div/h:span/h:div/h:a[@class='email']").stringValue());
		attrs.put("photourl",      nav.path("a:entry/a:content/h:div/h:span/h:div/h:img[@class='photo']/@src").stringValue());
		attrs.put("key",           nav.path("a:entry/a:content/h:div/h:span/h:div[@class='x-profile-key']").stringValue());
		
		attrs.put("userId", nav.path("a:entry/a:contributor/snx:userid").stringValue());
		attrs.put("title", nav.path("a:entry/a:title").stringValue());
		attrs.put("subTitle", nav.path("a:entry/a:subtitle").stringValue());
		attrs.put("jobTitle", nav.path("a:entry/a:content/h:div/h:span/h:div[@class='title']").stringValue());
		attrs.put("department", nav.path("a:entry/a:content/h:div/h:span/h:div[@class='org']/h:span[@class='organization-unit']").stringValue());
		attrs.put("groupwareEmail", nav.path("a:entry/a:content/h:div/h:span/h:div[@class='x-groupwareMail']").stringValue());
		attrs.put("summary", nav.path("a:entry/a:summary").stringValue());
	}

}
