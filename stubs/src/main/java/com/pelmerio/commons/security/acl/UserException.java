// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.util.StringUtil;

public class UserException extends Exception {

	public UserException(Throwable cause) {
		super(cause);
	}

	public UserException(Throwable cause, String message, Object... params) {
		super(StringUtil.format(message, params), cause);
	}
}
