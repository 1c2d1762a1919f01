// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.tasks;

public class TaskException extends Exception {

	public TaskException(Throwable cause) {
		super(cause);
	}
}
