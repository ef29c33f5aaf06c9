/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the BasicConstraints extension (cA flag and path length). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class BasicConstraints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.19");

	private org.bouncycastle.asn1.x509.BasicConstraints constraints;

	@Override
	protected void decode(ASN1Primitive asn1) {
		constraints = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(asn1);
	}

	/** @return the cA flag */
	public boolean ca() {
		return constraints.isCA();
	}

	@Override
	public String toString() {
		return "cA: " + constraints.isCA()
				+ (constraints.getPathLenConstraint() != null ? ", pathLenConstraint: " + constraints.getPathLenConstraint() : "");
	}
}
