/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * an ASN.1 object identifier, equal by its dotted id. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID {

	public static final ObjectID commonName = new ObjectID("2.5.4.3");
	public static final ObjectID title = new ObjectID("2.5.4.12");
	public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1");

	private final String id;

	/** @throws IllegalArgumentException when the id is no dotted object identifier */
	public ObjectID(String id) {
		this.id = new ASN1ObjectIdentifier(id.trim()).getId();
	}

	public String getID() {
		return id;
	}

	@Override
	public String toString() {
		return "OBJECT ID = " + id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
