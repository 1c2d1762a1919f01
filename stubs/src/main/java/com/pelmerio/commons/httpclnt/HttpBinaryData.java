// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.httpclnt;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The bytes of an HTTP answer with its content type and headers.
 */
public class HttpBinaryData {

	private final byte[] data;
	private final String contentType;
	private final Map<String,List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public HttpBinaryData(byte[] data, String contentType, Map<String,List<String>> headers) {
		this.data = data;
		this.contentType = contentType;
		headers.forEach((k, v) -> {
			if(k!=null) {
				this.headers.put(k, v);
			}
		});
	}

	public byte[] getData() {
		return data;
	}

	public String getContentType() {
		return contentType;
	}

	public HttpBinaryData removeProxyHeaders() {
		headers.keySet().removeIf(k -> k.equalsIgnoreCase("Via") || k.regionMatches(true, 0, "Proxy-", 0, 6) || k.regionMatches(true, 0, "X-Forwarded-", 0, 12));
		return this;
	}
}
