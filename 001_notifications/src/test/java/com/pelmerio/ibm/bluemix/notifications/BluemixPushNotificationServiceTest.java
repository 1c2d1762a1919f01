/*
 * Exercises BluemixPushNotificationService against a local PushServer, which keeps every JSON body
 * it accepts in its received list and is created with the same app secret that setUp gives the
 * service. Before each test, setUp registers a fresh HttpClientService with Platform and then
 * points the service at the started server's URL. tearDown stops the server after each test. The
 * tests cover three things: the request that send posts, the ways send can be refused, and the
 * JSON that composeJson and toSettingsJson build.
 */
package com.pelmerio.ibm.bluemix.notifications;

import static org.junit.Assert.*;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.j2ee.services.notifications.PushNotification;
import com.pelmerio.j2ee.services.notifications.PushNotificationException;
import com.pelmerio.j2ee.services.notifications.PushRecipient;
import com.pelmerio.j2ee.services.notifications.PushRecipient.TYPE;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.PushServer;

public class BluemixPushNotificationServiceTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own server and
     * service. The server's secret matches the one that setUp sets on the service.
     */
    private PushServer server = new PushServer("secret");
    private BluemixPushNotificationService service = new BluemixPushNotificationService();
    /**
     * The payload is built with the int 1. composeJsonTargetsAndSettings compares composeJson's
     * direct output against that int form. The copy the server received is compared against 1L
     * instead.
     */
    private PushNotification notification = new PushNotification("Hello", "https://example.com/1", JsonObject.of("k", 1));

    @Before
    public void setUp() throws Exception {
        Platform.registerService(HttpClientService.class, new HttpClientService());
        // start returns the base URL that the service posts to, so it must be set before any send.
        service.setUrl(server.start());
        service.setAppGuid("guid");
        service.setAppSecret("secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sendPostsTheNotificationAndReturnsTheMessageId() throws Exception {
        String id = service.send(new PushRecipient(TYPE.USERID, new String[]{"u1", "u2"}, true, false, false), notification);
        assertNotNull(id);
        // The body is read back from what the server recorded, so this checks the request as it
        // was sent. The ids go under target.userIds and the text under message.alert.
        JsonObject body = server.received.get(0);
        assertEquals(List.of("u1", "u2"), body.getObject("target").get("userIds"));
        assertEquals("Hello", body.getObject("message").get("alert"));
        assertEquals(JsonObject.of("k", 1L), body.getObject("settings").getObject("apns").get("payload"));
    }

    @Test
    public void sendRefuses() {
        PushRecipient users = new PushRecipient(TYPE.USERID, new String[]{"u1"}, true, false, false);
        service.setAppSecret("wrong");
        // Each of these four cases must surface as PushNotificationException: a secret the server
        // rejects, a recipient with a null type and no ids, a null secret, and a null URL.
        assertThrows(PushNotificationException.class, () -> service.send(users, notification));
        assertThrows(PushNotificationException.class, () -> service.send(new PushRecipient(null, new String[0], true, false, false), notification));
        service.setAppSecret(null);
        assertThrows(PushNotificationException.class, () -> service.send(users, notification));
        service.setAppSecret("secret");
        service.setUrl(null);
        assertThrows(PushNotificationException.class, () -> service.send(users, notification));
        // None of the four refused calls may leave a recorded body on the server.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void composeJsonTargetsAndSettings() throws Exception {
        // A null recipient type leaves out the target key entirely, rather than writing an empty
        // one.
        assertFalse(service.composeJson(new PushRecipient(null, null, true, false, false), notification).containsKey("target"));
        JsonObject all = service.composeJson(new PushRecipient(TYPE.PLATFORMS, null, true, true, true), notification);
        // With PLATFORMS and all three flags true, the platform list is expected in this exact
        // order.
        assertEquals(List.of("A", "G", "WEB_CHROME", "WEB_FIREFOX", "WEB_SAFARI"), all.getObject("target").get("platforms"));
        JsonObject settings = all.getObject("settings");
        Object payload = JsonObject.of("k", 1);
        for (String platform : new String[]{"apns", "gcm", "chromeWeb", "firefoxWeb"}) {
            assertEquals(payload, settings.getObject(platform).get("payload"));
        }
        // assertSame shows that chromeWeb and firefoxWeb hold one shared settings object, so
        // changing one changes the other. safariWeb has its own object, which carries no payload.
        assertSame(settings.get("chromeWeb"), settings.get("firefoxWeb"));
        assertFalse(settings.getObject("safariWeb").containsKey("payload"));
    }

    @Test
    public void toSettingsJsonNestsFirebaseOptionsWhenSet() {
        service.setClientSecret("client");
        // Without firebase options, the settings hold only appId, taken from the app GUID, and
        // clientSecret. Once options are set, they appear nested under firebaseOptions.
        assertEquals(JsonObject.of("appId", "guid", "clientSecret", "client"), service.toSettingsJson());
        BluemixPushNotificationService.FirebaseOptions firebase = new BluemixPushNotificationService.FirebaseOptions();
        firebase.setApiKey("key");
        service.setFirebaseOptions(firebase);
        assertEquals("key", service.toSettingsJson().getObject("firebaseOptions").get("apiKey"));
    }
}
