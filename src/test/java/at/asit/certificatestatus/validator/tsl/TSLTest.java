package at.asit.certificatestatus.validator.tsl;

import static at.asit.certificatestatus.TestSupport.cert;
import static org.junit.jupiter.api.Assertions.*;

import at.asit.certificatestatus.TestSupport;
import at.asit.certificatestatus.TestSupport.Issued;
import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.ValidateResult;
import at.asit.certificatestatus.validator.tsl.model.TSLModel;
import at.asit.certificatestatus.validator.tsl.model.TSLNode;
import at.asit.certificatestatus.validator.tsl.model.TSLNode.Validity;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;

/** J12, J15, J16 against a signed list of lists and an "AT" list served on 127.0.0.1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TSLTest {

	/**
	 * Served bytes by request path. Tests swap entries while server threads read them, hence the
	 * concurrent map.
	 */
	static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	static HttpServer server;
	/**
	 * Both CAs are listed in the AT service, but oldCa's validity ends two days before start, so
	 * its node is expected INVALID while ca's is VALID.
	 */
	static Issued ca, oldCa;
	/**
	 * The model the validator saves and, beside it, the raw SHA-256 of that file; the fourth test
	 * edits both to check reload and rebuild.
	 */
	static final Path model = new File(Launcher.TSL_DIR + "model/model.json").toPath();
	static final Path hash = new File(Launcher.TSL_DIR + "model/model.json.sha256").toPath();

	@BeforeAll
	static void start() throws Exception {
		TestSupport.installProviders();
		TestSupport.freshConfiguration();
		// lotlSigner signs the list of lists and is trusted through the keystore; atSigner signs
		// the AT list and is trusted only because the list of lists names it.
		Issued lotlSigner = cert("CN=LOTL Signer,C=BE").build(), atSigner = cert("CN=AT Signer,C=AT").build();
		ca = cert("CN=Test CA,O=Test Provider,C=AT").ca().build();
		long day = 86400000L, now = System.currentTimeMillis();
		oldCa = cert("CN=Old CA,C=AT").ca().validity(new Date(now - 9 * day), new Date(now - 2 * day)).build();
		server = TestSupport.serve(files);
		// The list of lists must carry the AT list's URL, which is known only after serve() has
		// started the server, hence this order.
		files.put("/lotl.xml", Lists.lotl(TestSupport.url(server, "/at.xml"), atSigner, lotlSigner));
		files.put("/at.xml", Lists.at(atSigner, ca, oldCa));
		// Runs before load() so that the list of lists is checked against a keystore that already
		// holds its signer.
		Lists.trust(lotlSigner, Launcher.TSL_DIR + "eu-tsl.jks");
		System.setProperty("lotl.url", TestSupport.url(server, "/lotl.xml"));
		TSLValidator.getInstance().load();
	}

	@AfterAll
	static void stop() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * A new program start in this JVM: a new TSLValidator (refresh) and load() as Launcher does, then
	 * isTSLAvailable() as the TSL tab does before it asks for the model.
	 */
	static TSLValidator restart() throws Exception {
		// Setting the private static instance field to null makes getInstance() build a new
		// validator instead of returning the cached one.
		Field f = TSLValidator.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		TSLValidator v = TSLValidator.getInstance();
		v.load();
		v.getModel(); // while load may still have to save the model
		assertTrue(v.isTSLAvailable());
		return v;
	}

	/**
	 * Waits at most 60 s for the asynchronous check; a timeout throws and fails the test.
	 */
	static ValidateResult validate(Issued cert) throws Exception {
		return TSLValidator.getInstance().submitValidate(cert.cert, new Date()).get(60, TimeUnit.SECONDS);
	}

	/**
	 * An index past the children throws ArrayIndexOutOfBoundsException, so a missing node fails
	 * the test.
	 */
	static TSLNode child(TSLNode n, int i) {
		return n.getChildren()[i];
	}

	@Test
	@Order(1)
	void j15RefreshedListsFormSavedModelTree() throws Exception {
		TSLValidator v = TSLValidator.getInstance();
		assertTrue(v.isTSLAvailable());
		TSLModel root = v.getModel();
		assertTrue(Files.exists(model));
		assertEquals(TSLStatus.VALID, v.getStatus("AT"));
		assertEquals("EU", root.toString());
		assertEquals(Validity.VALID, root.isValid());
		assertEquals(1, root.getChildren().length);
		// The tree runs country > provider > service > CA certificates in list order; service is
		// the first service of the first provider.
		TSLNode at = root.getCountry("AT"), service = child(child(at, 0), 0);
		assertEquals(Validity.VALID, at.isValid());
		assertEquals("Test Provider", child(at, 0).toString());
		assertEquals("Test CA Service", service.toString());
		assertEquals("Test CA", child(service, 0).toString());
		assertEquals(Validity.VALID, child(service, 0).isValid());
		assertEquals("Old CA", child(service, 1).toString());
		assertEquals(Validity.INVALID, child(service, 1).isValid());
		assertEquals(Validity.VALID, service.isValid());
		// Three parent steps lead from the old CA through service and provider back to the very
		// same AT node object.
		assertSame(at, child(service, 1).getParent().getParent().getParent());
	}

	@Test
	@Order(2)
	void j12IssuerLookedUpInTrustedLists() throws Exception {
		ValidateResult r = validate(cert("CN=Leaf,C=AT").issuer(ca).build());
		assertEquals(Utils.getMessage("Messages.Certificates.CertValidString"), r.getResultString());
		assertEquals(ValidateResult.OK, r.getIndicator());
		// Child 0 of the chain root is the EU node. The loop appends only nodes that still have
		// children, so the chain's last node is left out of path.
		TSLNode chain = child(((AdditionalCertStatusInfoTSL) r.getAdditionalCertStatusInfo()).getChain(), 0);
		String path = "";
		for (TSLNode n = chain; n.getChildren().length > 0; n = child(n, 0))
			path += n + " > ";
		assertEquals("EU > AT > Test Provider > Test CA Service > Test CA > ", path);

		// An issuer named in no list gives NO_RESULT, not a failure.
		r = validate(cert("CN=Leaf,C=AT").issuer(cert("CN=Unknown CA,C=AT").ca().build()).build());
		assertEquals(Utils.getMessage("Messages.Certificates.IssuerNotFound"), r.getResultString());
		assertEquals(ValidateResult.NO_RESULT, r.getIndicator());
	}

	@Test
	@Order(3)
	void j12ExpiredForgedAndExpiredIssuer() throws Exception {
		long now = System.currentTimeMillis();
		// 9000000000 ms is about 104 days, so the leaf was valid from then until one day ago.
		ValidateResult r = validate(cert("CN=Leaf,C=AT").issuer(ca).validity(new Date(now - 9000000000L), new Date(now - 86400000L)).build());
		assertEquals(Utils.getMessage("Messages.Certificates.ExpiredString"), r.getResultString());
		assertEquals(0, r.getIndicator());
		// Built anew with ca's exact name, so the lookup by name finds ca while the leaf was
		// signed by another key, as the expected signatureNotValid shows.
		Issued sameName = cert("CN=Test CA,O=Test Provider,C=AT").ca().build();
		r = validate(cert("CN=Leaf,C=AT").issuer(sameName).build());
		assertEquals(Utils.getMessage("Messages.Certificates.signatureNotValid"), r.getResultString());
		assertEquals(0, r.getIndicator());
		r = validate(cert("CN=Leaf,C=AT").issuer(oldCa).build());
		assertEquals(Utils.getMessage("Messages.Certificates.IssuerInvalid"), r.getResultString());
		assertEquals(0, r.getIndicator());
	}

	@Test
	@Order(4)
	void j16ModelReloadedRebuiltOnBadHashAndSavedAtEnd() throws Exception {
		// The hash file holds the 32 raw digest bytes, not hex text.
		assertArrayEquals(sha256(Files.readAllBytes(model)), Files.readAllBytes(hash));
		// edit() writes a matching hash, so restart keeps the edited model instead of rebuilding
		// it.
		edit();
		assertEquals("Edited Provider", child(restart().getModel().getCountry("AT"), 0).toString());

		// Overwrites the hash with 32 zero bytes; the assertions below expect the model rebuilt
		// from the served lists and the hash rewritten to match.
		Files.write(hash, new byte[32]);
		assertEquals("Test Provider", child(restart().getModel().getCountry("AT"), 0).toString());
		assertArrayEquals(sha256(Files.readAllBytes(model)), Files.readAllBytes(hash));

		edit();
		TSLValidator v = restart();
		assertEquals("Edited Provider", child(v.getModel().getCountry("AT"), 0).toString());
		// Polls up to 600 × 100 ms = 60 s while the EU status is still PENDING.
		for (int i = 0; i < 600 && v.getStatus("EU") == TSLStatus.PENDING; i++)
			Thread.sleep(100);
		// After terminate() the file must hold the refreshed model again, so the edited name must
		// be gone and the hash must match.
		v.terminate();
		String saved = new String(Files.readAllBytes(model), StandardCharsets.UTF_8);
		assertTrue(saved.contains("Test Provider") && !saved.contains("Edited"));
		assertArrayEquals(sha256(Files.readAllBytes(model)), Files.readAllBytes(hash));
	}

	@Test
	@Order(5)
	void j15BrokenSignaturesMarkListsInvalid() throws Exception {
		// The untouched bytes are kept so /at.xml can be restored before the list of lists is
		// broken.
		byte[] at = files.get("/at.xml"), lotl = files.get("/lotl.xml");
		files.put("/at.xml", Lists.tamper(at));
		// Deleting the saved model makes restart build from the served lists rather than from the
		// stored tree.
		TestSupport.deleteTree(model.getParent().toFile());
		TSLValidator v = restart();
		assertEquals(Validity.INVALID, v.getModel().getCountry("AT").isValid());
		assertEquals(Validity.VALID, v.getModel().isValid());
		assertEquals(TSLStatus.INVALID, v.getStatus("AT"));
		assertEquals("COUNTRY INVALID", validate(cert("CN=Leaf,C=AT").issuer(ca).build()).getResultString());

		files.put("/at.xml", at);
		// Here only the list of lists is broken; the AT status becomes INVALID_EU and the result
		// names the EU instead of the country.
		files.put("/lotl.xml", Lists.tamper(lotl));
		TestSupport.deleteTree(model.getParent().toFile());
		v = restart();
		assertEquals(Validity.INVALID, v.getModel().isValid());
		assertEquals(TSLStatus.INVALID_EU, v.getStatus("AT"));
		assertEquals("EU INVALID", validate(cert("CN=Leaf,C=AT").issuer(ca).build()).getResultString());
	}

	static void edit() throws Exception {
		// A plain text replace, which works because the model stores the provider name verbatim;
		// both occurrences anywhere in the file change.
		byte[] b = new String(Files.readAllBytes(model), StandardCharsets.UTF_8).replace("Test Provider", "Edited Provider")
				.getBytes(StandardCharsets.UTF_8);
		Files.write(model, b);
		Files.write(hash, sha256(b));
	}

	static byte[] sha256(byte[] b) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(b);
	}

	/** Builds ETSI TS 119 612 lists (the subset the program reads) and signs them enveloped. */
	static final class Lists {
		/**
		 * The additional-types namespace of the MIME type is derived from this one by replacing
		 * "#" with "/additionaltypes#".
		 */
		static final String NS = "http://uri.etsi.org/02231/v2#";

		/**
		 * DER encoding of the certificate as Base64, wrapped the way the lists name a digital
		 * identity.
		 */
		static String id(Issued c) throws Exception {
			return "<DigitalId><X509Certificate>" + Base64.getEncoder().encodeToString(c.cert.getEncoded())
					+ "</X509Certificate></DigitalId>";
		}

		/**
		 * Every list gets sequence number 1, which tamper() depends on, and an Id equal to its
		 * territory.
		 */
		static String list(String territory, String info, String body) {
			return "<TrustServiceStatusList xmlns='" + NS + "' Id='" + territory + "'><SchemeInformation>"
					+ "<TSLSequenceNumber>1</TSLSequenceNumber><SchemeTerritory>" + territory + "</SchemeTerritory>" + info
					+ "</SchemeInformation>" + body + "</TrustServiceStatusList>";
		}

		/**
		 * One pointer to the AT list, carrying the AT signer's identity, its location, the
		 * territory AT and the TSL MIME type.
		 */
		static byte[] lotl(String atUrl, Issued atSigner, Issued signer) throws Exception {
			return sign(list("EU", "<PointersToOtherTSL><OtherTSLPointer><ServiceDigitalIdentities><ServiceDigitalIdentity>"
					+ id(atSigner) + "</ServiceDigitalIdentity></ServiceDigitalIdentities><TSLLocation>" + atUrl
					+ "</TSLLocation><AdditionalInformation><OtherInformation><SchemeTerritory>AT</SchemeTerritory>"
					+ "</OtherInformation><OtherInformation><MimeType xmlns='" + NS.replace("#", "/additionaltypes#")
					+ "'>application/vnd.etsi.tsl+xml</MimeType></OtherInformation></AdditionalInformation></OtherTSLPointer>"
					+ "</PointersToOtherTSL>", ""), signer);
		}

		/**
		 * All given CAs go into one service identity in argument order, which fixes the child
		 * order checked in the first test.
		 */
		static byte[] at(Issued signer, Issued... cas) throws Exception {
			String ids = "";
			for (Issued c : cas)
				ids += id(c);
			return sign(list("AT", "", "<TrustServiceProviderList><TrustServiceProvider><TSPInformation><TSPName>"
					+ "<Name xml:lang='en'>Test Provider</Name></TSPName></TSPInformation><TSPServices><TSPService>"
					+ "<ServiceInformation><ServiceName><Name xml:lang='en'>Test CA Service</Name></ServiceName>"
					+ "<ServiceDigitalIdentity>" + ids + "</ServiceDigitalIdentity></ServiceInformation></TSPService>"
					+ "</TSPServices></TrustServiceProvider></TrustServiceProviderList>"), signer);
		}

		/** Enveloped RSA-SHA256 signature over the whole document, signer certificate in KeyInfo. */
		static byte[] sign(String xml, Issued signer) throws Exception {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed so the signature and exclusive canonicalization see
			// the ETSI namespace of each element.
			dbf.setNamespaceAware(true);
			Document d = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
			KeyInfoFactory kif = f.getKeyInfoFactory();
			// The reference with URI "" covers the whole document; the enveloped transform drops
			// the Signature element before digesting, and the signature is appended under the root
			// element.
			f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					f.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
					Collections.singletonList(f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
							List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
							f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
							null, null))),
					kif.newKeyInfo(List.of(kif.newX509Data(List.of(signer.cert)))))
					.sign(new DOMSignContext(signer.keys.getPrivate(), d.getDocumentElement()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// An identity transform writes out the signed DOM; any later byte change to the
			// content breaks the signature.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));
			return out.toByteArray();
		}

		static byte[] tamper(byte[] xml) {
			// Changes signed content without signing again, so verification fails; it relies on
			// the ">1" sequence number written by list().
			return new String(xml, StandardCharsets.UTF_8).replace(">1</TSLSequenceNumber>", ">2</TSLSequenceNumber>")
					.getBytes(StandardCharsets.UTF_8);
		}

		/** Adds the certificate to the program's JKS of list-of-lists signers. */
		static void trust(Issued signer, String jks) throws Exception {
			// The keystore file must already exist; it is loaded, the entry is set and the whole
			// store is written back.
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(jks)) {
				ks.load(in, "123456".toCharArray());
			}
			// Reusing this alias replaces any earlier signer stored under it.
			ks.setCertificateEntry("lotl-signer", signer.cert);
			try (FileOutputStream out = new FileOutputStream(jks)) {
				ks.store(out, "123456".toCharArray());
			}
		}
	}
}
