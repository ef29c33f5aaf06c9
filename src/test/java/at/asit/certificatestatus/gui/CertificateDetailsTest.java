/*
 * Tests the main window's certificate handling through real SWT widgets: File > Open with the file
 * dialog answered by TestSupport.choose, the rows built by GUIUtils.extractCertificateDetails,
 * saving a certificate and the time-validity check. setUp prepares a fresh configuration, the
 * providers, the validator field and the loaded trusted list once for all tests, because
 * validation waits for that list. The tests create widgets on the JUnit thread, the thread the
 * default display is created on, and pump its event loop themselves so asynchronous validation can
 * update the table. Hint dialogs raised while extensions are read are closed and their texts
 * collected with TestSupport.dismissDialogs.
 */
package at.asit.certificatestatus.gui;

import static org.junit.jupiter.api.Assertions.*;

import at.asit.certificatestatus.TestSupport;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.tsl.TSLValidator;
import iaik.x509.X509Certificate;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J5 (open a DER file, automatic validation), J8 (details rows), J13 (save as DER) and the time-validity rule. */
class CertificateDetailsTest {

	/**
	 * Temporary folder for certificate files written by the tests, deleted after all of them.
	 */
	static File dir;
	static Display display;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.freshConfiguration();
		TestSupport.installProviders();
		// The window reads its validator from this static field, so it must be set before any
		// CertificateStatusApplication is made.
		CertificateStatusApplication.zsvalidator = Utils.initConfiguration();
		TSLValidator.getInstance().load(); // as Launcher does; validation waits for it
		dir = Files.createTempDirectory("certs").toFile();
		display = Display.getDefault();
	}

	@AfterAll
	static void tearDown() {
		TestSupport.deleteTree(dir);
	}

	/** Runs the UI events until done, at most 10 seconds. */
	static void pump(BooleanSupplier done) {
		// 500 rounds of a 20 ms park make the 10 seconds; each round first handles all pending
		// events. On timeout it returns quietly and the following assertions fail.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			while (display.readAndDispatch());
			LockSupport.parkNanos(20000000);
		}
	}

	/**
	 * A self-signed end-entity certificate with critical nonRepudiation key usage, an extension
	 * with OID 1.2.40.0.10.1.1.1 holding a UTF-8 string, and the given statements as QC
	 * statements.
	 */
	static X509Certificate qcCert(ASN1Encodable... statements) throws Exception {
		return TestSupport.cert("CN=Max Muster,C=AT").extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation))
				.extension(new ASN1ObjectIdentifier("1.2.40.0.10.1.1.1"), false, new DERUTF8String("BMI"))
				.extension(Extension.qCStatements, false, new DERSequence(statements)).build().cert;
	}

	static QCStatement limit(Iso4217CurrencyCode currency) {
		// Amount 10000 with exponent 0, so the shown amount is 10000 times 10 to the 0, that is
		// 10000.
		return new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue, new MonetaryValue(currency, 10000, 0));
	}

	/**
	 * Matches the localized label in column 0 and returns column 1, or null when no row has that
	 * label.
	 */
	static String row(List<String[]> details, String key) {
		for (String[] r : details)
			if (r[0].equals(Utils.getMessage(key)))
				return r[1];
		return null;
	}

	@Test
	void openCertificateListsAndValidatesIt() throws Exception {
		// Valid only during the first day after the epoch, so a validation today must report it as
		// expired.
		X509Certificate c = TestSupport.cert("CN=Max Muster,C=AT").validity(new Date(0), new Date(86400000L)).build().cert;
		File f = new File(dir, "max.der");
		Files.write(f.toPath(), c.toByteArray());
		CertificateStatusApplication app = new CertificateStatusApplication(display);
		app.open();
		TestSupport.choose(f);
		// Fires the first item of the first menu (File > Open) directly; the timer set by choose
		// answers the file dialog it opens.
		app.getMenuBar().getItem(0).getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
		TableItem item = ((Table) TestSupport.field(app, "tableSearchResults").get(app)).getItem(0);
		String expired = Utils.getMessage("StartShell.validationstatus.expired");
		// Waits until the status column shows the expired text.
		pump(() -> item.getText(4).equals(expired));
		// Columns 0 to 4 hold name, serial number, issuer DN, formatted end date and status.
		assertEquals("Max Muster |" + c.getSerialNumber() + "|" + c.getIssuerDN() + "|" + Utils.getFormattedDate(c.getNotAfter()) + "|" + expired,
				item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2) + "|" + item.getText(3) + "|" + item.getText(4));
		assertEquals(GUIUtils.RED, item.getBackground(4));
		app.dispose();
	}

	@Test
	void automaticValidationEndsWhenTheCertificateGivesAHint() throws Exception {
		// QcType is in most current qualified certificates and is no known statement: its hint
		// comes up while File > Open validates, and the progress dialog waits for this latch
		X509Certificate c = qcCert(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcType));
		CertificateStatusApplication app = new CertificateStatusApplication(display);
		TestSupport.field(app, "cachedValidateResults").set(app, new java.util.HashMap<>()); // as the automatic validation sets it
		CountDownLatch latch = new CountDownLatch(1);
		List<String> hints = TestSupport.dismissDialogs(() -> {
			// The validation runs on its own thread while this thread pumps events, so the dialogs
			// it brings up can be shown and closed.
			new Thread(app.new ValidationThread(c, new Date(), latch)).start();
			pump(() -> latch.getCount() == 0);
		});
		app.dispose();
		assertEquals(0, latch.getCount(), "validation thread never counted down: the progress dialog would stay open");
		assertEquals(1, hints.stream().filter(h -> h.contains("0.4.0.1862.1.6")).count(), hints.toString()); // once, not per extension
	}

	@Test
	void detailsShowQualityKeyUsageAndLimitValue() throws Exception {
		X509Certificate c = qcCert(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance), limit(new Iso4217CurrencyCode("EUR")));
		List<String[]> d = GUIUtils.extractCertificateDetails(c, new Shell(display));
		// The expected values keep the trailing spaces the details rows are built with.
		assertEquals(Utils.getMessage("GUI.Window.Label.QualifiedCertificate") + " ", row(d, "GUI.Window.Label.CertificateQuality"));
		assertEquals(Utils.getMessage("Messages.Certificates.KeyUsageAccordingRFC3280") + " nonRepudiation ", row(d, "GUI.Window.Label.KeyUsage"));
		assertEquals(Utils.getMessage("GUI.Window.Label.Amount") + ": 10000 " + Utils.getMessage("GUI.Window.Label.Currency") + ": EUR",
				row(d, "GUI.Window.Label.LimitValue"));
		assertEquals("Verwaltungseigenschaft (public authority) (1.2.40.0.10.1.1.1)", row(d, "GUI.Window.Label.EGovOID"));
		assertEquals(c.getSerialNumber().toString(), row(d, "GUI.Window.Label.Serialnumber"));
	}

	@Test
	void limitValueRules() throws Exception {
		Shell shell = new Shell(display);
		// a numeric currency gets the ISO 4217 label
		List<String[]> d = GUIUtils.extractCertificateDetails(qcCert(limit(new Iso4217CurrencyCode(978))), shell);
		assertEquals(Utils.getMessage("GUI.Window.Label.Amount") + ": 10000 " + Utils.getMessage("GUI.Window.Label.CurrencyISO4217") + ": 978",
				row(d, "GUI.Window.Label.LimitValue"));
		// QC statements without a limit, and no QC statements at all: "not specified"
		String unspecified = Utils.getMessage("GUI.Window.Label.LimitValueUnspecified");
		d = GUIUtils.extractCertificateDetails(qcCert(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)), shell);
		assertEquals(unspecified, row(d, "GUI.Window.Label.LimitValue"));
		d = GUIUtils.extractCertificateDetails(TestSupport.cert("CN=Plain").build().cert, shell);
		assertEquals(unspecified, row(d, "GUI.Window.Label.LimitValue"));
		assertEquals(Utils.getMessage("Messages.Certificates.KeyUsageNotSpecified"), row(d, "GUI.Window.Label.KeyUsage"));
		// a limit statement that cannot be parsed gives hints and no limit row
		X509Certificate bad = qcCert(new DERSequence(new ASN1Encodable[] { ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue, new ASN1Integer(5) }));
		List<String> hints = TestSupport.dismissDialogs(() -> assertNull(row(GUIUtils.extractCertificateDetails(bad, shell), "GUI.Window.Label.LimitValue")));
		// Compares against the text before the first placeholder brace, because the message is
		// filled with parameters.
		String prefix = Utils.getMessage("Messages.Error.Certificates.ExtensionNotParseable").split("\\{")[0];
		assertTrue(!hints.isEmpty() && hints.stream().allMatch(h -> h.startsWith(prefix)), hints.toString()); // once per block that reads it
	}

	@Test
	void saveWritesTheDerBytesUnderTheSuggestedName() throws Exception {
		X509Certificate c = TestSupport.cert("CN=Max Muster,C=AT").build().cert;
		Shell shell = new Shell(display);
		File f = new File(dir, "Max Muster.der"); // the dialog's suggestion (CN + ".der") is kept
		TestSupport.choose(f);
		GUIUtils.saveCertificate(shell, c);
		// The file holds exactly the certificate's DER encoding.
		assertArrayEquals(c.getEncoded(), Files.readAllBytes(f.toPath()));
		assertEquals(List.of(Utils.getMessage("Messages.Error.Certificates.SelectCertificateBeforeSaving")),
				TestSupport.dismissDialogs(() -> GUIUtils.saveCertificate(shell, null)));
	}

	@Test
	void timeValidityAtTheChosenDate() throws Exception {
		// The bounds are read back from the certificate so the checks use the dates as encoded.
		X509Certificate c = TestSupport.cert("CN=T").validity(new Date(1000000000000L), new Date(1100000000000L)).build().cert;
		long from = c.getNotBefore().getTime(), to = c.getNotAfter().getTime();
		// The notBefore instant itself counts as valid; one second before it is not yet valid, and
		// one second after notAfter is expired.
		assertEquals(GUIUtils.VALID, GUIUtils.checkTimeValidity(c, new Date(from)));
		assertEquals(GUIUtils.NOT_YET_VALID, GUIUtils.checkTimeValidity(c, new Date(from - 1000)));
		assertEquals(GUIUtils.EXPIRED, GUIUtils.checkTimeValidity(c, new Date(to + 1000)));
		assertEquals(Utils.getMessage("StartShell.validationstatus.notYetValid"), GUIUtils.getCertificateStatusMessage(GUIUtils.NOT_YET_VALID));
	}
}
