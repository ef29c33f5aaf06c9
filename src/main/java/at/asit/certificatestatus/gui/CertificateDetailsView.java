/*
 * Shows one X.509 certificate in an SWT composite: a key/value details table with a wrapped text
 * pane for the selected value, a coloured line for validity at validationTime, a save button, and
 * side-by-side CRL, OCSP and TSL result panels. The constructor builds the widgets top-down, then
 * either renders the results cached for this certificate or starts a validation with both URLs
 * empty. updateValidationStatus runs the validation in a ProgressMonitorDialog worker thread. It
 * polls the futures and hands the collected results back to the UI thread, where
 * updateGUIValidationResult sends each result to its panel. Failures go through
 * handleValidateException, which uses whichever URL argument is non-empty to pick the panel that
 * shows the error.
 */
package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.ErrorStatus;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.error.ZSUnsupportedCrititcalExtensionException;
import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.ValidateResult;
import at.asit.certificatestatus.validator.ZSValidator;
import at.asit.certificatestatus.validator.crl.AdditionalCertStatusInfoCRL;
import at.asit.certificatestatus.validator.crl.CRLService;
import at.asit.certificatestatus.validator.ocsp.AdditionalCertStatusInfoOCSP;
import at.asit.certificatestatus.validator.ocsp.OCSPService;
import at.asit.certificatestatus.validator.tsl.AdditionalCertStatusInfoTSL;
import at.asit.certificatestatus.validator.tsl.TSLValidator;
import at.asit.certificatestatus.validator.tsl.model.TSLCertificateModel;
import at.asit.certificatestatus.validator.tsl.model.TSLNode;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Composite holding every widget for one certificate. Callers read the display title through
 * getSubjectName once it is built.
 */
public class CertificateDetailsView extends Composite {

	private final TreeViewer tvTSL;
	private final Button btnValidateOCSP;
	private final Text textUrlCRL;
	private final Text textUrlOCSP;
	private final Table tableOCSPResult;
	private final Text textOCSPStatusMessage;
	private final Text textCRLStatusMessage;
	private final Text textTSLStatusMessage;
	/**
	 * Starts disabled, and the reset code disables it again. It is enabled only after a CRL result
	 * that carries a CRL path, so saveCRL can only run after a CRL validation in this view.
	 */
	private final Button btnSaveRevocationList;
	private final Table tableCRLResult;
	private final Button btnValidateCRL;
	/**
	 * The composite passed in. Its shell is the owner of every dialog, file chooser and message
	 * box this view opens.
	 */
	private final Composite parent;
	/**
	 * Date used for the time-validity line, for GUIUtils.validateCertificate and for the details
	 * dialogs opened from the TSL tree.
	 */
	private final Date validationTime;
	private final X509Certificate x509Certificate;
	/**
	 * Handed unchanged to GUIUtils.validateCertificate on every validation run.
	 */
	private final ZSValidator zsvalidator;
	/**
	 * Built once in the constructor from the subject DN and returned by getSubjectName.
	 */
	private final String subjectName;

	/**
	 * The fields must be assigned before any widget code that uses them. The validate-button
	 * listeners are attached only after the initial widget state is set. The last step either
	 * renders cachedValidateResults for this certificate or starts a fresh validation. A null map
	 * or a missing entry both fall through to validation.
	 */
	public CertificateDetailsView(Composite parentComposite, X509Certificate cert, Date validationDate, ZSValidator zsvalidator, final Map<X509Certificate, Collection<ValidateResult>> cachedValidateResults) {
		super(parentComposite, SWT.NONE);
		parent = parentComposite;
		x509Certificate = cert;
		validationTime = validationDate;
		this.zsvalidator = zsvalidator;
		// One column. The details group grabs all spare vertical space, while the validation group
		// below keeps a fixed height hint and does not grab extra space.
		setLayout(new GridLayout(1, false));

		Group grpCertificatedetails = new Group(this, SWT.NONE);
		grpCertificatedetails.setText(Utils.getMessage("StartShell.grpCertificatedetails.text")); //$NON-NLS-1$
		// A horizontal FillLayout splits the details group into two equal halves: the key/value
		// table on the left and the wrapped value text on the right.
		grpCertificatedetails.setLayout(new FillLayout(SWT.HORIZONTAL));
		grpCertificatedetails.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite compositeCertificateDetails = new Composite(grpCertificatedetails, SWT.NONE);
		compositeCertificateDetails.setLayout(new FillLayout(SWT.HORIZONTAL));

		ScrolledComposite scrolledCompositeCertificateDetails = new ScrolledComposite(compositeCertificateDetails, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledCompositeCertificateDetails.setExpandHorizontal(true);
		scrolledCompositeCertificateDetails.setExpandVertical(true);

		final Table tableDetails = new Table(scrolledCompositeCertificateDetails, SWT.FULL_SELECTION | SWT.BORDER);
		tableDetails.setHeaderVisible(true);
		tableDetails.setLinesVisible(true);

		TableColumn tblclmnKey = new TableColumn(tableDetails, SWT.NONE);
		tblclmnKey.setWidth(150);
		tblclmnKey.setText(Utils.getMessage("StartShell.tblclmnKey.text")); //$NON-NLS-1$

		TableColumn tblclmnValue = new TableColumn(tableDetails, SWT.NONE);
		tblclmnValue.setWidth(150);
		tblclmnValue.setText(Utils.getMessage("StartShell.tblclmnValue.text")); //$NON-NLS-1$
		scrolledCompositeCertificateDetails.setContent(tableDetails);
		scrolledCompositeCertificateDetails.setMinSize(tableDetails.computeSize(SWT.DEFAULT, SWT.DEFAULT));


		Composite compositeCertificateDetailsText = new Composite(grpCertificatedetails, SWT.NONE);
		compositeCertificateDetailsText.setLayout(new FillLayout(SWT.HORIZONTAL));

		ScrolledComposite scrolledCompositeCertificateDetailsValue = new ScrolledComposite(compositeCertificateDetailsText, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledCompositeCertificateDetailsValue.setExpandHorizontal(true);
		scrolledCompositeCertificateDetailsValue.setExpandVertical(true);


		// Long values that do not fit in the table column can be read here wrapped. The selection
		// listener below copies them in.
		final Text textDetailsValue = new Text(scrolledCompositeCertificateDetailsValue, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
		textDetailsValue.setText(Utils.getMessage("StartShell.text.text")); //$NON-NLS-1$
		scrolledCompositeCertificateDetailsValue.setContent(textDetailsValue);
		scrolledCompositeCertificateDetailsValue.setMinSize(textDetailsValue.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// Giving the read-only text its parent's background makes it look like a label rather than
		// an input field. The same is done for each status text below.
		textDetailsValue.setBackground(textDetailsValue.getParent().getBackground());

		// The table has no SWT.MULTI style, so a selection holds a single row. Index 0 is that
		// row, and column 1 is its value text.
		tableDetails.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Table t = (Table) e.getSource();
				TableItem[] tableitem = t.getSelection();
				String value = tableitem[0].getText(1);
				textDetailsValue.setText(value);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Group grpValidationResults = new Group(this, SWT.NONE);
		grpValidationResults.setText(Utils.getMessage("StartShell.group.text")); //$NON-NLS-1$

		GridLayout gridLayoutGrpValidationResults = new GridLayout();
		gridLayoutGrpValidationResults.numColumns = 1;
		gridLayoutGrpValidationResults.makeColumnsEqualWidth = true;

		grpValidationResults.setLayout(gridLayoutGrpValidationResults);
		GridData gd_grpValidationResults = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// Fixes the validation area at 310 pixels tall. Because grabExcessVerticalSpace is false,
		// resizing the window only changes the details group.
		gd_grpValidationResults.heightHint = 310;
		grpValidationResults.setLayoutData(gd_grpValidationResults);

		Composite cmp = new Composite(grpValidationResults, SWT.NONE);
		cmp.setLayout(new GridLayout(2, false));
		cmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Left empty here. The switch on checkTimeValidity further down fills it and sets its
		// colour.
		final Text txtValidationstatus = new Text(cmp, SWT.READ_ONLY);
		txtValidationstatus.setText(""); //$NON-NLS-1$
		txtValidationstatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtValidationstatus.setBackground(txtValidationstatus.getParent().getBackground());

		Button btnSave = new Button(cmp, SWT.NONE);
		btnSave.setText(Utils.getMessage("StartShell.mntmSaveCertificate.text")); //$NON-NLS-1$
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes the owning shell and the certificate of this view to the shared save
				// routine.
				GUIUtils.saveCertificate(parent.getShell(), x509Certificate);
			}
		});

		// Composite for both certificates revocation results
		Composite compositeBothResults = new Composite(grpValidationResults, SWT.NONE);
		// The CRL, OCSP and TSL groups are added in that order and get equal widths from this
		// FillLayout.
		compositeBothResults.setLayout(new FillLayout(SWT.HORIZONTAL));
		compositeBothResults.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));


		Group grpCrl = new Group(compositeBothResults, SWT.NONE);
		grpCrl.setText(Utils.getMessage("StartShell.grpCrl.text")); //$NON-NLS-1$
		grpCrl.setLayout(new GridLayout(1, false));

		Composite cmpTmp = new Composite(grpCrl, SWT.NONE);
		cmpTmp.setLayout(new GridLayout(2, false));
		cmpTmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblUrlCRL = new Label(cmpTmp, SWT.NONE);
		lblUrlCRL.setText(Utils.getMessage("StartShell.lblUrl.text")); //$NON-NLS-1$

		// Starts empty. updateGUIValidationResult writes the URI that was actually used into it,
		// and the user may edit it before pressing validate again.
		textUrlCRL = new Text(cmpTmp, SWT.BORDER);
		textUrlCRL.setText(""); //$NON-NLS-1$
		textUrlCRL.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		cmpTmp = new Composite(grpCrl, SWT.NONE);
		cmpTmp.setLayout(new GridLayout(2, false));
		cmpTmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		textCRLStatusMessage = new Text(cmpTmp, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		textCRLStatusMessage.setText(""); //$NON-NLS-1$
		textCRLStatusMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textCRLStatusMessage.setBackground(textCRLStatusMessage.getParent().getBackground());

		btnValidateCRL = new Button(cmpTmp, SWT.NONE);
		// Disabled until the URL field holds non-blank text. The modify listener below keeps this
		// in sync, and setText from the reset and update code also fires it.
		btnValidateCRL.setEnabled(false);
		btnValidateCRL.setText(Utils.getMessage("StartShell.btnValidate.text")); //$NON-NLS-1$

		textUrlCRL.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event){
				// Trimming means a URL field holding only spaces leaves the button disabled: "  "
				// trims to length 0, so setEnabled(false).
				btnValidateCRL.setEnabled((textUrlCRL.getText().trim().length()>0));
			}
		});

		// Kept disabled while empty. updateGUIValidationResult enables it after adding rows, and
		// resetCRLValidationResults disables it again.
		tableCRLResult = new Table(grpCrl, SWT.FULL_SELECTION | SWT.BORDER);
		tableCRLResult.setEnabled(false);
		tableCRLResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tableCRLResult.setHeaderVisible(true);
		tableCRLResult.setLinesVisible(true);

		TableColumn tableCRLResultclmnKey = new TableColumn(tableCRLResult, SWT.NONE);
		tableCRLResultclmnKey.setText(Utils.getMessage("StartShell.tblclmnKey.text")); //$NON-NLS-1$

		TableColumn tableCRLResultclmnValue = new TableColumn(tableCRLResult, SWT.NONE);
		tableCRLResultclmnValue.setText(Utils.getMessage("StartShell.tblclmnValue.text")); //$NON-NLS-1$

		btnSaveRevocationList = new Button(grpCrl, SWT.NONE);
		btnSaveRevocationList.setEnabled(false);
		btnSaveRevocationList.setText(Utils.getMessage("StartShell.btnSaveRevocationList.text")); //$NON-NLS-1$
		btnSaveRevocationList.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent event){
				// Copies the last stored CRL to a file the user picks.
				saveCRL();
			}
		});

		Group grpOcsp = new Group(compositeBothResults, SWT.NONE);
		grpOcsp.setText(Utils.getMessage("StartShell.grpOcsp.text")); //$NON-NLS-1$
		grpOcsp.setLayout(new GridLayout(1, false));

		cmpTmp = new Composite(grpOcsp, SWT.NONE);
		cmpTmp.setLayout(new GridLayout(2, false));
		cmpTmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblUrlOCSP = new Label(cmpTmp, SWT.NONE);
		lblUrlOCSP.setText(Utils.getMessage("StartShell.lblUrl_1.text")); //$NON-NLS-1$

		// Filled with the OCSP URI used by the last result. Editing it enables the OCSP validate
		// button through the listener below.
		textUrlOCSP = new Text(cmpTmp, SWT.BORDER);
		textUrlOCSP.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		cmpTmp = new Composite(grpOcsp, SWT.NONE);
		cmpTmp.setLayout(new GridLayout(2, false));
		cmpTmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		textOCSPStatusMessage = new Text(cmpTmp, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		textOCSPStatusMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textOCSPStatusMessage.setBackground(textOCSPStatusMessage.getParent().getBackground());

		btnValidateOCSP = new Button(cmpTmp, SWT.NONE);
		btnValidateOCSP.setEnabled(false);
		btnValidateOCSP.setText(Utils.getMessage("StartShell.btnValidate_1.text")); //$NON-NLS-1$

		textUrlOCSP.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event){
				// Same rule as for the CRL field: only a URL that is non-blank after trimming
				// enables the OCSP validate button.
				btnValidateOCSP.setEnabled((textUrlOCSP.getText().trim().length()>0));
			}
		});

		// The OCSP result table follows the same enable and reset cycle as the CRL table, through
		// resetOCSPValidationResults.
		tableOCSPResult = new Table(grpOcsp, SWT.FULL_SELECTION | SWT.BORDER);
		tableOCSPResult.setEnabled(false);
		tableOCSPResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tableOCSPResult.setHeaderVisible(true);
		tableOCSPResult.setLinesVisible(true);

		TableColumn tableOCSPResultclmnKey = new TableColumn(tableOCSPResult, SWT.NONE);
		tableOCSPResultclmnKey.setText(Utils.getMessage("StartShell.tblclmnKey.text")); //$NON-NLS-1$

		TableColumn tableOCSPResultclmnValue = new TableColumn(tableOCSPResult, SWT.NONE);
		tableOCSPResultclmnValue.setText(Utils.getMessage("StartShell.tblclmnValue.text")); //$NON-NLS-1$

		Group grpTSL = new Group(compositeBothResults, SWT.NONE);
		grpTSL.setText("TSL"); //$NON-NLS-1$
		grpTSL.setLayout(new GridLayout(1, false));


		textTSLStatusMessage = new Text(grpTSL, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		textTSLStatusMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textTSLStatusMessage.setBackground(textTSLStatusMessage.getParent().getBackground());


		// Displays the chain from a TSL result. TSLContentProvider and TSLLabelProvider decide how
		// its nodes are expanded and labelled.
		tvTSL = new TreeViewer(grpTSL);
		tvTSL.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		tvTSL.setContentProvider(new TSLContentProvider());
		tvTSL.setLabelProvider(new TSLLabelProvider());

		// The cast relies on the IAIK certificate returning an IAIK Name as its subject DN.
		// Without a title attribute the name is the CN RDN, a space and Utils.getCaString. With a
		// title it is the title value, a space, the CN RDN, a space and the CA string.
		Name name = (Name) x509Certificate.getSubjectDN();
		String sname = "";
		if (name.getRDNValue(ObjectID.title) == null)
			sname += name.getRDN(ObjectID.commonName) + " " + Utils.getCaString(x509Certificate); //$NON-NLS-1$
		else
			sname += name.getRDNValue(ObjectID.title) + " " + name.getRDN(ObjectID.commonName) + " " + Utils.getCaString(x509Certificate) ; //$NON-NLS-1$
		subjectName = sname;

		// Rows come back as String arrays that updateDetailsTable writes into the key and value
		// columns.
		List<String[]> listDetails = GUIUtils.extractCertificateDetails(x509Certificate, parent.getShell());

		GUIUtils.updateDetailsTable(listDetails, tableDetails);

		// Packing must follow updateDetailsTable so the value column is sized to the widest value
		// actually present.
		tblclmnValue.pack();

		String text = ""; //$NON-NLS-1$
		// Codes returned by checkTimeValidity: VALID, EXPIRED or NOT_YET_VALID at
		// validationTime. Any other code leaves the status text empty.
		switch (GUIUtils.checkTimeValidity(x509Certificate,validationTime)) {
		// The expired and not-yet-valid cases show red, and valid shows green. Each message gets
		// validationTime, formatted by Utils.getFormattedDate, as its only argument.
		case GUIUtils.EXPIRED:
			text =  Utils.getMessage("StartShell.txtValidationstatus.expired", new String[]{Utils.getFormattedDate(validationTime)}); //$NON-NLS-1$
			txtValidationstatus.setForeground(GUIUtils.RED);
			break;
		case GUIUtils.VALID:
			text =  Utils.getMessage("StartShell.txtValidationstatus.valid", new String[]{Utils.getFormattedDate(validationTime)}); //$NON-NLS-1$
			txtValidationstatus.setForeground(GUIUtils.GREEN);
			break;
		case GUIUtils.NOT_YET_VALID:
			text =  Utils.getMessage("StartShell.txtValidationstatus.notYetValid", new String[]{Utils.getFormattedDate(validationTime)}); //$NON-NLS-1$
			txtValidationstatus.setForeground(GUIUtils.RED);
			break;
		}

		txtValidationstatus.setText(text);

		// Revalidates with only the text from the OCSP field and an empty CRL URL. The empty CRL
		// argument also makes handleValidateException report a network error in the OCSP panel.
		btnValidateOCSP.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				updateValidationStatus("", textUrlOCSP.getText()); //$NON-NLS-1$
			}
		});

		// Mirror of the OCSP button: only the CRL URL is passed, so network errors from this run
		// are reported in the CRL panel.
		btnValidateCRL.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				updateValidationStatus(textUrlCRL.getText(), ""); //$NON-NLS-1$
			}
		});

		// The map is keyed by certificate. A hit renders the stored results without a new
		// validation, and anything else runs the full validation with no URLs given.
		if (cachedValidateResults != null && cachedValidateResults.get(x509Certificate) != null)
			updateGUIValidationResult(cachedValidateResults.get(x509Certificate));
		else
			updateValidationStatus("", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// Runs last so the hint replaces the placeholder text set when the value pane was created.
		textDetailsValue.setFocus();
		textDetailsValue.setText(Utils.getMessage("Messages.Hints.Certitifates.Table")); //$NON-NLS-1$
	}

	/**
	 * Asks for a target file and confirms before overwriting an existing one. It then copies the
	 * CRL stored under Launcher.TEMP_DIR to that file. A cancelled dialog returns null and nothing
	 * happens.
	 */
	private void saveCRL(){
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
		String[] names = {Utils.getMessage("StartShell.FileDialog.Name.CRL"), Utils.getMessage("StartShell.FileDialog.Name.All")}; //$NON-NLS-1$ //$NON-NLS-2$
		String[] extensions = {Utils.getMessage("StartShell.FileDialog.Extension.CRL"), Utils.getMessage("StartShell.FileDialog.Extension.All")}; //$NON-NLS-1$ //$NON-NLS-2$
		dialog.setFilterNames(names);
		dialog.setFilterExtensions(extensions);
		// Suggested file name only. The user may choose any name, and the filter lists include an
		// all-files entry.
		dialog.setFileName("revocation_list.crl"); //$NON-NLS-1$

		String fileName = dialog.open();
		if (fileName != null) {
			try {
				boolean save = false;
				File file = new File(fileName);
				// An existing target is overwritten only after the user answers YES. Any other
				// answer from the box leaves save false and the file untouched.
				if(file.exists()){
					MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					messageBox.setMessage(Utils.getMessage("Messages.Hints.Certitifates.OverwriteFile")); //$NON-NLS-1$
					messageBox.setText(Utils.getMessage("Messages.Hints.Hint")); //$NON-NLS-1$
					int response = messageBox.open();
					if (response==SWT.YES){
						save = true;
					} else {
						save = false;
					}
				} else {
					save = true;
				}
				if (save){
					if(Launcher.debug){
						System.out.println("Store the crl."); //$NON-NLS-1$
					}
					// The source is always the fixed file lastcrl.crl in the temp directory, not
					// the CRL path held in the validation result.
					File fileSource = new File(Launcher.TEMP_DIR + "lastcrl.crl"); //$NON-NLS-1$
					Utils.copyFile(fileSource, file);

				}
			} catch (FileNotFoundException e) {
				final String title = Utils.getMessage("GUI.Window.Error.Title"); //$NON-NLS-1$
				ErrorStatus status = new ErrorStatus(IStatus.ERROR,
						Utils.getMessage("GUI.Window.Error.CertSaveFileNotFound"), e); //$NON-NLS-1$
				ErrorDialog.openError(null, title, e.getMessage(), status);
			} catch (IOException e) {
				final String title = Utils.getMessage("GUI.Window.Error.Title"); //$NON-NLS-1$
				ErrorStatus status = new ErrorStatus(IStatus.ERROR,
						Utils.getMessage("GUI.Window.Error.CertSaveException"), e); //$NON-NLS-1$
				ErrorDialog.openError(null, title, e.getMessage(), status);
			}
		}
	}

	/**
	 * Runs on the UI thread, either from the constructor with cached results or through asyncExec
	 * after a validation. Each result is matched by its service class: CRLService, OCSPService or
	 * TSLValidator. Results from any other service are skipped. A null or empty collection changes
	 * nothing, so the panels keep their previous content.
	 */
	private void updateGUIValidationResult(final Collection<ValidateResult> validateResults) {
		if (validateResults == null || validateResults.size() < 1)
			return;
		for (ValidateResult valResult: validateResults) {
			if (valResult.getValidateService() instanceof CRLService){
				if (Launcher.debug) {
					System.out.println("CRL results:"); //$NON-NLS-1$
					System.out.println("Result string: " + valResult.getResultString()); //$NON-NLS-1$
					System.out.println("Revocation date:" + valResult.getRevocationDate()); //$NON-NLS-1$
					System.out.println("Status: " + valResult.getIndicator()); //$NON-NLS-1$
					System.out.println("nextUpdate: " + ((AdditionalCertStatusInfoCRL)valResult.getAdditionalCertStatusInfo()).getNextUpdate()); //$NON-NLS-1$
					System.out.println("path to crl: " + ((AdditionalCertStatusInfoCRL)valResult.getAdditionalCertStatusInfo()).getCRL()); //$NON-NLS-1$
					System.out.println("crl downloaded from: " + ((AdditionalCertStatusInfoCRL)valResult.getAdditionalCertStatusInfo()).getUsedUri()); //$NON-NLS-1$
				}
				// Must come before the rows below. Rows are appended with new TableItem, so
				// without the reset a second validation would stack a second set of rows under the
				// first.
				resetCRLValidationResults(textCRLStatusMessage, textUrlCRL, btnSaveRevocationList, tableCRLResult);
				textCRLStatusMessage.setText(Utils.getMessage("StartShell.grpCrl.statusMessage.success")); //$NON-NLS-1$
				// Each result supplies its own colour. The text may still be replaced below while
				// keeping this colour.
				textCRLStatusMessage.setForeground(valResult.getAssociatedColor());
				// For OK and OK_BUT_INVALID_NOW the generic success text stays; every other indicator
				// replaces it with its status message.
				if(valResult.getIndicator() == ValidateResult.OK || valResult.getIndicator() == ValidateResult.OK_BUT_INVALID_NOW) {
					// do nothing, string already set
				} else {
					textCRLStatusMessage.setText(GUIUtils.getCertificateStatusMessage(valResult.getIndicator()));
				}
				// Shows the URI the CRL came from. The modify listener then enables the CRL
				// validate button whenever that URI is non-blank.
				textUrlCRL.setText(((AdditionalCertStatusInfoCRL)valResult.getAdditionalCertStatusInfo()).getUsedUri());
				// Saving is offered only when the result names a stored CRL.
				if (((AdditionalCertStatusInfoCRL)valResult.getAdditionalCertStatusInfo()).getCRL()!=null && ((AdditionalCertStatusInfoCRL)valResult.getAdditionalCertStatusInfo()).getCRL()!=""){
					btnSaveRevocationList.setEnabled(true);
				}

				tableCRLResult.setEnabled(true);
				// Three rows in fixed order: status message, revocation date, and nextUpdate from
				// the CRL-specific info.
				TableItem itemStatus = new TableItem(tableCRLResult, SWT.NONE);
				itemStatus.setText(0, Utils.getMessage("StartShell.grpCrl.table.status")); //$NON-NLS-1$
				itemStatus.setText(1, GUIUtils.getCertificateStatusMessage(valResult.getIndicator()));
				TableItem itemRDate = new TableItem(tableCRLResult, SWT.NONE);
				itemRDate.setText(0, Utils.getMessage("StartShell.grpCrl.table.revocationDate")); //$NON-NLS-1$
				itemRDate.setText(1, valResult.getRevocationDate());
				TableItem itemNextUpdate = new TableItem(tableCRLResult, SWT.NONE);
				itemNextUpdate.setText(0, Utils.getMessage("StartShell.grpCrl.table.nextUpdate")); //$NON-NLS-1$
				itemNextUpdate.setText(1, ((AdditionalCertStatusInfoCRL)valResult.getAdditionalCertStatusInfo()).getNextUpdate());
				tableCRLResult.update();

				// The result-table columns are created without a width, so packing after each fill
				// is what makes the text visible at a fitting size.
				for (TableColumn column : tableCRLResult.getColumns()) {
					column.pack();
				}
			} else if (valResult.getValidateService() instanceof OCSPService){
				// May be null. The debug output, the URL field and the date cells all check it
				// before use.
				AdditionalCertStatusInfoOCSP addInfo = (AdditionalCertStatusInfoOCSP)valResult.getAdditionalCertStatusInfo();
				if (Launcher.debug) {
					System.out.println("OCSP Results:"); //$NON-NLS-1$
					System.out.println("Result string: " + valResult.getResultString()); //$NON-NLS-1$
					System.out.println("Revocation date:" + valResult.getRevocationDate()); //$NON-NLS-1$
					System.out.println("Status: " + valResult.getIndicator()); //$NON-NLS-1$
					if (addInfo != null) {
						System.out.println("nextUpdate: " + addInfo.getNextUpdate()); //$NON-NLS-1$
						System.out.println("thisUpdate: " + addInfo.getThisUpdate()); //$NON-NLS-1$
						System.out.println("archiveCutOff: " + addInfo.getArchiveCutOff()); //$NON-NLS-1$
						System.out.println("ocsp uri used: " + addInfo.getUsedUri()); //$NON-NLS-1$
					}
				}

				// Clears the previous OCSP rows, URL and status before the new result is written,
				// for the same stacking reason as in the CRL branch.
				resetOCSPValidationResults(textOCSPStatusMessage, textUrlOCSP, tableOCSPResult);
				textOCSPStatusMessage.setText(Utils.getMessage("StartShell.grpOcsp.statusMessage.success")); //$NON-NLS-1$
				textOCSPStatusMessage.setForeground(valResult.getAssociatedColor());
				if(valResult.getIndicator() == ValidateResult.OK || valResult.getIndicator() == ValidateResult.OK_BUT_INVALID_NOW) {
					// do nothing, string already set
				} else {
					textOCSPStatusMessage.setText(GUIUtils.getCertificateStatusMessage(valResult.getIndicator()));
				}

				tableOCSPResult.setEnabled(true);
				// Five rows are always added: status, revocation date, nextUpdate, thisUpdate and
				// archiveCutOff. The last three get values only when addInfo is present. Otherwise
				// they stay empty, and the URL field stays cleared from the reset.
				TableItem itemStatus = new TableItem(tableOCSPResult, SWT.NONE);
				itemStatus.setText(0, Utils.getMessage("StartShell.grpOcsp.table.status")); //$NON-NLS-1$
				itemStatus.setText(1, GUIUtils.getCertificateStatusMessage(valResult.getIndicator()));
				TableItem itemRDate = new TableItem(tableOCSPResult, SWT.NONE);
				itemRDate.setText(0, Utils.getMessage("StartShell.grpOcsp.table.revocationDate")); //$NON-NLS-1$
				itemRDate.setText(1, valResult.getRevocationDate());
				TableItem itemNextUpdate = new TableItem(tableOCSPResult, SWT.NONE);
				itemNextUpdate.setText(0, Utils.getMessage("StartShell.grpOcsp.table.nextUpdate")); //$NON-NLS-1$
				TableItem itemThisUpdate = new TableItem(tableOCSPResult, SWT.NONE);
				itemThisUpdate.setText(0, Utils.getMessage("StartShell.grpOcsp.table.thisUpdate")); //$NON-NLS-1$
				TableItem itemArchiveCutOff = new TableItem(tableOCSPResult, SWT.NONE);
				itemArchiveCutOff.setText(0, Utils.getMessage("StartShell.grpOcsp.table.archiveCutOff")); //$NON-NLS-1$
				if (addInfo != null) {
					textUrlOCSP.setText(addInfo.getUsedUri());
					itemNextUpdate.setText(1, addInfo.getNextUpdate());
					itemThisUpdate.setText(1, addInfo.getThisUpdate());
					itemArchiveCutOff.setText(1, addInfo.getArchiveCutOff());
				}
				tableOCSPResult.update();

				for (TableColumn column : tableOCSPResult.getColumns()) {
					column.pack();
				}
			} else if (valResult.getValidateService() instanceof TSLValidator){
				// The TSL panel shows the result string directly, not a message looked up from the
				// indicator as the other two panels do.
				textTSLStatusMessage.setText(valResult.getResultString());
				textTSLStatusMessage.setForeground(valResult.getAssociatedColor());

				// Without additional info the tree keeps whatever input it had before, so an
				// earlier chain can stay visible beside a new status text.
				if (valResult.getAdditionalCertStatusInfo()!=null){
					tvTSL.setInput(((AdditionalCertStatusInfoTSL)valResult.getAdditionalCertStatusInfo()).getChain());
					tvTSL.expandAll();

					// The double-click handler is added with the first TSL result only; later
					// validations in this view reuse it.
					if (tvTSL.getTree().getListeners(SWT.MouseDoubleClick).length == 0)
					tvTSL.getTree().addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDoubleClick(MouseEvent event) {
							// a double-click on empty space selects nothing
							if (tvTSL.getTree().getSelectionCount() == 0)
								return;
							// The handler reads the first selected node. Only TSLCertificateModel
							// nodes open a dialog, and other node types are ignored.
							Object data = tvTSL.getTree().getSelection()[0].getData();
							if (data instanceof TSLCertificateModel) {
								try
								{
									TSLCertificateModel model = (TSLCertificateModel) data;
									// The dialog title is the model's text, prefixed with
									// "INVALID: " when its validity is INVALID. Any other validity
									// gets an empty prefix, so a node shown as "X" with INVALID
									// validity opens "INVALID: X".
									GUIUtils.displayCertificateDetails(getShell(), (model.isValid() != TSLNode.Validity.INVALID ? "" : "INVALID: ") + model.toString(), model.getCertificate(), validationTime); //$NON-NLS-1$
								}
								catch (CertificateException e){
									// Certificate and IO failures from the details dialog are
									// printed only in debug mode. Otherwise the double-click
									// simply does nothing.
									if (Launcher.debug)
										e.printStackTrace();
								}
								catch (IOException e){
									if (Launcher.debug)
										e.printStackTrace();
								}
							}
						}
					});
				}
			}
		}

	}

	/**
	 * Validation runs in a cancellable ProgressMonitorDialog. The futures are created on the UI
	 * thread, and the worker thread waits for them, collects their results and posts them back for
	 * display. urlCrl and urlOcsp are passed through to GUIUtils.validateCertificate and to
	 * handleValidateException, where a non-empty value selects the panel for network errors.
	 */
	private void updateValidationStatus(final String urlCrl, final String urlOcsp) {
		try {

			IRunnableWithProgress runnable = new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// An UNKNOWN total gives an indeterminate progress bar, because the number of
					// validations is not known before the futures exist.
					monitor.beginTask(Utils.getMessage("PreferencesDialog.automaticValidation.title"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
					final Set<NamedFuture<ValidateResult>> validateFutures = new HashSet<NamedFuture<ValidateResult>>();
					// validateCertificate needs the shell, so it is called on the UI thread
					// through asyncExec. The latch makes this worker thread wait until the futures
					// set is filled. countDown sits after the try/catch so a throwing
					// validateCertificate still releases the worker.
					final CountDownLatch latch = new CountDownLatch(1);
					getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							try {
								validateFutures.addAll(GUIUtils.validateCertificate(parent.getShell(),zsvalidator, x509Certificate, validationTime, urlCrl, urlOcsp));
							} catch (Exception e) {
								handleValidateException(e, null, urlCrl, urlOcsp);
							}
							latch.countDown();
						}
					});
					latch.await();
					// If no futures were created, for example because validateCertificate threw,
					// the worker returns at once. The panels are then not updated by this run.
					if (validateFutures.isEmpty())
						return;
					final Set<NamedFuture<ValidateResult>> processedFutures = new HashSet<NamedFuture<ValidateResult>>();
					final List<ValidateResult> validateResults = new LinkedList<ValidateResult>();
					// The counter grows by 10 after every sleep, and the sleep runs once per
					// future on each pass. With three futures a pass adds 30, so after 334 passes
					// it reaches 10020 and cancellation starts on the next pass.
					int waited = 0;
					while (!processedFutures.containsAll(validateFutures)) {
						// cancel all pending validations once the timeout (in ms) is exceeded
						if (waited > 10000)
							monitor.setCanceled(true);
						for (final NamedFuture<ValidateResult> res: validateFutures) {
							// After a user cancel or the timeout, every future in the set gets
							// cancel(true) on each pass. Already finished futures are unaffected
							// by cancel. A cancelled future then reports isDone, and its get
							// throws CancellationException, which is handled below.
							if (monitor.isCanceled())
								res.cancel(true);
							if (processedFutures.contains(res))
								continue;
							if (res.isDone()) {
								processedFutures.add(res);
								try {
									ValidateResult validateResult = res.get();
									validateResults.add(validateResult);
									// The progress label shows the result string of the validation
									// that finished most recently.
									monitor.setTaskName(validateResult.resultString);
								} catch (final Exception e) {
									// Error handling touches widgets, so it is posted to the UI
									// thread. An ExecutionException is unwrapped to its cause so
									// that NETException and the unsupported-extension exception
									// can be matched by type.
									getDisplay().asyncExec(new Runnable() {
										@Override
										public void run() {
											handleValidateException(e instanceof ExecutionException ? e.getCause() : e, res, urlCrl, urlOcsp);
										}
									});
								}
							}
							// The sleep sits inside the per-future loop, so each pass waits 10 ms
							// per future rather than 10 ms in total.
							Thread.sleep(10);
							waited += 10;
						}
					}
					// All successful results are shown together, only after every future has been
					// processed. Futures that failed have already been reported separately through
					// handleValidateException.
					getDisplay().asyncExec(new Runnable() {

						@Override
						public void run() {
							updateGUIValidationResult(validateResults);
						}
					});
					monitor.done();
				}
			};
			ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(parent.getShell());
			// fork=true runs the runnable on a worker thread, and cancelable=true shows a cancel
			// button that sets the monitor's canceled flag checked in the polling loop.
			progressDialog.run(true, true, runnable);
		} catch (Exception e1) {
			// Exceptions from the dialog run, such as InvocationTargetException or
			// InterruptedException, are printed only in debug mode and otherwise dropped.
			if (Launcher.debug)
				e1.printStackTrace();
		}

	}

	/**
	 * Turns a validation failure into feedback. A NETException goes to the CRL panel when urlCrl
	 * is non-empty, otherwise to the OCSP panel when urlOcsp is non-empty, otherwise to a hint
	 * dialog. Unsupported critical extensions and cancellations each get a hint dialog. Any other
	 * throwable only prints in debug mode.
	 */
	private void handleValidateException(Throwable e, NamedFuture<ValidateResult> future, String urlCrl, String urlOcsp) {
		if (Launcher.debug)
			e.printStackTrace();
		if (e instanceof NETException) {
			// The CRL URL is checked first, so a call with both URLs set reports the error in the
			// CRL panel.
			if (urlCrl != null&urlCrl != "") {
				resetCRLValidationResults(textCRLStatusMessage, textUrlCRL, btnSaveRevocationList, tableCRLResult);
				// The reset clears the URL field, so the URL that failed is written back, leaving
				// it visible and ready to retry.
				textUrlCRL.setText(urlCrl);
				textCRLStatusMessage.setText(Utils.getMessage("StartShell.grpCrl.statusMessage.error")); //$NON-NLS-1$
				textCRLStatusMessage.setForeground(GUIUtils.RED);
			} else if (urlOcsp != null & urlOcsp != ""){
				resetOCSPValidationResults(textOCSPStatusMessage, textUrlOCSP, tableOCSPResult);
				textUrlOCSP.setText(urlOcsp);
				// This specific message text gets its own localized explanation. Any other network
				// failure gets the generic OCSP error text.
				if(e.getMessage().contains("No issuer certifcate is given.")){ //$NON-NLS-1$
					textOCSPStatusMessage.setText(Utils.getMessage("StartShell.grpOcsp.statusMessage.errorNoIssuerCertGiven")); //$NON-NLS-1$
				} else {
					textOCSPStatusMessage.setText(Utils.getMessage("StartShell.grpOcsp.statusMessage.error")); //$NON-NLS-1$
				}
				textOCSPStatusMessage.setForeground(GUIUtils.RED);
			} else {
				// Used when neither URL was given, as in the first validation started by the
				// constructor. The localized network text is followed by the exception's localized
				// message.
				MessageDialog.openInformation(parent.getShell(),
						Utils.getMessage("Messages.Hints.Hint"), //$NON-NLS-1$
						Utils.getMessage("Messages.Error.Certificates.Network") + ": " + e.getLocalizedMessage()); //$NON-NLS-1$
			}
		} else if (e instanceof ZSUnsupportedCrititcalExtensionException) {
			MessageDialog.openInformation(parent.getShell(),
					Utils.getMessage("Messages.Hints.Hint"), //$NON-NLS-1$
					Utils.getMessage("Messages.Certificates.CriticalCRLNotParseable", new String[]{((ZSUnsupportedCrititcalExtensionException)e).getUnSupExtension().toString()})); //$NON-NLS-1$
		} else if (e instanceof CancellationException) {
			// The timeout message names the validation through the future's name.
			MessageDialog.openInformation(parent.getShell(),
					Utils.getMessage("Messages.Hints.Hint"), //$NON-NLS-1$
					Utils.getMessage("Messages.Error.Timoeut", new String[]{future.getName()})); //$NON-NLS-1$
		}
	}

	/**
	 * The parameters shadow the fields of the same names, and every caller passes those fields.
	 * The table is cleared, redrawn and disabled only when it is non-null.
	 */
	private void resetOCSPValidationResults(Text textOCSPStatusMessage, Text textUrlOCSP, Table tableOCSPResult){
		textOCSPStatusMessage.setText(""); //$NON-NLS-1$
		textUrlOCSP.setText(""); //$NON-NLS-1$
		if(tableOCSPResult!=null){
			tableOCSPResult.removeAll();
			tableOCSPResult.update();
			tableOCSPResult.setEnabled(false);
		}
	}

	/**
	 * Same as the OCSP reset, and it also disables the CRL save button so no stale CRL can be
	 * saved for a new result.
	 */
	private void resetCRLValidationResults(Text textCRLStatusMessage, Text textUrlCRL, Button btnSaveRevocationList, Table tableCRLResult){
		textCRLStatusMessage.setText(""); //$NON-NLS-1$
		textUrlCRL.setText(""); //$NON-NLS-1$

		if(tableCRLResult!=null){
			tableCRLResult.removeAll();
			tableCRLResult.update();
			tableCRLResult.setEnabled(false);
		}
		btnSaveRevocationList.setEnabled(false);
	}

	/**
	 * Returns the display name built in the constructor from the title, common name and CA string.
	 */
	public String getSubjectName()
	{
		return subjectName;
	}
}
