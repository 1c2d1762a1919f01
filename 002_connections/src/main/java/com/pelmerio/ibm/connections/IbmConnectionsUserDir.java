/*
 * Resolves users, checks logins and answers searches against a Connections server, which is
 * reached through a managed bean looked up lazily by name. A lookup tries the profiles feed first
 * and falls back to the BSS subscriber JSON only on cloud with bss enabled. Either result is
 * copied into a ConnectionsUser, whose type later decides how its payload is fetched.
 * Authentication calls an OpenSocial "@me/@self" endpoint with basic credentials, in an on-premise
 * or a cloud variant, and records a login-id-to-dn mapping. query turns parsed terms into a
 * profiles search, while typeAhead calls the typeahead service and maps its JSON persons back to
 * the requested attributes.
 */
package com.pelmerio.ibm.connections;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.nav.JsonNav;
import com.pelmerio.commons.security.acl.UserAuthenticator;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.QueryParser;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.text.HtmlTextUtil;
import com.pelmerio.commons.xml.nav.XmlNav;
import com.pelmerio.config.user.UserDir;
import com.pelmerio.ibm.connections.auth.IbmConnectionsOAuth20Handler;
import com.pelmerio.j2ee.servlet.authentication.handler.AuthHandler;
import com.pelmerio.j2ee.servlet.authentication.handler.AuthHandlerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class IbmConnectionsUserDir extends UserDir implements AuthHandlerFactory {

	/**
	 * Records which source a ConnectionsUser was loaded from; it selects the payload request and
	 * the value of the "type" attribute.
	 */
	public enum UserType {
    	profiles,
    	bssUser
    }
	
	/**
	 * User record filled by loadFromProfile or loadFromBSS; as an inner class it reaches the
	 * directory's connections bean and HTTP client.
	 */
	public class ConnectionsUser extends UserImpl {
		public static final String ATTR_TYPE = "type";
		public static final String ATTR_EXTERNAL = "external";
		public static final String ATTR_GUEST = "guest";

		/**
		 * Set once in the constructor; getContentPayload switches on it.
		 */
		private UserType type;
		
		public ConnectionsUser(UserType type) {
			this.type = type;

			// Every type other than profiles, that is bssUser, is stored as "bss".
			if (type==UserType.profiles) {
				 _getAttributes().put(ATTR_TYPE, "profiles");
			} else {
				 _getAttributes().put(ATTR_TYPE, "bss");
			}
		}

		/**
		 * Returns null for any dataType other than "photo" and "payload"; both fetches also return
		 * null instead of throwing when they fail.
		 */
		public HttpBinaryData getContent(String dataType) throws UserException {
			if(StringUtil.equals(dataType, "photo")) {
				return getContentPhoto();
			}
			if(StringUtil.equals(dataType, "payload")) {
				return getContentPayload();
			}
			return null;
		}
		
	    protected HttpBinaryData getContentPhoto() throws UserException {
	        try {
	            String url = (String)getAttribute("photourl");
	            // A missing or empty photourl means there is no photo, so no request is made.
	            if(!StringUtil.isNotEmpty(url)) {
	            	return null;
	            }
	            // The client is built on the photo URL itself with global credentials, and null
	            // parameters fetch that URL as it is.
	            HttpClient c = getConnections().createHttpClient(url,true);
	            return c.getAsBinaryData(null);
		    } catch(Exception e) {
		    	Platform.log(e);
		    }
	        return null;
	    }

	    
	    /**
	     * Fetches the raw record the user was loaded from: the profiles entry looked up with
	     * userid set to the dn, or the BSS subscriber resource whose last path segment is the dn.
	     * Any error is logged and gives null.
	     */
	    protected HttpBinaryData getContentPayload() throws UserException {
	        try {
				HttpClient c = createHttpClient(true);
				switch (type) {
				case profiles:
					String[] parts = getConnections().getProfilesService().getProfileEntryUrl(c);
					Map<String,Object> params = Collections.singletonMap("userid", getDn());
					return c.getAsBinaryData(parts,params);
				case bssUser:
					return c.getAsBinaryData("api","bss","resource","subscriber",getDn());
				}
				return null;
		    } catch(Exception e) {
		    	Platform.log(e);
		    }
	        return null;
	    }
	}
	
	/**
	 * Name of the managed bean under "pelmerio/ibmconnections" that getConnections resolves.
	 */
	private String bean;
	/**
	 * Enables the BSS fallback in _findUser; it only takes effect when the server is cloud.
	 */
	private boolean bss;
	private IbmConnections connections;
	
	public String getBean() {
		return bean;
	}

	public void setBean(String bean) {
		this.bean = bean;
	}
	
	public boolean isCloud() {
		return getConnections().isCloud();
	}
	
	public boolean isBss() {
		return bss;
	}

	public void setBss(boolean bss) {
		this.bss = bss;
	}
	
	/**
	 * A configured dn pattern takes precedence. Without one, cloud accepts only all-digit strings,
	 * so "20001234" passes and "ab12" fails, while on-premise accepts any string. An empty string
	 * also passes on cloud, because the loop never runs.
	 */
	@Override
	public boolean looksLikeDn(String dn) throws UserException {
		if (getDnPatternregExp()!=null) {
			return super.looksLikeDn(dn);
		}
		if (isCloud()) {
			int sz = dn.length();
			for (int i=0; i<sz; i++) {
				char c = dn.charAt(i);
				if (c<'0' || c>'9') {
					return false;
				}
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Resolves and caches the bean on first use; if it is absent, a RuntimeException naming the
	 * bean is thrown at that first call.
	 */
	public IbmConnections getConnections() {
		if (connections==null) {
			connections = (IbmConnections)Platform.getManagedBean("pelmerio/ibmconnections", getBean());
			if (connections==null) {
				throw new RuntimeException(StringUtil.format("IBM Connections bean {0} is not available",getBean()));
			}
		}
		return connections;
	}

	/**
	 * Wraps the bean's HttpException in UserException, so callers only handle the user API's
	 * exception.
	 */
	public HttpClient createHttpClient(boolean useGlobalCredentials) throws UserException {
		try {
			return getConnections().createHttpClient(useGlobalCredentials);
		} catch (HttpException ex) {
			throw new UserException(ex);
		}
	}
	
	/**
	 * Returns null when neither source knows the dn. A DOMException from the profiles step falls
	 * through to the BSS step, and any other non-HTTP failure aborts with UserException.
	 */
	@Override
	protected UserImpl _findUser(String dn) throws UserException {
		HttpClient c = createHttpClient(true);
		
		// First, try to fetch the user with the profiles API
		try {
			String[] parts = getConnections().getProfilesService().getProfileEntryUrl(c);
			Map<String,Object> params = Collections.singletonMap("userid", dn);
			Document doc = c.getAsXml(parts, params);
			ConnectionsUser cu = new ConnectionsUser(UserType.profiles);
			loadFromProfile(cu, doc);
			return cu;
		} catch (HttpException ex) {
			// Only a 4xx status, such as 404, is read as "not found here" and falls through; 3xx,
			// 5xx and other codes are rethrown.
			if (ex.getCode()<400 || ex.getCode()>=500) {
				throw new UserException(ex);
			}
		} catch (DOMException e) {
		} catch (Exception ex) {
			throw new UserException(ex);
		}
		
		// Then, try with BSS and see if the user is a guest
		if (isCloud() && bss) {
			try {
				// The subscriber resource is addressed with the dn as its last path segment.
				JsonObject o = (JsonObject) c.getAsJson("api","bss","resource","subscriber",dn);
				ConnectionsUser cu = new ConnectionsUser(UserType.bssUser);
				loadFromBSS(cu, o);
				return cu;
			} catch (HttpException ex) {
				// Same rule as the profiles call: a 4xx status ends in null, while other statuses
				// throw.
				if (ex.getCode()<400 || ex.getCode()>=500) {
					throw new UserException(ex);
				}
			} catch (Exception ex) {
				throw new UserException(ex);
			}
		}
		return null;
	}


	@Override
	protected UserImpl _findUserByLoginId(String id) throws UserException {
		// Assume the provider ids are the dns
		return findUser(id);
	}

	
	/**
	 * Checks on-premise credentials by calling the current-user OpenSocial endpoint with basic
	 * auth. Any failure, including an unexpected response shape, is reported as an invalid user or
	 * password.
	 */
	protected class ConnectionsAuthenticator implements UserAuthenticator {
		@Override
		public String authenticate(String userName, String password)
				throws UserException {
			try {
				HttpClient.BasicAuthenticator auth = new HttpClient.BasicAuthenticator(userName,password);
				HttpClient c = getConnections().createHttpClient(getConnections().getUrl(), auth);
				JsonObject o = (JsonObject) c.getAsJson("connections","opensocial","basic","rest","people","@me","@self");
				String id = o.getObject("entry").getAsString("id");
				// Only the text after the last colon is kept, so "urn:x:abc-123" gives "abc-123";
				// an id without a colon is kept whole.
				int pos = id.lastIndexOf(':');
				if (pos>=0) {
					id = id.substring(pos+1);
				}
				// Records userName to id, so that later login-id lookups resolve to this dn.
				addLogingIdMapping(userName, id);
				return id;
			} catch (Exception ex) {
				throw new UserException(null,"Invalid user or password, user {0}",userName);
			}
		}
	}
	
	/**
	 * Cloud variant: it reads the numeric objectId from a different endpoint and uses its decimal
	 * string as the dn, which matches the all-digit check in looksLikeDn.
	 */
	protected class ConnectionsCloudAuthenticator implements UserAuthenticator {
		@Override
		public String authenticate(String userName, String password)
			throws UserException {
			try {
				HttpClient.BasicAuthenticator auth = new HttpClient.BasicAuthenticator(userName,password);
				HttpClient c = getConnections().createHttpClient(getConnections().getUrl(), auth);
				JsonObject o = (JsonObject) c.getAsJson("lotuslive-shindig-server","social","rest","people","@me","@self");
				String id = Long.toString(o.getObject("entry").getLong("objectId"));
				addLogingIdMapping(userName, id);
				return id;
			} catch (Exception ex) {
				throw new UserException(null,"Invalid user or password, user {0}",userName);
			}
		}
	}
	
	/**
	 * Chooses the authenticator from isCloud on each call, returning a new instance every time.
	 */
	@Override
    public UserAuthenticator getAuthenticator() throws UserException {
		if (isCloud()) {
			return new ConnectionsCloudAuthenticator();
		}
		return new ConnectionsAuthenticator();
	}

	/**
	 * Of these three modes, only "oauth2" gets a handler from getAuthHandler; "form" and "basic"
	 * get null there.
	 */
	@Override
	public String[] getAuthModes() throws ServletException {
		return new String[]{"oauth2","form","basic"};
	}
	
	@Override
	public AuthHandler getAuthHandler(String mode) throws ServletException {
		if(StringUtil.equals(mode, "oauth2")) {
			return new IbmConnectionsOAuth20Handler();
		}
		return null;
	}
	
	/**
	 * Copies fields from a profiles Atom entry into the user's attribute map, using XPath with the
	 * a, h and snx prefixes of namespaceCtx. Most values in the content div are picked out by
	 * class attribute. Both dn and userId come from the same snx:userid element.
	 */
	public void loadFromProfile(UserImpl user, Document profileDoc) throws XPathExpressionException {
		XmlNav nav = XmlNav.create(profileDoc, IbmConnections.namespaceCtx);
		Map<String,Object> attrs = user._getAttributes();
		attrs.put("dn",            nav.path("a:entry/a:contributor/snx:userid").stringValue());
		attrs.put("cn",            nav.path("a:entry/a:contributor/a:name").stringValue());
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

		// Stored as a Boolean that is true only when the element's text is exactly "true"; a
		// missing element gives false.
		attrs.put(ConnectionsUser.ATTR_EXTERNAL, StringUtil.equals(nav.path("a:entry/a:contributor/snx:isExternal").stringValue(),"true"));
	}
	
	// this method is only called for cloud environments
	public void loadFromBSS(UserImpl user, JsonObject userDoc) throws JsonException {
		// Reads the "Subscriber" object of a BSS response. dn is the numeric Oid written as a
		// decimal string, and IsGuest is stored as the external flag.
		JsonNav nav = JsonNav.create(userDoc).get("Subscriber");
		Map<String,Object> attrs = user._getAttributes();
		attrs.put("dn", Long.toString(nav.get("Oid").longValue()));
		attrs.put("cn", nav.get("Person","DisplayName").stringValue());
		attrs.put("email", nav.get("Person","EmailAddress").stringValue());
		String photo = nav.get("Person","Photo").stringValue();
		// The photo is served from the Connections base URL under contacts/img/photos; no photo, no URL.
		String photoUrl = StringUtil.isNotEmpty(photo) ? PathUtil.concat(getConnections().getUrl(), "contacts/img/photos/"+photo) : null;
		attrs.put("photourl", photoUrl);

		boolean guest = nav.get("IsGuest").booleanValue();
		attrs.put(ConnectionsUser.ATTR_EXTERNAL, guest);
	}

	/**
	 * Parses the query into terms and delegates to extract; options are not used.
	 */
	@Override
	public List<Map<String, Object>> query(String query, String[] attributes,
			int skip, int limit, Map<String, Object> options)
			throws UserException {
		QueryParser.Node n = QueryParser.parse(query);
		return extract(skip, limit, attributes, n);
	}
	
	/**
	 * Calls the profiles typeahead service with the text sent as "query". Attributes other than
	 * dn, cn and email are appended to the additionalFields.high array of options, which changes
	 * the caller's map and its additionalFields object, and every option is then copied into the
	 * request parameters.
	 */
	@Override
	public List<Map<String, Object>> typeAhead(String query, final String[] attributes,
			int skip, int limit, Map<String, Object> options)
			throws UserException {
		final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (options==null) {
			options = new HashMap<String, Object>();
		}
		
		boolean useGlobalCredentials = true;
		HttpClient c = createHttpClient(useGlobalCredentials);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("query", query);
		// Paging is sent only when skip or limit is set, and a missing limit defaults to 25. page
		// is zero-based skip/limit: skip 50 with limit 25 gives page 2, and skip 30 rounds down to
		// page 1.
		if (skip>0 || limit>0) {
			if (limit<=0) {
				limit = 25; 
			}
			params.put("page", skip/limit);
			params.put("pageSize", limit);
		}

		final String[] attrSearch;
		if (attributes==null||attributes.length==0) {
			attrSearch = UserService.DEFAULT_SEARCH_ATTRIBUTES;		
		} else {
			attrSearch = attributes;
		}
		
		JsonObject additionalFields = (JsonObject) options.get("additionalFields");
		for (int i=0; i<attrSearch.length; i++) {
			String a = attrSearch[i];
			if (!isTypeaheadStandard(a)) {
				if (additionalFields==null) {
					additionalFields = new JsonObject();
					options.put("additionalFields", additionalFields);
				}
				if (!additionalFields.containsKey("high")) {
					additionalFields.put("high", new JsonArray());
				}
				additionalFields.getArray("high").add(a);			
			}
		}
		
		// Options, including additionalFields, go out as extra request parameters and override
		// query or paging entries that have the same names.
		if (!options.isEmpty()) {
			params.putAll(options);
		}
		try {
			String[] url = getConnections().getProfilesService().getTypeAheadUrl(useGlobalCredentials);
			JsonObject json = (JsonObject) c.getAsJson(url, params);
			JsonNav nav = JsonNav.create(json);
			// Each person becomes a map keyed by the requested attribute names. cn is the "name"
			// field converted from HTML to text, the other attributes are read through
			// typeAheadMap, and "_payload" holds the whole person JSON.
			nav.get("persons").flatten().forEach(new JsonNav.Handler() {
				@Override
				public void handle(JsonNav nav) throws JsonException {
					Map<String,Object> m = new HashMap<String, Object>();
					for (int i=0; i<attrSearch.length; i++) {
						String attr = attrSearch[i];
						if (attr.equals("cn")) {
							String val = HtmlTextUtil.fromHTML(nav.get("name").stringValue());
							m.put(attrSearch[i], val);
						} else {
							String cname = typeAheadMap(attr);
							m.put(attrSearch[i],nav.get(cname).value());
						}
					}
					m.put("_payload", nav.value());
					result.add(m);
				}
			});
			return result;
		} catch (Exception ex) {
			throw new UserException(ex,"Error while calling Connections typeahead");
		}
	}

	/**
	 * Attributes that the typeahead response carries without being listed in additionalFields.
	 */
	private boolean isTypeaheadStandard(String name) {
		if (name.equals("dn") || name.equals("cn") || name.equals("email")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Maps directory attribute names to typeahead JSON field names; any other name passes through
	 * unchanged, as it was requested under additionalFields.
	 */
	private String typeAheadMap(String name) {
		if (name.equals("dn")) {
			return "id";
		}
		if (name.equals("cn")) {
			return "name";
		}
		if (name.equals("email")) {
			return "email";
		}
		return name;
	}

	/**
	 * Builds one result map for each Atom entry in the profiles search feed, holding only the
	 * requested attributes. Terms other than dn and cn keep their own names as parameters.
	 */
	protected List<Map<String, Object>> extract(int skip, int limit,
			String[] attributes, QueryParser.Node match) throws UserException {
		if (attributes==null || attributes.length==0) {
			attributes = UserService.DEFAULT_SEARCH_ATTRIBUTES;
		}
        List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
		// The terms go as profile search parameters, dn as userid and cn as name. Paging is sent
		// as in typeAhead, with the search's pages counted from 1.
		Map<String,Object> params = new HashMap<String, Object>();
		for (Map.Entry<String,String> t : match.getTerms().entrySet()) {
			String name = t.getKey().equals("dn") ? "userid" : t.getKey().equals("cn") ? "name" : t.getKey();
			params.put(name, t.getValue());
		}
		if (skip>0 || limit>0) {
			if (limit<=0) {
				limit = 25;
			}
			// With skip 50 and limit 25 this sends page 3.
			params.put("page", skip/limit+1);
			params.put("ps", limit);
		}
		try {
			HttpClient c = createHttpClient(true);
			Document feed = c.getAsXml(getConnections().getProfilesService().getSearchUrl(), params);
			NodeList entries = feed.getElementsByTagNameNS(IbmConnections.namespaceCtx.getNamespaceURI("a"), "entry");
			for (int i=0; i<entries.getLength(); i++) {
				// Each entry is read as a profile document of its own
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				// With the entry as document root, the paths in loadFromProfile, which start at
				// a:entry, work just as they do on a single profile document.
				doc.appendChild(doc.importNode(entries.item(i), true));
				ConnectionsUser cu = new ConnectionsUser(UserType.profiles);
				loadFromProfile(cu, doc);
				Map<String,Object> m = new HashMap<String, Object>();
				for (int j=0; j<attributes.length; j++) {
					m.put(attributes[j], cu.getAttribute(attributes[j]));
				}
				result.add(m);
			}
		} catch (Exception ex) {
			throw new UserException(ex,"Error while calling Connections profile search");
		}
        return result;
	}

}
