/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the AuthorityInfoAccess extension (access descriptions, e.g. the OCSP responder URL). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class AuthorityInfoAccess extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1");

	private final List<AccessDescription> descriptions = new ArrayList<AccessDescription>();

	@Override
	protected void decode(ASN1Primitive asn1) {
		for (ASN1Encodable description : ASN1Sequence.getInstance(asn1))
			descriptions.add(new AccessDescription(org.bouncycastle.asn1.x509.AccessDescription.getInstance(description)));
	}

	/** @return the first access description with the access method (e.g. ObjectID.ocsp), null when none */
	public AccessDescription getAccessDescription(ObjectID accessMethod) {
		for (AccessDescription description : descriptions)
			if (description.getAccessMethod().equals(accessMethod))
				return description;
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (AccessDescription description : descriptions)
			sb.append(sb.length() > 0 ? ", " : "").append(description);
		return sb.toString();
	}
}
