/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the SubjectAltName extension (general names). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.GeneralNames;

public class SubjectAltName extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.17");

	private GeneralNames names;

	@Override
	protected void decode(ASN1Primitive asn1) {
		names = GeneralNames.getInstance(asn1);
	}

	@Override
	public String toString() {
		return Texts.names(names);
	}
}
