// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.cache;

public class CacheException extends Exception {

	public CacheException(Throwable cause) {
		super(cause);
	}
}
