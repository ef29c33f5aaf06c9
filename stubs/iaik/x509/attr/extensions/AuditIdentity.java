/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the attribute-certificate AuditIdentity extension of RFC 5755 (an octet string). */
package iaik.x509.attr.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.util.encoders.Hex;

public class AuditIdentity extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.4");

	private byte[] identity;

	@Override
	protected void decode(ASN1Primitive asn1) {
		identity = ASN1OctetString.getInstance(asn1).getOctets();
	}

	@Override
	public String toString() {
		return "auditIdentity: " + Hex.toHexString(identity);
	}
}
