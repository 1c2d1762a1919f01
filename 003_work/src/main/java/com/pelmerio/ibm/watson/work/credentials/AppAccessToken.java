package com.pelmerio.ibm.watson.work.credentials;

import com.pelmerio.commons.json.JsonObject;

//
// {
//    "access_token":"xxxxx-xxxxxx-xxx-xxxxxxxxxxxxxxxxxxxxxx",
//    "scope":"",
//    "id":"xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx",
//    "token_type":"Bearer",
//    "expires_in":86399,
//    "jti":"xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx"
//  }
//

public class AppAccessToken {
	private JsonObject json;
	private long expires;
	
	/**
	 * Expiry is the saved expires_at, else it counts from when this object is built. With
	 * expires_in 86399, expires = now + 86,399,000 ms.
	 */
	public AppAccessToken(JsonObject json) {
		this.json = json;
		expires = json.containsKey("expires_at") ? json.getLong("expires_at") : System.currentTimeMillis()+(1000*getExpiresIn()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public JsonObject getJson() {
		return json;
	}
	
	/**
	 * Absolute time in epoch milliseconds.
	 */
	public long getExpirationDate() {
		return expires;
	}
	public boolean isExpired() {
		return System.currentTimeMillis()>=expires-10000;
	}
	
	public String getAccessToken() {
		return json.getString("access_token"); //$NON-NLS-1$
	}
	public String getScope() {
		return json.getString("scope"); //$NON-NLS-1$
	}
	public String getId() {
		return json.getString("id"); //$NON-NLS-1$
	}
	public String getTokenType() {
		return json.getString("token_type"); //$NON-NLS-1$
	}
	public long getExpiresIn() { // relative in seconds
		return json.getLong("expires_in"); //$NON-NLS-1$
	}
	public String getJti() {
		return json.getString("jti"); //$NON-NLS-1$
	}
	
}
