/* Part of the IAIK stand-ins in stubs/ (no IAIK class of its own), written for this project:
 * the common base of the Netscape extensions whose value is one IA5String. */
package iaik.x509.extensions.netscape;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Primitive;

abstract class NetscapeText extends V3Extension {

	/** the string value. */
	protected String text;

	@Override
	protected void decode(ASN1Primitive asn1) {
		text = ASN1IA5String.getInstance(asn1).getString();
	}

	@Override
	public String toString() {
		return text;
	}
}
