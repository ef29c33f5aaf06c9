package at.asit.certificatestatus.gui;

import static org.junit.jupiter.api.Assertions.*;

import at.asit.certificatestatus.TestSupport;
import at.asit.certificatestatus.configuration.ConfigurationFile;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.tsl.TSLValidator;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.asn1.x509.CRLReason;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J4 (input checks), J6 (automatic validation of the first N results), J7 (sorting) in the main window. */
class SearchWindowTest {
	/**
	 * Shared by all tests: started in start and shut down with its connections in stop.
	 */
	static InMemoryDirectoryServer ldap;
	static HttpServer http;
	/**
	 * Incremented by the interceptor for every search request the directory receives; j4 compares
	 * it before and after a rejected search.
	 */
	static final AtomicInteger searches = new AtomicInteger();
	/**
	 * Replaced before each test and disposed after it; the static helpers read its private widgets
	 * from here.
	 */
	static CertificateStatusApplication window;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.installProviders();
		TestSupport.freshConfiguration();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// A null schema turns off schema checking, which lets person store entries that have no
		// objectClass.
		config.setSchema(null);
		// Port 0 lets the system choose a free port; the real port is read with getListenPort once
		// the server is listening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// The interceptor only counts; it leaves the request unchanged, so searches are still
		// answered normally.
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processSearchRequest(InMemoryInterceptedSearchRequest r) {
				searches.incrementAndGet();
			}
		});
		ldap = new InMemoryDirectoryServer(config);
		// The base entry has to exist before any entry below it can be added.
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		TestSupport.Issued ca = TestSupport.cert("CN=Test CA").ca().build();
		// Yesterday. It is the revocation date, the start of validity for the current certificates
		// and the end of validity for the expired ones.
		Date past = new Date(System.currentTimeMillis() - 86400000L);
		// The CRL's nextUpdate is one day ahead, so the CRL is still current when the window
		// validates at the present time.
		X509v2CRLBuilder crl = TestSupport.crlBuilder(ca, new Date(System.currentTimeMillis() + 86400000L));
		// Serial 99 is Bert's, so Bert is the only revoked person.
		crl.addCRLEntry(BigInteger.valueOf(99), past, CRLReason.keyCompromise);
		// All four "Test" certificates name this URL as their CRL distribution point.
		http = TestSupport.serve(Map.of("/ca.crl", TestSupport.sign(crl, ca)));
		String url = TestSupport.url(http, "/ca.crl");
		// names Anna..Dora; serials 99 (Bert, revoked) < 100 (Dora) < 101 (Carl, expired) < 102 (Anna);
		// expiry Carl < Dora < Bert < Anna
		person(TestSupport.cert("CN=Anna Test").serial(102).issuer(ca).crlUrl(url).validity(past, days(30)));
		person(TestSupport.cert("CN=Bert Test").serial(99).issuer(ca).crlUrl(url).validity(past, days(20)));
		// Valid from the epoch until yesterday, so Carl is expired now.
		person(TestSupport.cert("CN=Carl Test").serial(101).issuer(ca).crlUrl(url).validity(new Date(0), past));
		person(TestSupport.cert("CN=Dora Test").serial(100).issuer(ca).crlUrl(url).validity(past, days(10)));
		// Anna's serial from another issuer (serials are unique per issuer only)
		person(TestSupport.cert("CN=Eva Other").serial(102).issuer(TestSupport.cert("CN=Other CA").ca().build()).validity(new Date(0), past));
		// The listener starts only after every entry is in place.
		ldap.startListening();
		// The service URL carries the port chosen at runtime and the base DN, and the service is
		// tied to the CA.
		TestSupport.addService("Dir", ca, "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=com", "", "");
		// The TSL is loaded after the service is added, so the load sees it.
		TSLValidator.getInstance().load();
	}

	static Date days(int n) {
		// n is widened to long by the L literal. days(30) adds 2,592,000,000 ms, which is beyond
		// the int maximum of 2,147,483,647.
		return new Date(System.currentTimeMillis() + n * 86400000L);
	}

	/**
	 * Adds the built certificate to the directory under its subject name plus the base DN.
	 */
	static void person(TestSupport.CertBuilder builder) throws Exception {
		iaik.x509.X509Certificate cert = builder.build().cert;
		Entry e = new Entry(cert.getSubjectX500Principal().getName() + ",dc=example,dc=com");
		// substring(3) drops the leading "CN=", so "CN=Anna Test" gives cn "Anna Test". This works
		// only because every subject here is a single CN.
		e.addAttribute("cn", cert.getSubjectX500Principal().getName().substring(3));
		// The serial is stored in decimal, for example "102".
		e.addAttribute("serialNumber", cert.getSerialNumber().toString());
		e.addAttribute("userCertificate;binary", cert.toByteArray());
		ldap.add(e);
	}

	@BeforeEach
	void open() {
		// The static validator is rebuilt from the configuration before each window, so the window
		// reads the current configuration.
		CertificateStatusApplication.zsvalidator = Utils.initConfiguration();
		window = new CertificateStatusApplication(Display.getDefault());
		window.open();
	}

	@AfterEach
	void close() {
		window.dispose();
	}

	/** Fills the search fields and presses Search; with hints, the dialogs it opens are closed and their texts returned. */
	static List<String> search(String first, String last, String serial, boolean hex, boolean hints) throws Exception {
		((Text) TestSupport.field(window, "textFirstname").get(window)).setText(first);
		((Text) TestSupport.field(window, "textLastname").get(window)).setText(last);
		((Text) TestSupport.field(window, "textSerialnumber").get(window)).setText(serial);
		((Button) TestSupport.field(window, "btnHexadecimal").get(window)).setSelection(hex);
		// Sends a Selection event to the default button, the same event a click on it delivers.
		Runnable press = () -> window.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		// dismissDialogs runs the press and returns the texts of the dialogs it closes.
		if (hints)
			return TestSupport.dismissDialogs(press);
		Display d = Display.getDefault();
		// A modal dialog would keep press.run() inside its event loop. After 15 s this timer
		// closes every shell except the window, so the call returns and the later assertions fail
		// instead of hanging.
		Runnable failsafe = () -> { // an unexpected dialog fails the test instead of blocking it
			for (Shell s : d.getShells())
				if (s != window)
					s.close();
		};
		d.timerExec(15000, failsafe);
		press.run();
		// A negative delay cancels the pending timer, so the failsafe cannot fire during later
		// steps.
		d.timerExec(-1, failsafe);
		return List.of();
	}

	/** The rows as "name|serial|status|colour" (G green, R red, - other), once the first n have a status. */
	static List<String> rows(int n) throws Exception {
		Table t = (Table) TestSupport.field(window, "tableSearchResults").get(window);
		Display d = Display.getDefault();
		// Takes a fresh snapshot every 50 ms for up to 20 s, because the statuses arrive while the
		// validations run.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			while (d.readAndDispatch());
			List<String> rows = new ArrayList<String>();
			int validated = 0;
			for (TableItem i : t.getItems()) {
				// The colour comes from column 4's background: green gives G, red gives R, and
				// anything else gives "-".
				String c = i.getBackground(4).getRGB().equals(GUIUtils.GREEN.getRGB()) ? "G"
						: i.getBackground(4).getRGB().equals(GUIUtils.RED.getRGB()) ? "R" : "-";
				validated += c.equals("-") ? 0 : 1;
				// For example "Anna Test|102|<valid text>|G" from name (trimmed), serial and
				// status columns.
				rows.add(i.getText(0).trim() + "|" + i.getText(1) + "|" + i.getText(4) + "|" + c);
			}
			// With n = 0 the first snapshot is returned at once, which the tests use when
			// automatic validation is off.
			if (validated >= n)
				return rows;
			Thread.sleep(50);
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("no status after 20 s");
		return null;
	}

	static String msg(String key) {
		return Utils.getMessage(key);
	}

	@Test
	void j6ValidatesFirstThreeResultsAndJ7SortKeepsTheirStatus() throws Exception {
		// Matches the four "Test" people but not "Eva Other".
		search("", "Test", "", false, false); // last name "Test": "*Test"
		// Anna is valid: her serial 102 is not on the CRL and her validity runs until 30 days
		// ahead.
		String a = "Anna Test|102|" + msg("StartShell.validationstatus.valid") + "|G";
		String b = "Bert Test|99|" + msg("StartShell.validationstatus.revoked") + "|R";
		String c = "Carl Test|101|" + msg("StartShell.validationstatus.expired") + "|R";
		// Dora is fourth in name order, and only the first three rows are validated automatically.
		String d = "Dora Test|100|" + msg("StartShell.validationstatus.unknown") + "|-"; // beyond the limit of 3
		// The first result order is by name.
		assertEquals(List.of(a, b, c, d), rows(3));
		Table t = (Table) TestSupport.field(window, "tableSearchResults").get(window);
		// The status column is shown while automatic validation is on; in j2, with the limit at 0,
		// its width is 0.
		assertTrue(t.getColumn(4).getWidth() > 0);
		// The serials are compared as numbers: 99 < 100 < 101 < 102 gives Bert, Dora, Carl, Anna.
		// A text sort would put "99" last.
		t.getColumn(1).notifyListeners(SWT.Selection, new Event()); // serial, numerically
		// Each status and colour stays with its row after re-sorting, and no row loses its
		// validation.
		assertEquals(List.of(b, d, c, a), rows(3));
		// Expiry order is Carl (yesterday), Dora (+10 days), Bert (+20), Anna (+30).
		t.getColumn(3).notifyListeners(SWT.Selection, new Event()); // expiry date
		assertEquals(List.of(c, d, b, a), rows(3));
		t.getColumn(0).notifyListeners(SWT.Selection, new Event()); // name
		assertEquals(List.of(a, b, c, d), rows(3));
		// Serial 102 matches Anna and Eva under different issuers. The set comparison ignores
		// their order but needs two distinct rows.
		search("", "", "102", false, false); // each answer lands on its own row
		// Eva has no distribution point but is past her validity, so she is expired and red.
		assertEquals(Set.of(a, "Eva Other|102|" + msg("StartShell.validationstatus.expired") + "|R"), Set.copyOf(rows(2)));
	}

	@Test
	void j2ExactNameAndJ3HexSerialWithLimitZero() throws Exception {
		// A limit of 0 means no row is validated automatically, so rows(0) is enough.
		CertificateStatusApplication.zsvalidator.getConfigFile().savePropertyToConfig(ConfigurationFile.AUTOMATIC_VALIDATION_LIMIT, "0");
		// The quote opens in the first name and closes in the last name, so only "Anna Test"
		// matches exactly.
		search("\"Anna", "Test\"", "", false, false); // quotes: the exact name "Anna Test"
		assertEquals(List.of("Anna Test|102|" + msg("StartShell.validationstatus.unknown") + "|-"), rows(0));
		// Hex 65 is 6 × 16 + 5 = 101, which is Carl's serial.
		search("", "", "65", true, false); // 0x65 = 101
		assertEquals(List.of("Carl Test|101|" + msg("StartShell.validationstatus.unknown") + "|-"), rows(0));
		assertEquals(0, ((Table) TestSupport.field(window, "tableSearchResults").get(window)).getColumn(4).getWidth());
	}

	/**
	 * Runs one plausibility check inside dismissDialogs. It asserts that exactly the expected hint
	 * text appears, or none when key is null, and that the check returns true exactly when there
	 * is no hint.
	 */
	static void hint(BooleanSupplier check, String key) throws Exception {
		// A one-element array lets the lambda hand its result back.
		boolean[] ok = new boolean[1];
		List<String> texts = TestSupport.dismissDialogs(() -> ok[0] = check.getAsBoolean());
		assertEquals(key == null ? List.of() : List.of(msg("Messages.Hints.CheckPlausability." + key)), texts);
		assertEquals(key == null, ok[0], key);
	}

	@Test
	void j4InputChecksGiveHintsAndStartNoSearch() throws Exception {
		hint(() -> Utils.checkPlausibilityFirstLastName("", ""), "AtLeastThreeCharsNames");
		// Surrounding spaces do not hide a search made of a star only.
		hint(() -> Utils.checkPlausibilityFirstLastName(" * ", ""), "NoStarOnlySearch");
		// "*" and "? " contain only wildcards and spaces.
		hint(() -> Utils.checkPlausibilityFirstLastName("*", "? "), "NoWildcardOnlySearch");
		// Only two non-wildcard letters in total (A and b); "Ab*" with "c" in the next check gives
		// three and passes.
		hint(() -> Utils.checkPlausibilityFirstLastName("A*", "b"), "AtLeastThreeCharsNames");
		hint(() -> Utils.checkPlausibilityFirstLastName("Ab*", "c"), null);
		hint(() -> Utils.checkPlausibilitySerialnumber("", false), "AtLeastThreeCharsSerial");
		hint(() -> Utils.checkPlausibilitySerialnumber("1x3", false), "NumberHexOrDez");
		// Hex ff is 255, which has three decimal digits.
		hint(() -> Utils.checkPlausibilitySerialnumber("ff", true), null); // 255
		// Hex 63 is 99, which has only two decimal digits, so the length rule applies to the
		// decimal value and not to the typed text.
		hint(() -> Utils.checkPlausibilitySerialnumber("63", true), "AtLeastThreeCharsSerial"); // 99
		hint(() -> Utils.checkPlausibilitySerialnumber("*", false), "NoStarOnlySearch");
		int before = searches.get();
		// Invalid hex input in the window shows the format hint.
		assertEquals(List.of(msg("Messages.Hints.CheckPlausability.NumberHexOrDez")), search("", "", "xyz", true, true));
		// The directory's counter is unchanged, so the rejected input started no search.
		assertEquals(before, searches.get());
	}

	@AfterAll
	static void stop() {
		// true also closes open client connections.
		ldap.shutDown(true);
		http.stop(0);
	}
}
