/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the attribute-certificate AcceptableCertPolicies extension (a list of policy ids). */
package iaik.x509.attr.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class AcceptableCertPolicies extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.52");

	private final StringBuilder policies = new StringBuilder();

	@Override
	protected void decode(ASN1Primitive asn1) {
		for (ASN1Encodable policy : ASN1Sequence.getInstance(asn1))
			policies.append(policies.length() > 0 ? ", " : "").append(ASN1ObjectIdentifier.getInstance(policy).getId());
	}

	@Override
	public String toString() {
		return policies.toString();
	}
}
