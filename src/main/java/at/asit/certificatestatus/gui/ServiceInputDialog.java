/*
 * Runs a modal SWT dialog that collects a display name and an issuer certificate file, then builds
 * a SignatureService from them. Two flags, one for the name and one for the chosen file, are
 * updated by the widget listeners, and the OK button is enabled only while both hold. open()
 * builds the widgets and blocks in its own event loop until the shell is disposed. On OK,
 * OKPressed copies the certificate into Launcher.CERTS_DIR and creates the service from the copied
 * file's name. open() returns that service, or null on cancel or failure.
 */
package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.ErrorStatus;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.SignatureService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ServiceInputDialog extends Dialog {
    /**
     * Set by the name Modify listener; together with issuerCertPathOK it decides whether buttonOK
     * is enabled.
     */
    private boolean friendlyNameOK = false;
    /**
     * Becomes true only once a non-empty path comes back from the file chooser; nothing in this
     * class sets it back to false.
     */
    private boolean issuerCertPathOK = false;
    private Button buttonOK;
    private Text issuerCertPath;

    private String friendlyname;
    /**
     * Full path of the chosen certificate; stays null until the user picks a file, and OKPressed
     * skips the copy while it is null.
     */
    private String filename = null;
    /**
     * Names already taken, compared ignoring case, so a new service cannot reuse one.
     */
    private LinkedList<String> serviceNames;
    /**
     * Result handed back from open(); it is reset there so a reused dialog does not return an
     * earlier service.
     */
    private SignatureService service = null;
    
    /**
     * File chooser filters; entry i of FILTER_NAMES labels entry i of FILTER_EXTS, so the two
     * arrays must keep the same order and length.
     */
    private static final String[] FILTER_NAMES = 
            { Utils.getMessage("GUI.Window.Label.FileDialog.Name.CER"),
            Utils.getMessage("GUI.Window.Label.FileDialog.Name.DER"), 
            Utils.getMessage("GUI.Window.Label.FileDialog.Name.All") };
    
    private static final String[] FILTER_EXTS = 
            { Utils.getMessage("GUI.Window.Label.FileDialog.Extension.CER"),
            Utils.getMessage("GUI.Window.Label.FileDialog.Extension.DER"), 
            Utils.getMessage("GUI.Window.Label.FileDialog.Extension.All") };
    
    public ServiceInputDialog(Shell parent, int style, LinkedList<String> names) {
        super(parent, style);
        
        this.friendlyNameOK = this.issuerCertPathOK = false;
        this.serviceNames = names;
    }
    
    /**
     * Blocks the caller until the shell closes. It returns the service built on OK, or null if the
     * user cancelled, closed the window or the copy or construction failed.
     */
    public SignatureService open() {
        this.service = null;
        
        Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM);
        shell.setMinimumSize(new Point(150, 100));
        shell.setSize(417, 210);
        shell.setText(Utils.getMessage("GUI.Window.ServiceInputDialog.Title"));
        shell.setLayout(null);
        shell.setMinimumSize(390, 180);
        
        Label label = new Label(shell, SWT.NONE);
        label.setText(Utils.getMessage(
                "GUI.Window.ServiceInputDialog.ProvideName"));
        label.setBounds(new Rectangle(10, 10, 360, 20));
        
        final Text friendlyName = new Text(shell, SWT.BORDER 
                | SWT.SINGLE);
        friendlyName.setBounds(new Rectangle(10, 30, 280, 20));        
        
        label = new Label(shell, SWT.NONE);
        label.setText(Utils.getMessage(
                "GUI.Window.ServiceInputDialog.IssuerCertificate"));
        label.setBounds(new Rectangle(10, 60, 360, 20));
        
        this.issuerCertPath = new Text(shell, SWT.BORDER);
        this.issuerCertPath.setBounds(new Rectangle(10, 80, 280, 20));
        
        Button open = new Button(shell, SWT.PUSH);
        open.setText(Utils.getMessage("GUI.Window.ServiceInputDialog.FileOpen"));
        open.setBounds(new Rectangle(300, 80, 80, 25));
        
        open.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dlg = new FileDialog(shell, SWT.OPEN);
                dlg.setFilterNames(FILTER_NAMES);
                dlg.setFilterExtensions(FILTER_EXTS);
                // FileDialog.open returns null when the user cancels; a cancel keeps an earlier
                // pick.
                String chosen = dlg.open();
                
                if (chosen != null && !chosen.equals("")) {
                    filename = chosen;
                    issuerCertPath.setText(filename);
                    issuerCertPathOK = true;
                }
                
                // Selecting a file can only enable OK here, never disable it; the name listener
                // handles the disabling case.
                if(friendlyNameOK && issuerCertPathOK) {
                    buttonOK.setEnabled(true);
                }
            }
        });
        
        this.buttonOK = new Button(shell, SWT.PUSH);
        this.buttonOK.setText(Utils.getMessage(
                "GUI.Window.ServiceInputDialog.OK"));
        this.buttonOK.setBounds(new Rectangle(10, 116, 95, 25));
        // Starts disabled because neither a valid name nor a file has been given yet.
        this.buttonOK.setEnabled(false);
        
        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText(Utils.getMessage(
                "GUI.Window.ServiceInputDialog.Cancel"));
        buttonCancel.setBounds(new Rectangle(109, 116, 95, 25));
        
        // Captured so the anonymous OK listener can call the private OKPressed on this dialog.
        final ServiceInputDialog inputDialog = this;
        // The name must be non-empty and not already used by another service
        friendlyName.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                friendlyname = friendlyName.getText();

                friendlyNameOK = true;
                
                if (friendlyname == null) {
                    friendlyNameOK = false;
                }
                
                if (friendlyname.equals("")) {
                    friendlyNameOK = false;
                }
                
                // Example: with "Main" already in serviceNames, typing "main" matches under
                // equalsIgnoreCase and keeps OK disabled.
                for(String name : serviceNames) {
                    if(friendlyname.equalsIgnoreCase(name)) {
                        friendlyNameOK = false;
                    }
                }
                
                if(friendlyNameOK && issuerCertPathOK) {
                    buttonOK.setEnabled(true);
                } else {
                    buttonOK.setEnabled(false);
                }                
            }
        });
        
        buttonOK.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // OKPressed shows its own error dialogs, so the shell is disposed even when it
                // returns null.
                service = inputDialog.OKPressed();
                shell.dispose();
            }
        });
        
        buttonCancel.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Cancel leaves service null (set at the start of open), so open() returns null.
                friendlyname = null;
                shell.dispose();
            }
        });
        
        // Keep Escape from closing the dialog
        shell.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event event) {
                if(event.detail == SWT.TRAVERSE_ESCAPE) {
                    // Setting doit to false cancels the traversal, so Escape does not dispose the
                    // shell; the title-bar close still does, and then null is returned.
                    event.doit = false;
                }
            }
        });
        
        friendlyName.setText("");

        shell.pack();
        shell.open();
        
        Display display = getParent().getDisplay();
        // Local event loop: it keeps dispatching events until OK, Cancel or the window close
        // disposes the shell, which is why open() can return the result directly.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) { 
                display.sleep(); 
            } 
        }
        
        return this.service;
    }
    
    /**
     * Copies the chosen file to Launcher.CERTS_DIR followed by the bare file name, then builds a
     * service that refers to the certificate only by that name. Example: choosing /home/u/ca.cer
     * copies it to CERTS_DIR + "ca.cer", and the service gets the list ["ca.cer"]. Any failure is
     * shown in an ErrorDialog and leaves the returned service null.
     */
    private SignatureService OKPressed() {
        File file = null;
        
        if (this.filename != null) {
            try {
                file = new File(this.filename);
                Utils.copyFile(file, new File(Launcher.CERTS_DIR
                        + file.getName()));
                // Shows just the file name, matching the name stored in the service.
                this.issuerCertPath.setText(file.getName());
            } catch (FileNotFoundException e) {                
                String title = Utils.getMessage("GUI.Window.Error.Title");
                ErrorStatus s = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
                ErrorDialog.openError(null, title, 
                        Utils.getMessage("GUI.Window.Error.AddService"), s);
                file = null;
            } catch (IOException e) {
                String title = Utils.getMessage("GUI.Window.Error.Title");
                ErrorStatus s = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
                ErrorDialog.openError(null, title, 
                        Utils.getMessage("GUI.Window.Error.AddService"), s);
                file = null;
            } 
        }

        // A failed copy has set file back to null, so no service refers to a missing file.
        if (file != null) {
            try {
                ArrayList<String> certs = new ArrayList<String>();
                certs.add(file.getName());
                // The service is keyed by the user's friendly name and holds a one-element
                // certificate list.
                this.service = new SignatureService(this.friendlyname, certs);
            } catch (NETException e) {
                String title = Utils.getMessage("GUI.Window.Error.Title");
                ErrorStatus s = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
                ErrorDialog.openError(null, title, 
                        Utils.getMessage("GUI.Window.Error.AddService"), s);
            }
        }
        
        return this.service;
    }
}
