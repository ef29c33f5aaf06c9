/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the ExtendedKeyUsage extension (key purpose ids). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class ExtendedKeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.37");

	private static final String[] NAMES = { null, "serverAuth", "clientAuth", "codeSigning", "emailProtection",
			null, null, null, "timeStamping", "OCSPSigning" };

	private KeyPurposeId[] usages;

	@Override
	protected void decode(ASN1Primitive asn1) {
		usages = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(asn1).getUsages();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (KeyPurposeId usage : usages) {
			String id = usage.getId();
			String name = id.equals("2.5.29.37.0") ? "anyExtendedKeyUsage" : null;
			if (id.startsWith("1.3.6.1.5.5.7.3.") && id.length() == 17) {
				int n = id.charAt(16) - '0';
				name = n < NAMES.length ? NAMES[n] : null;
			}
			sb.append(sb.length() > 0 ? ", " : "").append(name != null ? name + " (" + id + ")" : id);
		}
		return sb.toString();
	}
}
