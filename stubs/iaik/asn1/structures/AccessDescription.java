/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * one AccessDescription (access method and location) of an AuthorityInfoAccess or SubjectInfoAccess. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.GeneralName;

public class AccessDescription {

	private final org.bouncycastle.asn1.x509.AccessDescription description;

	/** @param description the parsed AccessDescription */
	public AccessDescription(org.bouncycastle.asn1.x509.AccessDescription description) {
		this.description = description;
	}

	public ObjectID getAccessMethod() {
		return new ObjectID(description.getAccessMethod().getId());
	}

	/** @return the access location when it is a URI, else null */
	public String getUriAccessLocation() {
		GeneralName location = description.getAccessLocation();
		return location.getTagNo() == GeneralName.uniformResourceIdentifier
				? ASN1IA5String.getInstance(location.getName()).getString() : null;
	}

	@Override
	public String toString() {
		String method = description.getAccessMethod().getId();
		if (method.equals("1.3.6.1.5.5.7.48.1"))
			method = "ocsp";
		else if (method.equals("1.3.6.1.5.5.7.48.2"))
			method = "caIssuers";
		String uri = getUriAccessLocation();
		return method + ": " + (uri != null ? uri : description.getAccessLocation().toString());
	}
}
