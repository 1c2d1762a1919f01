// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.platform.events;

import com.pelmerio.commons.tasks.TaskException;

public abstract class EventAction {

	public void execute() throws TaskException {
		doExecute();
	}

	protected abstract void doExecute() throws TaskException;
}
