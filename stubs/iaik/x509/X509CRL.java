/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * an X.509 CRL, parsed and searched by the JDK; its extensions are read with BouncyCastle. */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.TBSCertList;

/**
 * IAIK's X509CRL extends java.security.cert.X509CRL; this one only wraps a JDK CRL, so it cannot
 * be passed where a JDK CRL is expected.
 */
public class X509CRL {

	private final java.security.cert.X509CRL crl;
	private final byte[] der;
	private final Extensions extensions;

	/** Reads one CRL (DER or PEM) from the stream. */
	public X509CRL(InputStream in) throws CRLException, IOException {
		try {
			crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		} catch (CertificateException e) {
			throw new CRLException(e);
		}
		if (crl == null)
			throw new CRLException("No CRL in the data");
		der = crl.getEncoded();
		try {
			extensions = CertificateList.getInstance(der).getTBSCertList().getExtensions();
		} catch (RuntimeException e) {
			throw new CRLException("Cannot parse the CRL: " + e, e);
		}
	}

	public Name getIssuerDN() {
		return new Name(crl.getIssuerX500Principal().getEncoded());
	}

	/** @return the nextUpdate time, null when the CRL has none */
	public Date getNextUpdate() {
		return crl.getNextUpdate();
	}

	/** @return the CRL extension with the OID, null when absent */
	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return V3Extension.get(extensions, oid);
	}

	/** @return all CRL extensions (empty when there are none) */
	public Enumeration<V3Extension> listExtensions() {
		return V3Extension.list(extensions);
	}

	/** @return the entry for the certificate (same serial number and certificate issuer), null when it is not listed */
	public RevokedCertificate containsCertificate(X509Certificate cert) {
		X509CRLEntry entry = crl.getRevokedCertificate(cert);
		if (entry == null)
			return null;
		try {
			return new RevokedCertificate(TBSCertList.CRLEntry.getInstance(entry.getEncoded()));
		} catch (CRLException e) {
			throw new IllegalStateException(e); // the entry was parsed from DER, so it re-encodes
		}
	}

	/** Checks the CRL's signature with the key; throws when it does not verify. */
	public void verify(PublicKey key) throws GeneralSecurityException {
		crl.verify(key);
	}

	/** Writes the DER encoding. */
	public void writeTo(OutputStream out) throws IOException {
		out.write(der);
	}
}
