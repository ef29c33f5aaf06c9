/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the DeltaCRLIndicator CRL extension (RFC 5280 5.2.4), the number of the base CRL. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class DeltaCRLIndicator extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.27");

	private BigInteger baseCRLNumber;

	public DeltaCRLIndicator() {
	}

	@Override
	protected void decode(ASN1Primitive asn1) {
		baseCRLNumber = ASN1Integer.getInstance(asn1).getValue();
	}

	@Override
	public String toString() {
		return "Base CRL number: " + baseCRLNumber;
	}
}
