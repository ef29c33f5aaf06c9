/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the NameConstraints extension (permitted and excluded subtrees). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.GeneralSubtree;

public class NameConstraints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.30");

	private org.bouncycastle.asn1.x509.NameConstraints constraints;

	@Override
	protected void decode(ASN1Primitive asn1) {
		constraints = org.bouncycastle.asn1.x509.NameConstraints.getInstance(asn1);
	}

	private static String subtrees(GeneralSubtree[] trees) {
		StringBuilder sb = new StringBuilder();
		for (GeneralSubtree tree : trees)
			sb.append(sb.length() > 0 ? ", " : "").append(Texts.name(tree.getBase()));
		return sb.toString();
	}

	@Override
	public String toString() {
		String text = "";
		if (constraints.getPermittedSubtrees() != null)
			text = "permitted: " + subtrees(constraints.getPermittedSubtrees());
		if (constraints.getExcludedSubtrees() != null)
			text += (text.isEmpty() ? "" : "; ") + "excluded: " + subtrees(constraints.getExcludedSubtrees());
		return text;
	}
}
