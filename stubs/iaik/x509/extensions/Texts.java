/* Helper of the stand-ins for the IAIK extension classes (not an IAIK class): readable text of
 * general names and plain ASN.1 values. */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.util.encoders.Hex;

final class Texts {

	private static final String[] TAGS = { "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
			"ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

	private Texts() {
	}

	static String name(GeneralName name) {
		String text;
		switch (name.getTagNo()) {
		case GeneralName.rfc822Name:
		case GeneralName.dNSName:
		case GeneralName.uniformResourceIdentifier:
			text = ((ASN1String) name.getName()).getString();
			break;
		case GeneralName.directoryName:
			text = X500Name.getInstance(name.getName()).toString();
			break;
		case GeneralName.iPAddress:
			text = Hex.toHexString(ASN1OctetString.getInstance(name.getName()).getOctets());
			break;
		default:
			text = value(name.getName());
		}
		return TAGS[name.getTagNo()] + ": " + text;
	}

	static String names(GeneralNames names) {
		StringBuilder sb = new StringBuilder();
		for (GeneralName name : names.getNames())
			sb.append(sb.length() > 0 ? ", " : "").append(name(name));
		return sb.toString();
	}

	static String value(ASN1Encodable value) {
		if (value instanceof ASN1String)
			return ((ASN1String) value).getString();
		if (value instanceof ASN1ObjectIdentifier)
			return ((ASN1ObjectIdentifier) value).getId();
		if (value instanceof ASN1Integer)
			return ((ASN1Integer) value).getValue().toString();
		if (value instanceof ASN1OctetString)
			return Hex.toHexString(((ASN1OctetString) value).getOctets());
		try {
			if (value instanceof ASN1GeneralizedTime)
				return ((ASN1GeneralizedTime) value).getDate().toString();
			if (value instanceof ASN1UTCTime)
				return ((ASN1UTCTime) value).getAdjustedDate().toString();
		} catch (java.text.ParseException e) {
			// fall through to the dump
		}
		return ASN1Dump.dumpAsString(value).trim();
	}
}
