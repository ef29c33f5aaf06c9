/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the CertificatePolicies extension (policy ids with CPS URIs and user notices). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;

public class CertificatePolicies extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.32");

	private org.bouncycastle.asn1.x509.CertificatePolicies policies;

	@Override
	protected void decode(ASN1Primitive asn1) {
		policies = org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(asn1);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (PolicyInformation policy : policies.getPolicyInformation()) {
			sb.append(sb.length() > 0 ? "\n" : "").append("policy ").append(policy.getPolicyIdentifier().getId());
			if (policy.getPolicyQualifiers() == null)
				continue;
			for (ASN1Encodable q : policy.getPolicyQualifiers()) {
				PolicyQualifierInfo qualifier = PolicyQualifierInfo.getInstance(q);
				if (qualifier.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_cps)) {
					sb.append(", CPS: ").append(Texts.value(qualifier.getQualifier()));
				} else if (qualifier.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_unotice)) {
					UserNotice notice = UserNotice.getInstance(qualifier.getQualifier());
					sb.append(", user notice: ").append(notice.getExplicitText() != null
							? notice.getExplicitText().getString() : Texts.value(qualifier.getQualifier()));
				} else {
					sb.append(", ").append(qualifier.getPolicyQualifierId().getId()).append(": ")
							.append(Texts.value(qualifier.getQualifier()));
				}
			}
		}
		return sb.toString();
	}
}
