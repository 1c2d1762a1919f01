/*
 * Checks IbmWatsonWork and WatsonWorkNotificationAction against a WorkServer that records posted
 * messages and counts app-token requests. setUp registers HttpClientService and a CredentialStore
 * with Platform, then registers the bean as default, the bean the action uses. A test needing
 * other credentials registers a replacement under that same name. App tokens are kept in the
 * CredentialStore, so separate IbmWatsonWork instances with one app id share a token.
 */
package com.pelmerio.ibm.watson.work;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.credentials.CredentialStore;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.ibm.watson.work.events.WatsonWorkNotificationAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.WorkServer;

public class IbmWatsonWorkTest {

	private WorkServer server = new WorkServer("app", "secret");
	private CredentialStore store = new CredentialStore();
	private IbmWatsonWork work;

	@Before
	public void setUp() throws Exception {
		Platform.registerService(HttpClientService.class, new HttpClientService());
		Platform.registerService(CredentialStore.class, store);
		work = newWork(server.start(), "secret");
		Platform.registerManagedBean(IbmWatsonWork.BEAN_TYPE, "default", work);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static IbmWatsonWork newWork(String url, String secret) {
		IbmWatsonWork w = new IbmWatsonWork();
		w.setUrl(url);
		w.setAppId("app");
		w.setAppSecret(secret);
		return w;
	}

	@Test
	public void actionPostsAnAppMessageToTheSpace() throws Exception {
		// title and text take a pattern plus arguments, so "Build {0}" with 7 becomes "Build 7".
		// The posted appMessage holds one generic annotation, and the actor's url lands beside
		// actor rather than inside it.
		new WatsonWorkNotificationAction().spaceId("s1").title("Build {0}", 7).text("{0} passed", "All").color("green")
				.actor(new WatsonWorkNotificationAction.Actor().name("Bot").url("https://bot")).execute();
		JsonObject annotation = JsonObject.of("type", "generic", "version", 1L, "title", "Build 7", "text", "All passed",
				"color", "green", "actor", JsonObject.of("name", "Bot"), "url", "https://bot");
		assertEquals(JsonObject.of("type", "appMessage", "version", 1L, "annotations", JsonArray.of(annotation), "spaceId", "s1"),
				server.messages.get(0));
	}

	@Test
	public void actionWithoutSpaceSendsNothing() throws Exception {
		new WatsonWorkNotificationAction().text("lost").execute();
		// Without a space id, the action sends nothing and does not even request a token.
		assertEquals(0, server.tokenRequests);
		assertTrue(server.messages.isEmpty());
	}

	@Test
	public void wrongAppSecretIsTaskException() {
		Platform.registerManagedBean(IbmWatsonWork.BEAN_TYPE, "default", newWork(server.getUrl(), "wrong"));
		// A rejected secret surfaces from execute as TaskException.
		assertThrows(TaskException.class, () -> new WatsonWorkNotificationAction().spaceId("s1").text("x").execute());
	}

	@Test
	public void appTokenIsReusedUntilExpired() throws Exception {
		String token = work.getAppAccessToken().getAccessToken();
		assertEquals(token, work.getAppAccessToken().getAccessToken());
		// A new instance with the same app id reuses the stored token, so only one token request
		// has been made.
		assertEquals(token, newWork(server.getUrl(), "secret").getAppAccessToken().getAccessToken());
		assertEquals(1, server.tokenRequests);

		// A stored token with expires_in 0 counts as expired. The next instance requests a new
		// token and saves it under the same key.
		store.save("IbmWatsonWork!app", JsonObject.of("access_token", "stale", "expires_in", 0));
		String renewed = newWork(server.getUrl(), "secret").getAppAccessToken().getAccessToken();
		assertNotEquals("stale", renewed);
		assertEquals(2, server.tokenRequests);
		assertEquals(renewed, store.load("IbmWatsonWork!app").getString("access_token"));

		// With expires_in 11, a token is already replaced after 1.1 seconds, so the second call
		// makes the fourth request.
		server.setExpiresIn(11);
		store.delete("IbmWatsonWork!app");
		newWork(server.getUrl(), "secret").getAppAccessToken();
		Thread.sleep(1100);
		newWork(server.getUrl(), "secret").getAppAccessToken();
		assertEquals(4, server.tokenRequests);
	}
}
