/* Part of the IAIK stand-ins in stubs/ (no IAIK class of its own), written for this project:
 * the common base of the extensions whose value is a GeneralNames sequence. */
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.GeneralNames;

abstract class GeneralNamesExtension extends V3Extension {

	private GeneralNames names;

	@Override
	protected void decode(ASN1Primitive asn1) {
		names = GeneralNames.getInstance(asn1);
	}

	@Override
	public String toString() {
		return Texts.names(names);
	}
}
