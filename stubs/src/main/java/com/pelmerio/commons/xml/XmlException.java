// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.xml;

public class XmlException extends Exception {

	public XmlException(Throwable cause) {
		super(cause);
	}
}
