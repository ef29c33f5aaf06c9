/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the RFC 6960 CertID (hash algorithm, issuer name hash, issuer key hash, serial number), equal by value. */
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertID {

	private final org.bouncycastle.asn1.ocsp.CertID asn1;

	/**
	 * @param issuerName the subject name of the issuer certificate
	 * @param issuerKey the public key of the issuer certificate
	 * @param serialNumber the serial number of the certificate asked for
	 */
	public CertID(AlgorithmID hashAlgorithm, Name issuerName, PublicKey issuerKey, BigInteger serialNumber)
			throws NoSuchAlgorithmException {
		MessageDigest md = hashAlgorithm.getMessageDigestInstance();
		byte[] nameHash = md.digest(issuerName.getEncoded());
		// the key hash covers the content of the subjectPublicKey BIT STRING only
		byte[] keyBits = SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded()).getPublicKeyData().getBytes();
		byte[] keyHash = md.digest(keyBits);
		asn1 = new org.bouncycastle.asn1.ocsp.CertID(hashAlgorithm.toAlgorithmIdentifier(), new DEROctetString(nameHash),
				new DEROctetString(keyHash), new ASN1Integer(serialNumber));
	}

	CertID(org.bouncycastle.asn1.ocsp.CertID asn1) {
		this.asn1 = asn1;
	}

	org.bouncycastle.asn1.ocsp.CertID toASN1() {
		return asn1;
	}

	public BigInteger getSerialNumber() {
		return asn1.getSerialNumber().getValue();
	}

	/** Equal when hash algorithm (OID; absent and NULL parameters alike), both hashes and serial agree. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CertID))
			return false;
		org.bouncycastle.asn1.ocsp.CertID other = ((CertID) o).asn1;
		return asn1.getHashAlgorithm().getAlgorithm().equals(other.getHashAlgorithm().getAlgorithm())
				&& Arrays.equals(asn1.getIssuerNameHash().getOctets(), other.getIssuerNameHash().getOctets())
				&& Arrays.equals(asn1.getIssuerKeyHash().getOctets(), other.getIssuerKeyHash().getOctets())
				&& asn1.getSerialNumber().getValue().equals(other.getSerialNumber().getValue());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(asn1.getIssuerKeyHash().getOctets()) ^ getSerialNumber().hashCode();
	}

	@Override
	public String toString() {
		return "CertID [hash " + asn1.getHashAlgorithm().getAlgorithm().getId() + ", serial " + getSerialNumber() + "]";
	}
}
