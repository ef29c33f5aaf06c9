/*
 * Drives the configuration, online update, preferences, help and about functions through one main
 * window opened once, by firing Selection events on menu items and buttons found by their
 * localized texts. A dialog blocks in its own loop, so each test first queues on(), a display
 * timer that waits for the shell with a given title and runs an action on it, and then presses the
 * menu item that opens that shell; nested on() calls answer dialogs that an action opens in turn.
 * Widgets are found by label text and screen position through field() and near(). Before each test
 * the configuration is unpacked afresh and the validator reloaded, and afterwards leftover dialogs
 * are disposed.
 */
package at.asit.certificatestatus.gui;

import static org.junit.jupiter.api.Assertions.*;

import at.asit.certificatestatus.TestSupport;
import at.asit.certificatestatus.configuration.ConfigurationFile;
import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.SignatureService;
import at.asit.certificatestatus.validator.ZSValidator;
import at.asit.certificatestatus.validator.tsl.TSLValidator;

import com.sun.net.httpserver.HttpServer;

import iaik.asn1.ObjectID;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.swt.widgets.List;
import org.junit.jupiter.api.*;

/** The configuration jobs through the main window's menus and the dialogs' own widgets. */
class ConfigurationGuiTest {

	/**
	 * Message keys of often used titles and labels, and the local properties file whose bytes one
	 * test compares.
	 */
	static final String CONFIG = "ConfigurationDialog.title", EDIT = "StartShell.mntmEdit.text",
			UPDATE = "StartShell.mntmUpdateConfigurationOnline.text", OCSP = "ConfigurationDialog.service.certValidation.ocspUrl",
			LOCAL = Launcher.CONFIG_DIR + "/localConfig.properties";
	static CertificateStatusApplication app;
	static TestSupport.Issued ca;
	static HttpServer server;
	static byte[] zip;
	static File caFile;
	/**
	 * Counts finished tests; a timer queued by on() in an earlier test sees a changed value and
	 * stops, so it never acts on a later test's dialogs.
	 */
	static int generation;

	@BeforeAll
	static void openMainWindow() throws Exception {
		TestSupport.installProviders();
		ca = TestSupport.cert("CN=Test CA,C=AT").ca().build();
		zip = updateZip();
		// The CA certificate file the file choosers are answered with through TestSupport.choose.
		caFile = new File(System.getProperty("user.home"), "ca.cer");
		Files.write(caFile.toPath(), ca.cert.getEncoded());
		// Serves the update zip at /conf.zip; any other path gets 404.
		server = TestSupport.serve(Map.of("/conf.zip", zip));
		freshConfiguration();
		TSLValidator.getInstance().load();
		app = new CertificateStatusApplication(Display.getDefault());
		app.open();
	}

	@BeforeEach
	void fresh() throws Exception {
		freshConfiguration();
	}

	@AfterEach
	void closeDialogs() {
		generation++;
		// Disposes any dialog a failed test left open, so the next test's on() does not find it
		// instead of the new one.
		for (Shell s : Display.getDefault().getShells())
			if (s != app && s.isVisible())
				s.dispose();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		app.dispose();
	}

	/** J17: a service (URLs, prefix, issuer certificates) and a QC statement OID edited in the dialog and saved are read back. */
	@Test
	void editedServiceAndOidAreSavedAndReadBack() throws Exception {
		TestSupport.addService("Svc", ca, "ldap://127.0.0.1:9/o=a", "http://127.0.0.1:9/a.crl", "http://127.0.0.1:9/a");
		// The appended service is seen only after the validator rereads the configuration.
		reload();
		// Queued before menu(EDIT) below, which opens the dialog and stays in its loop until the
		// action exits it.
		on(CONFIG, s -> {
			field(s, "ConfigurationDialog.service.ldapUrl").setText("ldap://127.0.0.1:9/o=b");
			field(s, "ConfigurationDialog.service.certValidation.crlUrl").setText("http://127.0.0.1:9/b.crl");
			field(s, OCSP).setText("http://127.0.0.1:9/b");
			field(s, "ConfigurationDialog.service.ldapSearch.ldapAttrNamesearch").setText("sn=");
			Button open = buttons(s, "ConfigurationDialog.service.openCert").get(0);
			// The remove button placed beside this Open button, in the issuer certificate area.
			Button remove = near(open, buttons(s, "ConfigurationDialog.service.issuerCert.remove"));
			press(remove); // the selected Svc.der
			TestSupport.choose(caFile);
			press(open); // listed, not selected
			press(remove); // nothing selected: nothing removed
			Text qc = field(s, "Configuration.General.OIDQCStatementExt");
			qc.setText("1.2.3.4");
			press(near(qc, buttons(s, "Configuration.General.Add")));
			press(buttons(s, "ConfigurationDialog.save").get(0));
			press(buttons(s, "ConfigurationDialog.exit").get(0));
		});
		// Opens the configuration dialog; the call returns once the queued action has closed it.
		menu(EDIT);
		ConfigurationFile read = new ConfigurationFile();
		SignatureService svc = read.getSignatureService("Svc");
		assertEquals(Arrays.asList("ldap://127.0.0.1:9/o=b", "http://127.0.0.1:9/b.crl", "http://127.0.0.1:9/b", "sn="),
				Arrays.asList(svc.getLdapurl(), svc.getCrlURL(), svc.getOcspURL(), svc.getCnPrefix()));
		// Only ca.cer remains: Svc.der was removed and the opened file is keyed by its file name.
		assertEquals(Set.of("ca.cer"), svc.getIssuerCertificates().keySet());
		assertTrue(ids(read.getQCStatementOIDs()).contains("1.2.3.4"));
	}

	/** J17: a service added through the service dialog (name, issuer certificate file) is saved with its own certificates only. */
	@Test
	void serviceAddedThroughDialogIsSaved() throws Exception {
		TestSupport.addService("Other", ca, "", "", "");
		reload();
		on(CONFIG, s -> {
			// The service input dialog opens from a button of the configuration dialog, so this
			// inner on() is queued first and waits until that dialog is visible.
			on("GUI.Window.ServiceInputDialog.Title", d -> {
				field(d, "GUI.Window.ServiceInputDialog.ProvideName").setText("New");
				TestSupport.choose(caFile);
				press(buttons(d, "GUI.Window.ServiceInputDialog.FileOpen").get(0));
				Button ok = buttons(d, "GUI.Window.ServiceInputDialog.OK").get(0);
				assertTrue(ok.getEnabled());
				press(ok);
			});
			press(buttons(s, "ConfigurationDialog.service.addNewService").get(0));
			field(s, "ConfigurationDialog.service.ldapUrl").setText("ldap://127.0.0.1:9/o=n");
			press(buttons(s, "ConfigurationDialog.save").get(0));
			s.close();
		});
		menu(EDIT);
		SignatureService svc = new ConfigurationFile().getSignatureService("New");
		assertEquals("ldap://127.0.0.1:9/o=n", svc.getLdapurl());
		// The new service holds only the file chosen for it, none of Other's certificates.
		assertEquals(Map.of("ca.cer", ca.cert), svc.getIssuerCertificates());
	}

	/** J17: Exit asks and can discard, Remove service, Reset. */
	@Test
	void exitQuestionRemoveServiceAndReset() throws Exception {
		TestSupport.addService("Other", ca, "", "", "");
		TestSupport.addService("Svc", ca, "", "", "http://127.0.0.1:9/a");
		reload();
		// Snapshot used to show that leaving without saving keeps the file unchanged.
		byte[] before = Files.readAllBytes(Paths.get(LOCAL));
		on(CONFIG, s -> {
			// Answers the delete question with its default button.
			on("Messages.Questions.DeleteServiceTitle", q -> press(q.getDefaultButton()));
			press(buttons(s, "ConfigurationDialog.service.remove").get(0)); // "Other", not saved
			field(s, OCSP).setText("http://127.0.0.1:9/x");
			on("Messages.Questions.Configuration", q -> press(buttons(q, "Messages.Questions.ExitWithoutSaving").get(0)));
			press(buttons(s, "ConfigurationDialog.exit").get(0));
		});
		menu(EDIT);
		assertArrayEquals(before, Files.readAllBytes(Paths.get(LOCAL)));
		assertTrue(new File(Launcher.CERTS_DIR + "Other.der").exists());

		on(CONFIG, s -> { // "Other" is shown first (names in order), then "Svc", the last
			// Two removals, each confirmed by its own queued on() before the button is pressed.
			for (int i = 0; i < 2; i++) {
				on("Messages.Questions.DeleteServiceTitle", q -> press(q.getDefaultButton())); // Yes
				press(buttons(s, "ConfigurationDialog.service.remove").get(0));
			}
			press(buttons(s, "ConfigurationDialog.save").get(0));
			s.close();
		});
		menu(EDIT);
		// No service is left in the saved configuration.
		assertEquals(Arrays.asList(), new ConfigurationFile().getServiceNamesSet());
		// Saving after a removal also deletes that service's certificate file.
		assertFalse(new File(Launcher.CERTS_DIR + "Svc.der").exists());

		TestSupport.addService("Svc", ca, "", "", "http://127.0.0.1:9/a");
		reload();
		on(CONFIG, s -> {
			Text cp = field(s, "Configuration.General.OIDCP");
			cp.setText("1.2.3.6");
			press(near(cp, buttons(s, "Configuration.General.Add")));
			// Reset drops the service and the added policy OID before saving.
			press(buttons(s, "ConfigurationDialog.resetDefaultValues").get(0));
			assertEquals("", field(s, OCSP).getText()); // the defaults hold no service
			press(buttons(s, "ConfigurationDialog.save").get(0));
			s.close();
		});
		menu(EDIT);
		assertEquals(Arrays.asList(), new ConfigurationFile().getServiceNamesSet());
		assertFalse(ids(new ConfigurationFile().getQCPolicyOIDs()).contains("1.2.3.6"));
	}

	/** J17 OIDs tab: hints for an empty or listed id, add and remove, save (also with no service). */
	@Test
	void oidsTabHintsAddRemoveAndSave() throws Exception {
		// Filled inside the UI action and read after the dialog has closed.
		java.util.List<String> hints = new ArrayList<String>();
		on(CONFIG, s -> {
			Text qc = field(s, "Configuration.General.OIDQCStatementExt"), cp = field(s, "Configuration.General.OIDCP");
			Button add = near(qc, buttons(s, "Configuration.General.Add"));
			// The first press has an empty field and yields the empty-ID hint; the second uses an
			// id already listed and yields the exists hint.
			hints.addAll(TestSupport.dismissDialogs(() -> press(add)));
			qc.setText("0.4.0.1862.1.1");
			hints.addAll(TestSupport.dismissDialogs(() -> press(add)));
			cp.setText("1.2.3.5");
			press(near(cp, buttons(s, "Configuration.General.Add")));
			List list = near(qc, all(s, List.class));
			Button del = near(list, buttons(s, "Configuration.General.Del"));
			// Selecting from code sends no event, so the list's Selection event is fired by hand.
			list.select(list.indexOf("OBJECT ID = 0.4.0.1862.1.4"));
			press(list);
			press(del);
			qc.setText("9.9.9"); // not listed: nothing to delete
			press(del);
			// Saving works also with no service configured.
			press(buttons(s, "ConfigurationDialog.save").get(0));
			s.close();
		});
		menu(EDIT);
		assertTrue(hints.contains(Utils.getMessage("Messages.Hints.Config.EmptyID")), hints::toString);
		assertTrue(hints.contains(Utils.getMessage("Messages.Hints.Config.IDExist")), hints::toString);
		ConfigurationFile read = new ConfigurationFile();
		assertTrue(ids(read.getQCPolicyOIDs()).contains("1.2.3.5"));
		assertFalse(ids(read.getQCStatementOIDs()).contains("0.4.0.1862.1.4"));
	}

	/** A service that cannot be loaded passes its issuer certificate files on to no other service. */
	@Test
	void unloadableServiceKeepsItsIssuerFiles() throws Exception {
		TestSupport.addService("Unloadable", ca, "", "", "");
		TestSupport.addService("Loadable", ca, "", "", "");
		// Without its certificate file the first service cannot be loaded.
		new File(Launcher.CERTS_DIR + "Unloadable.der").delete();
		ConfigurationFile[] read = new ConfigurationFile[1];
		// Loading shows error dialogs, which are closed while the configuration is read; the array
		// hands the result out of the lambda.
		TestSupport.dismissDialogs(() -> {
			try {
				read[0] = new ConfigurationFile();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(Arrays.asList("Loadable"), read[0].getServiceNamesSet());
		// Loadable keeps only its own file, not the files of the service that failed.
		assertEquals(Map.of("Loadable.der", ca.cert), read[0].getSignatureService("Loadable").getIssuerCertificates());
	}

	/** J18: a hint without URL; the zip from RemoteConfigurationURL replaces the configuration; a failed download keeps it. */
	@Test
	void onlineUpdateReplacesConfigurationAndKeepsItOnFailure() throws Exception {
		// Without a remote URL the update only shows a hint.
		assertTrue(TestSupport.dismissDialogs(() -> menu(UPDATE)).contains(Utils.getMessage("Messages.OnlineUpdate.RemoteURLNotConfigured")));

		TestSupport.addService("Mine", ca, "", "", "");
		reload();
		// Points the remote configuration at the local server.
		ZSValidator.config.storeRemoteConfigURL2Props(TestSupport.url(server, "/conf.zip"));
		on("Messages.Questions.OnlineUpdateTitle", q -> press(buttons(q, "Messages.Questions.OnlineUpdateYes").get(0)));
		menu(UPDATE);
		// The downloaded zip replaces the template file byte for byte.
		assertArrayEquals(zip, Files.readAllBytes(Paths.get(Launcher.CONF_TEMPLATE_FILE)));
		// Both the live configuration and one read from disk carry the limit 20 from the zip and
		// no services.
		for (ConfigurationFile c : new ConfigurationFile[] { ZSValidator.config, new ConfigurationFile() }) {
			assertEquals("20", c.getPropertyFromConfig(ConfigurationFile.AUTOMATIC_VALIDATION_LIMIT));
			assertEquals(Arrays.asList(), c.getServiceNamesSet());
		}

		TestSupport.addService("Mine", ca, "", "", "");
		reload();
		// A path the server answers with 404, so the download fails.
		ZSValidator.config.storeRemoteConfigURL2Props(TestSupport.url(server, "/missing.zip"));
		on("Messages.Questions.OnlineUpdateTitle", q -> press(buttons(q, "Messages.Questions.OnlineUpdateYes").get(0)));
		// Closes the error dialog about the failed download.
		on("GUI.Window.Error.Title", Shell::close);
		menu(UPDATE);
		// The previous configuration survives, and the template is still the earlier download.
		assertEquals(Arrays.asList("Mine"), new ConfigurationFile().getServiceNamesSet());
		assertArrayEquals(zip, Files.readAllBytes(Paths.get(Launcher.CONF_TEMPLATE_FILE)));
	}

	/** J19: the limit chosen in the preferences is saved to the configuration. */
	@Test
	void preferencesLimitIsSaved() throws Exception {
		on("PreferencesDialog.title", s -> {
			Combo c = all(s, Combo.class).get(0);
			c.select(c.indexOf("10"));
			press(buttons(s, "PreferencesDialog.automaticValidation.save").get(0));
		});
		menu("StartShell.mntmPreferences.text");
		assertEquals("10", new ConfigurationFile().getPropertyFromConfig(ConfigurationFile.AUTOMATIC_VALIDATION_LIMIT));
	}

	/** J20: the help window lists the topics of toc.properties and opens on the Overview page. */
	@Test
	void helpWindowListsTopicsAndOpensOnOverview() throws Exception {
		// Reads the help topics file from the configured help folder to compare with the list the
		// window shows.
		Properties toc = new Properties();
		try (InputStream in = new FileInputStream(
				ConfigurationFile.getConfigDir() + Utils.getMessage("Configuration.path.help") + "/toc.properties")) {
			toc.load(in);
		}
		java.util.List<Shell> before = Arrays.asList(Display.getDefault().getShells());
		menu("StartShell.mntmShowHelp.text");
		Shell help = Arrays.stream(Display.getDefault().getShells()).filter(s -> !before.contains(s)).findFirst().get();
		List topics = all(help, List.class).get(0);
		// Topics are expected sorted by key.
		assertEquals(new ArrayList<String>(new TreeSet<String>(toc.stringPropertyNames())), Arrays.asList(topics.getItems()));
		// Waits up to 30 seconds, handling events, until the window has selected a topic.
		for (long end = System.currentTimeMillis() + 30000; topics.getSelectionCount() == 0 && System.currentTimeMillis() < end;)
			if (!Display.getDefault().readAndDispatch())
				Thread.sleep(20);
		String overview = toc.stringPropertyNames().stream().filter(k -> toc.getProperty(k).equals("Topics/Overview.htm")).findFirst().get();
		assertArrayEquals(new String[] { overview }, topics.getSelection());
		topics.deselectAll(); // a control-click on the selected topic
		// A Selection event with nothing selected must not throw.
		topics.notifyListeners(SWT.Selection, new Event());
	}

	/** J21: Help > Info opens the About window with the tool name and the logo. */
	@Test
	void aboutWindowShowsToolNameAndLogo() {
		menu("StartShell.mntmInfo.text");
		// The About window is the shell with the tool's window title.
		Shell about = Arrays.stream(Display.getDefault().getShells()).filter(s -> s.getText().equals(Utils.getMessage("GUI.Window"))).findFirst().get();
		java.util.List<Label> labels = all(about, Label.class);
		assertTrue(labels.stream().anyMatch(l -> l.getText().equals(Utils.getMessage("GUI.ToolInfo.Name"))));
		assertTrue(labels.stream().anyMatch(l -> l.getImage() != null));
		about.close();
	}

	/**
	 * Unpacks the template, also copies the zip itself into the configuration folder, then reloads
	 * the validator.
	 */
	static void freshConfiguration() throws Exception {
		TestSupport.freshConfiguration();
		// as on the program's first start, the template lies in the configuration folder too
		try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(Launcher.CONF_TEMPLATE_RESOURCE)) {
			Files.copy(in, Paths.get(Launcher.CONF_TEMPLATE_FILE));
		}
		reload();
	}

	static void reload() {
		// Rereads the configuration on disk into the static field the window uses.
		CertificateStatusApplication.zsvalidator = Utils.initConfiguration();
	}

	/** The bundled template with AutomaticValidationLimit=20 in both property files. */
	static byte[] updateZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(Launcher.class.getClassLoader().getResourceAsStream(Launcher.CONF_TEMPLATE_RESOURCE));
				ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Copies every entry; each entry whose name ends in Config.properties gets the limit
			// line after its content.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(e.getName()));
				in.transferTo(out);
				if (e.getName().endsWith("Config.properties"))
					out.write("\nAutomaticValidationLimit=20\n".getBytes());
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Drains the iterator, so it is used up afterwards; duplicate ids collapse.
	 */
	static Set<String> ids(ListIterator<ObjectID> it) {
		Set<String> r = new HashSet<String>();
		it.forEachRemaining(o -> r.add(o.getID()));
		return r;
	}

	/**
	 * Searches the items of each menu of the menu bar; fails the test when none has the localized
	 * text.
	 */
	static void menu(String key) {
		for (MenuItem bar : app.getMenuBar().getItems())
			for (MenuItem i : bar.getMenu().getItems())
				if (i.getText().equals(Utils.getMessage(key))) {
					press(i);
					return;
				}
		fail(key);
	}

	/** Runs the action on the shell with the given title once it is open (polling from the UI thread). */
	static void on(String titleKey, Consumer<Shell> action) {
		Display d = Display.getDefault();
		// The test's generation is captured so a timer left from this test does nothing later.
		int g = generation;
		long end = System.currentTimeMillis() + 30000;
		d.timerExec(100, new Runnable() {
			public void run() {
				if (g != generation)
					return;
				// Waits for a visible shell with the title whose own child shells are all hidden,
				// so an action never runs while a nested dialog of that shell is open.
				for (Shell s : d.getShells())
					if (s.isVisible() && s.getText().equals(Utils.getMessage(titleKey))
							&& Arrays.stream(s.getShells()).noneMatch(Shell::isVisible)) {
						try {
							action.accept(s);
						} catch (RuntimeException | Error e) { // JFace dialogs' loops only log it
							// Closes the open dialogs so the blocked menu call returns, then
							// rethrows.
							closeAll();
							throw e;
						}
						return;
					}
				// After 30 seconds it stops polling and closes the dialogs so the test does not
				// hang.
				if (System.currentTimeMillis() < end)
					d.timerExec(100, this);
				else
					closeAll();
			}
		});
	}

	/**
	 * Every visible shell except the main window.
	 */
	static void closeAll() {
		for (Shell s : Display.getDefault().getShells())
			if (s != app && s.isVisible())
				s.close();
	}

	static void press(Widget w) {
		// Sends a bare Selection event; a button's selected state or a list's selection is not
		// changed by it.
		w.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Depth-first over all descendants, in child order.
	 */
	static <T extends Control> java.util.List<T> all(Composite c, Class<T> type) {
		java.util.List<T> r = new ArrayList<T>();
		for (Control k : c.getChildren()) {
			if (type.isInstance(k))
				r.add(type.cast(k));
			if (k instanceof Composite)
				r.addAll(all((Composite) k, type));
		}
		return r;
	}

	static java.util.List<Button> buttons(Composite c, String key) {
		// Every button with the localized text, in widget order.
		return all(c, Button.class).stream().filter(b -> b.getText().equals(Utils.getMessage(key))).collect(Collectors.toList());
	}

	/** Of the candidates, the one placed nearest to the anchor, preferring the same row. */
	static <T extends Control> T near(Control anchor, java.util.List<T> candidates) {
		org.eclipse.swt.graphics.Point a = anchor.getLocation();
		// The score is the horizontal gap plus ten times the vertical gap, so the same row wins:
		// dx 100 on the same row scores 100, while dx 0 one 20-pixel row lower scores 200. An
		// empty list throws.
		return candidates.stream().min(Comparator.comparingInt(c -> Math.abs(c.getLocation().x - a.x) + 10 * Math.abs(c.getLocation().y - a.y))).get();
	}

	/** The text field placed nearest to the label with the given message. */
	static Text field(Shell s, String labelKey) {
		// The first label with the text; the field is searched only within the label's parent
		// composite and its descendants.
		Label l = all(s, Label.class).stream().filter(k -> k.getText().equals(Utils.getMessage(labelKey))).findFirst().get();
		return near(l, all(l.getParent(), Text.class));
	}
}
