// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.util;

import java.util.Objects;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s==null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean equals(String s1, String s2) {
		return Objects.equals(s1, s2);
	}

	/**
	 * Replaces {0}, {1}... with the parameters.
	 */
	public static String format(String s, Object... params) {
		if(s==null || params==null) {
			return s;
		}
		for(int i=0; i<params.length; i++) {
			s = s.replace("{"+i+"}", String.valueOf(params[i]));
		}
		return s;
	}
}
