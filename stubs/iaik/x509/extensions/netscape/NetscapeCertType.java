/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the Netscape certificate type extension (a bit string of certificate purposes). */
package iaik.x509.extensions.netscape;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class NetscapeCertType extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1");

	private static final String[] NAMES = { "SSL client", "SSL server", "S/MIME", "object signing", "reserved",
			"SSL CA", "S/MIME CA", "object signing CA" };

	private ASN1BitString bits;

	@Override
	protected void decode(ASN1Primitive asn1) {
		bits = ASN1BitString.getInstance(asn1);
	}

	@Override
	public String toString() {
		byte[] bytes = bits.getBytes();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length * 8 - bits.getPadBits(); i++)
			if ((bytes[i / 8] & (0x80 >>> (i % 8))) != 0)
				sb.append(sb.length() > 0 ? ", " : "").append(i < NAMES.length ? NAMES[i] : "bit " + i);
		return sb.toString();
	}
}
