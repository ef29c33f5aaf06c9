/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the QCStatements extension of RFC 3739 (a list of qualified-certificate statements). */
package iaik.x509.extensions.qualified;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.extensions.qualified.structures.QCStatement;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class QCStatements extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3");

	private final List<QCStatement> statements = new ArrayList<QCStatement>();

	@Override
	protected void decode(ASN1Primitive asn1) {
		for (ASN1Encodable statement : ASN1Sequence.getInstance(asn1))
			statements.add(new QCStatement(org.bouncycastle.asn1.x509.qualified.QCStatement.getInstance(statement)));
	}

	/** @return all statements (never null) */
	public QCStatement[] getQCStatements() {
		return statements.toArray(new QCStatement[0]);
	}

	/** @return the first statement with the id, null when there is none */
	public QCStatement getQCStatements(ObjectID statementID) {
		for (QCStatement statement : statements)
			if (statement.getStatementID().equals(statementID))
				return statement;
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (QCStatement statement : statements)
			sb.append(sb.length() > 0 ? "\n" : "").append(statement);
		return sb.toString();
	}
}
