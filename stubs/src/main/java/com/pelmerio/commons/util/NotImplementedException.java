// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.util;

public class NotImplementedException extends RuntimeException {

	public NotImplementedException(String message) {
		super(message);
	}
}
