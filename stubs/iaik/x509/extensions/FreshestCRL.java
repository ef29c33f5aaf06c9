/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the FreshestCRL extension (RFC 5280 4.2.1.15, where to find delta CRLs); same syntax as CRLDistributionPoints. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class FreshestCRL extends CRLDistributionPoints {

	public static final ObjectID oid = new ObjectID("2.5.29.46");

	public FreshestCRL() {
	}
}
