// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.util;

public class PathUtil {

	public static String concat(String path1, String path2) {
		if(path1.endsWith("/")) {
			path1 = path1.substring(0, path1.length()-1);
		}
		return path2.startsWith("/") ? path1+path2 : path1+"/"+path2;
	}
}
