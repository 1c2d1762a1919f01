/*
 * Drives the OAuth 2.0 sign-in end to end. jetty first registers a directory for the named bean as
 * the UserService, then starts Example's Jetty with the AuthenticationFilter and returns the
 * site's base URL. A browser that keeps cookies and follows redirects then fetches pages, while
 * the ConnectionsServer answers the authorization and token calls. The tests cover sign-in on both
 * beans, token renewal, callback edge cases, failed exchanges and the checks init makes.
 */
package com.pelmerio.ibm.connections.auth;

import static example.Example.connections;
import static example.Example.userDir;
import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.ibm.connections.ConnectionsTestBase;

import example.Example;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.ServletException;

import org.junit.Test;

import standin.StandInServer;

public class IbmConnectionsOAuth20HandlerTest extends ConnectionsTestBase {

	private HttpClient browser = Example.browser();

	/**
	 * The example's Jetty, with the filter over the UserService's handler in front of a page that
	 * shows the user and the token's expiry.
	 */
	private static String jetty(String bean) throws Exception {
		Platform.registerService(UserService.class, userDir(bean, false));
		// The /page suffix is cut off so that tests can append either /page or the callback path.
		return Example.page(Example.jetty()).toString().replace("/page", "");
	}

	private HttpResponse<String> get(String url) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void signsInOnPremisesAndOnCloud() throws Exception {
		// Each jetty call starts a new Jetty on its own port, backed by the bean named here.
		assertTrue(get(jetty("onprem")+"/page").body().startsWith("Signed in as 1001,"));
		assertTrue(get(jetty("cloud")+"/page").body().startsWith("Signed in as 1001,"));
	}

	@Test
	public void expiredTokenIsRenewed() throws Exception {
		// A 1-second lifetime and a 1.1-second sleep put the second visit past expiry. The renewed
		// token's later expiry time makes the two bodies differ.
		server.setTokenLifetime(1);
		String site = jetty("onprem");
		String first = get(site+"/page").body();
		Thread.sleep(1100);
		String renewed = get(site+"/page").body();
		assertTrue(renewed.startsWith("Signed in as 1001,"));
		assertNotEquals(first, renewed);
	}

	@Test
	public void callbackWithoutCodeDoesNothing() throws Exception {
		// Without a code parameter, the callback answers 200 with an empty body.
		HttpResponse<String> callback = get(jetty("onprem")+IbmConnectionsOAuth20Dance.OAUTH2_CALLBACK);
		assertEquals(200, callback.statusCode());
		assertEquals("", callback.body());
	}

	@Test
	public void failedTokenExchangeRemovesTokenAndRaises() throws Exception {
		String site = jetty("onprem");
		get(site+"/page");
		// An unknown code fails with 500. A new client with the same cookies but no
		// followRedirects then sees a 302 for the page, because the failed exchange removed the
		// session's token.
		assertEquals(500, get(site+IbmConnectionsOAuth20Dance.OAUTH2_CALLBACK+"?code=unknown").statusCode());
		browser = HttpClient.newBuilder().cookieHandler(browser.cookieHandler().get()).build();
		assertEquals(302, get(site+"/page").statusCode());

		StandInServer notJson = answering(200, "<html>Sign in</html>");
		connections("notjson", notJson.getUrl(), false);
		// A token endpoint that answers with HTML, or with a form-encoded body instead of JSON,
		// also makes the callback fail with 500.
		assertEquals(500, get(jetty("notjson")+IbmConnectionsOAuth20Dance.OAUTH2_CALLBACK+"?code=c").statusCode());
		notJson.stop();

		StandInServer formOnly = answering(200, "access_token=a&expires_in=60000");
		connections("formonly", formOnly.getUrl(), true);
		assertEquals(500, get(jetty("formonly")+IbmConnectionsOAuth20Dance.OAUTH2_CALLBACK+"?code=c").statusCode());
		formOnly.stop();
	}

	@Test
	public void initNeedsAConnectionsDirectoryWithOAuthCredentials() throws Exception {
		// A UserService proxy that answers every call with null is not a Connections directory, so
		// init refuses it with ServletException. init also refuses a Connections directory whose
		// bean has no OAuth credentials.
		Platform.registerService(UserService.class, (UserService)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UserService.class}, (p, m, a) -> null));
		assertThrows(ServletException.class, () -> new IbmConnectionsOAuth20Handler().init(null, null));
		onprem.setOauthCredentials(null);
		Platform.registerService(UserService.class, userDir("onprem", false));
		assertThrows(ServletException.class, () -> new IbmConnectionsOAuth20Handler().init(null, null));
	}
}
