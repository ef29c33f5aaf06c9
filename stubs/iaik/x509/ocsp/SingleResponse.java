/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the status of one certificate in a basic OCSP response. */
package iaik.x509.ocsp;

import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.ocsp.extensions.ArchiveCutoff;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.x509.Extensions;

public class SingleResponse {

	private final CertStatus certStatus;
	private final Date thisUpdate;
	private final Date nextUpdate;
	private final Extensions extensions;

	SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse asn1) throws OCSPException {
		try {
			certStatus = new CertStatus(asn1.getCertStatus());
			thisUpdate = asn1.getThisUpdate().getDate();
			nextUpdate = asn1.getNextUpdate() == null ? null : asn1.getNextUpdate().getDate();
		} catch (ParseException | RuntimeException e) {
			throw new OCSPException("Cannot read the single response: " + e.getMessage());
		}
		extensions = asn1.getSingleExtensions();
	}

	public CertStatus getCertStatus() {
		return certStatus;
	}

	public Date getThisUpdate() {
		return thisUpdate;
	}

	/** @return the nextUpdate time; null when the responder sent none */
	public Date getNextUpdate() {
		return nextUpdate;
	}

	/**
	 * @return the time of the archive cutoff extension; null when it is absent
	 * @throws X509ExtensionInitException when the extension cannot be parsed
	 */
	public Date getArchiveCutoff() throws X509ExtensionInitException {
		ArchiveCutoff cutoff = (ArchiveCutoff) V3Extension.get(extensions, ArchiveCutoff.oid);
		return cutoff == null ? null : cutoff.getCutoffTime();
	}
}
