/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the PolicyMappings extension (issuer domain policy -> subject domain policy). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class PolicyMappings extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.33");

	private ASN1Sequence mappings;

	@Override
	protected void decode(ASN1Primitive asn1) {
		mappings = ASN1Sequence.getInstance(asn1);
		for (ASN1Encodable mapping : mappings)
			ASN1Sequence.getInstance(mapping);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (ASN1Encodable m : mappings) {
			ASN1Sequence mapping = ASN1Sequence.getInstance(m);
			sb.append(sb.length() > 0 ? ", " : "")
					.append(ASN1ObjectIdentifier.getInstance(mapping.getObjectAt(0)).getId()).append(" -> ")
					.append(ASN1ObjectIdentifier.getInstance(mapping.getObjectAt(1)).getId());
		}
		return sb.toString();
	}
}
