/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * a process-wide registry of QC statement ids and policy ids that mark a certificate as qualified. */
package iaik.x509.qualified;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class QualifiedCertificate {

	private static final List<ObjectID> statementIDs = new CopyOnWriteArrayList<ObjectID>();
	private static final List<ObjectID> policyIDs = new CopyOnWriteArrayList<ObjectID>();

	private QualifiedCertificate() {
	}

	public static void registerQualifiedQCStatementID(ObjectID id) {
		((CopyOnWriteArrayList<ObjectID>) statementIDs).addIfAbsent(id);
	}

	public static void removeRegisteredQualifiedQCStatementID(ObjectID id) {
		statementIDs.remove(id);
	}

	public static void registerQualifiedPolicyID(ObjectID id) {
		((CopyOnWriteArrayList<ObjectID>) policyIDs).addIfAbsent(id);
	}

	public static void removeRegisteredQualifiedPolicyID(ObjectID id) {
		policyIDs.remove(id);
	}

	public static ObjectID[] getRegisteredQualifiedQCStatementIDs() {
		return statementIDs.toArray(new ObjectID[0]);
	}

	/**
	 * @return true (the certificate is qualified: it has a registered QC statement id or policy id)
	 * @throws QualifiedCertificateException when it is not qualified
	 */
	public static boolean isQualifedCertificate(X509Certificate cert) throws QualifiedCertificateException {
		try {
			QCStatements statements = (QCStatements) cert.getExtension(QCStatements.oid);
			if (statements != null)
				for (QCStatement statement : statements.getQCStatements())
					if (statementIDs.contains(statement.getStatementID()))
						return true;
		} catch (X509ExtensionInitException e) {
			throw new QualifiedCertificateException("Cannot read the QCStatements: " + e.getMessage());
		}
		byte[] policies = cert.getExtensionValue("2.5.29.32");
		if (policies != null) {
			try {
				CertificatePolicies parsed = CertificatePolicies.getInstance(ASN1OctetString.getInstance(policies).getOctets());
				for (PolicyInformation policy : parsed.getPolicyInformation())
					if (policyIDs.contains(new ObjectID(policy.getPolicyIdentifier().getId())))
						return true;
			} catch (RuntimeException e) {
				throw new QualifiedCertificateException("Cannot read the CertificatePolicies: " + e.getMessage());
			}
		}
		throw new QualifiedCertificateException("No registered QC statement or qualified certificate policy");
	}
}
