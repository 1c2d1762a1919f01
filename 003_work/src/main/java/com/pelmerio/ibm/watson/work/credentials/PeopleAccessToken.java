/*
 * Reads refresh_token, displayName and providerId from the same token JSON; access token and
 * expiry handling are inherited from AppAccessToken.
 */
package com.pelmerio.ibm.watson.work.credentials;

import com.pelmerio.commons.json.JsonObject;

public class PeopleAccessToken extends AppAccessToken {
	public PeopleAccessToken(JsonObject json) {
		super(json);
	}
	public String getRefreshToken() {
		return getJson().getString("refresh_token"); //$NON-NLS-1$
	}
	public String getDisplayName() {
		return getJson().getString("displayName"); //$NON-NLS-1$
	}
	public String getProviderId() {
		return getJson().getString("providerId"); //$NON-NLS-1$
	}
}
