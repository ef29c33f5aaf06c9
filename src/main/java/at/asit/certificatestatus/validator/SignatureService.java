/*
 * Models one certificate-status source: a named set of issuer certificates plus optional LDAP, CRL
 * and OCSP services used to check revocation. An instance is built in one of three ways. The first
 * reads issuer certificate files, and the extensions of one of those certificates supply the CRL
 * and OCSP endpoints. The second starts from a certificate to be checked and borrows issuer
 * certificates and fallback services from ZSValidator's configured services. The third takes
 * explicit configuration values. verifyCert checks a signature against the stored issuer
 * certificates, and instances sort by friendly name.
 */
package at.asit.certificatestatus.validator;

import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.ldap.LDAPService;
import at.asit.certificatestatus.validator.crl.CRLService;
import at.asit.certificatestatus.validator.ocsp.OCSPService;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.netscape.NetscapeRevocationUrl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SignatureService implements Comparable {

	/**
	 * Keyed by file name in the file-based constructors; the certificate-based constructor may
	 * instead hold the very map object of another service, so changes through either are visible
	 * in both.
	 */
	private HashMap<String, X509Certificate> issuerCerts = null;

	private LDAPService ldapService = null;

	private CRLService crlService = null;

	private OCSPService ocspService = null;

	private String friendlyName;

	private String additionalInfo;

	private boolean completeCRL = false;

	private String ldapurl;

	private String cnPrefix;

	private String cnPostfix;

	private String snPrefix;

	private String snPostfix;

	private String crlURL;

	private String ocspURL;

	/**
	 * Returns null for a null or empty name; otherwise the name is appended directly to
	 * Launcher.CERTS_DIR with no separator added, and try-with-resources closes the stream even
	 * when parsing throws.
	 */
	public static X509Certificate getCertificate(String filename)
			throws CertificateException, IOException {
		if (filename == null)
			return null;
		if (filename.equals(""))
			return null;
		if (Launcher.debug) {
			System.out.println("Read in cert: " + filename);
		}
		try (FileInputStream fis = new FileInputStream(Launcher.CERTS_DIR
				+ filename)) {
			return new X509Certificate(fis);
		}
	}

	/**
	 * Every string field starts as "" so getters do not return null unless a later step sets it;
	 * crlURL can end up null in the loop below.
	 */
	public SignatureService(String friendlyName, List<String> issuerCertFiles)
			throws NETException {
		this.friendlyName = friendlyName;
		issuerCerts = new HashMap<String, X509Certificate>();
		ldapurl = "";
		crlURL = "";
		ocspURL = "";
		additionalInfo = "";
		cnPrefix = "";
		cnPostfix = "";
		snPrefix = "";
		snPostfix = "";
		completeCRL = false;
		X509Certificate cert;
		if (issuerCertFiles != null) {
			// A null or empty file name is skipped, but any unreadable or unparsable file aborts
			// the whole construction with a NETException.
			for (String filename : issuerCertFiles) {
				try {
					cert = getCertificate(filename);
					if (cert != null) {
						issuerCerts.put(filename, cert);
					}
				} catch (CertificateException e) {
					e.printStackTrace();
					throw new NETException("Error reading certificate");
				} catch (IOException e) {
					e.printStackTrace();
					throw new NETException("Error reading file");
				}
			}
		}
		try {
			V3Extension v3ext = null;
			// Only the first certificate from the map's iterator is inspected, and HashMap order
			// is not the order of the file list; with no certificates v3ext stays null and no CRL
			// service is built.
			if (issuerCerts.size() > 0) {
				v3ext = issuerCerts.values().iterator().next()
						.getExtension(CRLDistributionPoints.oid);
			}
			CRLDistributionPoints distpoints = (CRLDistributionPoints) v3ext;
			if (distpoints != null) {
				crlService = new CRLService(distpoints);
				Enumeration e = distpoints.getDistributionPoints();
				while (e.hasMoreElements()) {
					DistributionPoint point = (DistributionPoint) e
							.nextElement();
					if (point.containsUriDpName()) {
						String[] dpURIs = point.getDistributionPointNameURIs();
						if (dpURIs.length == 1) {
							if (Launcher.debug) {
								System.out
										.println("Only one dpname uri given: "
												+ dpURIs[0]);
							}
							crlURL = dpURIs[0];
						} else {
							if (Launcher.debug) {
								System.out.println("Hint:  " + dpURIs.length
										+ " dpname uris given.");
							}
							// With several URIs, the first one that contains "http" is taken,
							// else the first one.
							crlURL = null;
							for (String uri : dpURIs) {
								if (uri.contains("http")) {
									crlURL = uri;
									break;
								}
							}
							if (crlURL == null) {
								crlURL = dpURIs[0];
							}
						}
					} else {
						crlURL = null;
					}
				}
			}
			// The NetscapeRevocationUrl check runs only when there are no CRL distribution points,
			// so a certificate carrying both extensions is accepted.
			if (crlService == null) {
				v3ext = null;
				if (issuerCerts.size() > 0) {
					v3ext = issuerCerts.values().iterator().next()
							.getExtension(NetscapeRevocationUrl.oid);
				}
				if (v3ext != null) {
					throw new NETException(
							"The certificate contains a NetscapeRevocationUrl. This is currently not supported.");
				}
			}
			// OCSP is set up only when the Authority Information Access extension has an OCSP
			// access description; otherwise ocspService stays null and ocspURL stays "".
			AuthorityInfoAccess auac = null;
			if (issuerCerts.size() > 0) {
				auac = (AuthorityInfoAccess) issuerCerts.values().iterator()
						.next().getExtension(AuthorityInfoAccess.oid);
			}
			if (auac != null) {
				AccessDescription ad = auac
						.getAccessDescription(ObjectID.ocsp);
				if (ad != null) {
					String ocspURL = ad.getUriAccessLocation();
					this.ocspURL = ocspURL;
					ocspService = new OCSPService(ocspURL, this);
				}
			}
		} catch (X509ExtensionInitException e) {
			throw new NETException(
					"While parsing the certificate extension an error occurred. ["
							+ e.toString() + "]");
		}
	}

	/**
	 * Builds a service for a certificate to be checked; it needs ZSValidator.config already
	 * loaded, since it searches the configured services.
	 */
	public SignatureService(String friendlyName, X509Certificate certificate)
			throws NETException {
		this.friendlyName = friendlyName;
		ldapurl = "";
		crlURL = "";
		ocspURL = "";
		additionalInfo = "";
		cnPrefix = "";
		cnPostfix = "";
		snPrefix = "";
		snPostfix = "";
		completeCRL = false;
		issuerCerts = new HashMap<String, X509Certificate>();
		// The first configured service whose first issuer certificate's subject DN equals this
		// certificate's issuer DN lends its issuer map; if none matches, the map stays empty and
		// verifyCert will throw.
		for (SignatureService ss : ZSValidator.config.getServices()) {
			if (ss.getIssuerCertificates() != null
					&& ss.getIssuerCertificates().size() > 0) {
				X509Certificate issuerCertificate = ss.getIssuerCertificates()
						.values().iterator().next();
				if (certificate.getIssuerDN().equals(
						issuerCertificate.getSubjectDN())) {
					if (Launcher.debug) {
						System.out
								.println("Found corresponding issuer certificate.");
					}
					issuerCerts = ss.getIssuerCertificates();
					break;
				}
			}
		}

		try {
			V3Extension v3ext = certificate
					.getExtension(CRLDistributionPoints.oid);
			CRLDistributionPoints distpoints = (CRLDistributionPoints) v3ext;
			// Unlike the file-based constructor, distribution point URIs are not copied into
			// crlURL, which stays "".
			if (distpoints != null) {
				crlService = new CRLService(distpoints);
			}
			if (crlService == null) {
				if (Launcher.debug) {
					System.out
							.println("No Crl is given in the certificate. Take crl service from local configuration.");
				}
				if (ZSValidator.getPreconfiguredServicefor(certificate) != null) {
					crlService = (CRLService) ZSValidator
							.getPreconfiguredServicefor(certificate)
							.getCRLService();
				}
				// The NetscapeRevocationUrl error is raised only when neither the certificate nor
				// the preconfigured service yields a CRL service.
				if (crlService == null) {
					v3ext = certificate.getExtension(NetscapeRevocationUrl.oid);
					if (v3ext != null) {
						throw new NETException(
								"The certificate contains a NetscapeRevocationUrl. This is currently not supported.");
					}
				}
			}
			AuthorityInfoAccess auac = (AuthorityInfoAccess) certificate
					.getExtension(AuthorityInfoAccess.oid);
			// Three OCSP cases: an OCSP access description gives a new OCSPService for its URI; an
			// AIA extension without one, or no AIA at all, borrows the preconfigured service's
			// OCSP service, which may itself be null.
			if (auac != null) {
				AccessDescription ad = auac
						.getAccessDescription(ObjectID.ocsp);
				if (ad != null) {
					String ocspURL = ad.getUriAccessLocation();
					if (Launcher.debug) {
						System.out.println("Extracted OCSP Url: " + ocspURL);
					}
					this.ocspURL = ocspURL;
					ocspService = new OCSPService(ocspURL, this);
				} else {
					if (Launcher.debug) {
						System.out
								.println("OCSP given, but no access description. Take ocsp service from local configuration.");
					}
					SignatureService ss = ZSValidator
							.getPreconfiguredServicefor(certificate);
					if (ss != null) {
						ocspService = (OCSPService) ss.getOCSPService();
					}
				}
			} else {
				if (Launcher.debug) {
					System.out
							.println("No OCSP url is given in the certificate. Take ocsp service from local configuration.");
				}
				SignatureService ss = ZSValidator
						.getPreconfiguredServicefor(certificate);
				if (ss != null) {
					ocspService = (OCSPService) ss.getOCSPService();
				}
			}
		} catch (X509ExtensionInitException e) {
			throw new NETException(
					"While parsing the certificate extension an error occurred. ["
							+ e.toString() + "]");
		}
	}

	/**
	 * Values are stored exactly as given, so null arguments stay null in the getters, unlike the
	 * other constructors' "" defaults; each service is created only for a non-null, non-empty URL.
	 */
	public SignatureService(String friendlyName,
			ArrayList<String> issuerCertFiles, String ldapurl,
			String cnPrefix, String cnPostfix, String snPrefix,
			String snPostfix, String crlURL, String ocspURL,
			String additionalInfo, boolean completeCRL) throws NETException {
		this.ldapurl = ldapurl;
		this.cnPrefix = cnPrefix;
		this.cnPostfix = cnPostfix;
		this.snPrefix = snPrefix;
		this.snPostfix = snPostfix;
		this.crlURL = crlURL;
		this.ocspURL = ocspURL;
		X509Certificate cert;
		issuerCerts = new HashMap<String, X509Certificate>();
		if (issuerCertFiles != null) {
			for (String filename : issuerCertFiles) {
				try {
					cert = getCertificate(filename);
					if (cert != null) {
						issuerCerts.put(filename, cert);
					}
				} catch (CertificateException e) {
					e.printStackTrace();
					throw new NETException("Error reading certificate");
				} catch (IOException e) {
					e.printStackTrace();
					throw new NETException("Error reading file");
				}
			}
		}
		this.additionalInfo = additionalInfo;
		this.friendlyName = friendlyName;
		this.completeCRL = completeCRL;
		if (ldapurl != null && !ldapurl.equals("")) {
			ldapService = new LDAPService(ldapurl, cnPrefix, cnPostfix,
					snPrefix, snPostfix);
		}
		// The single configured URL is wrapped in a one-point CRLDistributionPoints, the same
		// input shape CRLService gets from a certificate.
		if (crlURL != null && !crlURL.equals("")) {
			crlService = new CRLService(new CRLDistributionPoints(
					new DistributionPoint(new String[] { crlURL })));
		}
		if (ocspURL != null && !ocspURL.equals("")) {
			ocspService = new OCSPService(ocspURL, this);
		}
		if (ldapurl != null && !ldapurl.equals("")) {
			ldapService = new LDAPService(ldapurl, cnPrefix, cnPostfix,
					snPrefix, snPostfix);
		}
	}

	public LDAPService getLDAPService() {
		return ldapService;
	}

	public ValidateService getCRLService() {
		return crlService;
	}

	public ValidateService getOCSPService() {
		return ocspService;
	}

	/**
	 * Tries each issuer certificate in map order and returns at the first whose public key
	 * verifies the signature; failures are ignored while more remain, so only the last one's
	 * exception becomes the NETException. Example: with two issuer certificates where the first
	 * has the wrong key, its SignatureException is ignored and the second succeeds. A null or
	 * empty map fails at once.
	 */
	public void verifyCert(X509Certificate cert) throws NETException {
		if (issuerCerts == null || issuerCerts.size() <= 0)
			throw new NETException(
					"Error checking the signature of the certificate. No Issuer Certificate available.");
		for (Iterator<X509Certificate> it = issuerCerts.values().iterator(); it.hasNext();) {
			try {
				X509Certificate issuerCert = it.next();
				cert.verify(issuerCert.getPublicKey());
				return;
			} catch (CertificateException e) {
				e.printStackTrace();
				if (!it.hasNext())
					throw new NETException(
							"Error parsing the Certificate. ["
									+ e.getMessage() + "]");
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				if (!it.hasNext())
					throw new NETException(
							"Attention: The signature of the certifcate is invalid. ["
									+ e.getMessage() + "]");
			} catch (SignatureException e) {
				if (!it.hasNext())
					throw new NETException(
							"Attention: The signature of the certifcate is invalid. ["
									+ e.getMessage() + "]");
			} catch (NoSuchProviderException e) {
				if (!it.hasNext())
					throw new NETException(
							"Error checking the signature of the certificate."
									+ e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				if (!it.hasNext())
					throw new NETException(
							"Error checking the signature of the certificate."
									+ e.getMessage());
			}
		}
	}

	/**
	 * Orders services by friendly name with String.compareTo; an argument that is not a
	 * SignatureService causes a ClassCastException.
	 */
	@Override
	public int compareTo(Object arg0) {
		return friendlyName.compareTo(((SignatureService) arg0).friendlyName);
	}

	/**
	 * Only the configuration constructor can set this to true.
	 */
	public boolean hascompleteCRL() {
		return completeCRL;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getLdapurl() {
		return ldapurl;
	}

	public String getCnPrefix() {
		return cnPrefix;
	}

	public String getCnPostfix() {
		return cnPostfix;
	}

	public String getSnPrefix() {
		return snPrefix;
	}

	public String getSnPostfix() {
		return snPostfix;
	}

	public String getCrlURL() {
		return crlURL;
	}

	public String getOcspURL() {
		return ocspURL;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * Returns the internal map itself, which the certificate-based constructor stores as its own
	 * issuer map.
	 */
	public HashMap<String, X509Certificate> getIssuerCertificates() {
		return issuerCerts;
	}
}
