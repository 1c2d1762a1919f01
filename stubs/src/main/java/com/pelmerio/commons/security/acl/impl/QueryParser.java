// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.UserException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads attr=value terms joined by &.
 */
public class QueryParser {

	public static class Node {
		private final Map<String,String> terms = new LinkedHashMap<>();
		public Map<String,String> getTerms() {
			return terms;
		}
	}

	public static Node parse(String query) throws UserException {
		Node n = new Node();
		for(String term : query.split("&")) {
			int pos = term.indexOf('=');
			if(pos<=0) {
				throw new UserException(null, "Malformed query term {0}", term);
			}
			n.terms.put(term.substring(0, pos).trim(), term.substring(pos+1).trim());
		}
		return n;
	}
}
