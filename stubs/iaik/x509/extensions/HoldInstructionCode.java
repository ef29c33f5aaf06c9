/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the HoldInstructionCode CRL entry extension (an instruction OID). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class HoldInstructionCode extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.23");

	private String code;

	@Override
	protected void decode(ASN1Primitive asn1) {
		code = ASN1ObjectIdentifier.getInstance(asn1).getId();
	}

	@Override
	public String toString() {
		switch (code) {
		case "1.2.840.10040.2.1":
			return "holdInstructionNone (" + code + ")";
		case "1.2.840.10040.2.2":
			return "holdInstructionCallIssuer (" + code + ")";
		case "1.2.840.10040.2.3":
			return "holdInstructionReject (" + code + ")";
		default:
			return code;
		}
	}
}
