// Stand-in for the IBM Cloud push notification server. That service commands devices and is not
// rebuilt: this one keeps each notification it would deliver (none asked only to be validated)
// and answers a new messageId.
package standin;

import com.pelmerio.commons.json.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer extends StandInServer {

	private final String appSecret;
	public final List<JsonObject> received = new CopyOnWriteArrayList<>();

	public PushServer(String appSecret) {
		this.appSecret = appSecret;
	}

	@Override
	protected void serve(HttpExchange x, String path) throws Exception {
		if(!path.matches("v1/apps/[^/]+/messages") || !x.getRequestMethod().equals("POST")) {
			send(x, 404, "text/plain", "Not found");
		} else if(!appSecret.equals(x.getRequestHeaders().getFirst("appSecret"))) {
			send(x, 401, "text/plain", "Wrong appSecret");
		} else {
			JsonObject notification = (JsonObject)JsonObject.fromJson(body(x));
			// Any JSON object is kept and answered 202, while the real service rejects a malformed
			// message with a client error.
			if(!Boolean.TRUE.equals(notification.get("validate"))) {
				received.add(notification);
			}
			sendJson(x, 202, JsonObject.of("messageId", UUID.randomUUID().toString()));
		}
	}
}
