package at.asit.certificatestatus.validator.ocsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.asit.certificatestatus.TestSupport;
import at.asit.certificatestatus.TestSupport.Issued;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.ValidateResult;
import at.asit.certificatestatus.validator.ValidateService;
import at.asit.certificatestatus.validator.ZSValidator;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J10 / J11 (OCSP) / J14 against a BouncyCastle OCSP responder on 127.0.0.1. */
class OCSPTest {

	/**
	 * Shared by every test: the CA, the responder and the validator are created once in setUp.
	 * Only the fields reset in issuerSigns change between tests.
	 */
	static Issued ca;
	static Responder responder;
	static ZSValidator validator;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.installProviders();
		TestSupport.freshConfiguration();
		ca = TestSupport.cert("CN=OCSP Test CA,C=AT").ca().build();
		responder = new Responder();
		// Registers the CA as a configured service whose OCSP responder is the /config path. j10
		// shows this is the URL used when the leaf carries no AIA responder.
		TestSupport.addService("OcspTest", ca, "", "", responder.url + "/config");
		// Created only after the service is registered, so the validator sees a configuration that
		// already holds the CA.
		validator = new ZSValidator();
	}

	@AfterAll
	static void tearDown() {
		if (responder != null)
			responder.server.stop(0);
		ValidateService.shutdown();
	}

	/**
	 * Restores issuer signing, no embedded certificates and no next update after each test, so
	 * signatureRule and staleAnswer cannot leak into later tests. The status map is not reset
	 * here.
	 */
	@AfterEach
	void issuerSigns() {
		responder.signer = ca;
		responder.embedded = new X509CertificateHolder[0];
		responder.nextUpdate = null;
	}

	/** J10: the responder of the certificate's AIA, else the configured service's; issuer-signed good answer. */
	@Test
	void j10ResponderFromCertificateOrConfiguredService() throws Exception {
		ValidateResult r = check(leaf("/aia"), new Date());
		assertEquals(ValidateService.getCertGOODString(), r.getResultString());
		assertEquals(ValidateResult.OK, r.getIndicator());
		assertEquals(responder.url + "/aia", r.getAdditionalCertStatusInfo().getUsedUri());
		// leaf(null) has no AIA, so the check falls back to the configured service's /config URL.
		assertEquals(responder.url + "/config", check(leaf(null), new Date()).getAdditionalCertStatusInfo().getUsedUri());
	}

	/** J11: a typed OCSP URL is asked instead of the certificate's responder. */
	@Test
	void j11TypedOcspUrl() throws Exception {
		Set<NamedFuture<ValidateResult>> futures = validator.validateManual(leaf("/aia").cert, new Date(), "",
				responder.url + "/typed", false);
		assertEquals(1, futures.size());
		ValidateResult r = futures.iterator().next().get(10, TimeUnit.SECONDS);
		assertEquals(ValidateResult.OK, r.getIndicator());
		assertEquals(responder.url + "/typed", r.getAdditionalCertStatusInfo().getUsedUri());
		// an issuer no service holds: the check is still submitted and fails with the text the details tab looks for
		Issued unknownIssuer = TestSupport.cert("CN=Unconfigured CA,C=AT").ca().build();
		// The leaf's issuer belongs to no configured service. The check is still submitted, and
		// its future fails instead of the call returning an empty set.
		Set<NamedFuture<ValidateResult>> none = validator.validateManual(TestSupport.cert("CN=Leaf,C=AT").issuer(unknownIssuer).build().cert,
				new Date(), "", responder.url + "/typed", false);
		ExecutionException e = assertThrows(ExecutionException.class, () -> none.iterator().next().get(10, TimeUnit.SECONDS));
		assertTrue(e.getCause().getMessage().contains("No issuer certifcate is given."), e.getCause().getMessage());
	}

	/** The answer counts only when signed by the issuer (J10 test) or a responder it issued for OCSP signing. */
	@Test
	void signatureRule() throws Exception {
		Issued cert = leaf("/aia");
		Issued delegated = responderCert(ca, true);
		// A delegated responder certificate issued by the CA with the OCSP-signing usage. Its key
		// signs the response and the same certificate is embedded.
		responder.sign(delegated, delegated);
		assertEquals(ValidateResult.OK, check(cert, new Date()).getIndicator());

		// Issued by the CA but without the OCSP-signing extended key usage, so it must be
		// rejected.
		Issued noUsage = responderCert(ca, false);
		responder.sign(noUsage, noUsage);
		assertFails(cert, "signature");

		// Has the OCSP-signing usage but comes from a CA other than the leaf's issuer.
		Issued foreign = responderCert(TestSupport.cert("CN=Other CA,C=AT").ca().build(), true);
		responder.sign(foreign, foreign);
		assertFails(cert, "signature");

		// a proper responder certificate, but the response is signed with another key
		responder.sign(foreign, delegated);
		assertFails(cert, "signature");

		long now = System.currentTimeMillis();
		// Valid from nine days ago until one day ago, so it has already expired at the testing
		// date.
		Issued expired = TestSupport.cert("CN=Responder,C=AT").issuer(ca).validity(new Date(now - 9 * 86400000L), new Date(now - 86400000L))
				.extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)).build();
		responder.sign(expired, expired);
		assertFails(cert, "signature");
	}

	/** An answer past its next update is stale and gives no status. */
	@Test
	void staleAnswer() throws Exception {
		// Next update one minute in the past makes the answer stale at the current time.
		responder.nextUpdate = new Date(System.currentTimeMillis() - 60000L);
		assertFails(leaf("/aia"), "outdated");
	}

	/** A responder's error answer ends in a NETException the details tab shows, never in a null result. */
	@Test
	void failuresAreReported() throws Exception {
		// The /fail path makes the responder answer HTTP 500.
		assertFails(leaf("/fail"), "OCSP request");
	}

	/** J10 statuses and J14: a revocation after the testing date counts as good; unknown is not good. */
	@Test
	void revokedAfterTestingDateAndUnknown() throws Exception {
		Issued cert = leaf("/aia");
		// Truncated to whole seconds, one hour back, so it equals the revocation time read back
		// from the response. For example, 12345 ms becomes 12000 ms before the hour is subtracted.
		Date revoked = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600000L);
		responder.status.put(cert.cert.getSerialNumber(), new RevokedStatus(revoked, CRLReason.keyCompromise));

		ValidateResult now = check(cert, new Date());
		assertEquals(ValidateResult.INVALID_AT_TESTINGDATE, now.getIndicator());
		assertEquals(ValidateService.getCertREVOKEDString() + " " + ValidateService.getkeyCompromiseString()
				+ " [reasoncode: keyCompromise (1)]", now.getResultString());
		assertEquals(Utils.getFormattedDate(revoked), now.getRevocationDate());

		// A testing date one minute before the revocation gives OK. The revocation date is still
		// reported.
		ValidateResult before = check(cert, new Date(revoked.getTime() - 60000L));
		assertEquals(ValidateResult.OK, before.getIndicator());
		assertEquals(ValidateService.getCertGOODString(), before.getResultString());
		assertEquals(Utils.getFormattedDate(revoked), before.getRevocationDate());

		responder.status.put(cert.cert.getSerialNumber(), new UnknownStatus());
		ValidateResult unknown = check(cert, new Date());
		assertEquals(ValidateResult.NO_RESULT, unknown.getIndicator());
		assertTrue(unknown.getResultString().startsWith(ValidateService.getCertUNKNOWNString()), unknown.getResultString());
	}

	/** A certificate of the CA, with an AIA pointing at the responder path (none when null). */
	static Issued leaf(String aiaPath) throws Exception {
		TestSupport.CertBuilder b = TestSupport.cert("CN=Leaf,C=AT").issuer(ca);
		return (aiaPath == null ? b : b.ocspUrl(responder.url + aiaPath)).build();
	}

	static Issued responderCert(Issued issuer, boolean ocspSigning) throws Exception {
		TestSupport.CertBuilder b = TestSupport.cert("CN=Responder,C=AT").issuer(issuer);
		return (ocspSigning ? b.extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)) : b).build();
	}

	/** Validates as the details tab does (ZSValidator.validate, no trust list); only the OCSP check applies. */
	static ValidateResult check(Issued cert, Date date) throws Exception {
		// Exactly one future is expected because, without a trust list, only the OCSP check runs.
		Set<NamedFuture<ValidateResult>> futures = validator.validate(cert.cert, date, false);
		assertEquals(1, futures.size());
		return futures.iterator().next().get(10, TimeUnit.SECONDS);
	}

	static void assertFails(Issued cert, String text) {
		// A failed check surfaces as an ExecutionException from the future, with the NETException
		// as its cause.
		ExecutionException e = assertThrows(ExecutionException.class, () -> check(cert, new Date()));
		assertInstanceOf(NETException.class, e.getCause());
		assertTrue(e.getCause().getMessage().contains(text), e.getCause().getMessage());
	}

	/**
	 * Answers each request on any path but /fail (HTTP 500): status from the map (good when absent), unknown when the
	 * CertID does not name the CA; signed by the signer's key with the embedded certificates.
	 */
	static final class Responder {
		final HttpServer server;
		final String url;
		/**
		 * Read on server threads while tests write it. A serial number that is absent yields null,
		 * which BouncyCastle's CertificateStatus treats as GOOD.
		 */
		final Map<BigInteger, CertificateStatus> status = new ConcurrentHashMap<>();
		/**
		 * Volatile because tests write these fields while the server's handler threads read them.
		 */
		volatile Issued signer = ca;
		volatile X509CertificateHolder[] embedded = {};
		volatile Date nextUpdate;

		Responder() throws Exception {
			// Port 0 picks a free ephemeral port. url is built only after start, from the port
			// actually bound.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				try {
					if (ex.getRequestURI().getPath().equals("/fail")) {
						ex.sendResponseHeaders(500, -1);
						return;
					}
					// Every path other than /fail gets an answer, so /aia, /config and /typed
					// differ only in the URL the result reports.
					byte[] body = answer(new OCSPReq(ex.getRequestBody().readAllBytes()));
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body);
				} catch (Exception e) {
					e.printStackTrace();
					ex.sendResponseHeaders(500, -1);
				} finally {
					ex.close();
				}
			});
			server.start();
			url = "http://127.0.0.1:" + server.getAddress().getPort();
		}

		void sign(Issued key, Issued embeddedCert) throws Exception {
			signer = key;
			embedded = new X509CertificateHolder[] { new X509CertificateHolder(embeddedCert.cert.getEncoded()) };
		}

		byte[] answer(OCSPReq req) throws Exception {
			X509CertificateHolder issuer = new X509CertificateHolder(ca.cert.getEncoded());
			// The responder ID is the signer's subject, not the subject of the embedded
			// certificate.
			BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(
					new RespID(new X509CertificateHolder(signer.cert.getEncoded()).getSubject()));
			for (Req r : req.getRequestList()) {
				CertificateID id = r.getCertID();
				// Matches the CertID's issuer name and key hashes against the CA. Requests for any
				// other issuer get unknown.
				boolean ours = id.matchesIssuer(issuer, new JcaDigestCalculatorProviderBuilder().build());
				// This update is now. A null nextUpdate means the answer carries no next update.
				b.addResponse(id, ours ? status.get(id.getSerialNumber()) : new UnknownStatus(), new Date(), nextUpdate, null);
			}
			// SHA256withRSA, so every signer passed to sign() must hold an RSA key.
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
					b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.keys.getPrivate()), embedded, new Date()))
					.getEncoded();
		}
	}
}
