// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.services.notifications;

public class PushNotification {

	private String message;
	private String messageUrl;
	private Object payload;

	public PushNotification(String message, String messageUrl, Object payload) {
		this.message = message;
		this.messageUrl = messageUrl;
		this.payload = payload;
	}

	public String getMessage() {
		return message;
	}

	public String getMessageUrl() {
		return messageUrl;
	}

	public Object getPayload() {
		return payload;
	}
}
