/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the OCSP service locator extension (RFC 6960 4.4.6): issuer name and its access locations. */
package iaik.x509.ocsp.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;

public class ServiceLocator extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.7");

	private String text;

	public ServiceLocator() {
	}

	@Override
	protected void decode(ASN1Primitive asn1) {
		org.bouncycastle.asn1.ocsp.ServiceLocator locator = org.bouncycastle.asn1.ocsp.ServiceLocator.getInstance(asn1);
		StringBuilder sb = new StringBuilder("issuer: ").append(locator.getIssuer());
		if (locator.getLocator() != null) {
			for (AccessDescription ad : locator.getLocator().getAccessDescriptions())
				sb.append(", locator: ").append(ad.getAccessMethod().getId()).append(' ')
						.append(ad.getAccessLocation().getName());
		}
		text = sb.toString();
	}

	@Override
	public String toString() {
		return text;
	}
}
