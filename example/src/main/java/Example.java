import com.pelmerio.commons.Platform;
import com.pelmerio.commons.credentials.CredentialStore;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.ibm.bluemix.notifications.BluemixPushNotificationService;
import com.pelmerio.j2ee.services.notifications.PushNotification;
import com.pelmerio.j2ee.services.notifications.PushNotificationService;
import com.pelmerio.j2ee.services.notifications.PushRecipient;

import standin.PushServer;

/**
 * Does the host's part: starts the stand-in servers, registers the platform services and the
 * parts' beans, and runs each job once.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Platform.registerService(HttpClientService.class, new HttpClientService());
		Platform.registerService(CredentialStore.class, new CredentialStore());
		System.out.println("Platform services registered: HttpClientService, CredentialStore");
		push();
		System.exit(0);
	}

	static void push() throws Exception {
		PushServer server = new PushServer("push-app-secret");
		BluemixPushNotificationService push = new BluemixPushNotificationService();
		push.setUrl(server.start());
		push.setAppGuid("7a1e2b3c-guid");
		push.setAppSecret("push-app-secret");
		push.setClientSecret("push-client-secret");
		BluemixPushNotificationService.FirebaseOptions firebase = new BluemixPushNotificationService.FirebaseOptions();
		firebase.setApiKey("firebase-key");
		firebase.setApplicationId("1:42:web:app");
		firebase.setGcmSenderId("42");
		firebase.setDatabaseUrl("https://app.firebaseio.example");
		firebase.setStorageBucket("app.appspot.example");
		push.setFirebaseOptions(firebase);
		Platform.registerService(PushNotificationService.class, push);

		System.out.println("\n== Push notifications");
		String messageId = Platform.getService(PushNotificationService.class).send(
				new PushRecipient(PushRecipient.TYPE.USERID, new String[]{"jane", "john"}, true, true, false),
				new PushNotification("Your report is ready", "https://reports.example.com/42", JsonObject.of("reportId", 42)));
		System.out.println("send: messageId "+messageId);
		System.out.println("the push server received: "+server.received.get(0));
		System.out.println("toSettingsJson: "+push.toSettingsJson());
	}
}
