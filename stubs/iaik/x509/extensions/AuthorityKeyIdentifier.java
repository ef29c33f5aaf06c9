/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the AuthorityKeyIdentifier extension (key identifier, issuer and serial number). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.util.encoders.Hex;

public class AuthorityKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.35");

	private org.bouncycastle.asn1.x509.AuthorityKeyIdentifier aki;

	@Override
	protected void decode(ASN1Primitive asn1) {
		aki = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(asn1);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (aki.getKeyIdentifierObject() != null)
			sb.append("keyIdentifier: ").append(Hex.toHexString(aki.getKeyIdentifierObject().getOctets()));
		if (aki.getAuthorityCertIssuer() != null)
			sb.append(sb.length() > 0 ? ", " : "").append("authorityCertIssuer: ").append(Texts.names(aki.getAuthorityCertIssuer()));
		if (aki.getAuthorityCertSerialNumber() != null)
			sb.append(sb.length() > 0 ? ", " : "").append("authorityCertSerialNumber: ").append(aki.getAuthorityCertSerialNumber());
		return sb.toString();
	}
}
