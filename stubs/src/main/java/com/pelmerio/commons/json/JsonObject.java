// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object, parsed and printed through gson; whole numbers read as Long.
 */
public class JsonObject extends LinkedHashMap<String,Object> {

	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public static JsonObject of(Object... keyValues) {
		JsonObject o = new JsonObject();
		for(int i=0; i<keyValues.length; i+=2) {
			o.put((String)keyValues[i], keyValues[i+1]);
		}
		return o;
	}

	public static JsonObject asObject(Object o) {
		if(o instanceof JsonObject || o==null) {
			return (JsonObject)o;
		}
		JsonObject r = new JsonObject();
		r.putAll((Map<String,?>)o);
		return r;
	}

	public static Object fromJson(String text) throws JsonException {
		try {
			JsonReader reader = new JsonReader(new StringReader(text));
			JsonElement e = GSON.getAdapter(JsonElement.class).read(reader);
			if(reader.peek()!=JsonToken.END_DOCUMENT) {
				throw new IllegalStateException("Text after the JSON value");
			}
			return convert(e);
		} catch(Exception ex) {
			throw new JsonException(ex, "Invalid JSON: "+ex.getMessage());
		}
	}

	private static Object convert(JsonElement e) {
		if(e.isJsonObject()) {
			JsonObject o = new JsonObject();
			e.getAsJsonObject().entrySet().forEach(m -> o.put(m.getKey(), convert(m.getValue())));
			return o;
		}
		if(e.isJsonArray()) {
			JsonArray a = new JsonArray();
			e.getAsJsonArray().forEach(x -> a.add(convert(x)));
			return a;
		}
		if(e.isJsonNull()) {
			return null;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if(p.isNumber()) {
			BigDecimal d = p.getAsBigDecimal();
			return d.stripTrailingZeros().scale()<=0 ? (Object)d.longValue() : (Object)d.doubleValue();
		}
		return p.isBoolean() ? (Object)p.getAsBoolean() : p.getAsString();
	}

	public String getString(String key) {
		Object v = get(key);
		return v==null ? null : v.toString();
	}

	public String getAsString(String key) {
		return getString(key);
	}

	public long getLong(String key) {
		Object v = get(key);
		return v instanceof Number ? ((Number)v).longValue() : Long.parseLong(v.toString());
	}

	public JsonObject getObject(String key) {
		return (JsonObject)get(key);
	}

	public JsonArray getArray(String key) {
		return (JsonArray)get(key);
	}

	@Override
	public String toString() {
		return GSON.toJson(this);
	}
}
