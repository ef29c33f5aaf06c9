/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the certificate status of a single response: good (0), revoked (1) or unknown (2). */
package iaik.x509.ocsp;

import java.text.ParseException;

public class CertStatus {

	public static final int GOOD = 0;
	public static final int REVOKED = 1;
	public static final int UNKNOWN = 2;

	private final int status;
	private final RevokedInfo revokedInfo;

	CertStatus(org.bouncycastle.asn1.ocsp.CertStatus asn1) throws ParseException {
		status = asn1.getTagNo();
		revokedInfo = status == REVOKED
				? new RevokedInfo(org.bouncycastle.asn1.ocsp.RevokedInfo.getInstance(asn1.getStatus()))
				: null;
	}

	/** @return 0 good, 1 revoked, 2 unknown */
	public int getCertStatus() {
		return status;
	}

	/** @return the revocation details; null unless the status is revoked */
	public RevokedInfo getRevokedInfo() {
		return revokedInfo;
	}

	/** @return a text for the (empty) UnknownInfo when the status is unknown; null otherwise */
	public Object getUnknownInfo() {
		return status == UNKNOWN ? "[certStatus: unknown (2)]" : null;
	}
}
