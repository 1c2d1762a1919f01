// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.services.notifications;

public class PushNotificationException extends Exception {

	public PushNotificationException(Throwable cause) {
		super(cause);
	}

	public PushNotificationException(Throwable cause, String message) {
		super(message, cause);
	}
}
