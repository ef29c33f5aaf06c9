/*
 * Tests CRL-based status checks for certificates of one CA whose distribution points point at a
 * local HTTP server that serves the shared files map. Each test puts a CRL signed by that CA under
 * a path, then validates either with the certificate's own CRL service (check) or with
 * ZSValidator.validate or validateManual. Testing dates are whole-day offsets from NOW. get
 * unwraps a failed future, so assertThrows sees the NETException or extension exception itself.
 * Tests write under different paths, except idp.crl, which one test overwrites in turn to check
 * three variants.
 */
package at.asit.certificatestatus.validator.crl;

import static at.asit.certificatestatus.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import at.asit.certificatestatus.TestSupport.Issued;
import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.error.ZSUnsupportedCrititcalExtensionException;
import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.SignatureService;
import at.asit.certificatestatus.validator.ValidateResult;
import at.asit.certificatestatus.validator.ValidateService;
import at.asit.certificatestatus.validator.ZSValidator;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J9, J11, J14: CRL checks against CRLs served on 127.0.0.1. */
class CRLTest {

	/**
	 * A concurrent map, because the test thread writes CRLs while the server threads read them to
	 * answer requests.
	 */
	static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/**
	 * NOW is cut to whole seconds, for example 1,234,567 ms becomes 1,234,000. X.509 CRL times
	 * carry seconds only, so a revocation at at(-3) reads back equal to at(-3), as j14 needs.
	 */
	static final long NOW = System.currentTimeMillis() / 1000 * 1000, DAY = 86400000L;
	static HttpServer server;
	static Issued ca;

	@BeforeAll
	static void start() throws Exception {
		installProviders();
		freshConfiguration();
		new ZSValidator();
		server = serve(files);
		// forgedCrlIsRejected reuses this subject name for a CA with a different key.
		ca = cert("CN=CRL Test CA,C=AT").ca().build();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static Date at(long days) {
		// For example at(-1) is yesterday and at(7) is a week ahead.
		return new Date(NOW + days * DAY);
	}

	/** A certificate of the CA whose distribution point is the path. */
	static Issued user(String path) throws Exception {
		// Each call issues a new certificate; several of them can share one path.
		return cert("CN=User,C=AT").issuer(ca).crlUrl(url(server, path)).build();
	}

	static void put(String path, X509v2CRLBuilder crl) throws Exception {
		files.put(path, sign(crl, ca));
	}

	static X509v2CRLBuilder revoke(X509v2CRLBuilder crl, Issued c, long day, int reason) {
		// Returns the same builder, so revocations can be chained.
		return crl.addCRLEntry(c.cert.getSerialNumber(), at(day), reason);
	}

	static ValidateResult get(Future<ValidateResult> f) throws Throwable {
		// Waits at most 60 s for the result.
		try {
			return f.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Rethrows the real cause instead of the ExecutionException wrapper.
			throw e.getCause();
		}
	}

	static ValidateResult one(Set<NamedFuture<ValidateResult>> futures) throws Throwable {
		// A certificate handled by a single service yields exactly one future.
		assertEquals(1, futures.size());
		return get(futures.iterator().next());
	}

	/** The CRL check of the details tab: the service built from the certificate. */
	static ValidateResult check(Issued c, long day) throws Throwable {
		// Uses the CRL service that SignatureService derives from the certificate, at the testing
		// date at(day).
		return get(new SignatureService("t", c.cert).getCRLService().submitValidate(c.cert, at(day)));
	}

	static AdditionalCertStatusInfoCRL info(ValidateResult r) {
		return (AdditionalCertStatusInfoCRL) r.getAdditionalCertStatusInfo();
	}

	@Test
	void j9CrlFromDistributionPoint() throws Throwable {
		// Both certificates share one CRL; only bad is revoked on it.
		Issued good = user("/j9.crl"), bad = user("/j9.crl");
		put("/j9.crl", revoke(crlBuilder(ca, at(7)), bad, -1, CRLReason.keyCompromise));
		ValidateResult r = check(good, 0);
		assertEquals(ValidateResult.OK, r.getIndicator());
		assertEquals(ValidateService.getCertGOODString(), r.getResultString());
		assertEquals(url(server, "/j9.crl"), info(r).getUsedUri());
		// The CRL used is written to lastcrl.crl in the temp directory, with the same bytes that
		// were served.
		assertEquals(Launcher.TEMP_DIR + "lastcrl.crl", info(r).getCRL());
		assertArrayEquals(files.get("/j9.crl"), Files.readAllBytes(Paths.get(info(r).getCRL())));

		r = check(bad, 0);
		assertEquals(ValidateResult.INVALID_AT_TESTINGDATE, r.getIndicator());
		assertTrue(r.getResultString().startsWith(ValidateService.getCertREVOKEDString())
				&& r.getResultString().contains("keyCompromise (1)"), r.getResultString());
		// The revocation date comes back formatted as Utils formats dates.
		assertEquals(Utils.getFormattedDate(at(-1)), r.getRevocationDate());
	}

	@Test
	void j11TypedCrlUrlForCertificateOfConfiguredIssuer() throws Throwable {
		// This certificate has no distribution point, so only a configured service or a typed URL
		// can supply a CRL.
		Issued plain = cert("CN=No DP,C=AT").issuer(ca).build();
		put("/service.crl", crlBuilder(ca, at(7)));
		// The service's CRL revokes nothing, while the typed CRL revokes plain.
		put("/typed.crl", revoke(crlBuilder(ca, at(7)), plain, -1, CRLReason.superseded));
		addService("CRLTestService", ca, "", url(server, "/service.crl"), "");
		ZSValidator validator = new ZSValidator();
		// automatic check: the configured service's CRL
		assertEquals(ValidateResult.OK, one(validator.validate(plain.cert, at(0), false)).getIndicator());
		// The typed URL overrides the configured CRL for the manual check and is reported as the
		// URI used.
		ValidateResult r = one(validator.validateManual(plain.cert, at(0), url(server, "/typed.crl"), "", false));
		assertEquals(ValidateResult.INVALID_AT_TESTINGDATE, r.getIndicator());
		assertEquals(url(server, "/typed.crl"), info(r).getUsedUri());
	}

	@Test
	void j11TypedCrlUrlForCertificateOfUnconfiguredIssuer() throws Throwable {
		Issued other = cert("CN=Other CA,C=AT").ca().build();
		Issued c = cert("CN=Foreign,C=AT").issuer(other).build();
		X509v2CRLBuilder crl = crlBuilder(other, at(7));
		crl.addCRLEntry(c.cert.getSerialNumber(), at(-1), CRLReason.keyCompromise);
		files.put("/foreign.crl", sign(crl, other));
		// A typed URL also works for an issuer that no service holds.
		ValidateResult r = one(new ZSValidator().validateManual(c.cert, at(0), url(server, "/foreign.crl"), "", false));
		assertEquals(ValidateResult.INVALID_AT_TESTINGDATE, r.getIndicator());
	}

	/** A CRL in the issuer's name but signed with another key is not taken once a service holds the issuer. */
	@Test
	void forgedCrlIsRejected() throws Throwable {
		addService("CRLTestService", ca, "", url(server, "/service.crl"), "");
		new ZSValidator();
		// The impostor has the real CA's name but its own key.
		Issued c = user("/forged.crl"), impostor = cert("CN=CRL Test CA,C=AT").ca().build();
		files.put("/forged.crl", sign(crlBuilder(impostor, at(7)), impostor));
		NETException e = assertThrows(NETException.class, () -> check(c, 0));
		// The service holds the real CA, so the CRL signature is checked against it and the check
		// fails.
		assertTrue(e.getMessage().contains("signature of the CRL"), e.getMessage());
	}

	@Test
	void j14RevocationCountsFromItsDate() throws Throwable {
		Issued c = user("/date.crl");
		// Revoked three days ago.
		put("/date.crl", revoke(crlBuilder(ca, at(7)), c, -3, CRLReason.cessationOfOperation));
		// A day before the revocation the certificate is still OK, but the revocation date is
		// already reported.
		ValidateResult r = check(c, -4);
		assertEquals(ValidateResult.OK, r.getIndicator());
		assertEquals(ValidateService.getCertGOODString(), r.getResultString());
		assertEquals(Utils.getFormattedDate(at(-3)), r.getRevocationDate());
		// At the revocation date itself the certificate counts as revoked.
		assertEquals(ValidateResult.INVALID_AT_TESTINGDATE, check(c, -3).getIndicator());
	}

	@Test
	void crlPastNextUpdateAtTestingDate() throws Throwable {
		Issued c = user("/old.crl");
		// nextUpdate is yesterday.
		put("/old.crl", crlBuilder(ca, at(-1)));
		NETException e = assertThrows(NETException.class, () -> check(c, 0));
		assertTrue(e.getMessage().contains("expired"), e.getMessage());
		// At day -2, before nextUpdate, the same CRL is accepted.
		assertEquals(ValidateResult.OK, check(c, -2).getIndicator());
	}

	@Test
	void deltaCrlFromFreshestCrl() throws Throwable {
		Issued a = user("/base.crl"), held = user("/base.crl"), d = user("/delta.crl");
		// the base is past its nextUpdate: with a delta CRL only the delta's nextUpdate counts
		X509v2CRLBuilder base = revoke(crlBuilder(ca, at(-1)), held, -2, CRLReason.certificateHold);
		// freshestCRL points at the delta CRL.
		base.addExtension(Extension.freshestCRL, false,
				new CRLDistPoint(new DistributionPoint[] { distributionPoint(url(server, "/delta.crl")) }));
		put("/base.crl", base);
		X509v2CRLBuilder delta = revoke(crlBuilder(ca, at(7)), a, -1, CRLReason.keyCompromise);
		// The delta releases held from its hold.
		revoke(delta, held, -1, CRLReason.removeFromCRL);
		// Marks this CRL as a delta to base CRL number 1; the extension is critical.
		delta.addExtension(Extension.deltaCRLIndicator, true, new ASN1Integer(1));
		put("/delta.crl", delta);

		// a is revoked only in the delta, so the delta is applied.
		ValidateResult r = check(a, 0);
		assertEquals(ValidateResult.INVALID_AT_TESTINGDATE, r.getIndicator());
		assertTrue(r.getResultString().contains("keyCompromise (1)"), r.getResultString());
		// The delta's removeFromCRL entry overrides the base's hold.
		assertEquals(ValidateResult.OK, check(held, 0).getIndicator());
		// Day 8 is past the delta's nextUpdate at day 7.
		NETException e = assertThrows(NETException.class, () -> check(a, 8));
		assertTrue(e.getMessage().contains("Delta-CRL"), e.getMessage());
		// a delta CRL named as the certificate's own distribution point
		e = assertThrows(NETException.class, () -> check(d, 0));
		assertTrue(e.getMessage().contains("DELTA-CRL"), e.getMessage());
	}

	@Test
	void issuingDistributionPoint() throws Throwable {
		Issued c = user("/idp.crl");
		// The distribution-point name built from this certificate's own URL.
		DistributionPointName own = distributionPoint(url(server, "/idp.crl")).getDistributionPoint();
		DistributionPointName other = distributionPoint(url(server, "/other.crl")).getDistributionPoint();
		put("/idp.crl", crlBuilder(ca, at(7)).addExtension(Extension.issuingDistributionPoint, true,
				new IssuingDistributionPoint(own, false, false, null, false, false)));
		assertEquals(ValidateResult.OK, check(c, 0).getIndicator());
		put("/idp.crl", crlBuilder(ca, at(7)).addExtension(Extension.issuingDistributionPoint, true,
				new IssuingDistributionPoint(other, false, false, null, false, false)));
		NETException e = assertThrows(NETException.class, () -> check(c, 0));
		assertTrue(e.getMessage().contains("do not correspond"), e.getMessage());
		put("/idp.crl", crlBuilder(ca, at(7)).addExtension(Extension.issuingDistributionPoint, true,
				new IssuingDistributionPoint(own, false, false, new ReasonFlags(ReasonFlags.keyCompromise), false, false)));
		e = assertThrows(NETException.class, () -> check(c, 0));
		assertTrue(e.getMessage().contains("complete"), e.getMessage());
	}

	@Test
	void idpForUserCertificatesOnlyGivesHint() throws Throwable {
		Display display = Display.getDefault(); // as in the program, the test thread is the UI thread
		Issued c = user("/users.crl");
		put("/users.crl", crlBuilder(ca, at(7)).addExtension(Extension.issuingDistributionPoint, true,
				new IssuingDistributionPoint(null, true, false, null, false, false)));
		// Submitted before the event loop runs, so the hint it posts to the UI thread is shown
		// while dismissDialogs is active.
		Future<ValidateResult> f = new SignatureService("t", c.cert).getCRLService().submitValidate(c.cert, at(0));
		List<String> hints = dismissDialogs(() -> {
			// The loop sleeps when there are no events until validation is done, then drains the
			// remaining events so posted hints appear.
			while (!f.isDone())
				if (!display.readAndDispatch())
					display.sleep();
			while (display.readAndDispatch())
				;
		});
		// Validation still succeeds; the IDP limitation only produces a hint.
		assertEquals(ValidateResult.OK, get(f).getIndicator());
		assertTrue(hints.contains(Utils.getMessage("Messages.Hints.CRLProcessor.UserCert")), hints.toString());
	}

	@Test
	void criticalCrlExtensions() throws Throwable {
		Issued c = user("/ext.crl");
		ASN1ObjectIdentifier unknown = new ASN1ObjectIdentifier("1.2.3.4.5");
		put("/ext.crl", crlBuilder(ca, at(7)).addExtension(unknown, true, DERNull.INSTANCE));
		// An unknown critical CRL extension stops the check with an exception.
		assertThrows(ZSUnsupportedCrititcalExtensionException.class, () -> check(c, 0));
		put("/ext.crl", crlBuilder(ca, at(7)).addExtension(unknown, false, DERNull.INSTANCE));
		// The same unknown extension marked non-critical is ignored.
		assertEquals(ValidateResult.OK, check(c, 0).getIndicator());
	}
}
