/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the attribute-certificate proxying extension of RFC 5755 (targets that may act as proxies); it
 * has the syntax of TargetInformation. */
package iaik.x509.attr.extensions;

import iaik.asn1.ObjectID;

public class ProxyInfo extends TargetInformation {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.10");
}
