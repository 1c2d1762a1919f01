// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.util;

public class InstanciationExceptionEx extends InstantiationException {

	public InstanciationExceptionEx(Throwable cause) {
		super(cause.getMessage());
		initCause(cause);
	}
}
