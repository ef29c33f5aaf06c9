/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the PrivateKeyUsagePeriod extension (notBefore / notAfter of the private key). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class PrivateKeyUsagePeriod extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.16");

	private org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod period;

	@Override
	protected void decode(ASN1Primitive asn1) {
		period = org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod.getInstance(asn1);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (period.getNotBefore() != null)
			sb.append("notBefore: ").append(Texts.value(period.getNotBefore()));
		if (period.getNotAfter() != null)
			sb.append(sb.length() > 0 ? ", " : "").append("notAfter: ").append(Texts.value(period.getNotAfter()));
		return sb.toString();
	}
}
