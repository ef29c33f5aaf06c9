/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the OCSP nonce extension (RFC 6960 4.4.1), shown as hex. */
package iaik.x509.ocsp.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.util.encoders.Hex;

public class Nonce extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.2");

	private byte[] nonce;

	public Nonce() {
	}

	@Override
	protected void decode(ASN1Primitive asn1) {
		// RFC 6960 wraps the nonce in an OCTET STRING; take any other value as it is
		nonce = asn1 instanceof ASN1OctetString ? ((ASN1OctetString) asn1).getOctets() : value.clone();
	}

	@Override
	public String toString() {
		return Hex.toHexString(nonce);
	}
}
