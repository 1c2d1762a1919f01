// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.json;

public class JsonException extends Exception {

	public JsonException(Throwable cause, String message) {
		super(message, cause);
	}
}
