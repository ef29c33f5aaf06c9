/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the CRLNumber CRL extension (RFC 5280 5.2.3). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class CRLNumber extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.20");

	private BigInteger crlNumber;

	public CRLNumber() {
	}

	@Override
	protected void decode(ASN1Primitive asn1) {
		crlNumber = ASN1Integer.getInstance(asn1).getValue();
	}

	@Override
	public String toString() {
		return "CRL number: " + crlNumber;
	}
}
