// Stand-in for an IBM Connections server, on-premises and cloud paths at once: profiles, profile
// search, type-ahead, people, BSS subscribers, photos and community members, read from
// stubs/data/connections.json, checking the credentials of every call. Its OAuth 2.0 sign-in
// endpoints are plain stand-ins that approve the user the data names.
package standin;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ConnectionsServer extends StandInServer {

	private static final String NS = " xmlns='http://www.w3.org/2005/Atom' xmlns:snx='http://www.ibm.com/xmlns/prod/sn'";
	private static final String ENTRY = "<entry"+NS+"><title>%1$s</title><contributor><name>%1$s</name><snx:userid>%2$s</snx:userid>"
			+"<snx:isExternal>%3$s</snx:isExternal></contributor><content type='xhtml'><div xmlns='http://www.w3.org/1999/xhtml'>"
			+"<span class='vcard'><div><a class='email'>%4$s</a></div><div><img class='photo' src='%5$s'/></div>"
			+"<div class='x-profile-key'>%6$s</div><div class='title'>%7$s</div><div class='org'>"
			+"<span class='organization-unit'>%8$s</span></div></span></div></content></entry>";

	private record Grant(String userid, long expires) {}

	private final Path dir = Path.of("stubs", "data");
	private final JsonObject data;
	private final Map<String,String> codes = new ConcurrentHashMap<>();
	private final Map<String,Grant> tokens = new ConcurrentHashMap<>();
	private final Map<String,String> refreshTokens = new ConcurrentHashMap<>();
	private long tokenLifetime = 3600;

	public ConnectionsServer() throws Exception {
		data = (JsonObject)JsonObject.fromJson(Files.readString(dir.resolve("connections.json")));
	}

	/**
	 * Seconds an access token lives.
	 */
	public void setTokenLifetime(long seconds) {
		this.tokenLifetime = seconds;
	}

	public void addMember(String communityId, String userid) {
		data.getObject("communities").getObject(communityId).getArray("members").add(userid);
	}

	private List<JsonObject> users() {
		return data.getArray("users").stream().map(u -> (JsonObject)u).collect(Collectors.toList());
	}

	private JsonObject user(String field, String value) {
		return users().stream().filter(u -> u.get(field).equals(value)).findFirst().orElse(null);
	}

	/**
	 * The userid that the Basic or Bearer credentials sign in, "" for the global account, else null.
	 */
	private String identity(HttpExchange x) {
		JsonObject account = data.getObject("account");
		String basic = credentials(x, "Basic");
		if((account.get("user")+":"+account.get("password")).equals(basic)) {
			return "";
		}
		JsonObject u = basic==null ? null : user("email", basic.split(":", 2)[0]);
		if(u!=null && basic.equals(u.get("email")+":"+u.get("password"))) {
			return u.getString("userid");
		}
		Grant g = tokens.get(String.valueOf(credentials(x, "Bearer")));
		return g!=null && g.expires()>System.currentTimeMillis() ? g.userid() : null;
	}

	@Override
	protected void serve(HttpExchange x, String path) throws Exception {
		Map<String,String> q = params(x.getRequestURI().getRawQuery());
		if(path.endsWith("oauth2/authorize") || path.endsWith("connectionsProvider/authorize")) {
			String code = UUID.randomUUID().toString();
			codes.put(code, q.get("callback_uri"));
			// The redirect carries only the code. A state parameter in the request is not passed
			// back, although RFC 6749 requires the authorization server to return it. A
			// callback_uri that already has a query also gets a second question mark instead of an
			// added parameter.
			x.getResponseHeaders().set("Location", q.get("callback_uri")+"?code="+code);
			send(x, 302, "text/plain", "");
			return;
		}
		if(path.endsWith("/token")) {
			token(x, path.startsWith("manage"), params(body(x)));
			return;
		}
		String me = identity(x);
		if(me==null) {
			send(x, 401, "text/plain", "Unauthorized");
			return;
		}
		if(path.contains("/@me/") || path.equals("manage/oauth/getUserIdentity")) {
			if(me.isEmpty()) {
				send(x, 401, "text/plain", "No user");
			} else {
				sendJson(x, 200, path.startsWith("manage") ? JsonObject.of("subscriberid", me)
						: JsonObject.of("entry", path.startsWith("lotuslive") ? JsonObject.of("objectId", Long.parseLong(me))
								: JsonObject.of("id", "urn:lsid:lconn.ibm.com:profiles.person:"+me)));
			}
		} else if(path.equals("profiles/atom/profileEntry.do")) {
			JsonObject u = q.containsKey("email") ? user("email", q.get("email")) : user("userid", q.get("userid"));
			if(u==null || !Boolean.TRUE.equals(u.get("profile"))) {
				send(x, 404, "text/plain", "No profile");
			} else {
				send(x, 200, "application/atom+xml", entry(u));
			}
		} else if(path.equals("profiles/atom/search.do")) {
			search(x, q);
		} else if(path.endsWith("people/typeahead")) {
			typeAhead(x, q);
		} else if(path.startsWith("api/bss/resource/subscriber/")) {
			JsonObject u = user("userid", path.substring(path.lastIndexOf('/')+1));
			if(u==null) {
				send(x, 404, "text/plain", "No subscriber");
			} else {
				sendJson(x, 200, JsonObject.of("Subscriber", JsonObject.of("Oid", Long.parseLong(u.getString("userid")), "IsGuest", u.get("guest"),
						"Person", JsonObject.of("DisplayName", u.get("name"), "EmailAddress", u.get("email"), "Photo", u.get("photo")))));
			}
		} else if(path.startsWith("contacts/img/photos/") && Files.exists(dir.resolve("photos").resolve(path.substring(20)))) {
			send(x, 200, "image/png", Files.readAllBytes(dir.resolve("photos").resolve(path.substring(20))));
		} else if(path.equals("communities/service/atom/community/members") && data.getObject("communities").containsKey(q.get("communityUuid"))) {
			JsonObject c = data.getObject("communities").getObject(q.get("communityUuid"));
			StringBuilder feed = new StringBuilder("<feed"+NS+">");
			// The whole owner and member list goes out in one feed, and any ps or page parameter
			// is ignored, whereas the Connections community members feed is paged.
			for(String role : new String[]{"owner", "member"}) {
				for(Object id : c.getArray(role+"s")) {
					feed.append("<entry><contributor><snx:userid>"+id+"</snx:userid></contributor><snx:role>"+role+"</snx:role></entry>");
				}
			}
			send(x, 200, "application/atom+xml", feed.append("</feed>"));
		} else {
			send(x, 404, "text/plain", "Not found");
		}
	}

	private String entry(JsonObject u) {
		Object[] values = {u.get("name"), u.get("userid"), u.get("external"), u.get("email"), getUrl()+"contacts/img/photos/"+u.get("photo"),
				u.get("key"), u.get("title"), u.get("department")};
		for(int i=0; i<values.length; i++) {
			values[i] = String.valueOf(values[i]).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
		}
		return String.format(ENTRY, values);
	}

	/**
	 * Profiles whose fields hold every term's value, paged by page (from 1) and ps.
	 */
	private void search(HttpExchange x, Map<String,String> q) throws Exception {
		int ps = Integer.parseInt(q.getOrDefault("ps", "10"));
		int page = Integer.parseInt(q.getOrDefault("page", "1"));
		q.keySet().removeAll(List.of("ps", "page"));
		// Every query parameter left after ps and page is used as a field filter. So a Connections
		// search parameter such as sortBy or format, which does not filter there, filters here and
		// keeps only users whose field of that name holds its value.
		String feed = users().stream().filter(u -> Boolean.TRUE.equals(u.get("profile")))
				.filter(u -> q.entrySet().stream().allMatch(t -> String.valueOf(u.get(t.getKey())).toLowerCase().contains(t.getValue().toLowerCase())))
				.skip((long)(page-1)*ps).limit(ps).map(this::entry).collect(Collectors.joining());
		send(x, 200, "application/atom+xml", "<feed"+NS+">"+feed+"</feed>");
	}

	/**
	 * Persons whose name or email holds the query, paged by page (from 0) and pageSize, with the
	 * additionalFields asked for.
	 */
	private void typeAhead(HttpExchange x, Map<String,String> q) throws Exception {
		String text = q.getOrDefault("query", "").toLowerCase();
		int size = Integer.parseInt(q.getOrDefault("pageSize", "25"));
		JsonObject fields = (JsonObject)JsonObject.fromJson(q.getOrDefault("additionalFields", "{\"high\":[]}"));
		JsonArray persons = new JsonArray();
		users().stream().filter(u -> (u.get("name")+" "+u.get("email")).toLowerCase().contains(text))
				.skip((long)Integer.parseInt(q.getOrDefault("page", "0"))*size).limit(size).forEach(u -> {
					JsonObject p = JsonObject.of("id", u.get("userid"), "name", u.get("name"), "email", u.get("email"));
					fields.getArray("high").forEach(f -> p.put((String)f, u.get(f)));
					persons.add(p);
				});
		sendJson(x, 200, JsonObject.of("persons", persons));
	}

	/**
	 * Exchanges a code or a refresh token: JSON with expires_in in seconds on-premises, form
	 * values with expires_in in milliseconds on cloud.
	 */
	private void token(HttpExchange x, boolean cloud, Map<String,String> form) throws Exception {
		JsonObject client = data.getObject("client");
		String user = null;
		if(client.get("id").equals(form.get("client_id")) && client.get("secret").equals(form.get("client_secret"))) {
			if("authorization_code".equals(form.get("grant_type"))) {
				String callback = codes.remove(String.valueOf(form.get("code")));
				user = callback!=null && callback.equals(form.get("callback_uri")) ? client.getString("user") : null;
			} else {
				user = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
			}
		}
		if(user==null) {
			// A refused grant is answered in plain text, whereas RFC 6749 gives the error as a
			// JSON object with an error member, so a client that parses the error body finds no
			// JSON here.
			send(x, 400, "text/plain", "invalid_grant");
			return;
		}
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		tokens.put(access, new Grant(user, now+tokenLifetime*1000));
		refreshTokens.put(refresh, user);
		if(cloud) {
			send(x, 200, "application/x-www-form-urlencoded", "access_token="+access+"&refresh_token="+refresh+"&issued_on="+now+"&expires_in="+tokenLifetime*1000);
		} else {
			sendJson(x, 200, JsonObject.of("access_token", access, "refresh_token", refresh, "issued_on", now, "expires_in", tokenLifetime));
		}
	}
}
