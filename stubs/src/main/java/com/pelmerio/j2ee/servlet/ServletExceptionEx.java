// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.servlet;

import javax.servlet.ServletException;

public class ServletExceptionEx extends ServletException {

	public ServletExceptionEx(Throwable cause) {
		super(cause);
	}
}
