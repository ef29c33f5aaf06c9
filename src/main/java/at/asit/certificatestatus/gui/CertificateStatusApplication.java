/*
 * Runs a desktop window that looks up X.509 certificates, either through an LDAP query by name or
 * serial number or by opening a local file, and shows their validation status. start() prepares
 * the security provider and the validator, runs the SWT event loop, and after the window closes
 * shuts down the trust-list and validation services. A search or a file open fills resultList and
 * the results table with one row per certificate. startAutomaticValidationForResultList then
 * validates up to a configured number of those certificates on background threads; each thread
 * stores its results in cachedValidateResults and writes its row's status cell on the UI thread.
 * Double-clicking a row maps its text back to a certificate and opens a closable details tab, and
 * a trust-list tab is added once the trust-list validator has loaded.
 */
package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.configuration.ConfigurationFile;
import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.ErrorStatus;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.error.ZSUnsupportedCrititcalExtensionException;
import at.asit.certificatestatus.ldap.LDAPIRunable;
import at.asit.certificatestatus.ldap.LDAPQuery;
import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.ValidateResult;
import at.asit.certificatestatus.validator.ValidateService;
import at.asit.certificatestatus.validator.ZSValidator;
import at.asit.certificatestatus.validator.tsl.TSLValidator;
import at.asit.certificatestatus.validator.tsl.model.TSLCertificateModel;
import at.asit.certificatestatus.validator.tsl.model.TSLModel;
import at.asit.certificatestatus.validator.tsl.model.TSLNode;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Main window. It subclasses Shell, which is why checkSubclass is overridden below. The
 * constructor builds all widgets. Besides the UI thread, the progress worker thread iterates
 * resultList during automatic validation, and validation threads write into cachedValidateResults.
 */
public class CertificateStatusApplication extends Shell {
    /**
     * Set by start() before the window is built. The constructor already reads this validator's
     * configuration file to decide whether the status column is shown, and the menu handlers pass
     * the same configuration file to their dialogs.
     */
    public static ZSValidator zsvalidator;
    /**
     * Search inputs. The name fields and the serial field disable each other as the user types, so
     * a search goes either by names or by serial number.
     */
    private Text textFirstname, textLastname, textSerialnumber;
    /**
     * Date chosen by the user. It is the validation time passed to automatic validation, to each
     * details tab and to the trust-list certificate details.
     */
    private CDateTime validationDateTime;
    private Table tableSearchResults;
    private CTabFolder tabFolder;
    /**
     * When checked, startSearch treats the serial number as hexadecimal and converts it to decimal
     * before querying.
     */
    private Button btnHexadecimal;

    /**
     * Certificates currently listed, in the order their rows were added. Sorting rows reorders
     * only the table, so lookups go by row text and not by index. The list is replaced on each
     * search and each file open.
     */
    private List<X509Certificate> resultList = null;
    /**
     * Validation results per certificate from the latest automatic validation run. A new map is
     * made at the start of each run, and each details tab receives the map that is current when
     * the tab opens.
     */
    private Map<X509Certificate, Collection<ValidateResult>> cachedValidateResults = null;

    /**
     * The same object as this, kept so that anonymous handlers can pass the window as a dialog
     * parent.
     */
    private CertificateStatusApplication shell;

    /**
     * Trust-list tab, created only when a trust list is available after loading.
     */
    private CTabItem tbtmTSLTab;

    /**
     * Launch the application.
     */
    public static void start() {
        // Provider and configuration must come first. The constructor reads zsvalidator's
        // configuration file, so building the shell before this would throw a NullPointerException
        // on the still-null validator.
        try {
            Utils.initSecurityProvider();
            zsvalidator = Utils.initConfiguration();

            Display display = Display.getDefault();
            CertificateStatusApplication shell = new CertificateStatusApplication(display);
            shell.open();
            shell.layout();
            // Standard SWT event loop. It only returns once the shell is disposed, for example
            // through the Exit menu item or the window's close button.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }

            // After the window is gone, the trust-list validator and the validation service are
            // stopped on a worker thread (fork is true). Meanwhile a non-cancellable progress
            // dialog with an open-ended task is shown.
            new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Utils.getMessage("GUI.Window.Label.Shutdown"), IProgressMonitor.UNKNOWN);
                    TSLValidator.getInstance().terminate();
                    ValidateService.shutdown();
                }
            });
        } catch (Exception e) {
            // Any failure during startup or shutdown is swallowed. A stack trace is printed only
            // in debug mode.
            if (Launcher.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create the shell on a given display.
     *
     * @param display
     */
    public CertificateStatusApplication(Display display) {
        // SHELL_TRIM gives a normal top-level window with a title bar, a resizable border and the
        // close, minimize and maximize buttons.
        super(display, SWT.SHELL_TRIM);
        setLayout(new FillLayout(SWT.HORIZONTAL));
        shell = this;

        // The window icon is loaded from the class path. The Image is built directly from this
        // stream, so the resource has to be bundled with the application.
        InputStream is = CertificateStatusApplication.class.getClassLoader()
                .getResourceAsStream("icons/asitlogoohnerand_128.jpg");
        Image icon = new Image(shell.getDisplay(), is);
        shell.setImage(icon);

        // Menu bar with three cascades: file (open a certificate, exit), configuration (edit,
        // online update, preferences) and help (help window, about).
        Menu menu = new Menu(this, SWT.BAR);
        setMenuBar(menu);

        MenuItem mntmFile = new MenuItem(menu, SWT.CASCADE);
        mntmFile.setText(Utils.getMessage("StartShell.mntmFile.text"));

        Menu fileMenu = new Menu(mntmFile);
        mntmFile.setMenu(fileMenu);

        MenuItem mntmOpenCertificate = new MenuItem(fileMenu, SWT.NONE);
        mntmOpenCertificate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                openCertificate();
            }
        });
        mntmOpenCertificate.setText(Utils.getMessage("StartShell.mntmOpenCertificate.text"));

        new MenuItem(fileMenu, SWT.SEPARATOR);

        MenuItem mntmExit = new MenuItem(fileMenu, SWT.NONE);
        mntmExit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // closing the window ends the event loop in start(), which saves the trust-list
                // work and shuts the validation pools down
                CertificateStatusApplication.this.close();
            }
        });
        mntmExit.setText(Utils.getMessage("StartShell.mntmExit.text"));

        MenuItem mntmConfiguration = new MenuItem(menu, SWT.CASCADE);
        mntmConfiguration.setText(Utils.getMessage("StartShell.mntmConfiguration.text"));

        Menu configurationMenu = new Menu(mntmConfiguration);
        mntmConfiguration.setMenu(configurationMenu);

        MenuItem mntmEdit = new MenuItem(configurationMenu, SWT.NONE);
        mntmEdit.setText(Utils.getMessage("StartShell.mntmEdit.text"));
        mntmEdit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The configuration dialog edits the same configuration file object that the
                // validator reads its settings from.
                ConfigurationDialog dialog = new ConfigurationDialog(CertificateStatusApplication.this.shell,
                        SWT.DIALOG_TRIM, zsvalidator.getConfigFile());
                dialog.open();
            }
        });

        MenuItem mntmUpdateConfigurationOnline = new MenuItem(configurationMenu, SWT.NONE);
        mntmUpdateConfigurationOnline.setText(Utils.getMessage("StartShell.mntmUpdateConfigurationOnline.text"));
        mntmUpdateConfigurationOnline.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                if (Launcher.debug)
                    System.out.println("Update configuration online.");
                onlineUpdate();
            }
        });

        new MenuItem(configurationMenu, SWT.SEPARATOR);

        MenuItem mntmPreferences = new MenuItem(configurationMenu, SWT.NONE);
        mntmPreferences.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                PreferencesDialog dialog = new PreferencesDialog(CertificateStatusApplication.this.shell,
                        SWT.DIALOG_TRIM, zsvalidator.getConfigFile());
                dialog.open();
            }
        });
        mntmPreferences.setText(Utils.getMessage("StartShell.mntmPreferences.text"));

        MenuItem mntmHelp = new MenuItem(menu, SWT.CASCADE);
        mntmHelp.setText(Utils.getMessage("StartShell.mntmHelp.text"));

        Menu helpMenu = new Menu(mntmHelp);
        mntmHelp.setMenu(helpMenu);

        MenuItem mntmShowHelp = new MenuItem(helpMenu, SWT.NONE);
        mntmShowHelp.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                try {
                    // An IOException or SWTError while building or opening the help window is
                    // swallowed, with only a debug trace printed.
                    HelpWindow helpWindow = new HelpWindow(CertificateStatusApplication.this.shell);
                    helpWindow.open();
                } catch (IOException e) {
                    if (Launcher.debug) {
                        e.printStackTrace();
                    }

                } catch (SWTError e) {
                    if (Launcher.debug) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mntmShowHelp.setText(Utils.getMessage("StartShell.mntmShowHelp.text"));

        MenuItem mntmInfo = new MenuItem(helpMenu, SWT.NONE);
        mntmInfo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                Display.getDefault();
                AboutWindow aboutWindow = new AboutWindow();
                aboutWindow.run();
            }
        });
        mntmInfo.setText(Utils.getMessage("StartShell.mntmInfo.text"));

        // Tab layout: the fixed search tab sits at index 0, which openCertificate selects.
        // Closable certificate details tabs follow, and the trust-list tab is added once loading
        // finishes.
        tabFolder = new CTabFolder(this, SWT.BORDER);
        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

        // Overview Tab
        CTabItem tbtmOverview = new CTabItem(tabFolder, SWT.NONE);
        tbtmOverview.setText(Utils.getMessage("StartShell.tbtmOverview.text"));
        Composite composite = new Composite(tabFolder, SWT.NONE);
        tbtmOverview.setControl(composite);
        composite.setLayout(new GridLayout(1, false));

        Group grpSearch = new Group(composite, SWT.NONE);
        grpSearch.setText(Utils.getMessage("StartShell.grpSearch.text"));
        grpSearch.setLayout(new GridLayout(1, true));
        grpSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Composite compositeUpper = new Composite(grpSearch, SWT.NONE);
        compositeUpper.setLayout(new GridLayout(2, true));
        compositeUpper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Group compositeName = new Group(compositeUpper, SWT.NONE);
        compositeName.setLayout(new GridLayout(2, false));
        compositeName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblFirstname = new Label(compositeName, SWT.NONE);
        lblFirstname.setText(Utils.getMessage("StartShell.lblFirstname.text"));

        textFirstname = new Text(compositeName, SWT.BORDER);
        textFirstname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        textFirstname.setText("");
        // Name search and serial search exclude each other. Typing a first name disables the
        // serial field and its hex box, and both come back only when both name fields are empty.
        // Example: with first name Anna and no last name the serial field is disabled; deleting
        // Anna re-enables it.
        textFirstname.addKeyListener(new KeyListener() {
            public void keyReleased(KeyEvent event) {
                if (textFirstname.getText().length() > 0) {
                    textSerialnumber.setEnabled(false);
                    btnHexadecimal.setEnabled(false);
                } else if (textLastname.getText().length() == 0) {
                    textSerialnumber.setEnabled(true);
                    btnHexadecimal.setEnabled(true);
                }
            }

            @Override
            public void keyPressed(KeyEvent event) {
            }
        });

        Label lblLastname = new Label(compositeName, SWT.NONE);
        lblLastname.setText(Utils.getMessage("StartShell.lblLastname.text"));

        textLastname = new Text(compositeName, SWT.BORDER);
        textLastname.setText("");
        textLastname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Mirror of the first-name rule. It checks the first-name field before re-enabling the
        // serial inputs, so one non-empty name field keeps them disabled.
        textLastname.addKeyListener(new KeyListener() {
            public void keyReleased(KeyEvent event) {
                if (textLastname.getText().length() > 0) {
                    textSerialnumber.setEnabled(false);
                    btnHexadecimal.setEnabled(false);
                } else if (textFirstname.getText().length() == 0) {
                    textSerialnumber.setEnabled(true);
                    btnHexadecimal.setEnabled(true);
                }
            }

            public void keyPressed(KeyEvent event) {
            }
        });

        Group compositeSerNumber = new Group(compositeUpper, SWT.NONE);
        compositeSerNumber.setLayout(new GridLayout(2, false));
        compositeSerNumber.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblSerialnumber = new Label(compositeSerNumber, SWT.NONE);
        lblSerialnumber.setText(Utils.getMessage("StartShell.lblSerialnumber.text"));

        textSerialnumber = new Text(compositeSerNumber, SWT.BORDER);
        textSerialnumber.setText("");
        textSerialnumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Any text in the serial field disables both name fields, and clearing the field enables
        // them again. The hex box is not touched here, so it stays usable alongside a serial
        // number.
        textSerialnumber.addKeyListener(new KeyListener() {
            public void keyReleased(KeyEvent event) {
                if (textSerialnumber.getText().length() > 0) {
                    textFirstname.setEnabled(false);
                    textLastname.setEnabled(false);
                } else {
                    textFirstname.setEnabled(true);
                    textLastname.setEnabled(true);
                }
            }

            public void keyPressed(KeyEvent event) {
            }
        });

        // An empty label fills the first grid cell so that the hex checkbox lines up under the
        // serial field in the second column.
        Label label = new Label(compositeSerNumber, SWT.NONE);
        label.setText("");

        btnHexadecimal = new Button(compositeSerNumber, SWT.CHECK);
        btnHexadecimal.setSelection(false);
        btnHexadecimal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnHexadecimal.setText(Utils.getMessage("StartShell.btnHexadecimal.text"));

        Composite compositeLower = new Composite(grpSearch, SWT.NONE);
        compositeLower.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
        compositeLower.setLayout(new GridLayout(2, true));
        compositeLower.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Composite cmpDate = new Composite(compositeLower, SWT.NONE);
        cmpDate.setLayout(new GridLayout(2, false));
        cmpDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblValidationDate = new Label(cmpDate, SWT.NONE);
        lblValidationDate.setText(Utils.getMessage("StartShell.lblValidationDate.text"));

        validationDateTime = new CDateTime(cmpDate, 2051);
        validationDateTime.setFormat(17825793);
        validationDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Composite cmpTmp = new Composite(compositeLower, SWT.NONE);
        cmpTmp.setLayout(new GridLayout(2, false));
        cmpTmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        new Label(cmpTmp, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        Button btnSearch = new Button(cmpTmp, SWT.NONE);
        btnSearch.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The search runs first and fills resultList, then validation uses the date
                // selected at click time. When the plausibility check fails, resultList has
                // already been reset to an empty list, so validation returns at once.
                startSearch();
                startAutomaticValidationForResultList(validationDateTime.getSelection());
            }
        });
        btnSearch.setText(Utils.getMessage("StartShell.btnSearch.text"));
        // Makes this the default button, so pressing Enter in the window runs the search.
        shell.setDefaultButton(btnSearch);

        Group grpSearchResults = new Group(composite, SWT.NONE);
        grpSearchResults.setText(Utils.getMessage("StartShell.grpSearchResults.text"));
        grpSearchResults.setLayout(new FillLayout(SWT.HORIZONTAL));
        grpSearchResults.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        ScrolledComposite scrolledComposite = new ScrolledComposite(grpSearchResults, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        // Rows have five columns: display name, decimal serial, issuer DN, formatted expiry date,
        // and validation status (text plus background color). The sort handlers,
        // getSelectedCertificate and getTableItem all depend on these indexes.
        tableSearchResults = new Table(scrolledComposite, SWT.BORDER | SWT.FULL_SELECTION);
        tableSearchResults.setHeaderVisible(true);
        tableSearchResults.setLinesVisible(true);

        TableColumn tblclmnName = new TableColumn(tableSearchResults, SWT.NONE);
        tblclmnName.setWidth(150);
        tblclmnName.setText(Utils.getMessage("StartShell.tblclmnName.text"));

        TableColumn tblclmnSerialnumber = new TableColumn(tableSearchResults, SWT.NONE);
        tblclmnSerialnumber.setWidth(100);
        tblclmnSerialnumber.setText(Utils.getMessage("StartShell.tblclmnSerialnumber.text"));

        TableColumn tblclmnIssuer = new TableColumn(tableSearchResults, SWT.NONE);
        tblclmnIssuer.setWidth(220);
        tblclmnIssuer.setText(Utils.getMessage("StartShell.tblclmnIssuer.text"));

        TableColumn tblclmnExpDate = new TableColumn(tableSearchResults, SWT.NONE);
        tblclmnExpDate.setWidth(180);
        tblclmnExpDate.setText(Utils.getMessage("StartShell.tblclmnExpDate.text"));

        TableColumn tblclmnValidationStatus = new TableColumn(tableSearchResults, SWT.NONE);
        tblclmnValidationStatus.setWidth(120);
        tblclmnValidationStatus.setText(Utils.getMessage("StartShell.tblclmnValidationStatus.text"));

        // Called before the scrolled area takes the table's preferred size, so a hidden status
        // column of width 0 is already reflected in that minimum size.
        showOrHideValidationStatusColumn();
        scrolledComposite.setContent(tableSearchResults);
        scrolledComposite.setMinSize(tableSearchResults.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        Label lblHint = new Label(composite, SWT.NONE);
        lblHint.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
        lblHint.setText(Utils.getMessage("StartShell.hint.doubleclick"));

        createContents();

        tableSearchResults.addMouseListener(new MouseListener() {
            public void mouseUp(MouseEvent e) {
            }

            public void mouseDown(MouseEvent e) {
            }

            // Maps the selected row back to a certificate by matching its name, serial and issuer
            // text against resultList. With no row selected, items[0] throws, and the catch
            // ignores that apart from a debug trace.
            public void mouseDoubleClick(MouseEvent e) {
                try {
                    Table t = (Table) e.getSource();
                    TableItem[] items = t.getSelection();
                    TableItem item = items[0];
                    String name = item.getText(0);
                    String serial = item.getText(1);
                    String issuer = item.getText(2);
                    X509Certificate x509Certificate = getSelectedCertificate(name, serial, issuer);
                    openDetailsTab(x509Certificate);
                } catch (Exception ex) {
                    if (Launcher.debug) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Sorts rows ascending by display name with the default locale's collator, as an insertion
        // sort done on the widget itself. For each row i it finds the first earlier row j whose
        // name sorts after it, disposes row i and recreates it at j, copying the five texts and
        // the status background. Example: names B, C, A leave C in place and move A before B,
        // giving A, B, C. The items are fetched again after each move because the indexes have
        // shifted.
        tblclmnName.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TableItem[] items = tableSearchResults.getItems();
                Collator collator = Collator.getInstance(Locale.getDefault());
                for (int i = 1; i < items.length; i++) {
                    String value1 = items[i].getText(0);
                    for (int j = 0; j < i; j++) {
                        String value2 = items[j].getText(0);
                        if (collator.compare(value1, value2) < 0) {
                            String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2),
                                    items[i].getText(3), items[i].getText(4) };
                            Color validationStatColor = items[i].getBackground(4);
                            items[i].dispose();
                            TableItem item = new TableItem(tableSearchResults, SWT.NONE, j);
                            item.setText(values);
                            item.setBackground(4, validationStatColor);
                            items = tableSearchResults.getItems();
                            break;
                        }
                    }
                }
            }
        });

        // Same insertion sort on the serial column, compared as BigInteger so that 9 sorts before
        // 10. It relies on column 1 holding decimal digits, as written by startSearch and
        // openCertificate.
        tblclmnSerialnumber.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TableItem[] items = tableSearchResults.getItems();
                for (int i = 1; i < items.length; i++) {
                    BigInteger value1 = new BigInteger(items[i].getText(1));
                    for (int j = 0; j < i; j++) {
                        BigInteger value2 = new BigInteger(items[j].getText(1));
                        if (value1.compareTo(value2) < 0) {
                            String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2),
                                    items[i].getText(3), items[i].getText(4) };
                            Color validationStatColor = items[i].getBackground(4);
                            items[i].dispose();
                            TableItem item = new TableItem(tableSearchResults, SWT.NONE, j);
                            item.setText(values);
                            item.setBackground(4, validationStatColor);
                            items = tableSearchResults.getItems();
                            break;
                        }
                    }
                }
            }
        });

        // Same insertion sort, applied to the issuer DN text with the locale collator.
        tblclmnIssuer.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TableItem[] items = tableSearchResults.getItems();
                Collator collator = Collator.getInstance(Locale.getDefault());
                for (int i = 1; i < items.length; i++) {
                    String value1 = items[i].getText(2);
                    for (int j = 0; j < i; j++) {
                        String value2 = items[j].getText(2);
                        if (collator.compare(value1, value2) < 0) {
                            String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2),
                                    items[i].getText(3), items[i].getText(4) };
                            Color validationStatColor = items[i].getBackground(4);
                            items[i].dispose();
                            TableItem item = new TableItem(tableSearchResults, SWT.NONE, j);
                            item.setText(values);
                            item.setBackground(4, validationStatColor);
                            items = tableSearchResults.getItems();
                            break;
                        }
                    }
                }
            }
        });

        // Same insertion sort on the expiry date, parsed back from the column text by
        // Utils.getDate. If either date cannot be parsed (null), the inner scan stops and that row
        // keeps its place.
        tblclmnExpDate.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TableItem[] items = tableSearchResults.getItems();
                for (int i = 1; i < items.length; i++) {
                    Date date1 = Utils.getDate(items[i].getText(3));
                    for (int j = 0; j < i; j++) {
                        Date date2 = Utils.getDate(items[j].getText(3));
                        if ((date1 != null) && (date2 != null)) {
                            if (date1.before(date2)) {
                                String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2),
                                        items[i].getText(3), items[i].getText(4) };
                                Color validationStatColor = items[i].getBackground(4);
                                items[i].dispose();
                                TableItem item = new TableItem(tableSearchResults, SWT.NONE, j);
                                item.setText(values);
                                item.setBackground(4, validationStatColor);
                                items = tableSearchResults.getItems();
                                break;
                            }
                        } else
                            break;
                    }
                }
            }
        });

        // Same insertion sort on the status text, so rows group by status message; each row's
        // background color moves with it.
        tblclmnValidationStatus.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TableItem[] items = tableSearchResults.getItems();
                Collator collator = Collator.getInstance(Locale.getDefault());
                for (int i = 1; i < items.length; i++) {
                    String value1 = items[i].getText(4);
                    for (int j = 0; j < i; j++) {
                        String value2 = items[j].getText(4);
                        if (collator.compare(value1, value2) < 0) {
                            String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2),
                                    items[i].getText(3), items[i].getText(4) };
                            Color validationStatColor = items[i].getBackground(4);
                            items[i].dispose();
                            TableItem item = new TableItem(tableSearchResults, SWT.NONE, j);
                            item.setText(values);
                            item.setBackground(4, validationStatColor);
                            items = tableSearchResults.getItems();
                            break;
                        }
                    }
                }
            }
        });

        // Waits on a worker thread for the trust-list validator to finish loading, while a
        // progress dialog blocks the window. The tab is then built through asyncExec, because SWT
        // widgets may only be created on the UI thread.
        try {
            new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Utils.getMessage("GUI.Window.Label.Shutdown"), IProgressMonitor.UNKNOWN);
                    // Polls every 500 ms. An interrupt during the sleep is ignored and polling
                    // continues, so the loop ends only when isLoaded() returns true.
                    while (!TSLValidator.getInstance().isLoaded()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // nothing to do here
                        }
                    }
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            openTSLTab();
                        }
                    });
                }
            });
        } catch (Exception e1) {
            if (Launcher.debug) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Clears the form and the results. The old list is emptied before a new one replaces it, the
     * input fields are cleared and all re-enabled (which undoes the mutual-disable rule), and
     * every table row is removed.
     */
    private void resetSearchResults() {
        if (resultList != null) {
            resultList.clear();
        }
        this.resultList = new ArrayList<>();

        this.textFirstname.setText("");
        this.textLastname.setText("");
        this.textSerialnumber.setText("");
        this.btnHexadecimal.setSelection(false);
        this.textFirstname.setEnabled(true);
        this.textLastname.setEnabled(true);
        this.btnHexadecimal.setEnabled(true);
        this.textSerialnumber.setEnabled(true);

        if (this.tableSearchResults != null) {
            tableSearchResults.removeAll();
            tableSearchResults.update();
        }
    }

    /**
     * Sets the window title and a fixed starting size in pixels.
     */
    protected void createContents() {
        setText(Utils.getMessage("StartShell.this.text"));
        setSize(980, 607);
    }

    /**
     * SWT's Shell throws an invalid-subclass error when it is subclassed; this empty override is
     * what lets this class extend it.
     */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    /**
     * Rebuilds each certificate's display name exactly as openCertificate and startSearch build
     * their rows, then compares name, decimal serial and issuer DN with the row text. These three
     * string forms must stay in step, or double-click lookups stop matching. With an empty list it
     * returns null.
     */
    private X509Certificate getSelectedCertificate(String name, String serial, String issuer) {
        X509Certificate cert = null;

        for (Iterator<X509Certificate> it = resultList.iterator(); it.hasNext();) {
            cert = it.next();
            BigInteger serialTest = cert.getSerialNumber();
            Principal issuerTest = cert.getIssuerDN();
            Name nameTest = (Name) cert.getSubjectDN();
            String snameTest = "";
            if (nameTest.getRDNValue(ObjectID.title) == null) {
                snameTest += nameTest.getRDN(ObjectID.commonName) + " " + Utils.getCaString(cert);
            } else {
                snameTest += nameTest.getRDNValue(ObjectID.title) + " " + nameTest.getRDN(ObjectID.commonName) + " "
                        + Utils.getCaString(cert);
            }

            if (name.equals(snameTest) && serial.equals(serialTest.toString())
                    && issuer.equals(issuerTest.toString())) {
                return cert;
            }
        }
        return cert;
    }

    /**
     * Lets the user pick a certificate file, replaces the current results with that single
     * certificate and starts automatic validation for it. A cancelled dialog returns null and
     * leaves everything unchanged.
     */
    private void openCertificate() {
        FileDialog dialog = new FileDialog(this, SWT.OPEN);
        String names[] = new String[] { Utils.getMessage("StartShell.FileDialog.Name.DER"),
                Utils.getMessage("StartShell.FileDialog.Name.CER"), Utils.getMessage("StartShell.FileDialog.Name.All") };
        String extensions[] = new String[] { Utils.getMessage("StartShell.FileDialog.Extension.DER"),
                Utils.getMessage("StartShell.FileDialog.Extension.CER"),
                Utils.getMessage("StartShell.FileDialog.Extension.All") };
        dialog.setFilterNames(names);
        dialog.setFilterExtensions(extensions);
        String file = dialog.open();
        if (file != null) {
            resetSearchResults();
            // FileNotFoundException is caught before IOException because it is a subclass, and
            // Java rejects a catch for a subclass placed after its superclass. This order gives a
            // missing file its own message.
            try {
                X509Certificate cert;
                // try-with-resources closes the file stream whether or not the certificate parses.
                try (FileInputStream fis = new FileInputStream(file)) {
                    cert = new X509Certificate(fis);
                }

                if (resultList == null)
                    resultList = new ArrayList<>();
                resultList.add(cert);

                BigInteger serial = cert.getSerialNumber();
                Principal issuerdn = cert.getIssuerDN();
                // The row is filled in the same layout that startSearch uses. Its status starts as
                // unknown until a validation thread writes it.
                TableItem item = new TableItem(tableSearchResults, SWT.NONE);
                Name name = (Name) cert.getSubjectDN();
                String sname = "";
                if (name.getRDNValue(ObjectID.title) == null) {
                    sname += name.getRDN(ObjectID.commonName) + " " + Utils.getCaString(cert);
                } else {
                    sname += name.getRDNValue(ObjectID.title) + " " + name.getRDN(ObjectID.commonName) + " "
                            + Utils.getCaString(cert);
                }

                item.setText(0, sname);
                item.setText(1, serial.toString());
                item.setText(2, issuerdn.toString());
                item.setText(3, Utils.getFormattedDate(cert.getNotAfter()));
                item.setText(4, Utils.getMessage("StartShell.validationstatus.unknown"));
                // Switches back to the search tab so the new row is visible even if a details or
                // trust-list tab was selected.
                tabFolder.setSelection(0);
                tableSearchResults.update();

                // automatic validation for opened certificate:
                startAutomaticValidationForResultList(validationDateTime.getSelection());
            } catch (FileNotFoundException e) {
                String title = Utils.getMessage("Window.Error.Title");
                IStatus status = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
                ErrorDialog.openError(null, title, Utils.getMessage("Window.Error.CertOpenFileNotFound"), status);
            } catch (CertificateException e) {
                String title = Utils.getMessage("Window.Error.Title");
                IStatus status = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
                ErrorDialog.openError(null, title, Utils.getMessage("Window.Error.CertOpenException"), status);
            } catch (IOException e) {
                String title = Utils.getMessage("Window.Error.Title");
                IStatus status = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
                ErrorDialog.openError(null, title, Utils.getMessage("Window.Error.CertOpenException"), status);
            }
        }
    }

    /**
     * Opens a new closable tab showing the certificate, passing it the chosen validation date, the
     * validator and the current cached results map. A null certificate opens nothing.
     */
    private void openDetailsTab(X509Certificate x509Certificate) {
        if (x509Certificate == null) {
            return;
        }

        CTabItem tbtmDetailstab = new CTabItem(tabFolder, SWT.CLOSE);
        CertificateDetailsView details = new CertificateDetailsView(tabFolder, x509Certificate,
                validationDateTime.getSelection(), zsvalidator, cachedValidateResults);
        tbtmDetailstab.setControl(details);
        tbtmDetailstab.setText(details.getSubjectName());
        tabFolder.setSelection(tbtmDetailstab);
    }

    /**
     * Builds the trust-list tab only when the validator reports a trust list. The tree shows the
     * validator's model under a hidden root.
     */
    private void openTSLTab() {
        if (!TSLValidator.getInstance().isTSLAvailable()) {
            return;
        }
        tbtmTSLTab = new CTabItem(tabFolder, SWT.NONE);
        tbtmTSLTab.setText(Utils.getMessage("StartShell.grpTSLDetails.text"));
        Composite tslComposite = new Composite(tabFolder, SWT.NONE);
        tbtmTSLTab.setControl(tslComposite);
        tslComposite.setLayout(new GridLayout(1, false));

        Group grpTSLDetails = new Group(tslComposite, SWT.NONE);
        grpTSLDetails.setLayout(new FillLayout(SWT.HORIZONTAL));
        grpTSLDetails.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Composite compositeTSLDetails = new Composite(grpTSLDetails, SWT.NONE);
        compositeTSLDetails.setLayout(new FillLayout(SWT.HORIZONTAL));

        final TreeViewer viewer = new TreeViewer(compositeTSLDetails, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);

        TSLContentProvider provider = new TSLContentProvider();
        viewer.setContentProvider(provider);
        // invisible root node holding the TSL model as its only child
        viewer.setInput(new TSLNode() {
            @Override
            public TSLNode.Validity isValid() {
                return TSLNode.Validity.INVALID;
            }

            @Override
            public TSLNode getParent() {
                return null;
            }

            @Override
            public TSLNode[] getChildren() {
                return new TSLModel[] { TSLValidator.getInstance().getModel() };
            }
        });

        viewer.setLabelProvider(new TSLLabelProvider());

        // double-click on a certificate node shows its details
        viewer.getTree().addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent event) {
                // a double-click on empty space selects nothing
                if (viewer.getTree().getSelectionCount() == 0)
                    return;
                Object data = viewer.getTree().getSelection()[0].getData();
                if (data instanceof TSLCertificateModel) {
                    try {
                        TSLCertificateModel model = (TSLCertificateModel) data;
                        // The details title gets an INVALID: prefix only when the certificate
                        // node's validity is INVALID. Otherwise the node's text is used unchanged.
                        GUIUtils.displayCertificateDetails(shell, (model.isValid() != TSLNode.Validity.INVALID ? "" : "INVALID: ")
                                + data.toString(), model.getCertificate(), validationDateTime.getSelection());
                    } catch (CertificateException e) {
                        if (Launcher.debug)
                            e.printStackTrace();
                    } catch (IOException e) {
                        if (Launcher.debug)
                            e.printStackTrace();
                    }
                }
            }
        });

        Label lbl = new Label(tslComposite, SWT.NONE);
        lbl.setText(Utils.getMessage("TSL.hint.doubleclick"));
    }

    /**
     * Reads all inputs before resetSearchResults clears the fields, then chooses between a serial
     * search and a name search. It runs the LDAP query behind a cancellable progress dialog and
     * adds one row per returned certificate.
     */
    private void startSearch() {
        String firstname = this.textFirstname.getText();
        String lastname = this.textLastname.getText();
        String serialnumber = this.textSerialnumber.getText();

        boolean hex = false;
        boolean plausibilityOK = false;
        // A serial search happens only when both name fields are empty and a serial is given; any
        // name text makes it a name search.
        if (firstname.length() == 0 && lastname.length() == 0 && serialnumber.length() != 0) {
            hex = this.btnHexadecimal.getSelection();
            // All spaces are removed, so 12 34 56 becomes 123456 before the plausibility check.
            while (serialnumber.contains(" ")) {
                serialnumber = serialnumber.replaceAll(" ", "");
            }
            plausibilityOK = Utils.checkPlausibilitySerialnumber(serialnumber, hex);
            // a number the check already rejected has had its hint
            if (hex && plausibilityOK) {
                try {
                    // Hex input is converted to decimal because rows, lookups and the query all
                    // use decimal. For example, 1A becomes 26.
                    serialnumber = new BigInteger(serialnumber, 16).toString();
                } catch (NumberFormatException ne) {
                    MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"),
                            Utils.getMessage("Messages.Hints.CheckPlausability.NumberHexOrDez"));
                    return;
                }
            }
        } else {
            plausibilityOK = Utils.checkPlausibilityFirstLastName(firstname, lastname);
        }

        resetSearchResults();

        // the validation limit may have been set to 0 in the preferences
        // since the last search, so the status column has to be updated
        this.showOrHideValidationStatusColumn();

        if (!plausibilityOK) {
            return;
        }

        // Quotes ask for an exact match. They are stripped and the stripped names written back to
        // the fields, and exact is always true in this branch, so the names are joined with a
        // space instead of the * wildcard. Example: "Anna" and Berg give Anna Berg, while Anna and
        // Berg without quotes give Anna*Berg.
        if (firstname.contains("\"") || lastname.contains("\"")) {
            boolean exact = false || firstname.contains("\"") || lastname.contains("\"");
            while (firstname.contains("\"") || lastname.contains("\"")) {
                this.textFirstname.setText(firstname.replaceAll("\"", ""));
                this.textLastname.setText(lastname.replaceAll("\"", ""));
                firstname = this.textFirstname.getText();
                lastname = this.textLastname.getText();
            }
            firstname = firstname + (exact ? " " : "*") + lastname;
        } else {
            // In a serial search both names are empty, so the first name passed to the query is
            // just *.
            firstname = firstname + "*" + lastname;
        }

        // The combined name pattern and the decimal serial number go into a single query object.
        LDAPQuery query = new LDAPQuery(firstname, serialnumber);
        LDAPIRunable run = null;
        try {
            // The runnable is assigned before run() is called, so run is non-null below even when
            // the query fails or is cancelled.
            new ProgressMonitorDialog(shell).run(true, true, run = new LDAPIRunable(query));
        } catch (InvocationTargetException e) {
            String title = Utils.getMessage("GUI.Window.Error.Title");
            IStatus status = new ErrorStatus(IStatus.ERROR, Utils.getMessage("GUI.Window.Error.LDAPRequest"), e);
            ErrorDialog.openError(null, title, e.getMessage(), status);
        } catch (InterruptedException e) {
            // search was cancelled
        }

        // A null result adds no rows and shows no hint. An empty list shows the
        // no-certificates-found hint.
        resultList = run.getResult();
        if (resultList != null) {
            int size = resultList.size();
            if (size == 0) {
                MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"),
                        Utils.getMessage("Messages.Hints.Certitifates.NoCertFound"));
            }

            // Each row's texts follow the column layout that getSelectedCertificate and
            // getTableItem read back, and the status starts as unknown.
            for (Iterator<X509Certificate> it = resultList.iterator(); it.hasNext();) {
                X509Certificate cert = it.next();
                BigInteger serial = cert.getSerialNumber();
                Principal issuerdn = cert.getIssuerDN();
                TableItem item = new TableItem(tableSearchResults, SWT.NONE);
                Name name = (Name) cert.getSubjectDN();
                String sname = "";
                if (name.getRDNValue(ObjectID.title) == null) {
                    sname += name.getRDN(ObjectID.commonName) + " " + Utils.getCaString(cert);
                } else {
                    sname += name.getRDNValue(ObjectID.title) + " " + name.getRDN(ObjectID.commonName) + " "
                            + Utils.getCaString(cert);
                }

                item.setText(0, sname);
                item.setText(1, serial.toString());
                item.setText(2, issuerdn.toString());
                item.setText(3, Utils.getFormattedDate(cert.getNotAfter()));
                item.setText(4, Utils.getMessage("StartShell.validationstatus.unknown"));
                tableSearchResults.update();
            }
        }
    }

    /**
     * Reads the automatic validation limit from the configuration. A positive limit shows the
     * status column at width 100; zero or less collapses it to width 0 and locks its size. A value
     * that is not a number makes Integer.valueOf throw NumberFormatException.
     */
    private void showOrHideValidationStatusColumn() {
        String confFileValue = this.zsvalidator.getConfigFile().getPropertyFromConfig(
                ConfigurationFile.AUTOMATIC_VALIDATION_LIMIT);
        if (Integer.valueOf(confFileValue) > 0) {
            tableSearchResults.getColumn(4).setResizable(true);
            tableSearchResults.getColumn(4).setWidth(100);
        } else {
            tableSearchResults.getColumn(4).setResizable(false);
            tableSearchResults.getColumn(4).setWidth(0);
        }
        tableSearchResults.layout();
    }

    /**
     * Validates the first N certificates of resultList in parallel, where N is the configured
     * limit. A non-cancellable progress dialog blocks the window until every started thread has
     * counted down the latch.
     */
    private void startAutomaticValidationForResultList(final Date validationTime) {
        // written by the validation threads in parallel
        cachedValidateResults = new ConcurrentHashMap<>();
        if (resultList == null || resultList.size() == 0) {
            return;
        }

        // The limit is read on the UI thread and captured for the worker; a null value means no
        // certificate is validated.
        final String limit = this.zsvalidator.getConfigFile().getPropertyFromConfig(
                ConfigurationFile.AUTOMATIC_VALIDATION_LIMIT);

        try {
            new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Utils.getMessage("PreferencesDialog.automaticValidation.title"),
                            IProgressMonitor.UNKNOWN);

                    int automaticValidationLimit = 0;
                    if (limit != null) {
                        automaticValidationLimit = Integer.valueOf(limit);
                    }

                    int i = 0;
                    Iterator<X509Certificate> it = resultList.iterator();
                    // The latch counts exactly the threads started below, min(limit, size).
                    // Example: limit 5 with 12 results gives 5 threads and a count of 5; limit 0
                    // gives a count of 0, and await returns at once.
                    CountDownLatch validationLatch = new CountDownLatch((automaticValidationLimit < resultList.size() ? automaticValidationLimit
                            : resultList.size()));
                    // Because of the post-increment, the check sees 0 to limit-1, so at most limit
                    // threads start; it.hasNext() ends the loop earlier when there are fewer
                    // certificates.
                    while (it.hasNext() && (i++ < automaticValidationLimit)) {
                        X509Certificate tempCert = it.next();
                        new Thread(new ValidationThread(tempCert, validationTime, validationLatch)).start();
                    }
                    // This blocks the worker thread, not the UI thread, and rows are updated
                    // through asyncExec as each validation thread finishes.
                    validationLatch.await();
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            if (Launcher.debug) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            if (Launcher.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validates one certificate off the UI thread and stores its results in cachedValidateResults.
     * It derives one status value, writes it to the certificate's row on the UI thread, then
     * counts down the shared latch.
     */
    public class ValidationThread implements Runnable {
        private X509Certificate certificate = null;
        private Date validationTime;
        private CountDownLatch latch;

        public ValidationThread(X509Certificate certificate, Date validationTime, CountDownLatch latch) {
            super();
            this.certificate = certificate;
            this.validationTime = validationTime;
            this.latch = latch;
        }

        @Override
        public void run() {
            // -1 means unknown: either there are no results or the results disagree.
            int status = -1;
            try {
                // A concurrent collection from java.util.concurrent; it is the same object that
                // later goes into the shared map.
                Collection<ValidateResult> validateResults = new LinkedBlockingDeque<ValidateResult>();
                try {
                    Set<NamedFuture<ValidateResult>> futures = GUIUtils.validateCertificate(
                            CertificateStatusApplication.this, zsvalidator, certificate, validationTime, "", "");
                    // null: the certificate failed the critical-extension check and is not validated
                    if (futures == null)
                        futures = new HashSet<NamedFuture<ValidateResult>>();
                    final CountDownLatch futuresLatch = new CountDownLatch(futures.size());
                    // Each future is waited on for at most ZSValidator.TIMEOUT seconds. A timeout
                    // or failure only leaves that result out of the collection.
                    for (final Future<ValidateResult> f : futures) {
                        try {
                            validateResults.add(f.get(ZSValidator.TIMEOUT, TimeUnit.SECONDS));
                        } catch (Exception e) {
                            if (Launcher.debug) {
                                e.printStackTrace();
                            }
                        }
                        futuresLatch.countDown();
                    }

                    try {
                        futuresLatch.await();
                    } catch (InterruptedException e) {
                    }
                } catch (NETException e) {
                    if (Launcher.debug) {
                        e.printStackTrace();
                    }
                }

                if (validateResults != null) {
                    // Stored even when the collection is empty.
                    cachedValidateResults.put(certificate, validateResults);

                    Iterator<ValidateResult> itValResults = validateResults.iterator();
                    // Combines the indicators: the first result sets status, and a later result
                    // with a different indicator resets it to -1. Example: two results that are
                    // both 0 give 0, while results 0 and 1 give -1.
                    while (itValResults.hasNext()) {
                        ValidateResult valResult = itValResults.next();
                        if (status == -1) {
                            status = valResult.getIndicator();
                        } else if (status != valResult.getIndicator()) {
                            status = -1; // multiple status available, no
                            // unique result possible
                        }
                    }
                }
            } catch (ZSUnsupportedCrititcalExtensionException e) {
                if (Launcher.debug) {
                    e.printStackTrace();
                }
                // The unsupported extension is captured as a string for the hint message, and
                // status stays -1.
                final String extension = e.getUnSupExtension().toString();
                // this is a validation thread; the hint opens on the UI thread
                getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.openInformation(
                                CertificateStatusApplication.this.shell,
                                Utils.getMessage("Messages.Hints.Hint"),
                                Utils.getMessage("Messages.Certificates.CriticalCRLNotParseable",
                                        new String[] { extension }));
                    }
                });
            }

            // a time validity result overrides the combined status
            int timecheck = GUIUtils.checkTimeValidity(certificate, validationTime);
            // EXPIRED or NOT_YET_VALID replaces whatever the validation results produced,
            // including -1.
            if (timecheck == GUIUtils.EXPIRED || timecheck == GUIUtils.NOT_YET_VALID) {
                status = timecheck;
            }

            final int finalStatus = status;
            // Status -1 shows the unknown text; any other value is mapped to a message here and to
            // a background color below.
            final String text = (status == -1 ? Utils.getMessage("StartShell.validationstatus.unknown")
                    : GUIUtils.getCertificateStatusMessage(status));

            CertificateStatusApplication.this.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // The row is looked up only when the update runs. If a new search has removed
                    // the row by then, nothing is written.
                    TableItem thisCertItem = getTableItem(certificate);
                    if (thisCertItem != null) {
                        thisCertItem.setBackground(4, GUIUtils.getAssociatedColor(finalStatus));
                        thisCertItem.setText(4, text);
                    }
                }
            });

            // One count per thread; the progress runnable waits until all of them have arrived.
            latch.countDown();
        }
    }

    /**
     * Finds the first row whose serial and issuer text match the certificate; the name column is
     * not compared. Returns null if no row matches.
     */
    private TableItem getTableItem(X509Certificate certificate) {
        int count = this.tableSearchResults.getItemCount();
        for (int i = 0; i < count; i++) {
            TableItem item = this.tableSearchResults.getItem(i);
            if (item.getText(1).equals(certificate.getSerialNumber().toString())
                    && item.getText(2).equals(certificate.getIssuerDN().toString())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Asks before replacing the local configuration template with the file at the configured
     * remote URL, and reloads the default configuration only after a successful download. A null
     * URL and an empty URL show the same not-configured hint.
     */
    private void onlineUpdate() {
        String remoteURL = ZSValidator.config.getRemoteConfigurationURL();
        if (remoteURL != null) {
            if (!remoteURL.equals("")) {
                MessageDialog dialog = new MessageDialog(this.shell, Utils.getMessage("Messages.Questions.OnlineUpdateTitle"),
                        null, Utils.getMessage("Messages.Questions.OnlineUpdate"), MessageDialog.QUESTION,
                        new String[] { Utils.getMessage("Messages.Questions.OnlineUpdateYes"),
                                Utils.getMessage("Messages.Questions.OnlineUpdateNo") }, 2);
                // Answer 0 is the first button, the yes label. Any other answer leaves the
                // configuration as it is.
                int answer = dialog.open();
                try {
                    // a failed download has shown its error; the configuration is kept
                    if (answer == 0 && downloadFile(remoteURL, Launcher.CONF_TEMPLATE_FILE)) {
                        ZSValidator.config.loadDefaultConfiguration();
                    }
                } catch (NETException e) {
                    String title = Utils.getMessage("GUI.Window.Error.Title");
                    IStatus status = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
                    ErrorDialog.openError(null, title, Utils.getMessage("GUI.Window.Error.DefaultConfig"), status);
                }
            } else {
                MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"),
                        Utils.getMessage("Messages.OnlineUpdate.RemoteURLNotConfigured"));
            }
        } else {
            MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"),
                    Utils.getMessage("Messages.OnlineUpdate.RemoteURLNotConfigured"));
        }
    }

    /**
     * Copies the content at the URL into the local file in chunks of at most 1024 bytes. For
     * example, 2500 bytes arrive as 1024, 1024 and 452 when each read fills the buffer. Any
     * failure while connecting or copying shows an error dialog and returns false.
     */
    private boolean downloadFile(String address, String localFileName) {
        OutputStream out = null;
        URLConnection conn = null;
        InputStream in = null;

        try {
            URL url = new URL(address);
            conn = url.openConnection();
            in = conn.getInputStream();
            out = new BufferedOutputStream(new FileOutputStream(localFileName));
            byte[] buffer = new byte[1024];
            int numRead;
            while ((numRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }
        } catch (Exception e) {
            String title = Utils.getMessage("GUI.Window.Error.Title");
            IStatus status = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
            ErrorDialog.openError(null, title, Utils.getMessage("GUI.Window.Error.OnlineUpdate"), status);
            return false;
        } finally {
            // Input is closed before output. A close failure shows an error dialog, and the method
            // still returns true when the copy itself succeeded.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                String title = Utils.getMessage("GUI.Window.Error.Title");
                IStatus status = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
                ErrorDialog.openError(null, title, Utils.getMessage("GUI.Window.Error.OnlineUpdate"), status);
            }
        }
        return true;
    }
}
