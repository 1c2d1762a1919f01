// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.runtime.util;

import javax.servlet.http.HttpServletRequest;

public class HttpUtil {

	/**
	 * Scheme, host, port and context path of the request.
	 */
	public static String getContextUrl(HttpServletRequest request) {
		return request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+request.getContextPath();
	}
}
