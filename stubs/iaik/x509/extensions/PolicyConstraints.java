/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the PolicyConstraints extension (requireExplicitPolicy, inhibitPolicyMapping). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class PolicyConstraints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.36");

	private org.bouncycastle.asn1.x509.PolicyConstraints constraints;

	@Override
	protected void decode(ASN1Primitive asn1) {
		constraints = org.bouncycastle.asn1.x509.PolicyConstraints.getInstance(asn1);
	}

	@Override
	public String toString() {
		String text = "";
		if (constraints.getRequireExplicitPolicyMapping() != null)
			text = "requireExplicitPolicy: " + constraints.getRequireExplicitPolicyMapping();
		if (constraints.getInhibitPolicyMapping() != null)
			text += (text.isEmpty() ? "" : ", ") + "inhibitPolicyMapping: " + constraints.getInhibitPolicyMapping();
		return text;
	}
}
