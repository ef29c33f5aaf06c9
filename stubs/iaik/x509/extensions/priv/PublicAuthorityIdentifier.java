/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the Austrian e-government public authority (Verwaltungseigenschaft) extension; its content is shown as text. */
package iaik.x509.extensions.priv;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

public class PublicAuthorityIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.2.40.0.10.1.1.1");

	/** @return the strings of the value (also inside a sequence), else the ASN.1 dump */
	@Override
	public String toString() {
		ASN1Primitive asn1 = asn1();
		if (asn1 instanceof ASN1String)
			return ((ASN1String) asn1).getString();
		if (asn1 instanceof ASN1Sequence) {
			StringBuilder sb = new StringBuilder();
			for (ASN1Encodable element : (ASN1Sequence) asn1)
				if (element instanceof ASN1String)
					sb.append(sb.length() > 0 ? ", " : "").append(((ASN1String) element).getString());
			if (sb.length() > 0)
				return sb.toString();
		}
		return super.toString();
	}
}
