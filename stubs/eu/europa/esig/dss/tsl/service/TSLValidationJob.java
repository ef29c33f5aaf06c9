/* Stand-in for DSS eu.europa.esig.dss.tsl.service.TSLValidationJob, written for this project from how its code calls it:
   loads the EU list of trusted lists and the national lists (ETSI TS 119 612), checks their XML signatures, fills the repository. */
package eu.europa.esig.dss.tsl.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.tsl.TSLParserResult;
import eu.europa.esig.dss.tsl.TSLService;
import eu.europa.esig.dss.tsl.TSLServiceProvider;
import eu.europa.esig.dss.tsl.TSLValidationModel;
import eu.europa.esig.dss.tsl.TSLValidationResult;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.KeyStoreCertificateSource;

/**
 * Fills the repository in one blocking refresh: it reads the list of lists from lotlUrl (or its
 * cached copy) and stores it under lotlCode. It then downloads each XML national list the list of
 * lists points to, one task per list on the executor, and stores each under its territory. When
 * checking is enabled, the list of lists is checked against the key store certificates and each
 * national list against the certificates in its pointer. lotlUrl and the repository must be set
 * before refresh, and the executor too whenever a national list is pointed to.
 */
public class TSLValidationJob {

	private static final String TSL_NS = "http://uri.etsi.org/02231/v2#";
	private static final String TSL_MIME_TYPE = "application/vnd.etsi.tsl+xml";

	private ExecutorService executorService;
	private boolean checkLOTLSignature;
	private boolean checkTSLSignatures;
	private CommonsDataLoader dataLoader = new CommonsDataLoader();
	private String lotlUrl;
	private String lotlCode;
	private KeyStoreCertificateSource dssKeyStore;
	private TSLRepository repository;

	public void setExecutorService(ExecutorService executorService) { this.executorService = executorService; }
	public void setCheckLOTLSignature(boolean check) { this.checkLOTLSignature = check; }
	public void setCheckTSLSignatures(boolean check) { this.checkTSLSignatures = check; }
	public void setDataLoader(CommonsDataLoader dataLoader) { this.dataLoader = dataLoader; }
	public void setLotlUrl(String lotlUrl) { this.lotlUrl = lotlUrl; }
	public void setLotlCode(String lotlCode) { this.lotlCode = lotlCode; }
	public void setDssKeyStore(KeyStoreCertificateSource dssKeyStore) { this.dssKeyStore = dssKeyStore; }
	public void setRepository(TSLRepository repository) { this.repository = repository; }

	/**
	 * Blocking. Throws when the list of lists can be neither downloaded nor read from the cache, or when
	 * interrupted; a national list that cannot be had is left out, one whose signature fails is kept as invalid.
	 */
	public void refresh() throws IOException, InterruptedException {
		Document lotl = parse(fetch(lotlUrl));
		List<X509Certificate> keyStoreCerts = new ArrayList<X509Certificate>();
		if (dssKeyStore != null)
			for (CertificateToken t : dssKeyStore.getCertificates())
				keyStoreCerts.add(t.getCertificate());
		// This stub only checks the XML signature cryptographically, with the JDK, against the
		// given public keys. It does not check certificate validity, chains or signing time,
		// whereas DSS runs its own full signature validation on each list.
		boolean lotlValid = !checkLOTLSignature || signatureValid(lotl, keyStoreCerts);
		repository.put(lotlCode, new TSLValidationModel(parseList(lotl), new TSLValidationResult(lotlValid)));

		List<Future<TSLValidationModel>> tasks = new ArrayList<Future<TSLValidationModel>>();
		Element schemeInfo = child(lotl.getDocumentElement(), "SchemeInformation");
		for (Element pointer : children(child(schemeInfo, "PointersToOtherTSL"), "OtherTSLPointer")) {
			String location = text(child(pointer, "TSLLocation"));
			String territory = null;
			boolean xml = false;
			for (Element info : children(child(pointer, "AdditionalInformation"), "OtherInformation")) {
				if (child(info, "SchemeTerritory") != null)
					territory = text(child(info, "SchemeTerritory"));
				NodeList mime = info.getElementsByTagNameNS("*", "MimeType");
				if (mime.getLength() > 0 && TSL_MIME_TYPE.equals(text((Element) mime.item(0))))
					xml = true;
			}
			// The list of lists also points to itself; it is already stored under its code.
			if (!xml || location == null || location.isEmpty() || (territory != null && territory.equals(lotlCode)))
				continue;
			List<X509Certificate> signers = new ArrayList<X509Certificate>();
			for (Element sdi : children(child(pointer, "ServiceDigitalIdentities"), "ServiceDigitalIdentity"))
				signers.addAll(certificates(sdi));
			final String url = location, fallbackTerritory = territory;
			tasks.add(executorService.submit(() -> {
				Document tsl = parse(fetch(url));
				boolean valid = !checkTSLSignatures || signatureValid(tsl, signers);
				TSLParserResult parsed = parseList(tsl);
				if (parsed.getTerritory() == null)
					parsed = new TSLParserResult(fallbackTerritory, parsed.getServiceProviders());
				return new TSLValidationModel(parsed, new TSLValidationResult(valid));
			}));
		}
		for (Future<TSLValidationModel> task : tasks) {
			try {
				TSLValidationModel model = task.get();
				if (model.getParseResult().getTerritory() != null)
					repository.put(model.getParseResult().getTerritory(), model);
			} catch (ExecutionException e) {
				// This list cannot be had; it is left out.
			}
		}
	}

	/** Downloads through the data loader and keeps a copy in the cache folder; falls back to that copy. */
	private byte[] fetch(String url) throws IOException {
		String dir = repository.getCacheDirectoryPath();
		File cached = dir == null ? null : new File(dir, url.replaceAll("[^A-Za-z0-9.-]", "_"));
		byte[] data = null;
		try {
			data = dataLoader.get(url);
		} catch (RuntimeException e) {
			if (cached == null || !cached.isFile())
				throw new IOException("Cannot download " + url, e);
			return Files.readAllBytes(cached.toPath());
		}
		if (cached != null) {
			try {
				cached.getParentFile().mkdirs();
				Files.write(cached.toPath(), data);
			} catch (IOException e) {
			}
		}
		return data;
	}

	private static Document parse(byte[] data) throws IOException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Unparsable trusted list", e);
		}
	}

	private static TSLParserResult parseList(Document doc) {
		Element root = doc.getDocumentElement();
		String territory = text(child(child(root, "SchemeInformation"), "SchemeTerritory"));
		List<TSLServiceProvider> providers = new ArrayList<TSLServiceProvider>();
		for (Element tsp : children(child(root, "TrustServiceProviderList"), "TrustServiceProvider")) {
			List<TSLService> services = new ArrayList<TSLService>();
			for (Element service : children(child(tsp, "TSPServices"), "TSPService")) {
				Element info = child(service, "ServiceInformation");
				services.add(new TSLService(localized(child(info, "ServiceName")), tokens(certificates(child(info, "ServiceDigitalIdentity")))));
			}
			providers.add(new TSLServiceProvider(localized(child(child(tsp, "TSPInformation"), "TSPName")), services));
		}
		return new TSLParserResult(territory, providers);
	}

	/** The English Name child, else the first one. */
	private static String localized(Element names) {
		List<Element> list = children(names, "Name");
		for (Element n : list)
			if ("en".equalsIgnoreCase(n.getAttributeNS(XMLConstants.XML_NS_URI, "lang")))
				return text(n);
		return list.isEmpty() ? null : text(list.get(0));
	}

	/** The DigitalId/X509Certificate certificates below a ServiceDigitalIdentity; unreadable ones are skipped. */
	private static List<X509Certificate> certificates(Element sdi) {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (Element id : children(sdi, "DigitalId")) {
			for (Element c : children(id, "X509Certificate")) {
				try {
					byte[] der = Base64.getMimeDecoder().decode(text(c));
					certs.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
				} catch (Exception e) {
				}
			}
		}
		return certs;
	}

	private static List<CertificateToken> tokens(List<X509Certificate> certs) {
		List<CertificateToken> tokens = new ArrayList<CertificateToken>();
		for (X509Certificate c : certs)
			tokens.add(new CertificateToken(c));
		return tokens;
	}

	/**
	 * Checks the enveloped signature (a ds:Signature child of the root that covers the whole document) against
	 * the trusted certificates: the ones also present in the signature's KeyInfo are tried, else all of them.
	 */
	private static boolean signatureValid(Document doc, List<X509Certificate> trusted) {
		Element root = doc.getDocumentElement();
		Element sig = null;
		for (Node n = root.getFirstChild(); n != null && sig == null; n = n.getNextSibling())
			if (n instanceof Element && XMLSignature.XMLNS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName()))
				sig = (Element) n;
		if (sig == null || trusted.isEmpty())
			return false;

		Set<String> ids = new HashSet<String>();
		boolean wholeDocument = false;
		NodeList refs = sig.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference");
		for (int i = 0; i < refs.getLength(); i++) {
			Element ref = (Element) refs.item(i);
			String uri = ref.getAttribute("URI");
			boolean inSignedInfo = "SignedInfo".equals(ref.getParentNode().getLocalName());
			if (uri.startsWith("#")) {
				ids.add(uri.substring(1));
				if (inSignedInfo && uri.substring(1).equals(root.getAttribute("Id")))
					wholeDocument = true;
			} else if (uri.isEmpty() && inSignedInfo) {
				wholeDocument = true;
			}
		}
		if (!wholeDocument)
			return false;
		if (!ids.isEmpty())
			registerIds(root, ids);

		List<X509Certificate> keyInfoCerts = new ArrayList<X509Certificate>();
		NodeList x509 = sig.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
		for (int i = 0; i < x509.getLength(); i++) {
			try {
				byte[] der = Base64.getMimeDecoder().decode(text((Element) x509.item(i)));
				keyInfoCerts.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
			} catch (Exception e) {
			}
		}
		List<X509Certificate> candidates = new ArrayList<X509Certificate>(trusted);
		candidates.retainAll(keyInfoCerts);
		if (candidates.isEmpty())
			candidates = trusted;

		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		for (X509Certificate cert : candidates) {
			try {
				Key key = cert.getPublicKey();
				DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(key), sig);
				if (factory.unmarshalXMLSignature(ctx).validate(ctx))
					return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/** Marks the Id/ID/id attributes whose values the signature references as XML IDs. */
	private static void registerIds(Element e, Set<String> ids) {
		for (String name : new String[] { "Id", "ID", "id" }) {
			Attr a = e.getAttributeNodeNS(null, name);
			if (a != null && ids.contains(a.getValue()))
				e.setIdAttributeNode(a, true);
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				registerIds((Element) n, ids);
	}

	/** The child elements in the trusted-list namespace with this local name (none for a null parent). */
	private static List<Element> children(Element parent, String name) {
		if (parent == null)
			return Collections.emptyList();
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && TSL_NS.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))
				list.add((Element) n);
		return list;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String text(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}
}
