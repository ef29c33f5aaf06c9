/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the CRL entry extension reasonCode (RFC 5280 5.3.1), an ENUMERATED CRLReason. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;

public class ReasonCode extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.21");

	private static final String[] NAMES = { "unspecified", "keyCompromise", "cACompromise", "affiliationChanged",
			"superseded", "cessationOfOperation", "certificateHold", null, "removeFromCRL", "privilegeWithdrawn",
			"aACompromise" };

	private int reasonCode;

	public ReasonCode() {
	}

	public ReasonCode(int reasonCode) {
		this.reasonCode = reasonCode;
		objectID = oid;
		try {
			value = new ASN1Enumerated(reasonCode).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void decode(ASN1Primitive asn1) {
		reasonCode = ASN1Enumerated.getInstance(asn1).intValueExact();
	}

	public int getReasonCode() {
		return reasonCode;
	}

	@Override
	public String toString() {
		String name = reasonCode >= 0 && reasonCode < NAMES.length ? NAMES[reasonCode] : null;
		return (name == null ? "unknown reason" : name) + " (" + reasonCode + ")";
	}
}
