/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the attribute-certificate BasicAttConstraints extension (authority flag and path length). */
package iaik.x509.attr.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class BasicAttConstraints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.41");

	private boolean authority;
	private BigInteger pathLenConstraint;

	@Override
	protected void decode(ASN1Primitive asn1) {
		for (ASN1Encodable element : ASN1Sequence.getInstance(asn1)) {
			if (element instanceof ASN1Boolean)
				authority = ((ASN1Boolean) element).isTrue();
			else
				pathLenConstraint = ASN1Integer.getInstance(element).getValue();
		}
	}

	@Override
	public String toString() {
		return "authority: " + authority + (pathLenConstraint != null ? ", pathLenConstraint: " + pathLenConstraint : "");
	}
}
