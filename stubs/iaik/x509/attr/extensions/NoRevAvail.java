/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the attribute-certificate NoRevAvail extension of RFC 5755 (a NULL: no revocation information). */
package iaik.x509.attr.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Primitive;

public class NoRevAvail extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.56");

	@Override
	protected void decode(ASN1Primitive asn1) {
		ASN1Null.getInstance(asn1);
	}

	@Override
	public String toString() {
		return "no revocation information available";
	}
}
