// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.credentials;

import com.pelmerio.commons.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Credentials as JSON by key, in memory.
 */
public class CredentialStore {

	private final Map<String,JsonObject> store = new ConcurrentHashMap<>();

	public JsonObject load(String key) {
		return store.get(key);
	}

	public void save(String key, JsonObject json) {
		store.put(key, json);
	}

	public void delete(String key) {
		store.remove(key);
	}
}
