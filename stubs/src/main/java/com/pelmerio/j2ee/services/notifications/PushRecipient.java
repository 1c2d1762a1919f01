// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.j2ee.services.notifications;

/**
 * Who gets a notification: a target type with its ids, and the device platforms.
 */
public class PushRecipient {

	public enum TYPE {
		ALL, USERID, DEVICEID, TAGS, PLATFORMS
	}

	private TYPE type;
	private String[] ids;
	private boolean ios;
	private boolean android;
	private boolean web;

	public PushRecipient(TYPE type, String[] ids, boolean ios, boolean android, boolean web) {
		this.type = type;
		this.ids = ids;
		this.ios = ios;
		this.android = android;
		this.web = web;
	}

	public TYPE getType() {
		return type;
	}

	public String[] getIds() {
		return ids;
	}

	public boolean isIos() {
		return ios;
	}

	public boolean isAndroid() {
		return android;
	}

	public boolean isWeb() {
		return web;
	}
}
