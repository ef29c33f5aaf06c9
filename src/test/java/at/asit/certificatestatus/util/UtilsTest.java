/*
 * Tests Utils.getQualityString and Utils.checkForCriticalExtensions on certificates built with
 * chosen extensions. setUp prepares a fresh configuration and the providers, then initialises it
 * so that the configured QC statement and policy ids are known. Each quality string is a message
 * label followed by a space. The extension check runs inside dismissDialogs on the UI thread with
 * events pumped afterwards. The single hint it shows is matched on the message text before its
 * first placeholder and on the OID it names.
 */
package at.asit.certificatestatus.util;

import static org.junit.jupiter.api.Assertions.*;

import at.asit.certificatestatus.TestSupport;
import at.asit.certificatestatus.TestSupport.CertBuilder;
import at.asit.certificatestatus.validator.ZSValidator;
import iaik.x509.X509Certificate;
import java.util.List;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules under J5/J6 and J8: the quality string and the critical-extension check with its hints. */
class UtilsTest {

	/**
	 * Not known to the configuration; used both as an unknown extension and as an unknown QC
	 * statement.
	 */
	static final ASN1ObjectIdentifier OTHER = new ASN1ObjectIdentifier("1.2.3.4");

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.freshConfiguration();
		TestSupport.installProviders();
		Utils.initConfiguration(); // registers the QC statement and policy ids of the default configuration
	}

	static CertBuilder qc(boolean critical, ASN1ObjectIdentifier statement) {
		// A qcStatements extension holding exactly one statement, with the chosen criticality.
		return TestSupport.cert("CN=Q").extension(Extension.qCStatements, critical, new DERSequence(new QCStatement(statement)));
	}

	static String quality(CertBuilder b) throws Exception {
		return Utils.getQualityString(b.build().cert);
	}

	@Test
	void qualityFromRegisteredIdsAndCaFlag() throws Exception {
		// The trailing space is part of every expected quality string.
		String simple = Utils.getMessage("GUI.Window.Label.SimpleCertificate") + " ";
		String qualified = Utils.getMessage("GUI.Window.Label.QualifiedCertificate") + " ";
		// A certificate without extensions is simple.
		assertEquals(simple, quality(TestSupport.cert("CN=S")));
		assertEquals(qualified, quality(qc(false, ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
		assertEquals(simple, quality(qc(false, ETSIQCObjectIdentifiers.id_etsi_qcs_QcType))); // not in the configuration
		// A certificate policy listed in the configuration also makes the certificate qualified.
		assertEquals(qualified, quality(TestSupport.cert("CN=P").extension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("0.4.0.194112.1.2"))))));
		// The CA flag alone selects the CA label.
		assertEquals(Utils.getMessage("GUI.Window.Label.CertOfCA") + " ", quality(TestSupport.cert("CN=CA").ca()));
		// QC compliance together with the CA flag gives the qualified-CA label.
		assertEquals(Utils.getMessage("GUI.Window.Label.QualCertOfCA") + " ",
				quality(qc(false, ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance).ca()));
	}

	/** Runs the check on the UI thread (and the hints it posts later) and returns its result and hint texts. */
	static Object[] check(CertBuilder b) throws Exception {
		X509Certificate c = b.build().cert;
		// A one-element array lets the lambda return the check's result.
		boolean[] ok = new boolean[1];
		List<String> hints = TestSupport.dismissDialogs(() -> {
			// A new Shell on the default display is passed to the check, and the static
			// configuration from ZSValidator is used.
			ok[0] = Utils.checkForCriticalExtensions(c, ZSValidator.config, new Shell(Display.getDefault()));
			while (Display.getDefault().readAndDispatch());
		});
		return new Object[] { ok[0], hints };
	}

	/**
	 * Asserts the check's result and exactly one hint text.
	 */
	static void assertHint(Object[] result, boolean ok, String key, String part) {
		assertEquals(ok, result[0]);
		List<?> hints = (List<?>) result[1];
		assertEquals(1, hints.size(), hints.toString());
		String hint = (String) hints.get(0);
		// Only the message up to its first "{" is compared, because the placeholders are filled
		// in; the OID must appear somewhere in the text.
		assertTrue(hint.startsWith(Utils.getMessage(key).split("\\{")[0]) && hint.contains(part), hint);
	}

	@Test
	void criticalExtensionsAndQcStatementsGiveHints() throws Exception {
		// The content is irrelevant; only the OID and the criticality are tested.
		ASN1Encodable text = new DERUTF8String("x");
		// An unknown critical extension fails the check.
		assertHint(check(TestSupport.cert("CN=C").extension(OTHER, true, text)), false, "Messages.Hints.Certificates.ExtensionNotSupported", "1.2.3.4");
		// An unknown non-critical extension passes, but with a hint.
		assertHint(check(TestSupport.cert("CN=N").extension(OTHER, false, text)), true, "Messages.Hints.Certificates.ExtensionUnknown", "1.2.3.4");
		// A critical policy extension whose policy id is not in the configuration passes, with a
		// hint naming that id.
		assertHint(check(TestSupport.cert("CN=P").extension(Extension.certificatePolicies, true,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.3.5"))))), true,
				"Messages.Hints.Certificates.CertificatePolicies", "1.2.3.5");
		// An unknown QC statement passes in both cases: a non-critical extension gives the
		// "unknown" hint and a critical one the "not supported" hint.
		assertHint(check(qc(false, OTHER)), true, "Messages.Hints.Certificates.QCStatementUnknown", "1.2.3.4");
		assertHint(check(qc(true, OTHER)), true, "Messages.Hints.Certificates.QCStatementNotSupported", "1.2.3.4");
		// supported critical extensions and known statements pass without a hint
		assertArrayEquals(new Object[] { true, List.of() }, check(qc(true, ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance).ca()));
	}
}
