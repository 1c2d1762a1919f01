// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.util;

public class StringArray {

	public static boolean isEmpty(String[] a) {
		return a==null || a.length==0;
	}
}
