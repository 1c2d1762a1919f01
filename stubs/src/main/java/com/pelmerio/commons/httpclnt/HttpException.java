// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.json.JsonException;

/**
 * An HTTP status outside 2xx.
 */
public class HttpException extends JsonException {

	private final int code;

	public HttpException(int code, String message) {
		super(null, message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
