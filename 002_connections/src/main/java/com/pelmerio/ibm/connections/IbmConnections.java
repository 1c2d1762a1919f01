/*
 * Holds one Connections server's settings: base URL, cloud flag, global account, OAuth consumer
 * credentials and whether to trust all SSL certificates. ProfilesService and CommunitiesService
 * are non-static inner classes, so each instance reads the enclosing bean's URL and creates its
 * HTTP clients through that bean. Their methods return API paths as arrays of segments. Every
 * client comes from the HttpClientService registered with Platform, so that service must be
 * registered before any client is created. The cloud flag only chooses which OAuth endpoint path
 * is joined to the URL.
 */
package com.pelmerio.ibm.connections;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.PathUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;

/**
 * An IBM Connections server, on-premises or on cloud, with its global account and OAuth
 * credentials. Registered as a managed bean of type "pelmerio/ibmconnections".
 */
public class IbmConnections {

	/**
	 * Prefixes of the Connections XML: a for Atom, snx for the Connections extensions, h for XHTML.
	 */
	public static final NamespaceContext namespaceCtx = new NamespaceContext() {
		// Only these three prefixes resolve to a URI; any other prefix finds no entry in the map.
		private final Map<String,String> uris = Map.of(
				"a", "http://www.w3.org/2005/Atom",
				"snx", "http://www.ibm.com/xmlns/prod/sn",
				"h", "http://www.w3.org/1999/xhtml");
		@Override
		public String getNamespaceURI(String prefix) {
			return uris.get(prefix);
		}
		@Override
		public String getPrefix(String namespaceURI) {
			// This context resolves prefixes to URIs but never URIs to prefixes: every URI gives
			// no prefix and an empty iterator.
			return null;
		}
		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			return Collections.emptyIterator();
		}
	};

	/**
	 * Holds the consumer key and secret and an access token and secret. Example fills in only the
	 * consumer pair.
	 */
	public static class OauthCredentials {
		private String consumerKey;
		private String consumerSecret;
		private String accessToken;
		private String accessSecret;

		public String getConsumerKey() {
			return consumerKey;
		}
		public void setConsumerKey(String consumerKey) {
			this.consumerKey = consumerKey;
		}
		public String getConsumerSecret() {
			return consumerSecret;
		}
		public void setConsumerSecret(String consumerSecret) {
			this.consumerSecret = consumerSecret;
		}
		public String getAccessToken() {
			return accessToken;
		}
		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}
		public String getAccessSecret() {
			return accessSecret;
		}
		public void setAccessSecret(String accessSecret) {
			this.accessSecret = accessSecret;
		}
	}

	/**
	 * getProfilesService creates a new instance on every call, and the instance keeps no state of
	 * its own. Its path arrays are either joined with slashes or handed to HttpClient calls.
	 */
	public class ProfilesService {

		public String[] getProfileEntryUrl(HttpClient c) {
			return new String[]{"profiles","atom","profileEntry.do"};
		}

		public String[] getSearchUrl() {
			return new String[]{"profiles","atom","search.do"};
		}

		/**
		 * Only the second segment varies: basic for the global account, oauth otherwise. For
		 * example, true gives search/basic/people/typeahead.
		 */
		public String[] getTypeAheadUrl(boolean useGlobalCredentials) {
			return new String[]{"search",useGlobalCredentials ? "basic" : "oauth","people","typeahead"};
		}

		/**
		 * The profile entry URL, by email when the id holds an @, else by userid.
		 */
		public String getProfileUrl(String id) throws JsonException {
			// Joins the base URL and the entry path, then adds one URL-encoded UTF-8 parameter.
			// For example, id a@b gives profiles/atom/profileEntry.do?email=a%40b, and id 1001
			// gives ?userid=1001 after the same path.
			return PathUtil.concat(getUrl(), String.join("/", getProfileEntryUrl(null)))+"?"+idParam(id)+"="+URLEncoder.encode(id, StandardCharsets.UTF_8);
		}

		/**
		 * Always uses the global account's Basic credentials. It sends the same email-or-userid
		 * parameter as getProfileUrl and returns the parsed XML document.
		 */
		public Document getProfile(String id) throws JsonException {
			HttpClient c = createHttpClient(true);
			return c.getAsXml(getProfileEntryUrl(c), Collections.singletonMap(idParam(id), id));
		}

		private String idParam(String id) {
			// An @ anywhere in the id selects lookup by email; every other id is sent as a userid.
			return id.indexOf('@')>=0 ? "email" : "userid";
		}
	}

	public class CommunitiesService {

		public String[] getCommunityMembersUrl(HttpClient c) {
			return new String[]{"communities","service","atom","community","members"};
		}
	}

	/**
	 * These values are read when they are used. A change to the URL affects later clients, while
	 * the trust flag is applied only when a client is created.
	 */
	private String url;
	private boolean cloud;
	private boolean trustAllSSLCertificates;
	private String user;
	private String password;
	private OauthCredentials oauthCredentials;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public boolean isCloud() {
		return cloud;
	}
	public void setCloud(boolean cloud) {
		this.cloud = cloud;
	}
	public boolean isTrustAllSSLCertificates() {
		return trustAllSSLCertificates;
	}
	public void setTrustAllSSLCertificates(boolean trustAllSSLCertificates) {
		this.trustAllSSLCertificates = trustAllSSLCertificates;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public OauthCredentials getOauthCredentials() {
		return oauthCredentials;
	}
	public void setOauthCredentials(OauthCredentials oauthCredentials) {
		this.oauthCredentials = oauthCredentials;
	}

	public String getAuthorizationURL() {
		// Joins the endpoint path onto the base URL. A cloud server gets manage/oauth2/authorize,
		// and an on-premises server gets oauth2/endpoint/connectionsProvider/authorize.
		return PathUtil.concat(url, cloud ? "manage/oauth2/authorize" : "oauth2/endpoint/connectionsProvider/authorize");
	}

	public String getAccessTokenURL() {
		return PathUtil.concat(url, cloud ? "manage/oauth2/token" : "oauth2/endpoint/connectionsProvider/token");
	}

	/**
	 * Each call returns a new inner instance bound to this bean; nothing is cached.
	 */
	public ProfilesService getProfilesService() {
		return new ProfilesService();
	}

	public CommunitiesService getCommunitiesService() {
		return new CommunitiesService();
	}

	/**
	 * Uses the bean's own URL. The other overloads let a caller target a different URL while
	 * keeping the same trust setting.
	 */
	public HttpClient createHttpClient(boolean useGlobalCredentials) throws HttpException {
		return createHttpClient(url, useGlobalCredentials);
	}

	/**
	 * With useGlobalCredentials, the global account goes as Basic credentials.
	 */
	public HttpClient createHttpClient(String url, boolean useGlobalCredentials) throws HttpException {
		// When useGlobalCredentials is false, the client is created with a null authenticator.
		return createHttpClient(url, useGlobalCredentials ? new HttpClient.BasicAuthenticator(user, password) : null);
	}

	/**
	 * The trust-all flag is set on the client only when this bean has it on; otherwise the client
	 * keeps whatever default HttpClientService gave it.
	 */
	public HttpClient createHttpClient(String url, HttpClient.Authenticator auth) {
		HttpClient c = Platform.getService(HttpClientService.class).createHttpClient(url, auth);
		if(isTrustAllSSLCertificates()) {
			c.setTrustAllSSLCertificates(true);
		}
		return c;
	}
}
