package at.asit.certificatestatus.error;

import org.eclipse.core.runtime.Status;

/**
 * Status Object for error dialog.
 * 
 */
public class ErrorStatus extends Status {

	/**
	 * @param severity: the error severity
	 * @param message: the message
	 * @param exception: the exception
	 */
	public ErrorStatus(int severity, String message, Throwable exception) {
		// The plugin id and code are fixed, because only severity, message and exception are shown
		// in the dialog.
		super(severity, "dummy-ID", 0, message, exception);
	}

}
