/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the InhibitAnyPolicy extension (skipCerts). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class InhibitAnyPolicy extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.54");

	private BigInteger skipCerts;

	@Override
	protected void decode(ASN1Primitive asn1) {
		skipCerts = ASN1Integer.getInstance(asn1).getValue();
	}

	@Override
	public String toString() {
		return "skipCerts: " + skipCerts;
	}
}
