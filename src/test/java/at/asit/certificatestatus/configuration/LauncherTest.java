package at.asit.certificatestatus.configuration;

import static org.junit.jupiter.api.Assertions.*;

import at.asit.certificatestatus.TestSupport;
import at.asit.certificatestatus.gui.CertificateStatusApplication;
import at.asit.certificatestatus.validator.tsl.TSLValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class LauncherTest {

	/** J1, J22, J23: Launcher.main under a German locale; the window is closed once it is open. */
	@Test
	void startUnpacksConfigurationOpensGermanWindowAndShutsDownOnClose() {
		File dir = new File(Launcher.CONFIG_DIR);
		TestSupport.deleteTree(dir);
		// Set before main so the menus come up in German. The default stays changed for the rest
		// of this JVM.
		Locale.setDefault(Locale.GERMANY);

		// Three menu titles followed by the first tab's text, in the order startAndClose collects
		// them.
		assertEquals(List.of("Datei", "Konfiguration", "Hilfe", "\u00dcbersicht"), startAndClose());
		for (String e : new String[] { "defaultConfig.properties", "localConfig.properties", "certificates", "temp",
				"tsl/eu-tsl.jks", "help/toc.properties", "help_de/Topics/Overview.htm" })
			assertTrue(new File(dir, e).exists(), e);
		assertNotNull(Security.getProvider("IAIK"));
		assertTrue(TSLValidator.getInstance().isLoaded());
		// J22: closing ran TSLValidator.terminate() and ValidateService.shutdown(), so both pools refuse work
		assertThrows(RejectedExecutionException.class, () -> TSLValidator.getInstance().load());
		assertThrows(RejectedExecutionException.class, () -> TSLValidator.getInstance().submitValidate(null, new Date()));

		// J1 again: a missing entry makes the next start unpack the template again. In this JVM the
		// second start stops after the unpack (the pools are shut down, the URL handler factory is
		// set once per JVM), which a user's new process does not meet.
		TestSupport.deleteTree(new File(dir, "help_de"));
		// The second start is expected to throw; only its unpack step is checked after it.
		try {
			startAndClose();
		} catch (RuntimeException | Error expected) {
		}
		assertTrue(new File(dir, "help_de/toc.properties").exists());
	}

	/** The sorted store writes keys and values so that loading reads them back unchanged. */
	@Test
	void sortedStoreReadsBackUnchanged() throws Exception {
		ConfigurationProperties props = new ConfigurationProperties();
		// The key holds '=', ':' and a space, and the value holds backslashes and a non-ASCII
		// letter. All of these must be escaped to load back unchanged.
		props.setProperty("a key=with:separators", "C:\\certs\\\u00e4.der");
		props.setProperty("b", "x");
		File f = File.createTempFile("sorted", ".properties");
		try (FileOutputStream out = new FileOutputStream(f)) {
			props.storeSorted(out);
		}
		Properties read = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			read.load(in);
		}
		assertEquals(props, read);
	}

	/** Runs Launcher.main; returns the menu bar texts and the first tab's text seen before closing. */
	private static List<String> startAndClose() {
		Display d = Display.getDefault();
		List<String> seen = new ArrayList<String>();
		// Two minutes. After that every shell is closed so that main returns and the test fails
		// instead of hanging.
		long end = System.currentTimeMillis() + 120000;
		d.timerExec(200, new Runnable() {
			public void run() {
				Shell[] shells = d.getShells();
				Shell main = null;
				int visible = 0;
				for (Shell s : shells)
					if (s.isVisible()) {
						visible++;
						if (s instanceof CertificateStatusApplication)
							main = s;
					}
				// Waits until the main window is the only visible shell, so no start-up dialog is
				// still open.
				if (main != null && visible == 1) {
					for (MenuItem i : main.getMenuBar().getItems())
						seen.add(i.getText());
					// Assumes the window's first child is the tab folder.
					seen.add(((CTabFolder) main.getChildren()[0]).getItem(0).getText());
					main.close();
				} else if (System.currentTimeMillis() < end) {
					d.timerExec(200, this);
				} else {
					for (Shell s : shells)
						s.close();
				}
			}
		});
		// Blocks in the window's event loop until the window closes; the timer above runs inside
		// that loop.
		Launcher.main(new String[0]);
		return seen;
	}
}
