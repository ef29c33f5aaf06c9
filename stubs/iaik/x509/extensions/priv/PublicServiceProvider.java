/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the Austrian e-government public service provider (Dienstleistereigenschaft) extension; its
 * content is shown as text, like PublicAuthorityIdentifier. */
package iaik.x509.extensions.priv;

import iaik.asn1.ObjectID;

public class PublicServiceProvider extends PublicAuthorityIdentifier {

	public static final ObjectID oid = new ObjectID("1.2.40.0.10.1.1.2");
}
