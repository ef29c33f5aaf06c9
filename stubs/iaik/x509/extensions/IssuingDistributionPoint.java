/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the IssuingDistributionPoint CRL extension (RFC 5280 5.2.5), read with BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ReasonFlags;

public class IssuingDistributionPoint extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.28");

	private org.bouncycastle.asn1.x509.IssuingDistributionPoint idp;

	public IssuingDistributionPoint() {
	}

	@Override
	protected void decode(ASN1Primitive asn1) {
		idp = org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(asn1);
	}

	/** @return the distribution point name (the same type as DistributionPoint's), null when absent */
	public DistributionPointName getDistributionPointName() {
		return idp.getDistributionPoint();
	}

	public boolean getOnlyContainsUserCerts() {
		return idp.onlyContainsUserCerts();
	}

	public boolean getOnlyContainsCaCerts() {
		return idp.onlyContainsCACerts();
	}

	public boolean getOnlyContainsAttributeCerts() {
		return idp.onlyContainsAttributeCerts();
	}

	/** @return the onlySomeReasons bits, -1 when absent */
	public int getReasonFlags() {
		ReasonFlags reasons = idp.getOnlySomeReasons();
		return reasons == null ? -1 : reasons.intValue();
	}

	@Override
	public String toString() {
		return idp.toString().replaceAll("(?m)^\\s*\\R", "").trim();
	}
}
