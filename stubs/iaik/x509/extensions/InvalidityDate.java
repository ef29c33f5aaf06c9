/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the InvalidityDate CRL entry extension (a GeneralizedTime). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;

public class InvalidityDate extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.24");

	private Date date;

	@Override
	protected void decode(ASN1Primitive asn1) throws Exception {
		date = ASN1GeneralizedTime.getInstance(asn1).getDate();
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
