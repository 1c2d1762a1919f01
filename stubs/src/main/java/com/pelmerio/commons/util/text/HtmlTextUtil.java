// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.util.text;

import org.jsoup.Jsoup;

public class HtmlTextUtil {

	public static String fromHTML(String html) {
		return Jsoup.parse(html).text();
	}
}
