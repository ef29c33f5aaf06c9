/*
 * Runs an LDAP certificate search as a JFace progress operation: run fetches certificates through
 * the application's validator for the query given to the constructor, and getResult returns them
 * afterwards. A network failure is shown in an error dialog and leaves the result null.
 */
package at.asit.certificatestatus.ldap;

import at.asit.certificatestatus.error.ErrorStatus;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.gui.CertificateStatusApplication;
import at.asit.certificatestatus.util.Utils;

import iaik.x509.X509Certificate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class LDAPIRunable implements IRunnableWithProgress {

	private List<X509Certificate> result;
	private LDAPQuery filter;

	public LDAPIRunable(LDAPQuery filter) {
		this.filter = filter;
		this.result = null;
	}
	
	public List<X509Certificate> getResult() {
		return this.result;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
			
		try {
			monitor.beginTask(Utils.getMessage("GUI.Window.Label.ProgressText"), IProgressMonitor.UNKNOWN);

			result = CertificateStatusApplication.zsvalidator
					.getLDAPResults(filter);

			
		} catch (NETException e) {
			result = null;
			
			String title = Utils.getMessage("GUI.Window.Error.Title");

			IStatus status = new ErrorStatus(
					IStatus.ERROR,
					e.getMessage(), e);

			ErrorDialog.openError(null, title, Utils
					.getMessage("GUI.Window.Error.LDAPRequest"), status);
		}

		monitor.done();
		// Cancellation is checked only after the search has returned; a cancelled run discards any
		// results and throws, so getResult then returns null.
		if (monitor.isCanceled()) {
			result = null;
			throw new InterruptedException(
					"The LDAP search operation was cancelled");
		}
	}
}
