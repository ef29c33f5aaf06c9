/*
 * Lets the user choose how many search results are validated automatically, from the fixed choices
 * 0, 3, 10 or 20, and writes that choice to the configuration. open builds the shell through
 * createContents and then runs the display's event loop until the shell is disposed, so it blocks
 * the caller. The combo starts on the stored limit. The save button passes the selected number to
 * savePreferences, which stores it, writes the file and closes the shell. Cancel closes the shell
 * without storing anything.
 */
package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.configuration.ConfigurationFile;
import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.util.Utils;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to manage preferences.
 * 
 */
public class PreferencesDialog extends Dialog {

	/**
	 * the result.
	 */
	protected Object result;
	/**
	 * A shell.
	 */
	protected Shell shlPreferences;
	/**
	 * Possible amounts of search results chooser.
	 */
	private String[] items = new String[] { "0", "3", "10", "20" };
	/**
	 * The configuration file. 
	 */
	private ConfigurationFile config = null;

	/**
	 * Create the dialog.
	 * 
	 * @param parent: the parent.
	 * @param style: the style.
	 * @param configuration: the configuration file.
	 */
	public PreferencesDialog(Shell parent, int style, ConfigurationFile configuration) {
		super(parent, style);
		setText(Utils.getMessage("PreferencesDialog.title"));
		this.config = configuration;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		shlPreferences.open();
		shlPreferences.layout();
		// Blocks the caller by processing events of the parent's display until the shell is
		// disposed, which happens when save or cancel closes it or the user closes the window.
		Display display = getParent().getDisplay();
		while (!shlPreferences.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlPreferences = new Shell(getParent(), getStyle());
		shlPreferences.setSize(365, 188);
		shlPreferences.setText(Utils.getMessage("PreferencesDialog.title"));
		shlPreferences.setLayout(new FillLayout(SWT.HORIZONTAL));

		Composite composite = new Composite(shlPreferences, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));

		Group grpAutomaticValidation = new Group(composite, SWT.BORDER);
		grpAutomaticValidation.setText(Utils.getMessage("PreferencesDialog.automaticValidation.title"));

		Label lblAutomaticValidationOf = new Label(grpAutomaticValidation,
				SWT.NONE);
		lblAutomaticValidationOf.setBounds(10, 36, 331, 15);
		lblAutomaticValidationOf.setText(Utils.getMessage("PreferencesDialog.automaticValidation.explanation.part1"));

		// The combo is read-only, so the user can pick only one of the four entries in items and
		// cannot type a value.
		final Combo combo = new Combo(grpAutomaticValidation, SWT.READ_ONLY);
		combo.setBounds(10, 56, 66, 23);
		combo.setItems(items);
		// The stored limit is a string matched against items; for example, a stored "10" selects
		// index 2. With no stored value, the first entry, "0", is selected.
		if (config.getPropertyFromConfig(ConfigurationFile.AUTOMATIC_VALIDATION_LIMIT) != null) {
			combo.select(Arrays.asList(items).indexOf(
					config.getPropertyFromConfig(ConfigurationFile.AUTOMATIC_VALIDATION_LIMIT)));
		} else {
			combo.select(0);
		}

		Label lblSearchResults = new Label(grpAutomaticValidation, SWT.NONE);
		lblSearchResults.setBounds(84, 59, 169, 15);
		lblSearchResults.setText(Utils.getMessage("PreferencesDialog.automaticValidation.explanation.part2"));

		Button btnSave = new Button(grpAutomaticValidation, SWT.NONE);
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selected entry is parsed back to a number; for example, index 3 gives "20"
				// and so 20.
				savePreferences(Integer.valueOf(items[combo.getSelectionIndex()]));
			}
		});
		btnSave.setBounds(142, 103, 93, 25);
		btnSave.setText(Utils.getMessage("PreferencesDialog.automaticValidation.save"));

		Button btnCancel = new Button(grpAutomaticValidation, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancel();
			}
		});
		btnCancel.setBounds(241, 103, 93, 25);
		btnCancel.setText(Utils.getMessage("PreferencesDialog.automaticValidation.cancel"));
	}

	/**
	 * Cancel the dialog.
	 */
	protected void cancel() {
		// Closes the dialog without touching the configuration, which also ends the event loop in
		// open.
		shlPreferences.close();
	}

	/**
	 * Close the dialog and save the preferences.
	 * 
	 * @param limit the number of search results to validate automatically.
	 */
	protected void savePreferences(int limit) {
		if (Launcher.debug)
			System.out
					.println("Enable automatic validation for the first \""
							+ limit + "\" search results.");
		// Integer.toString produces the same text as the chosen item, so the next open finds it
		// again in items. The value is stored first, then the whole configuration is written to
		// its file, and only after that is the shell closed.
		config.savePropertyToConfig(
				ConfigurationFile.AUTOMATIC_VALIDATION_LIMIT, Integer.toString(limit));
		config.saveConfig2File();
		shlPreferences.close();
	}
}
