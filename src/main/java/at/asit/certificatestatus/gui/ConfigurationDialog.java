/*
 * Runs a modal SWT dialog for editing a ConfigurationFile in two tabs: one for signature services
 * (LDAP search settings, CRL and OCSP URLs, issuer certificate files) and one for the QC statement
 * and certificate policy OIDs of qualified certificates. Edits are staged rather than written at
 * once. Service data lives in the working list servicesUpdate, OID additions and removals wait in
 * four pending lists, and issuer files of removed services wait in a delete list, with
 * configChanged marking unsaved work. saveConfiguration applies the staged OIDs to the IAIK
 * QualifiedCertificate registry and the configuration, hands over the services and writes the
 * file. Switching, adding, saving and exiting each call updateServiceData first, so the fields of
 * the shown service are folded into servicesUpdate while selectedService still names it.
 */
package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.configuration.ConfigurationFile;
import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.ErrorStatus;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.SignatureService;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.qualified.QualifiedCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Configuration dialog. Settings could be changed here. It is also possible to create new Services
 */
public class ConfigurationDialog extends Dialog {
	protected Object result;
	/**
	 * Created by createContents; the event loop in open runs until this shell is disposed, which
	 * exitConfig triggers by closing it.
	 */
	protected Shell shlConfiguration;
	/**
	 * These seven text fields hold the shown service's values: setServiceData and addNewService
	 * fill them, and updateServiceData reads them back to detect edits.
	 */
	private Text textCrlUrl;
	private Text textOcspUrl;
	private Text textLDAPUrl;
	private Text textLDAPAttrNamesearch;
	private Text textLDAPAttrSerialnumber;
	private Text textLDAPSupplNamesearch;
	private Text textLDAPSupplSerialnumberSearch;

	/**
	 * Source of the initial services and OIDs and target of saved edits; unlike the other edits,
	 * addNewService adds its service here at once.
	 */
	private ConfigurationFile configuration;

	/**
	 * Working copy of the services, rebuilt from configuration.getServices in open and after a
	 * reset; an edited service is replaced by a new object, and the whole list goes to
	 * configuration.updateServices on save.
	 */
	private LinkedList <SignatureService> servicesUpdate = null;
	
	/**
	 * Friendly name of the service whose data fills the fields, or null when none is shown;
	 * updateServiceData relies on it still naming the old service when it runs, so it must change
	 * only after that call.
	 */
	private String selectedService = null;

	/**
	 * Holds the friendly names of the services; the selected entry is the service shown in the
	 * fields.
	 */
	private Combo comboServices = null;
	
	/**
	 * Holds file names, relative to Launcher.CERTS_DIR, of the shown service's issuer
	 * certificates; updateServiceData compares these names with the service's certificate map
	 * keys.
	 */
	private Combo comboIssuerCerts = null;

	private Text textOIDQCStatement = null;

	private Text textOIDCP = null;

	private Button buttonAddQCStatement = null;

	private Button buttonDelQCStatement = null;

	private Button buttonAddCP = null;

	private Button buttonDelCP = null;

	/**
	 * Entries have the form "OBJECT ID = " followed by the id, the same prefix that the handlers
	 * strip with substring and add back when they remove or compare entries.
	 */
	private List listQCStatement = null;

	/**
	 * Ids removed from the QC statement list since the last save; saveConfiguration unregisters
	 * them, and both save and reset clear the list.
	 */
	private LinkedList <String> listQCStatementID2Delete = new LinkedList<String>();
	
	/**
	 * Ids typed into the QC statement list since the last save. saveConfiguration handles
	 * additions before removals, so an id added and then deleted in the same session, such as
	 * "1.2.3", is registered and then unregistered again.
	 */
	private LinkedList <String> listQCStatementID2Add = new LinkedList<String>();

	/**
	 * Shows the certificate policy OIDs in the same "OBJECT ID = " form as the QC statement list.
	 */
	private List listCP = null;

	/**
	 * Policy ids removed since the last save, applied and cleared the same way as the QC statement
	 * removals.
	 */
	private LinkedList <String> listCPID2Delete = new LinkedList<String>();
	
	/**
	 * Policy ids added since the last save, registered by saveConfiguration before the pending
	 * policy removals run.
	 */
	private LinkedList <String> listCPID2Add = new LinkedList<String>();

	/**
	 * Issuer certificate files of removed services; saveConfiguration deletes those that no
	 * service uses any more.
	 */
	private LinkedList <String> listCertFiles2Delete = new LinkedList<String>();

	/**
	 * Set by every staged edit and by updateServiceData when it finds a difference; exitConfig
	 * asks about saving only when it is true, and saveConfiguration resets it.
	 */
	private boolean configChanged = false;

	/**
	 * Create the dialog
	 * @param parent
	 * @param style
	 * @param configuration
	 */
	public ConfigurationDialog(Shell parent, int style, ConfigurationFile configuration) {
		super(parent, style);
		setText(Utils.getMessage("ConfigurationDialog.title"));
		// Only the configuration is stored here; no widget exists until open calls createContents.
		this.configuration = configuration;
	}

	/**
	 * Open the dialog
	 * @return the result
	 */
	public Object open() {
		// Rebuilt on every open so a reopened dialog starts from the configuration's current
		// services; the list holds the same objects as the set, not copies.
		servicesUpdate = new LinkedList<SignatureService>();
		
		Set<SignatureService> set = configuration.getServices();
		
		Iterator<SignatureService> it = set.iterator();
		while(it.hasNext()) {
			SignatureService s = it.next();
			servicesUpdate.add(s);
		}
		// createContents must run before the shell is opened, because it creates shlConfiguration
		// and fills every widget.
		createContents();
		shlConfiguration.open();
		shlConfiguration.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller and dispatches events until the shell is disposed, so open returns
		// only after the dialog is closed.
		while (!shlConfiguration.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	private void createContents() {
		shlConfiguration = new Shell(getParent(), getStyle());
		// The shell uses no layout, so every child is placed with absolute bounds: the tab folder
		// takes the top 500 pixels and the button strip starts at y 505.
		shlConfiguration.setSize(731, 612);
		shlConfiguration.setText(Utils.getMessage("ConfigurationDialog.title"));
		shlConfiguration.setLayout(null);

		CTabFolder tabFolder = new CTabFolder(shlConfiguration, SWT.NONE);
		tabFolder.setBounds(0, 0, 725, 500);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(
				SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		CTabItem tbtmServices = new CTabItem(tabFolder, SWT.NONE);
		tbtmServices.setText(Utils
				.getMessage("ConfigurationDialog.services.tabtitle"));

		// This group is the control of the services tab; every service widget below is its child
		// or the child of one of its subgroups.
		Group grpService = new Group(tabFolder, SWT.NONE);
		tbtmServices.setControl(grpService);
		grpService
				.setText(Utils.getMessage("ConfigurationDialog.service.title"));

		// Holds the CRL and OCSP URL fields; the group is placed below the LDAP group, whose
		// bounds run from y 115 to y 315.
		Group grpCertValidation = new Group(grpService, SWT.NONE);
		grpCertValidation
				.setText(Utils
						.getMessage("ConfigurationDialog.service.certValidation.title"));
		grpCertValidation.setBounds(10, 326, 694, 120);

		Label lblCrlUrl = new Label(grpCertValidation, SWT.NONE);
		lblCrlUrl.setBounds(10, 34, 86, 15);
		lblCrlUrl
				.setText(Utils
						.getMessage("ConfigurationDialog.service.certValidation.crlUrl"));

		Label lblOcspUrl = new Label(grpCertValidation, SWT.NONE);
		lblOcspUrl.setBounds(10, 69, 86, 15);
		lblOcspUrl
				.setText(Utils
						.getMessage("ConfigurationDialog.service.certValidation.ocspUrl"));

		textCrlUrl = new Text(grpCertValidation, SWT.BORDER);
		textCrlUrl.setBounds(146, 31, 515, 21);

		textOcspUrl = new Text(grpCertValidation, SWT.BORDER);
		textOcspUrl.setBounds(146, 66, 515, 21);

		Label lblIssuerCert = new Label(grpService, SWT.NONE);
		lblIssuerCert.setBounds(25, 71, 123, 15);
		lblIssuerCert.setText(Utils
				.getMessage("ConfigurationDialog.service.issuerCert"));

		Button btnAddService = new Button(grpService, SWT.NONE);
		// Adding a service opens ServiceInputDialog and, if it returns a service, selects that
		// service in the combo.
		btnAddService.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				addNewService();
			}
		});
		btnAddService.setBounds(490, 26, 214, 25);
		btnAddService.setText(Utils
				.getMessage("ConfigurationDialog.service.addNewService"));

		Button btnOpenNewCert = new Button(grpService, SWT.NONE);
		btnOpenNewCert.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				openCertificate();
			}
		});
		btnOpenNewCert.setBounds(490, 66, 214, 25);
		btnOpenNewCert.setText(Utils
				.getMessage("ConfigurationDialog.service.openCert"));

		Group grpLdapSearch = new Group(grpService, SWT.NONE);
		grpLdapSearch.setText(Utils.getMessage("ConfigurationDialog.service.ldapSearch"));
		grpLdapSearch.setBounds(10, 115, 694, 200);

		Label lblLdapUrl = new Label(grpLdapSearch, SWT.NONE);
		lblLdapUrl.setBounds(10, 31, 77, 15);
		lblLdapUrl.setText(Utils
				.getMessage("ConfigurationDialog.service.ldapUrl"));

		textLDAPUrl = new Text(grpLdapSearch, SWT.BORDER);
		textLDAPUrl.setBounds(138, 28, 526, 21);
		
		Label lblLDAPAttrNamesearch = new Label(grpLdapSearch, SWT.NONE);
		lblLDAPAttrNamesearch.setBounds(10, 68, 390, 15);
		lblLDAPAttrNamesearch.setText(Utils
				.getMessage("ConfigurationDialog.service.ldapSearch.ldapAttrNamesearch"));

		textLDAPAttrNamesearch = new Text(grpLdapSearch, SWT.BORDER);
		textLDAPAttrNamesearch.setBounds(445, 65, 219, 21);
		
		Label lblLDAPAttributSerialNumber = new Label(grpLdapSearch, SWT.NONE);
		lblLDAPAttributSerialNumber.setBounds(10, 98, 410, 15);
		lblLDAPAttributSerialNumber.setText(Utils
				.getMessage("ConfigurationDialog.service.ldapSearch.ldapAttrSerialNrSearch"));
		
		textLDAPAttrSerialnumber = new Text(grpLdapSearch, SWT.BORDER);
		textLDAPAttrSerialnumber.setBounds(445, 95, 219, 21);
		
		Label lblLDAPSupplNameSearch = new Label(grpLdapSearch, SWT.NONE);
		lblLDAPSupplNameSearch.setBounds(10, 127, 390, 15);
		lblLDAPSupplNameSearch.setText(Utils
				.getMessage("ConfigurationDialog.service.ldapSearch.ldapSupplFilterNamesearch"));
		
		textLDAPSupplNamesearch = new Text(grpLdapSearch, SWT.BORDER);
		textLDAPSupplNamesearch.setBounds(445, 124, 219, 21);
		
		Label lblLDAPSupplSerialnumberSearch = new Label(grpLdapSearch, SWT.NONE);
		lblLDAPSupplSerialnumberSearch.setBounds(10, 159, 390, 15);
		lblLDAPSupplSerialnumberSearch.setText(Utils
				.getMessage("ConfigurationDialog.service.ldapSearch.ldapSupplFilterSerialNrSearch"));
		
		textLDAPSupplSerialnumberSearch = new Text(grpLdapSearch, SWT.BORDER);
		textLDAPSupplSerialnumberSearch.setBounds(445, 151, 219, 21);

		Button btnRemoveService = new Button(grpService, SWT.NONE);
		btnRemoveService.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// With nothing selected the index is -1 and the click is ignored.
				int i = comboServices.getSelectionIndex();
				if(i > -1){
					String name = comboServices.getItem(i);
					deleteService(name);
				}
			}
		});
		btnRemoveService.setBounds(370, 26, 100, 25);
		btnRemoveService.setText(Utils
				.getMessage("ConfigurationDialog.service.remove"));

		// Read-only, so a service can only be picked from the list, never typed in.
		comboServices = new Combo(grpService, SWT.READ_ONLY);
		comboServices.setBounds(150, 26, 214, 23);

		Label lblService = new Label(grpService, SWT.NONE);
		lblService.setBounds(25, 36, 55, 15);
		lblService.setText(Utils.getMessage("ConfigurationDialog.service.title"));

		comboIssuerCerts = new Combo(grpService, SWT.READ_ONLY);
		comboIssuerCerts.setBounds(150, 68, 214, 23);

		Button btnRemoveIssuerCert = new Button(grpService, SWT.NONE);
		btnRemoveIssuerCert.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// The first check removes the selected entry, but only if one is selected.
				// The second check selects the new first entry so that the combo never shows a
				// blank while items remain.
				if(comboIssuerCerts.getSelectionIndex() > -1) {
					comboIssuerCerts.remove(comboIssuerCerts.getSelectionIndex());
					comboIssuerCerts.clearSelection();
				}
				if(comboIssuerCerts.getItemCount() > 0) {
					comboIssuerCerts.select(0);
				}
			}
		});
		btnRemoveIssuerCert.setBounds(370, 66, 100, 25);
		btnRemoveIssuerCert.setText(Utils
				.getMessage("ConfigurationDialog.service.issuerCert.remove"));

		// Switching services first saves the old service's field values and then shows the new
		// one.
		comboServices.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Combo c = (Combo) e.getSource();
				
				int i = c.getSelectionIndex();
				String name = c.getItem(i);

				// The order matters: updateServiceData still sees the previous name in
				// selectedService and stores the field values under it, then setServiceData moves
				// selectedService to the new name; swapped, the old fields would be saved under
				// the new service.
				ConfigurationDialog.this.updateServiceData();
				ConfigurationDialog.this.setServiceData(name);

			}

		});
		
		// The combo starts with the configuration's service names and shows the first one; with no
		// services the fields stay empty and selectedService stays null.
		ListIterator<String> it = configuration.getServiceNames();
		while(it.hasNext()){
			String serviceName = it.next();
			comboServices.add(serviceName);
		}
		if(comboServices.getItemCount() > 0) {
			comboServices.select(0);
			int i = comboServices.getSelectionIndex();
			String name = comboServices.getItem(i);
			setServiceData(name);
		}
		
		
		CTabItem tbtmGeneral = new CTabItem(tabFolder, SWT.NONE);
		tbtmGeneral.setText(Utils.getMessage("ConfigurationDialog.oids.tabtitle"));
		
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLocation(0, 22);
		tbtmGeneral.setControl(composite);
		
		Group groupGeneral = new Group(composite, SWT.NONE);
		groupGeneral.setText(Utils.getMessage("Configuration.General.OID"));
		groupGeneral.setBounds(new Rectangle(10, 10, 699, 443));

		// SWT fonts hold operating system resources that the garbage collector does not free, so
		// the font is released in the label's dispose listener.
		Font font = new Font(null, "Arial" , 8 , SWT.BOLD);
		
		Label lblOIDText1 = new Label(groupGeneral, SWT.NONE);
		lblOIDText1.setBounds(new Rectangle(20, 20, 655, 20));
		lblOIDText1.setFont(font);
		lblOIDText1.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				font.dispose();
			}
		});
		lblOIDText1.setText(Utils.getMessage("Configuration.General.OIDForQualCerts"));
		
		Label lblOIDText2 = new Label(groupGeneral, SWT.NONE);
		lblOIDText2.setBounds(new Rectangle(20, 46, 655, 20));
		lblOIDText2.setText(Utils.getMessage("Configuration.General.OIDForQualCertsDescription"));
		
		Label lblOIDQCStatement = new Label(groupGeneral, SWT.NONE);
		lblOIDQCStatement.setBounds(new Rectangle(20, 80, 310, 20));
		lblOIDQCStatement.setText(Utils.getMessage("Configuration.General.OIDQCStatementExt"));
		
		// Filled from the configuration's QC statement OIDs through ObjectID.toString, which gives
		// the prefixed form the handlers strip.
		listQCStatement = new List(groupGeneral, SWT.BORDER | SWT.V_SCROLL);
		listQCStatement.setBounds(new Rectangle(20, 117, 310, 195));
		ListIterator<ObjectID> itqcstatements = configuration.getQCStatementOIDs();
		while(itqcstatements.hasNext()){
			ObjectID oid = itqcstatements.next();
			listQCStatement.add(oid.toString());
		}
		listQCStatement.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// A selected entry such as "OBJECT ID = 1.2.3" puts "1.2.3" into the input field and
			// enables the delete button, which then removes the id found in that field.
			public void widgetSelected(SelectionEvent e) {
				List list = (List) e.getSource();
				
				int index = list.getSelectionIndex();
				if(index != -1) {
					String id = list.getItem(index);
					id = id.substring("OBJECT ID = ".length());					
					ConfigurationDialog.this.textOIDQCStatement.setText(id);
					ConfigurationDialog.this.buttonDelQCStatement.setEnabled(true);
				}
			}
		});
		listQCStatement.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				// The Delete key removes the selected OID without going
				// through the text field.
				if(e.keyCode == SWT.DEL){
					// With no selection the index is -1 and the key does nothing.
					int index = ConfigurationDialog.this.listQCStatement.getSelectionIndex();
					if(index != -1){
						String id = ConfigurationDialog.this.listQCStatement.getItem(index);
						id = id.substring("OBJECT ID = ".length());
						ConfigurationDialog.this.configChanged = true;
						ConfigurationDialog.this.textOIDQCStatement.setText("");
						// Removing by string drops the first entry equal to the prefixed id, which
						// is the selected one because additions reject duplicates.
						ConfigurationDialog.this.listQCStatement.remove("OBJECT ID = " + id);
						ConfigurationDialog.this.listQCStatement.update();
						// The removal only takes effect in the registry and the configuration when
						// saveConfiguration runs.
						ConfigurationDialog.this.listQCStatementID2Delete.add(id);
						if(ConfigurationDialog.this.listQCStatement.getItemCount() < 1) {
							ConfigurationDialog.this.buttonDelQCStatement.setEnabled(false);
						}
					}
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		});
		
		Label lblOIDQCStatementAddDel = new Label(groupGeneral, SWT.NONE);
		lblOIDQCStatementAddDel.setBounds(new Rectangle(20, 318, 290, 20));
		lblOIDQCStatementAddDel.setText(Utils.getMessage("Configuration.General.OIDInput"));
		
		// Takes the id without the "OBJECT ID = " prefix; the add and delete actions add the
		// prefix themselves.
		textOIDQCStatement = new Text(groupGeneral, SWT.BORDER);
		textOIDQCStatement.setBounds(new Rectangle(20, 344, 310, 25));
		textOIDQCStatement.setToolTipText(Utils.getMessage("ToolTipText.Configuration.General.QCStatement"));
		textOIDQCStatement.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				// Enter works the same as the Add button.
				if(e.keyCode == SWT.CR){
					addQCStatement();					
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		});
		
		// Pressing the button and pressing Enter in the field both call addQCStatement.
		buttonAddQCStatement = new Button(groupGeneral, SWT.NONE);
		buttonAddQCStatement.setBounds(new Rectangle(20, 390, 130, 25));
		buttonAddQCStatement.setText(Utils.getMessage("Configuration.General.Add"));
		buttonAddQCStatement.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				addQCStatement();
			}
		});
		
		buttonDelQCStatement = new Button(groupGeneral, SWT.NONE);
		buttonDelQCStatement.setBounds(new Rectangle(200, 390, 130, 25));
		buttonDelQCStatement.setText(Utils.getMessage("Configuration.General.Del"));
		// Disabled until a list entry is selected, and disabled again once the list is empty.
		buttonDelQCStatement.setEnabled(false);
		buttonDelQCStatement.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				// Deletes whatever id is typed in the field; an id that is not listed has nothing
				// to delete.
				String id = textOIDQCStatement.getText();
				if(id != null && !id.equals("") && listQCStatement.indexOf("OBJECT ID = " + id) == -1)
					return;
				// An empty field gives a hint instead of a deletion.
				if(id != null && !id.equals("")) {		
					ConfigurationDialog.this.configChanged = true;
					ConfigurationDialog.this.textOIDQCStatement.setText("");
					ConfigurationDialog.this.listQCStatement.remove("OBJECT ID = " + id);
					ConfigurationDialog.this.listQCStatement.update();
					ConfigurationDialog.this.listQCStatementID2Delete.add(id);
					if(ConfigurationDialog.this.listQCStatement.getItemCount() < 1) {
						ConfigurationDialog.this.buttonDelQCStatement.setEnabled(false);
					}
				} else {
					MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), Utils.getMessage("Messages.Hints.Config.EmptyID"));
				}
			}			
		});

		Label oidCP = new Label(groupGeneral, SWT.NONE);
		oidCP.setBounds(new Rectangle(366, 80, 309, 20));
		oidCP.setText(Utils.getMessage("Configuration.General.OIDCP"));
		
		// Filled like the QC statement list, reusing the same iterator variable for the
		// configuration's policy OIDs.
		listCP = new List(groupGeneral, SWT.BORDER | SWT.V_SCROLL);
		listCP.setBounds(new Rectangle(365, 117, 310, 195));
		itqcstatements = configuration.getQCPolicyOIDs();
		while(itqcstatements.hasNext()){
			ObjectID oid = itqcstatements.next();
			listCP.add(oid.toString());
		}
		// Mirrors the QC statement list: the selected id without its prefix goes into textOIDCP
		// and enables buttonDelCP.
		listCP.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				List list = (List) e.getSource();
				
				int index = list.getSelectionIndex();
				if(index != -1) {
					String id = list.getItem(index);
					id = id.substring("OBJECT ID = ".length());					
					ConfigurationDialog.this.textOIDCP.setText(id);
					ConfigurationDialog.this.buttonDelCP.setEnabled(true);
				}
			}
		});
		// The Delete key removes the selected policy OID at once and queues it in listCPID2Delete
		// for the next save.
		listCP.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.DEL){
					int index = ConfigurationDialog.this.listCP.getSelectionIndex();
					if(index != -1){
						String id = ConfigurationDialog.this.listCP.getItem(index);
						id = id.substring("OBJECT ID = ".length());
						ConfigurationDialog.this.configChanged = true;
						ConfigurationDialog.this.textOIDCP.setText("");
						ConfigurationDialog.this.listCP.remove("OBJECT ID = " + id);
						ConfigurationDialog.this.listCP.update();
						ConfigurationDialog.this.listCPID2Delete.add(id);
						if(ConfigurationDialog.this.listCP.getItemCount() < 1) {
							ConfigurationDialog.this.buttonDelCP.setEnabled(false);
						}
					}
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		});

		Label lblOIDCPAddDel = new Label(groupGeneral, SWT.NONE);
		lblOIDCPAddDel.setBounds(new Rectangle(365, 318, 290, 20));
		lblOIDCPAddDel.setText(Utils.getMessage("Configuration.General.OIDInput"));
		
		textOIDCP = new Text(groupGeneral, SWT.BORDER);
		textOIDCP.setBounds(new Rectangle(365, 344, 308, 25));
		textOIDCP.setToolTipText(Utils.getMessage("ToolTipText.Configuration.General.CP"));
		// Enter in the policy field calls addPolicyStatement, the same as the Add button.
		textOIDCP.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.CR){
					addPolicyStatement();
				}
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		
		buttonAddCP = new Button(groupGeneral, SWT.NONE);
		buttonAddCP.setBounds(new Rectangle(365, 390, 130, 25));
		buttonAddCP.setText(Utils.getMessage("Configuration.General.Add"));
		buttonAddCP.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				addPolicyStatement();
			}
		});
		
		// Starts disabled; a selection in listCP enables it, and an empty list disables it again.
		buttonDelCP = new Button(groupGeneral, SWT.NONE);
		buttonDelCP.setBounds(new Rectangle(545, 390, 130, 25));
		buttonDelCP.setText(Utils.getMessage("Configuration.General.Del"));
		buttonDelCP.setEnabled(false);
		// An id typed in the field that is not listed is ignored, and an empty field gives a hint,
		// the same rules as the QC statement delete button.
		buttonDelCP.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
				String id = textOIDCP.getText();
				if(id != null && !id.equals("") && listCP.indexOf("OBJECT ID = " + id) == -1)
					return;
				if(id != null && !id.equals("")) {		
					ConfigurationDialog.this.configChanged = true;
					ConfigurationDialog.this.textOIDCP.setText("");
					ConfigurationDialog.this.listCP.remove("OBJECT ID = " + id);
					ConfigurationDialog.this.listCP.update();
					ConfigurationDialog.this.listCPID2Delete.add(id);
					if(ConfigurationDialog.this.listCP.getItemCount() < 1) {
						ConfigurationDialog.this.buttonDelCP.setEnabled(false);
					}
				} else {
					MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), Utils.getMessage("Messages.Hints.Config.EmptyID"));
				}
			}			
		});

		
		// Holds the buttons for reset, save and exit below the tab folder; it also uses absolute
		// positions.
		Composite compositeButtons = new Composite(shlConfiguration, SWT.NONE);
		compositeButtons.setBounds(0, 505, 725, 100);
		compositeButtons.setLayout(null);

		// Resetting reloads the defaults into the configuration and drops all pending edits.
		Button btnResetDefaultvalues = new Button(compositeButtons, SWT.NONE);
		btnResetDefaultvalues.setBounds(470, 10, 245, 25);
		btnResetDefaultvalues.setText(Utils
				.getMessage("ConfigurationDialog.resetDefaultValues"));
		btnResetDefaultvalues.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				setDefaultConfiguration();
			}
		});

		Button btnExit = new Button(compositeButtons, SWT.NONE);
		btnExit.setBounds(614, 50, 101, 25);
		// Exit may ask to save, and it closes the shell only when the answer allows it.
		btnExit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				exitConfig();
			}
		});
		btnExit.setText(Utils.getMessage("ConfigurationDialog.exit"));

		Button btnSaveConfig = new Button(compositeButtons, SWT.NONE);
		// Saving writes the configuration but keeps the dialog open.
		btnSaveConfig.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				saveConfiguration();
			}
		});
		btnSaveConfig.setBounds(219, 10, 245, 25);
		btnSaveConfig.setText(Utils.getMessage("ConfigurationDialog.save"));
	}

	/**
	 * Lets the user pick a certificate file, checks that it parses as an X509Certificate, copies
	 * it into Launcher.CERTS_DIR and lists its name for the shown service. The service itself
	 * changes only when updateServiceData later sees the combo's names differ from the
	 * configuration.
	 */
	private void openCertificate() {
		FileDialog dialog = new FileDialog (shlConfiguration, SWT.OPEN);
		String[] names = new String[] {
				Utils.getMessage("StartShell.FileDialog.Name.CER"),
				Utils.getMessage("StartShell.FileDialog.Name.DER"),
				Utils.getMessage("StartShell.FileDialog.Name.All")};
		String[] extensions = new String[] {
				Utils.getMessage("StartShell.FileDialog.Extension.CER"),
				Utils.getMessage("StartShell.FileDialog.Extension.DER"),
				Utils.getMessage("StartShell.FileDialog.Extension.All")};
		dialog.setFilterNames(names);
		dialog.setFilterExtensions(extensions);
		dialog.setFilterPath(Launcher.CERTS_DIR);
		// A null return means the file dialog was cancelled, and nothing happens then.
		String file = dialog.open();
		if (file != null) {
			try {
				// The parsed certificate is discarded; parsing only rejects files that are not
				// certificates before anything is copied.
				try (FileInputStream fis = new FileInputStream(file)) {
					new X509Certificate(fis);
				}
				File srcFile = new File(file);
				// The path is built by plain concatenation, so CERTS_DIR must end with a separator
				// for the copy to land inside that directory.
				File destFile = new File(Launcher.CERTS_DIR + srcFile.getName());
				Utils.copyFile(srcFile, destFile);
				comboIssuerCerts.add(srcFile.getName());
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// each failure shows an error dialog, and the combo then gets no new entry.
				String title = Utils.getMessage("Window.Error.Title");
				ErrorStatus status = new ErrorStatus(IStatus.ERROR,
						e.getMessage(), e);
				ErrorDialog.openError(null, title, Utils
						.getMessage("Window.Error.CertOpenFileNotFound"),
						status);
			} catch (CertificateException e) {
				String title = Utils.getMessage("Window.Error.Title");
				ErrorStatus status = new ErrorStatus(IStatus.ERROR,
						e.getMessage(), e);
				ErrorDialog.openError(null, title,
						Utils.getMessage("Window.Error.CertOpenException"),
						status);
			} catch (IOException e) {
				String title = Utils.getMessage("Window.Error.Title");
				ErrorStatus status = new ErrorStatus(IStatus.ERROR,
						e.getMessage(), e);
				ErrorDialog.openError(null, title,
						Utils.getMessage("Window.Error.CertOpenException"),
						status);
			}
		}
	}
	
	/**
	 * Builds a new SignatureService from the fields if any of them differs from the
	 * configuration's version of the selected service, and swaps it into servicesUpdate in place
	 * of the old one.
	 */
	private void updateServiceData(){
		
		String friendlyName = selectedService;
		String ldapurl = textLDAPUrl.getText();
		String crlURL = textCrlUrl.getText();
		String ocspURL = textOcspUrl.getText();
		// The combo's items are copied into a list so they can be compared with the
		// configuration's certificate names and passed to the new service.
		ArrayList <String> issuerCertFiles = new ArrayList<String>(Arrays.asList(comboIssuerCerts.getItems()));
		// The name-search attribute field maps to cnPrefix and its supplementary filter to
		// cnPostfix; the serial-number fields map to snPrefix and snPostfix in the same way.
		String cnPrefix = textLDAPAttrNamesearch.getText();
		String cnPostfix = textLDAPSupplNamesearch.getText();
		String snPrefix = textLDAPAttrSerialnumber.getText();
		String snPostfix = textLDAPSupplSerialnumberSearch.getText();
		
		// The comparison is against the configuration, not servicesUpdate. An edit already applied
		// in this session therefore still counts as a change and is rebuilt again.
		// no service is shown, e.g. when the configuration holds none
		if (selectedService == null)
			return;
		// The configuration's copy is the baseline for the comparison, so addNewService must
		// already have added a new service to the configuration before this runs.
		SignatureService service = configuration.getSignatureService(selectedService);
		
		String ldapurlConfig = service.getLdapurl();
		String crlURLConfig = service.getCrlURL();
		String ocspURLConfig = service.getOcspURL();
		ArrayList <String> issuerCertFilesConfig = new ArrayList<String>(service.getIssuerCertificates().keySet());
		String cnPrefixConfig = service.getCnPrefix();
		String cnPostfixConfig = service.getCnPostfix();
		String snPrefixConfig = service.getSnPrefix();
		String snPostfixConfig = service.getSnPostfix();
			
		boolean configupdate = false;
		
		if(!ldapurl.equals(ldapurlConfig)) {
			configupdate = true;
		}
		if(!crlURL.equals(crlURLConfig)) {
			configupdate = true;
		}
		if(!ocspURL.equals(ocspURLConfig)) {
			configupdate = true;
		}
		// Utils.equal compares the two file-name lists, the combo's and the key set of the
		// configuration's certificate map.
		if(!Utils.equal(issuerCertFiles, issuerCertFilesConfig)) {
			configupdate = true;
		}
		if(!cnPrefix.equals(cnPrefixConfig)) {
			configupdate = true;
		}
		if(!cnPostfix.equals(cnPostfixConfig)) {
			configupdate = true;
		}
		if(!snPrefix.equals(snPrefixConfig)) {
			configupdate = true;
		}
		if(!snPostfix.equals(snPostfixConfig)) {
			configupdate = true;
		}
		
		if(configupdate) {
			
			if(Launcher.debug) {
				System.out.println("Update configuration.");
			}
			
			// The service to replace comes from servicesUpdate, found by friendly name, not from
			// the configuration.
			SignatureService oldService = this.getSignatureService(selectedService);
			
			servicesUpdate.remove(oldService);
			
			SignatureService newService = null;
			
			try {
				configChanged = true;
				// The friendly name stays that of the selected service, so the replacement keeps
				// its place in the combo.
				newService = new SignatureService(friendlyName, issuerCertFiles, ldapurl, cnPrefix, cnPostfix, snPrefix, snPostfix, crlURL, ocspURL, "", false);				
			} catch (NETException e) {
				String title = Utils.getMessage("GUI.Window.Error.Title");
				ErrorStatus status = new ErrorStatus(IStatus.ERROR,
						e.getMessage(), e);
				ErrorDialog.openError(null, title,
						Utils.getMessage("GUI.Window.Error.UpdateService"), status);
			} finally {
				// Whether construction succeeded or threw, exactly one entry for the service goes
				// back into servicesUpdate, so a failed update keeps the old service instead of
				// losing it.
				if(newService != null) {
					servicesUpdate.add(newService);
				} else {
					servicesUpdate.add(oldService);
				}
			}
		}
	}
	
	/**
	 * Searches servicesUpdate from front to back for the friendly name. It returns null when no
	 * service matches and the last match when several share the name, and name must not be null.
	 */
	private SignatureService getSignatureService(String name){
		SignatureService service = null;
		Iterator<SignatureService> it = servicesUpdate.iterator();
		while(it.hasNext()){
			SignatureService s = it.next();
			String n = s.getFriendlyName();
			if(name.equals(n)) {
				service = s;
			}			
		}
		return service;
	}

	/**
	 * Field edits are folded in first, so an unsaved change in the text fields also sets
	 * configChanged and leads to the question.
	 */
	private void exitConfig() {
		updateServiceData();
		
		if(configChanged) {
			MessageDialog dialog = new MessageDialog(this.shlConfiguration, 
					Utils.getMessage("Messages.Questions.Configuration"),
					null,					
					Utils.getMessage("Messages.Questions.ConfigurationChanged"), 
					MessageDialog.QUESTION, 
					new String[]{ Utils.getMessage("Messages.Questions.SaveAndExit"), Utils.getMessage("Messages.Questions.ExitWithoutSaving") }, 
					2);
			int answer = dialog.open();

			// Button 0 saves and then closes and button 1 closes without saving; any other value,
			// such as when the question is dismissed, leaves the dialog open.
			switch(answer){
			case 0:
				saveConfiguration();
				shlConfiguration.close();					
				break;

			case 1:
				shlConfiguration.close();					
				break;

			default:
				break;
			}
		} else {
			shlConfiguration.close();
		}
	}

	/**
	 * Applies all staged changes in a fixed order: QC statement additions, QC statement removals,
	 * policy additions, policy removals, then services, then file cleanup, and finally writes the
	 * file and resets the pending state.
	 */
	private void saveConfiguration() {
		// Add ObjectIDs
		Iterator<String> it = listQCStatementID2Add.iterator();
		while(it.hasNext()){
			String id = it.next();
			try {
				// If ObjectID rejects the text, the exception comes before either call, so neither
				// the registry nor the configuration gets the id, and the entry is taken off the
				// list.
				QualifiedCertificate.registerQualifiedQCStatementID(new ObjectID(id));
				this.configuration.addQCStatementOID(id);
			} catch (IllegalArgumentException e) {
				String title = Utils.getMessage("GUI.Window.Error.Title");

				ErrorStatus status = new ErrorStatus(IStatus.ERROR,
						e.getMessage(), e);
				ErrorDialog.openError(null, title,
						Utils.getMessage("GUI.Window.Error.UpdateOID"), status);
				listQCStatement.remove(("OBJECT ID = " + id));
				listQCStatement.update();
			}
		}
		// Delete ObjectIds
		it = listQCStatementID2Delete.iterator();
		while(it.hasNext()){
			String id = it.next();
			// These ids came from list entries, which additions accept only after the id has been
			// registered.
			QualifiedCertificate.removeRegisteredQualifiedQCStatementID(new ObjectID(id));
			this.configuration.removeQCStatementOID(id);
		}
		// Add ObjectIDs
		it = listCPID2Add.iterator();
		while(it.hasNext()){
			String id = it.next();
			try {
				QualifiedCertificate.registerQualifiedPolicyID(new ObjectID(id));
				this.configuration.addCPOID(id);
			} catch (IllegalArgumentException e) {
				String title = Utils.getMessage("GUI.Window.Error.Title");

				ErrorStatus status = new ErrorStatus(IStatus.ERROR,
						e.getMessage(), e);
				ErrorDialog.openError(null, title,
						Utils.getMessage("GUI.Window.Error.UpdateOID"), status);
				listCP.remove(("OBJECT ID = " + id));
				listCP.update();
			}
		}
		// Delete ObjectIds
		it = listCPID2Delete.iterator();
		while(it.hasNext()){
			String id = it.next();
			QualifiedCertificate.removeRegisteredQualifiedPolicyID(new ObjectID(id));
			this.configuration.removeQCPolicyOID(id);
		}

		// Folds in the fields of the shown service before the working list is handed over, so
		// edits made since the last switch are saved too.
		updateServiceData();
		configuration.updateServices(servicesUpdate);
		// A queued file is deleted only if no remaining service has it as an issuer certificate
		// key. If two services share "ca.cer" and one is removed, the file stays.
		for (String filename : listCertFiles2Delete) {
			boolean used = false;
			for (SignatureService s : servicesUpdate)
				used |= s.getIssuerCertificates().containsKey(filename);
			// The result of delete() is ignored.
			if (!used)
				new File(Launcher.CERTS_DIR + filename).delete();
		}
		// The pending lists are cleared so that a second save does not apply the same additions,
		// removals or file deletions again.
		this.listCertFiles2Delete.clear();
		this.configuration.saveConfig2File();
		this.configChanged = false;
		this.listQCStatementID2Delete.clear();
		this.listQCStatementID2Add.clear();
		this.listCPID2Delete.clear();
		this.listCPID2Add.clear();
	}
	
	/**
	 * Reloads every widget and the working list from the configuration after a reset.
	 * setServiceData runs without updateServiceData first, so unsaved field edits are dropped with
	 * the rest.
	 */
	private void updateDataAfterLoadConfig(){
		listQCStatement.removeAll();
		ListIterator it = configuration.getQCStatementOIDs();
		while(it.hasNext()){
			ObjectID oid = (ObjectID)it.next();
			listQCStatement.add(oid.toString());
		}

		listCP.removeAll();
		it = configuration.getQCPolicyOIDs();
		while(it.hasNext()){
			ObjectID oid = (ObjectID)it.next();
			listCP.add(oid.toString());
		}
				
		// The working list is rebuilt from the reloaded services, so edits that had been folded
		// into it are discarded.
		servicesUpdate = new LinkedList<SignatureService>();
		
		Set<SignatureService> set = configuration.getServices();
		
		Iterator<SignatureService> itservice = set.iterator();
		while(itservice.hasNext()) {
			SignatureService s = itservice.next();
			servicesUpdate.add(s);
		}
				
		this.comboServices.removeAll();
		boolean added = false;
		it = configuration.getServiceNames();
		while(it.hasNext()){
			String name = (String)it.next();
			comboServices.add(name);
			added = true;
		}
		// With no services, selectedService is set to null and the fields are emptied, so
		// updateServiceData then returns early.
		if(added) {
			comboServices.select(0);
			int i = comboServices.getSelectionIndex();
			String name = comboServices.getItem(i);
			setServiceData(name);
		} else {
			this.selectedService = null;
			clearServiceData();
		}
	}
	
	/**
	 * Fills the fields from the servicesUpdate entry, so values already folded in appear again,
	 * not the configuration's values.
	 */
	private void setServiceData(String name){
		
		SignatureService service = this.getSignatureService(name);	
		// selectedService is set even when no service matches; the fields then keep whatever they
		// showed before.
		this.selectedService = name;
		
		if(service != null){
			textLDAPUrl.setText(service.getLdapurl());
			textCrlUrl.setText(service.getCrlURL());
			textOcspUrl.setText(service.getOcspURL());
			textLDAPAttrNamesearch.setText(service.getCnPrefix());
			textLDAPSupplNamesearch.setText(service.getCnPostfix());
			textLDAPAttrSerialnumber.setText(service.getSnPrefix());
			textLDAPSupplSerialnumberSearch.setText(service.getSnPostfix());			
			
			this.comboIssuerCerts.removeAll();
			// A null certificate map leaves the issuer combo empty; otherwise its keys are listed
			// and the first one is selected.
			if(service.getIssuerCertificates() != null){
				Iterator<String> it = service.getIssuerCertificates().keySet().iterator();
				while(it.hasNext()){
					String filename = it.next();
					comboIssuerCerts.add(filename);
				}
				if(this.comboIssuerCerts.getItemCount() > 0){
					this.comboIssuerCerts.select(0);
				}
			}
		}
	}
	
	/**
	 * Empties the service fields and the issuer list.
	 */
	private void clearServiceData() {
		textLDAPUrl.setText("");
		textCrlUrl.setText("");
		textOcspUrl.setText("");
		comboIssuerCerts.removeAll();
		textLDAPAttrNamesearch.setText("");
		textLDAPSupplNamesearch.setText("");
		textLDAPAttrSerialnumber.setText("");
		textLDAPSupplSerialnumberSearch.setText("");
	}
	
	/**
	 * Asks for confirmation, then removes the current service from the working list; its issuer
	 * certificate files are deleted when the configuration is saved.
	 */
	private void deleteService(String name) {

		// The question names name, but the service removed is the one looked up by
		// selectedService.
		boolean answer = MessageDialog.openQuestion(this.shlConfiguration,
				Utils.getMessage("Messages.Questions.DeleteServiceTitle"),
				Utils.getMessage("Messages.Questions.DeleteService", new String[] {name}));
		
		if(answer) {
			// Delete SignatureService for update
			SignatureService oldService = this.getSignatureService(selectedService);			
			servicesUpdate.remove(oldService);				
			// The files are only queued here; saveConfiguration deletes each one only if no
			// remaining service still uses it.
			Iterator<String> it = oldService.getIssuerCertificates().keySet().iterator();
			while(it.hasNext()){
				String filename = it.next();
				// Each key of the issuer certificate map is a file name in CERTS_DIR.
				listCertFiles2Delete.add(filename);
			}
			
			// The combo is rebuilt from the remaining services without calling updateServiceData,
			// so field edits to the removed service are discarded.
			this.comboServices.removeAll();
			Iterator<SignatureService> itService = servicesUpdate.iterator();
			boolean added = false;
			while(itService.hasNext()){
				added = true;
				SignatureService s = itService.next();
				String friendlyName = s.getFriendlyName();
				comboServices.add(friendlyName);
			}
			clearServiceData();
			if(added){
				comboServices.select(0);
				int i = comboServices.getSelectionIndex();
				String n = comboServices.getItem(i);
				setServiceData(n);
			} else {
				this.selectedService = null;
			}
			// The removal reaches the configuration only through updateServices when the next save
			// runs.
			this.configChanged = true;
		}
	}
	
	private void addNewService() {

		// Collects the friendly names of the working list to pass to ServiceInputDialog.
		LinkedList<String> names = new LinkedList<String>();
		Iterator<SignatureService> it =  servicesUpdate.iterator();
		while(it.hasNext()){
			SignatureService service = it.next();
			String name = service.getFriendlyName();
			names.add(name);
		}

		ServiceInputDialog dialog = new ServiceInputDialog(shlConfiguration, SWT.DIALOG_TRIM, names);
		SignatureService s =  dialog.open();
		if(s != null) {
			// Folds in the current service's fields while selectedService still names it, before
			// the new service takes over the fields.
			updateServiceData();
			servicesUpdate.add(s);
			
			int count = comboServices.getItemCount();
			comboServices.add(s.getFriendlyName());
			// count was read before the add, so it is the new entry's index: with 3 services, the
			// new one lands at index 3.
			comboServices.select(count);
			textLDAPUrl.setText(s.getLdapurl());
			textCrlUrl.setText(s.getCrlURL());
			textOcspUrl.setText(s.getOcspURL());
			textLDAPAttrNamesearch.setText(s.getCnPrefix());
			textLDAPAttrSerialnumber.setText(s.getSnPrefix());
			textLDAPSupplNamesearch.setText(s.getCnPostfix());
			textLDAPSupplSerialnumberSearch.setText(s.getSnPostfix());
			
			comboIssuerCerts.removeAll();
			Iterator<String> it_certs = s.getIssuerCertificates().keySet().iterator();
			while(it_certs.hasNext()){			
				comboIssuerCerts.add(it_certs.next());
			}
			if(comboIssuerCerts.getItemCount() > 0) {
				comboIssuerCerts.select(0);
			}
			
			// The service is added to the configuration at once, which gives updateServiceData a
			// baseline to compare against when the user later edits this service.
			this.configuration.addService(s);
			// Set last, after the fields show the new service, so later calls to updateServiceData
			// compare these fields against the new service.
			this.selectedService = s.getFriendlyName();
			this.configChanged = true;
		}
	}

	/**
	 * If loading the defaults throws NETException, the trace is printed and the widgets, working
	 * list and pending lists stay as they were.
	 */
	private void setDefaultConfiguration() {		
		try {
			// The pending lists are cleared only after the load succeeds.
			this.configuration.loadDefaultConfiguration();
			// the edits not yet saved are gone from the widgets, so they are not applied either
			this.listQCStatementID2Delete.clear();
			this.listQCStatementID2Add.clear();
			this.listCPID2Delete.clear();
			this.listCPID2Add.clear();
			this.listCertFiles2Delete.clear();
			// Rebuilds the OID lists, the working service list and the combos from the freshly
			// loaded configuration.
			updateDataAfterLoadConfig();
		} catch (NETException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stages a new QC statement id from the input field. The syntax is not checked here; an
	 * invalid id is rejected only at save, when ObjectID is built from it.
	 */
	private void addQCStatement() {
		String id = textOIDQCStatement.getText();
		String idText = "OBJECT ID = " + id;
		if(id != null && !id.equals("")) {		
			String[] ids = listQCStatement.getItems();
			boolean exist = false;
			// Duplicates are found by comparing the prefixed text with each entry: typing "1.2.3"
			// when "OBJECT ID = 1.2.3" is listed gives the IDExist hint and leaves the field as
			// typed.
			for(int i = 0; i < ids.length; i++) {
				if(idText.equals(ids[i])){
					exist = true;
					break;
				}
			}
			if(exist) {
				MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), Utils.getMessage("Messages.Hints.Config.IDExist"));
				return;
			} else {
				// A new id is queued for saving, shown in the list and cleared from the field so
				// the next id can be typed.
				this.configChanged = true;
				this.listQCStatementID2Add.add(id);
				listQCStatement.add(idText);
				listQCStatement.update();
				textOIDQCStatement.setText("");
			}
		} else {
			MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), Utils.getMessage("Messages.Hints.Config.EmptyID"));
		}
	}
	
	/**
	 * Stages a new certificate policy id the same way addQCStatement does, with the same duplicate
	 * and empty checks.
	 */
	private void addPolicyStatement() {
		String id = textOIDCP.getText();
		String idText = "OBJECT ID = " + id;
		// An empty field gives the EmptyID hint, and nothing is queued.
		if(id != null && !id.equals("")) {		
			String[] ids = listCP.getItems();
			boolean exist = false;
			for(int i = 0; i < ids.length; i++) {
				if(idText.equals(ids[i])){
					exist = true;
					break;
				}
			}
			if(exist) {
				MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), Utils.getMessage("Messages.Hints.Config.IDExist"));
				return;
			} else {
				this.configChanged = true;
				this.listCPID2Add.add(id);
				listCP.add(idText);
				listCP.update();
				textOIDCP.setText("");
			}
		} else {
			MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), Utils.getMessage("Messages.Hints.Config.EmptyID"));
		}
	}
}
