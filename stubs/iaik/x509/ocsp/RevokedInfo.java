/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * revocation time and optional reason of a revoked certificate in an OCSP response. */
package iaik.x509.ocsp;

import iaik.x509.extensions.ReasonCode;

import java.text.ParseException;
import java.util.Date;

public class RevokedInfo {

	private final Date revocationTime;
	private final ReasonCode revocationReason;

	RevokedInfo(org.bouncycastle.asn1.ocsp.RevokedInfo asn1) throws ParseException {
		revocationTime = asn1.getRevocationTime().getDate();
		revocationReason = asn1.getRevocationReason() == null ? null
				: new ReasonCode(asn1.getRevocationReason().getValue().intValue());
	}

	public Date getRevocationTime() {
		return revocationTime;
	}

	/** @return the revocation reason; null when the responder sent none */
	public ReasonCode getRevocationReason() {
		return revocationReason;
	}
}
