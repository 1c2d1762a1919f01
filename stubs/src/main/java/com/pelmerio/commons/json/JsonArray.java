// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.json;

import java.util.ArrayList;
import java.util.Arrays;

public class JsonArray extends ArrayList<Object> {

	public static JsonArray of(Object... items) {
		JsonArray a = new JsonArray();
		a.addAll(Arrays.asList(items));
		return a;
	}
}
