/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the OCSP CRL references extension (RFC 6960 4.4.2): CRL URL, number and time. */
package iaik.x509.ocsp.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;

public class CrlID extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.3");

	private String text;

	public CrlID() {
	}

	@Override
	protected void decode(ASN1Primitive asn1) throws Exception {
		org.bouncycastle.asn1.ocsp.CrlID id = org.bouncycastle.asn1.ocsp.CrlID.getInstance(asn1);
		List<String> parts = new ArrayList<String>();
		if (id.getCrlUrlIA5() != null)
			parts.add("crlUrl: " + id.getCrlUrlIA5().getString());
		if (id.getCrlNum() != null)
			parts.add("crlNum: " + id.getCrlNum().getValue());
		if (id.getCrlTime() != null)
			parts.add("crlTime: " + id.getCrlTime().getDate());
		text = String.join(", ", parts);
	}

	@Override
	public String toString() {
		return text;
	}
}
