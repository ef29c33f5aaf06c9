/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * an X.509 certificate read from DER; the JDK certificate does the work, BouncyCastle parses the extensions. */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extensions;

public class X509Certificate extends java.security.cert.X509Certificate {

	private static final long serialVersionUID = 1L;

	private final byte[] encoded;
	private final java.security.cert.X509Certificate cert;
	private final transient Extensions extensions;

	/**
	 * Reads exactly one DER certificate from the stream (no byte beyond it).
	 * @throws EOFException when the stream is at its end before the first byte
	 */
	public X509Certificate(InputStream in) throws CertificateException, IOException {
		encoded = readDer(in);
		try {
			cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(encoded));
			extensions = org.bouncycastle.asn1.x509.Certificate.getInstance(encoded).getTBSCertificate().getExtensions();
		} catch (IllegalArgumentException e) {
			throw new CertificateException("Cannot parse certificate: " + e.getMessage(), e);
		}
	}

	private static byte[] readDer(InputStream in) throws CertificateException, IOException {
		int tag = in.read();
		if (tag == -1)
			throw new EOFException("No more certificates in the stream");
		// Only DER is accepted here: a stream that starts with PEM text fails on this tag check,
		// unlike the IAIK class, whose stream constructor reads a certificate in either PEM or DER
		// form.
		if (tag != 0x30)
			throw new CertificateException("No DER certificate: tag 0x" + Integer.toHexString(tag));
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(tag);
		int b = readByte(in);
		header.write(b);
		long length = b;
		if (b >= 0x80) {
			int n = b & 0x7f;
			if (n == 0 || n > 4)
				throw new CertificateException("Unsupported length encoding in certificate");
			length = 0;
			for (int i = 0; i < n; i++) {
				b = readByte(in);
				header.write(b);
				length = (length << 8) | b;
			}
			if (length > Integer.MAX_VALUE - 16)
				throw new CertificateException("Certificate too long");
		}
		byte[] content = in.readNBytes((int) length);
		if (content.length < length)
			throw new CertificateException("Certificate truncated: " + content.length + " of " + length + " bytes");
		header.write(content);
		return header.toByteArray();
	}

	private static int readByte(InputStream in) throws CertificateException, IOException {
		int b = in.read();
		if (b == -1)
			throw new CertificateException("Certificate truncated");
		return b;
	}

	/** @return the DER encoding */
	public byte[] toByteArray() {
		return encoded.clone();
	}

	/**
	 * @return the extension with the OID as its specific class, null when absent
	 * @throws X509ExtensionInitException when the extension cannot be parsed
	 */
	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return V3Extension.get(extensions, oid);
	}

	/** @return all extensions (empty, never null, when there are none) */
	public Enumeration<V3Extension> listExtensions() {
		return V3Extension.list(extensions);
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}

	@Override
	@SuppressWarnings("deprecation")
	public Name getIssuerDN() {
		return new Name(cert.getIssuerX500Principal().getEncoded());
	}

	@Override
	@SuppressWarnings("deprecation")
	public Name getSubjectDN() {
		return new Name(cert.getSubjectX500Principal().getEncoded());
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return cert.getIssuerX500Principal();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return cert.getSubjectX500Principal();
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return cert.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return cert.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		return cert.getExtendedKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	@Override
	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
		return cert.getSubjectAlternativeNames();
	}

	@Override
	public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
		return cert.getIssuerAlternativeNames();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	@Override
	public void verify(PublicKey key, Provider sigProvider)
			throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		cert.verify(key, sigProvider);
	}

	@Override
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}

	@Override
	public String toString() {
		return cert.toString();
	}
}
