/*
 * An event action that posts one message to a space. Chained setters collect the space id, title,
 * text, color and an optional actor; title and text are run through StringUtil.format with their
 * params when set. doExecute wraps a single generic annotation in an appMessage envelope and posts
 * it as JSON to v1/spaces/{spaceId}/messages, using a client authenticated with the application
 * token of the managed IbmWatsonWork bean.
 */
package com.pelmerio.ibm.watson.work.events;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.ibm.watson.work.IbmWatsonWork;
import com.pelmerio.platform.events.EventAction;

public class WatsonWorkNotificationAction extends EventAction {
	
	/**
	 * doExecute reads these fields directly; no getters exist.
	 */
	public static class Actor {
		private String name;
		private String url;
		
		public Actor name(String name) {
			this.name = name;
			return this;
		}
		public Actor url(String url) {
			this.url = url;
			return this;
		}
	}
	
	private String spaceId;
	private String title;
	private String text;
	private String color;
	private Actor actor;
	
	public WatsonWorkNotificationAction spaceId(String spaceId) {
		this.spaceId = spaceId;
		return this;
	}
	/**
	 * Formatting happens at set time, so the params are applied now, not at execution.
	 */
	public WatsonWorkNotificationAction title(String title, Object ...params) {
		this.title = StringUtil.format(title, params);
		return this;
	}
	public WatsonWorkNotificationAction text(String text, Object ...params) {
		this.text = StringUtil.format(text, params);
		return this;
	}
	public WatsonWorkNotificationAction color(String color) {
		this.color = color;
		return this;
	}
	public WatsonWorkNotificationAction actor(Actor actor) {
		this.actor = actor;
		return this;
	}

	@Override
	protected void doExecute() throws TaskException {
		// With no space id the action silently does nothing rather than failing.
		if(StringUtil.isEmpty(spaceId)) {
			return;
		}
		JsonObject annotation = JsonObject.of("type", "generic", "version", 1.0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Optional fields are only added when non-empty, so unset values are left out of the
		// request.
		if(StringUtil.isNotEmpty(title)) {
			annotation.put("title", title); //$NON-NLS-1$
		}
		if(StringUtil.isNotEmpty(text)) {
			annotation.put("text", text); //$NON-NLS-1$
		}
		if(StringUtil.isNotEmpty(color)) {
			annotation.put("color", color); //$NON-NLS-1$
		}
		if(actor!=null) {
			// The name is added even when null; the actor url goes on the annotation itself, not
			// inside the actor object.
			annotation.put("actor", JsonObject.of("name",actor.name)); //$NON-NLS-1$ //$NON-NLS-2$
			if(StringUtil.isNotEmpty(actor.url)) {
				annotation.put("url", actor.url); //$NON-NLS-1$
			}
		}
		JsonObject content = JsonObject.of(
				"type", "appMessage", //$NON-NLS-1$ //$NON-NLS-2$
				"version", 1.0, //$NON-NLS-1$
				"annotations", JsonArray.of(annotation)); //$NON-NLS-1$
		
		// Token fetch and post failures are both caught and rethrown as TaskException.
		try {
			HttpClient c = getWatsonWork().createApplicationHttpClient();
			c.postAsJson(new String[] {"v1","spaces",spaceId,"messages"},null, new HttpClient.HttpContentJson(content)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			
		} catch(Exception ex) {
			throw new TaskException(ex);
		}
		
	}
	
	protected IbmWatsonWork getWatsonWork() {
		// The bean is looked up on every execution and cast without a null check.
		return (IbmWatsonWork)Platform.getManagedBean(IbmWatsonWork.BEAN_TYPE);
	}

}
