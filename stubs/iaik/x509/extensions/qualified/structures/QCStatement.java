/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * one QC statement (statement id and optional statement info; QcLimitValue info as QcEuLimitValue). */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;

public class QCStatement {

	private final ObjectID statementID;
	private final Object statementInfo;

	/** @param statement the parsed statement */
	public QCStatement(org.bouncycastle.asn1.x509.qualified.QCStatement statement) {
		statementID = new ObjectID(statement.getStatementId().getId());
		ASN1Encodable info = statement.getStatementInfo();
		if (statementID.getID().equals("0.4.0.1862.1.2")) {
			if (info == null)
				throw new IllegalArgumentException("QcLimitValue statement without a MonetaryValue");
			statementInfo = new QcEuLimitValue(MonetaryValue.getInstance(info));
		} else
			statementInfo = info;
	}

	public ObjectID getStatementID() {
		return statementID;
	}

	/** @return a QcEuLimitValue for QcLimitValue statements, else the ASN.1 info (null when absent) */
	public Object getStatementInfo() {
		return statementInfo;
	}

	private static String name(String id) {
		switch (id) {
		case "0.4.0.1862.1.1":
			return "QcCompliance";
		case "0.4.0.1862.1.2":
			return "QcLimitValue";
		case "0.4.0.1862.1.3":
			return "QcRetentionPeriod";
		case "0.4.0.1862.1.4":
			return "QcSSCD";
		case "0.4.0.1862.1.5":
			return "QcPDS";
		case "0.4.0.1862.1.6":
			return "QcType";
		case "1.3.6.1.5.5.7.11.1":
			return "QcSyntax-v1";
		case "1.3.6.1.5.5.7.11.2":
			return "QcSyntax-v2";
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		String name = name(statementID.getID());
		String text = name != null ? name + " (" + statementID.getID() + ")" : statementID.getID();
		if (statementInfo instanceof QcEuLimitValue || statementInfo instanceof ASN1Integer)
			return text + ": " + statementInfo;
		if (statementInfo instanceof ASN1Encodable)
			return text + ": " + ASN1Dump.dumpAsString(statementInfo).trim();
		return text;
	}
}
