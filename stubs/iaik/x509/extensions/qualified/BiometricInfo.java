/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the BiometricInfo extension of RFC 3739 (type, hash and source URI of biometric data). */
package iaik.x509.extensions.qualified;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.qualified.BiometricData;
import org.bouncycastle.asn1.x509.qualified.TypeOfBiometricData;
import org.bouncycastle.util.encoders.Hex;

public class BiometricInfo extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.2");

	private final List<BiometricData> data = new ArrayList<BiometricData>();

	@Override
	protected void decode(ASN1Primitive asn1) {
		for (ASN1Encodable d : ASN1Sequence.getInstance(asn1))
			data.add(BiometricData.getInstance(d));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (BiometricData d : data) {
			TypeOfBiometricData type = d.getTypeOfBiometricData();
			sb.append(sb.length() > 0 ? "; " : "")
					.append(type.isPredefined() ? (type.getPredefinedBiometricType() == 0 ? "picture" : "handwritten signature")
							: type.getBiometricDataOid().getId())
					.append(", hash (").append(d.getHashAlgorithm().getAlgorithm().getId()).append("): ")
					.append(Hex.toHexString(d.getBiometricDataHash().getOctets()));
			if (d.getSourceDataUriIA5() != null)
				sb.append(", source: ").append(d.getSourceDataUriIA5().getString());
		}
		return sb.toString();
	}
}
