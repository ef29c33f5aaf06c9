/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the SubjectInfoAccess extension (access descriptions, read like AuthorityInfoAccess). */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class SubjectInfoAccess extends AuthorityInfoAccess {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.11");
}
