/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * an algorithm identifier; here only the hash algorithm of an OCSP CertID. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {

	/** SHA-1 (1.3.14.3.2.26). */
	public static final AlgorithmID sha1 = new AlgorithmID(new ObjectID("1.3.14.3.2.26"), "SHA-1");

	private final ObjectID algorithm;
	private final String name;

	/** @param name the JCA name of the algorithm */
	public AlgorithmID(ObjectID algorithm, String name) {
		this.algorithm = algorithm;
		this.name = name;
	}

	/** @return a new JCA digest for this algorithm */
	public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(name);
	}

	/** @return the ASN.1 AlgorithmIdentifier, with NULL parameters */
	public AlgorithmIdentifier toAlgorithmIdentifier() {
		return new AlgorithmIdentifier(new ASN1ObjectIdentifier(algorithm.getID()), DERNull.INSTANCE);
	}
}
