// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.services.notifications;

public interface PushNotificationService {

	/**
	 * Sends the notification and returns the push service's message id.
	 */
	String send(PushRecipient recipient, PushNotification notification) throws PushNotificationException;
}
