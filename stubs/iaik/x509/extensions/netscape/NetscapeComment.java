/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the Netscape comment extension (an IA5String). */
package iaik.x509.extensions.netscape;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Primitive;

public class NetscapeComment extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.13");

	private String text;

	@Override
	protected void decode(ASN1Primitive asn1) {
		text = ASN1IA5String.getInstance(asn1).getString();
	}

	@Override
	public String toString() {
		return text;
	}
}
