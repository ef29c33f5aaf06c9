/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the SubjectDirectoryAttributes extension (attribute types and values of the subject). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Attribute;

public class SubjectDirectoryAttributes extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.9");

	private org.bouncycastle.asn1.x509.SubjectDirectoryAttributes attributes;

	@Override
	protected void decode(ASN1Primitive asn1) {
		attributes = org.bouncycastle.asn1.x509.SubjectDirectoryAttributes.getInstance(asn1);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object o : attributes.getAttributes()) {
			Attribute attribute = (Attribute) o;
			sb.append(sb.length() > 0 ? "; " : "").append(attribute.getAttrType().getId()).append(" =");
			for (ASN1Encodable value : attribute.getAttributeValues())
				sb.append(" ").append(Texts.value(value));
		}
		return sb.toString();
	}
}
