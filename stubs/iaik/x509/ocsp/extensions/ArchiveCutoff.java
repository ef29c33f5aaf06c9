/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the OCSP archive cutoff extension (RFC 6960 4.4.4), a GeneralizedTime. */
package iaik.x509.ocsp.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;

public class ArchiveCutoff extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.6");

	private Date cutoffTime;

	public ArchiveCutoff() {
	}

	@Override
	protected void decode(ASN1Primitive asn1) throws Exception {
		cutoffTime = ASN1GeneralizedTime.getInstance(asn1).getDate();
	}

	/** @return the archive cutoff time */
	public Date getCutoffTime() {
		return new Date(cutoffTime.getTime());
	}

	@Override
	public String toString() {
		return cutoffTime.toString();
	}
}
