// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.util.io.content;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/**
 * A map encoded as an application/x-www-form-urlencoded body.
 */
public class FormUrlEncodedContent {

	private final Map<String,?> values;

	public FormUrlEncodedContent(Map<String,?> values) {
		this.values = values;
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

	@Override
	public String toString() {
		StringJoiner form = new StringJoiner("&");
		values.forEach((k, v) -> form.add(URLEncoder.encode(k, StandardCharsets.UTF_8)+"="+URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8)));
		return form.toString();
	}
}
