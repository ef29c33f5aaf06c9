/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the attribute-certificate proxying extension of RFC 5755 (targets that may act as proxies). */
package iaik.x509.attr.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Target;
import org.bouncycastle.asn1.x509.Targets;

public class ProxyInfo extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.10");

	private Targets[] targets;

	@Override
	protected void decode(ASN1Primitive asn1) {
		targets = org.bouncycastle.asn1.x509.TargetInformation.getInstance(asn1).getTargetsObjects();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Targets t : targets)
			for (Target target : t.getTargets())
				sb.append(sb.length() > 0 ? ", " : "").append(target.getTargetName() != null
						? "targetName " + target.getTargetName() : "targetGroup " + target.getTargetGroup());
		return sb.toString();
	}
}
