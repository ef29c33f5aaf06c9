/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the OCSP acceptable response types extension (RFC 6960 4.4.3), a list of OIDs. */
package iaik.x509.ocsp.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class AcceptableResponses extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.4");

	private ObjectID[] types;

	public AcceptableResponses() {
	}

	@Override
	protected void decode(ASN1Primitive asn1) {
		ASN1Sequence seq = ASN1Sequence.getInstance(asn1);
		types = new ObjectID[seq.size()];
		for (int i = 0; i < types.length; i++)
			types[i] = new ObjectID(ASN1ObjectIdentifier.getInstance(seq.getObjectAt(i)).getId());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (ObjectID type : types) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(type.getID());
			if (type.getID().equals("1.3.6.1.5.5.7.48.1.1"))
				sb.append(" (id-pkix-ocsp-basic)");
		}
		return sb.toString();
	}
}
