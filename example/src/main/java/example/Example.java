/*
 * Runs each integration once against local servers and prints what happened. main registers
 * HttpClientService and CredentialStore first, since the clients and the token store come from
 * them. It then runs push, work, the Connections directory, the profile provider, the OAuth
 * sign-in and community roles, in that order. Later steps use beans and services that earlier
 * steps registered, such as the onprem and cloud beans from directory. The tests reuse the public
 * helpers to build the same beans and web site.
 */
package example;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.credentials.CredentialStore;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContext;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserDataImpl;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.ibm.bluemix.notifications.BluemixPushNotificationService;
import com.pelmerio.ibm.connections.IbmConnections;
import com.pelmerio.ibm.connections.IbmConnectionsUserDir;
import com.pelmerio.ibm.connections.IbmConnectionsUserProvider;
import com.pelmerio.ibm.connections.usercontext.CommunityContext;
import com.pelmerio.ibm.watson.work.IbmWatsonWork;
import com.pelmerio.ibm.watson.work.events.WatsonWorkNotificationAction;
import com.pelmerio.j2ee.services.notifications.PushNotification;
import com.pelmerio.j2ee.services.notifications.PushNotificationService;
import com.pelmerio.j2ee.services.notifications.PushRecipient;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationFilter;
import com.pelmerio.j2ee.servlet.authentication.handler.OAuth2Handler;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import standin.ConnectionsServer;
import standin.PushServer;
import standin.WorkServer;

/**
 * Does the host's part: starts the stand-in servers, registers the platform services and the
 * parts' beans, and runs each job once.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Set before any Jetty server is created, so that Jetty logs only warnings and worse.
		System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
		Platform.registerService(HttpClientService.class, new HttpClientService());
		Platform.registerService(CredentialStore.class, new CredentialStore());
		System.out.println("Platform services registered: HttpClientService, CredentialStore");
		push();
		work();
		ConnectionsServer connections = new ConnectionsServer();
		String url = connections.start();
		IbmConnectionsUserDir dir = directory(url);
		provider();
		signIn(connections, dir, userDir("cloud", false));
		communities();
		// Exits explicitly, because the Jetty servers started in signIn are never stopped.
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
		// Registered as the PushNotificationService so that the send below reaches it through a
		// Platform lookup, not through the local variable.
		Platform.registerService(PushNotificationService.class, push);

		System.out.println("\n== Push notifications");
		// The recipient lists two user ids, and the notification carries text, a URL and a JSON
		// payload. The returned message id comes from the server, and the body that server
		// recorded is printed next.
		String messageId = Platform.getService(PushNotificationService.class).send(
				new PushRecipient(PushRecipient.TYPE.USERID, new String[]{"jane", "john"}, true, true, false),
				new PushNotification("Your report is ready", "https://reports.example.com/42", JsonObject.of("reportId", 42)));
		System.out.println("send: messageId "+messageId);
		System.out.println("the push server received: "+server.received.get(0));
		System.out.println("toSettingsJson: "+push.toSettingsJson());
	}

	static void work() throws Exception {
		// The server is created with the app id and secret it accepts, and the bean gets the same
		// pair.
		WorkServer server = new WorkServer("work-app-id", "work-app-secret");
		IbmWatsonWork work = new IbmWatsonWork();
		work.setUrl(server.start());
		work.setAppId("work-app-id");
		work.setAppSecret("work-app-secret");
		// Registered as default, which is the bean the actions below use without naming one.
		Platform.registerManagedBean(IbmWatsonWork.BEAN_TYPE, "default", work);

		System.out.println("\n== Watson Work");
		// The arguments are formatted into the patterns, so "Build {0} of {1} passed" with 128 and
		// security becomes "Build 128 of security passed". The color and the actor go into the
		// same annotation.
		new WatsonWorkNotificationAction().spaceId("space-42").title("Build {0}", 128).text("Build {0} of {1} passed", 128, "security")
				.color("#36a64f").actor(new WatsonWorkNotificationAction.Actor().name("Build bot").url("https://ci.example.com")).execute();
		System.out.println("the Work server received: "+server.messages.get(0));
		new WatsonWorkNotificationAction().spaceId("space-42").text("Deployed").execute();
		System.out.println("a second message: "+server.messages.get(1));
		// Prints how many app tokens the two actions needed; the second action reuses the token
		// stored by the first.
		System.out.println("app tokens requested for both: "+server.tokenRequests);
	}

	/**
	 * Registers a Connections bean under the given name as pelmerio/ibmconnections. Every bean
	 * gets the same global account and OAuth consumer pair, so the beans differ only in name, URL
	 * and cloud flag.
	 */
	public static IbmConnections connections(String name, String url, boolean cloud) {
		IbmConnections c = new IbmConnections();
		c.setUrl(url);
		c.setCloud(cloud);
		c.setUser("pelmerio-admin");
		c.setPassword("admin-pw");
		IbmConnections.OauthCredentials oauth = new IbmConnections.OauthCredentials();
		oauth.setConsumerKey("pelmerio-app");
		oauth.setConsumerSecret("pelmerio-app-secret");
		c.setOauthCredentials(oauth);
		Platform.registerManagedBean("pelmerio/ibmconnections", name, c);
		return c;
	}

	/**
	 * Returns a new directory bound to the bean name. In the tests, bss finds BSS-only users only
	 * together with a cloud bean.
	 */
	public static IbmConnectionsUserDir userDir(String bean, boolean bss) {
		IbmConnectionsUserDir dir = new IbmConnectionsUserDir();
		dir.setBean(bean);
		dir.setBss(bss);
		return dir;
	}

	static String describe(HttpBinaryData data) {
		// Summarizes content as its type and byte count; for example, 68 bytes of PNG data print
		// as image/png, 68 bytes.
		return data.getContentType()+", "+data.getData().length+" bytes";
	}

	static IbmConnectionsUserDir directory(String url) throws Exception {
		// Both beans share the one server URL, and later steps look them up by these names.
		connections("onprem", url, false);
		connections("cloud", url, true);
		IbmConnectionsUserDir dir = userDir("onprem", false);
		IbmConnectionsUserDir cloud = userDir("cloud", true);
		// The on-premises directory becomes the platform UserService, which is registered before
		// signIn starts Jetty and its filter.
		Platform.registerService(UserService.class, dir);

		System.out.println("\n== Connections directory (on-premises unless said)");
		System.out.println("findUser 1002: "+dir.findUser("1002")._getAttributes());
		System.out.println("findUser 9999: "+dir.findUser("9999"));
		System.out.println("cloud with bss, findUser 2001 (BSS only): "+cloud.findUser("2001")._getAttributes());
		System.out.println("authenticate jane.doe@example.com: "+dir.getAuthenticator().authenticate("jane.doe@example.com", "jane-pw"));
		// A wrong password raises UserException, so it is caught here to print the message and
		// carry on.
		try {
			dir.getAuthenticator().authenticate("jane.doe@example.com", "wrong");
		} catch(UserException ex) {
			System.out.println("authenticate with a wrong password: "+ex.getMessage());
		}
		System.out.println("cloud authenticate jane.doe@example.com: "+cloud.getAuthenticator().authenticate("jane.doe@example.com", "jane-pw"));
		System.out.println("findUserByLoginId jane.doe@example.com: "+dir.findUserByLoginId("jane.doe@example.com").getDn());
		System.out.println("cloud looksLikeDn 1001: "+cloud.looksLikeDn("1001")+", jane: "+cloud.looksLikeDn("jane"));
		System.out.println("typeAhead \"example.com\", skip 2, limit 2: "+dir.typeAhead("example.com", new String[]{"dn", "cn", "department"}, 2, 2, null));
		System.out.println("query department=Research: "+dir.query("department=Research", new String[]{"dn", "cn", "jobTitle"}, 0, 0, null));
		// The cast to ConnectionsUser is what gives access to getContent for the photo and the
		// payload.
		IbmConnectionsUserDir.ConnectionsUser jane = (IbmConnectionsUserDir.ConnectionsUser)dir.findUser("1001");
		System.out.println("1001's photo: "+describe(jane.getContent("photo"))+"; payload: "+describe(jane.getContent("payload")));
		return dir;
	}

	static UserImpl otherDirectoryUser(String dn, String email) {
		UserImpl user = new UserImpl();
		user._getAttributes().put("dn", dn);
		user._getAttributes().put("email", email);
		return user;
	}

	static void provider() throws Exception {
		// The provider adds onprem profiles to users built by otherDirectoryUser, which have only
		// a dn and an email.
		IbmConnectionsUserProvider provider = new IbmConnectionsUserProvider();
		provider.setBean("onprem");

		System.out.println("\n== Connections profile provider, for users of another directory");
		UserImpl jane = otherDirectoryUser("CN=Jane Doe,O=Example", "jane.doe@example.com");
		// contribute only registers the provider. getUserData below loads the profile and adds its
		// attributes.
		provider.contribute(jane);
		UserDataImpl data = jane.getUserData(IbmConnectionsUserProvider.PROVIDER_ID);
		System.out.println("Jane with her profile: "+jane._getAttributes());
		System.out.println("payload URL: "+data.getContentUrl("payload"));
		System.out.println("photo: "+describe(data.getContent("photo"))+"; payload: "+describe(data.getContent("payload")));
		UserImpl nobody = otherDirectoryUser("CN=No Profile,O=Example", "nobody@example.com");
		provider.contribute(nobody);
		// Called only for its effect: for a user with no profile it raises nothing and adds
		// nothing.
		nobody.getUserData(IbmConnectionsUserProvider.PROVIDER_ID);
		System.out.println("a user with no profile keeps: "+nobody._getAttributes());
	}

	/**
	 * Jetty on 127.0.0.1 with the AuthenticationFilter in front of a page that shows the user.
	 */
	public static Server jetty() throws Exception {
		// Port 0 lets the system pick a free port, and page reads the bound port back from the
		// first connector.
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// The filter covers every path, the OAuth callback included, and runs in oauth2 mode for
		// plain requests only.
		context.addFilter(AuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("mode", "oauth2");
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// The page reads the token the filter keeps in the session under
				// pelmerio.oauth2.token, and the user the filter sets as the remote user.
				OAuth2Handler.OAuthTokenWithUserDn token = (OAuth2Handler.OAuthTokenWithUserDn)req.getSession().getAttribute("pelmerio.oauth2.token");
				resp.getWriter().print("Signed in as "+req.getRemoteUser()+", token expires at "+Instant.ofEpochMilli(token.getExpiresOn()));
			}
		}), "/page");
		jetty.setHandler(context);
		jetty.start();
		return jetty;
	}

	public static URI page(Server jetty) {
		// Reads the port that was actually bound, so it must run after the server has started.
		return URI.create("http://127.0.0.1:"+((ServerConnector)jetty.getConnectors()[0]).getLocalPort()+"/page");
	}

	/**
	 * A browser that keeps cookies and follows redirects.
	 */
	public static HttpClient browser() {
		// Following redirects lets a single send run the whole sign-in round trip and end on the
		// page.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	static String browse(HttpClient browser, Server jetty) throws Exception {
		return browser.send(HttpRequest.newBuilder(page(jetty)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Tokens live 2 seconds here, so after the 2.5-second sleep the same browser's next visit
	 * needs a renewed token and shows a later expiry.
	 */
	static void signIn(ConnectionsServer server, IbmConnectionsUserDir dir, IbmConnectionsUserDir cloud) throws Exception {
		System.out.println("\n== OAuth 2.0 sign-in through Connections, modes "+String.join(", ", dir.getAuthModes()));
		server.setTokenLifetime(2);
		Server jetty = jetty();
		HttpClient browser = browser();
		System.out.println("on-premises, "+page(jetty)+" after the sign-in: "+browse(browser, jetty));
		Thread.sleep(2500);
		System.out.println("past the token's lifetime, renewed: "+browse(browser, jetty));
		// The cloud directory is swapped in before the second Jetty starts, so that site signs in
		// against the cloud bean. The fresh browser starts without cookies.
		Platform.registerService(UserService.class, cloud);
		Server cloudJetty = jetty();
		System.out.println("on cloud: "+browse(browser(), cloudJetty));
		// Puts the on-premises directory back as the UserService for the steps that follow.
		Platform.registerService(UserService.class, dir);
	}

	static void communities() throws Exception {
		// Bound to the onprem bean. Each dn below either gets wrapped with its roles in the
		// community, or is handed back as it is.
		CommunityContext context = new CommunityContext();
		context.setBean("onprem");
		System.out.println("\n== Community roles in the instance 5e2c0a9b-projects");
		for(String dn : new String[]{"1001", "1002", "1003", null}) {
			UserImpl user = new UserImpl();
			user._getAttributes().put("dn", dn);
			User u = context.getUserContext(user, "5e2c0a9b-projects");
			// A null dn gives back the same user rather than a UserContext, so the instanceof test
			// picks which line is printed.
			System.out.println(dn+": "+(u instanceof UserContext ? "roles "+((UserContext)u).getRoles() : "given back unchanged"));
		}
	}
}
