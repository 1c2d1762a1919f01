// Stand-in for the Watson Work server: app tokens for the client credentials grant, and messages
// posted to spaces with a token it issued that has not expired.
package standin;

import com.pelmerio.commons.json.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorkServer extends StandInServer {

	private final String appId;
	private final String appSecret;
	private long expiresIn = 3600;
	private final Map<String,Long> tokenExpiry = new ConcurrentHashMap<>();
	public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
	public volatile int tokenRequests;

	public WorkServer(String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}

	public void setExpiresIn(long seconds) {
		this.expiresIn = seconds;
	}

	@Override
	protected void serve(HttpExchange x, String path) throws Exception {
		if(path.equals("oauth/token")) {
			if(!(appId+":"+appSecret).equals(credentials(x, "Basic")) || !"client_credentials".equals(params(body(x)).get("grant_type"))) {
				send(x, 401, "text/plain", "Wrong app credentials");
				return;
			}
			tokenRequests++;
			String token = UUID.randomUUID().toString();
			tokenExpiry.put(token, System.currentTimeMillis()+expiresIn*1000);
			sendJson(x, 200, JsonObject.of("access_token", token, "token_type", "bearer", "expires_in", expiresIn,
					"id", appId, "scope", "ibm", "jti", UUID.randomUUID().toString()));
		} else if(path.matches("v1/spaces/[^/]+/messages")) {
			Long expiry = tokenExpiry.get(String.valueOf(credentials(x, "Bearer")));
			if(expiry==null || expiry<=System.currentTimeMillis()) {
				send(x, 401, "text/plain", "Invalid or expired token");
				return;
			}
			JsonObject message = (JsonObject)JsonObject.fromJson(body(x));
			message.put("spaceId", path.split("/")[2]);
			messages.add(message);
			sendJson(x, 201, JsonObject.of("id", UUID.randomUUID().toString(), "spaceId", message.get("spaceId")));
		} else {
			send(x, 404, "text/plain", "Not found");
		}
	}
}
