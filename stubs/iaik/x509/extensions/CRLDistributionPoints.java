/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the CRLDistributionPoints extension (RFC 5280 4.2.1.13), read with BouncyCastle's CRLDistPoint. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;

public class CRLDistributionPoints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.31");

	private CRLDistPoint points;

	public CRLDistributionPoints() {
	}

	/** An extension holding the one distribution point. */
	public CRLDistributionPoints(DistributionPoint dp) {
		points = new CRLDistPoint(new org.bouncycastle.asn1.x509.DistributionPoint[] { dp.toASN1Object() });
		objectID = oid;
		try {
			value = points.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void decode(ASN1Primitive asn1) {
		points = CRLDistPoint.getInstance(asn1);
	}

	/** @return a new Enumeration of the distribution points on every call */
	public Enumeration<DistributionPoint> getDistributionPoints() {
		List<DistributionPoint> list = new ArrayList<DistributionPoint>();
		for (org.bouncycastle.asn1.x509.DistributionPoint dp : points.getDistributionPoints())
			list.add(new DistributionPoint(dp));
		return Collections.enumeration(list);
	}

	@Override
	public String toString() {
		return points.toString().replaceAll("(?m)^\\s*\\R", "").trim();
	}
}
