// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.json.nav;

import com.pelmerio.commons.json.JsonException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Navigates parsed JSON; a missing path gives an empty value.
 */
public class JsonNav {

	public interface Handler {
		void handle(JsonNav nav) throws JsonException;
	}

	private final Object value;

	private JsonNav(Object value) {
		this.value = value;
	}

	public static JsonNav create(Object value) {
		return new JsonNav(value);
	}

	public JsonNav get(String... path) {
		Object v = value;
		for(String p : path) {
			v = v instanceof Map ? ((Map<?,?>)v).get(p) : null;
		}
		return new JsonNav(v);
	}

	public Object value() {
		return value;
	}

	public String stringValue() {
		return value==null ? "" : value.toString();
	}

	public long longValue() {
		return value instanceof Number ? ((Number)value).longValue() : value==null ? 0 : Long.parseLong(value.toString());
	}

	public boolean booleanValue() {
		return Boolean.parseBoolean(stringValue());
	}

	/**
	 * Nested arrays as one array of their items.
	 */
	public JsonNav flatten() {
		List<Object> items = new ArrayList<>();
		flatten(value, items);
		return new JsonNav(items);
	}

	private static void flatten(Object v, List<Object> items) {
		if(v instanceof List) {
			((List<?>)v).forEach(x -> flatten(x, items));
		} else if(v!=null) {
			items.add(v);
		}
	}

	public void forEach(Handler handler) throws JsonException {
		for(Object v : value instanceof List ? (List<?>)value : value==null ? List.of() : List.of(value)) {
			handler.handle(new JsonNav(v));
		}
	}
}
