/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the KeyUsage extension; getBooleanArray gives the bits in RFC 5280 order, at least 9 of them. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class KeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.15");

	private static final String[] NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private boolean[] bits;

	@Override
	protected void decode(ASN1Primitive asn1) {
		ASN1BitString bitString = ASN1BitString.getInstance(asn1);
		byte[] bytes = bitString.getBytes();
		int count = bytes.length * 8 - bitString.getPadBits();
		bits = new boolean[Math.max(9, count)];
		for (int i = 0; i < count; i++)
			bits[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
	}

	/** @return the usage bits (index 0 = digitalSignature ... 8 = decipherOnly), length at least 9 */
	public boolean[] getBooleanArray() {
		return bits.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits.length; i++)
			if (bits[i])
				sb.append(sb.length() > 0 ? ", " : "").append(i < NAMES.length ? NAMES[i] : "bit " + i);
		return sb.toString();
	}
}
