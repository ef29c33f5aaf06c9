/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the Netscape CA revocation URL extension (an IA5String). */
package iaik.x509.extensions.netscape;

import iaik.asn1.ObjectID;

public class NetscapeCaRevocationUrl extends NetscapeText {

	public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.4");
}
