/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the OCSP no-check extension (RFC 6960 4.2.2.2.1) of a responder certificate; its value is NULL. */
package iaik.x509.extensions.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Primitive;

public class NoCheck extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.5");

	public NoCheck() {
	}

	@Override
	protected void decode(ASN1Primitive asn1) {
		ASN1Null.getInstance(asn1);
	}

	@Override
	public String toString() {
		return "ocsp-nocheck: the responder certificate need not be checked for revocation";
	}
}
