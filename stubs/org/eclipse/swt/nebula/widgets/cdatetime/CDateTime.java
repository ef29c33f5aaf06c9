/* Stand-in for the Nebula CDateTime widget, written for this project from how its code calls it:
 * a date field and a time field (SWT DateTime) that start at now. Style and format are not used. */
package org.eclipse.swt.nebula.widgets.cdatetime;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

public class CDateTime extends Composite {

	private final DateTime date;
	private final DateTime time;

	public CDateTime(Composite parent, int style) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		date = new DateTime(this, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		time = new DateTime(this, SWT.TIME | SWT.BORDER);
	}

	public void setFormat(int format) {
	}

	/** @return the chosen date and time, never null */
	public Date getSelection() {
		// Nebula's CDateTime gives null while its field is empty; this one cannot.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), time.getSeconds());
		return cal.getTime();
	}
}
