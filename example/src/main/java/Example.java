import com.pelmerio.commons.Platform;
import com.pelmerio.commons.credentials.CredentialStore;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.ibm.bluemix.notifications.BluemixPushNotificationService;
import com.pelmerio.ibm.watson.work.IbmWatsonWork;
import com.pelmerio.ibm.watson.work.events.WatsonWorkNotificationAction;
import com.pelmerio.j2ee.services.notifications.PushNotification;
import com.pelmerio.j2ee.services.notifications.PushNotificationService;
import com.pelmerio.j2ee.services.notifications.PushRecipient;

import standin.PushServer;
import standin.WorkServer;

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
		work();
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

	static void work() throws Exception {
		WorkServer server = new WorkServer("work-app-id", "work-app-secret");
		IbmWatsonWork work = new IbmWatsonWork();
		work.setUrl(server.start());
		work.setAppId("work-app-id");
		work.setAppSecret("work-app-secret");
		Platform.registerManagedBean(IbmWatsonWork.BEAN_TYPE, "default", work);

		System.out.println("\n== Watson Work");
		new WatsonWorkNotificationAction().spaceId("space-42").title("Build {0}", 128).text("Build {0} of {1} passed", 128, "security")
				.color("#36a64f").actor(new WatsonWorkNotificationAction.Actor().name("Build bot").url("https://ci.example.com")).execute();
		System.out.println("the Work server received: "+server.messages.get(0));
		new WatsonWorkNotificationAction().spaceId("space-42").text("Deployed").execute();
		System.out.println("a second message: "+server.messages.get(1));
		System.out.println("app tokens requested for both: "+server.tokenRequests);
	}
}
