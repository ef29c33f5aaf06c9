/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the SubjectKeyIdentifier extension (the key identifier octets). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.util.encoders.Hex;

public class SubjectKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.14");

	private byte[] keyIdentifier;

	@Override
	protected void decode(ASN1Primitive asn1) {
		keyIdentifier = ASN1OctetString.getInstance(asn1).getOctets();
	}

	@Override
	public String toString() {
		return "keyIdentifier: " + Hex.toHexString(keyIdentifier);
	}
}
