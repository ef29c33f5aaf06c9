/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the S/MIME capabilities extension of RFC 4262 (algorithm ids with optional parameters). */
package iaik.x509.extensions.smime;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.util.ASN1Dump;

public class SMIMECapabilities extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.15");

	private Vector<?> capabilities;

	@Override
	protected void decode(ASN1Primitive asn1) {
		capabilities = org.bouncycastle.asn1.smime.SMIMECapabilities.getInstance(asn1).getCapabilities(null);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object o : capabilities) {
			SMIMECapability capability = (SMIMECapability) o;
			sb.append(sb.length() > 0 ? ", " : "").append(capability.getCapabilityID().getId());
			if (capability.getParameters() != null)
				sb.append(" (").append(ASN1Dump.dumpAsString(capability.getParameters()).trim()).append(")");
		}
		return sb.toString();
	}
}
