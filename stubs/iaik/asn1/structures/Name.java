/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * a distinguished name, equal by value, held as the JDK's X500Principal. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements Principal {

	private final X500Principal principal;

	/** @param der the DER encoding of the name */
	public Name(byte[] der) {
		principal = new X500Principal(der);
	}

	/** @return the DER encoding */
	public byte[] getEncoded() {
		return principal.getEncoded();
	}

	/** @return the name in RFC 2253 form, e.g. "CN=Max,O=Org,C=AT" */
	@Override
	public String getName() {
		return principal.getName(X500Principal.RFC2253);
	}

	/** @return the values of all RDNs of the type, joined by blanks; null when there is none */
	public String getRDN(ObjectID type) {
		StringBuilder sb = new StringBuilder();
		for (RDN rdn : X500Name.getInstance(getEncoded()).getRDNs(new ASN1ObjectIdentifier(type.getID()))) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(text(rdn));
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** @return the value of the first RDN of the type; null when there is none */
	public String getRDNValue(ObjectID type) {
		RDN[] rdns = X500Name.getInstance(getEncoded()).getRDNs(new ASN1ObjectIdentifier(type.getID()));
		return rdns.length == 0 ? null : text(rdns[0]);
	}

	private static String text(RDN rdn) {
		ASN1Encodable value = rdn.getFirst().getValue();
		return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
	}

	@Override
	public String toString() {
		return principal.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Name && ((Name) o).principal.equals(principal);
	}

	@Override
	public int hashCode() {
		return principal.hashCode();
	}
}
