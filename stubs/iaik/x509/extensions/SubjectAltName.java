/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the SubjectAltName extension (general names). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class SubjectAltName extends GeneralNamesExtension {

	public static final ObjectID oid = new ObjectID("2.5.29.17");
}
