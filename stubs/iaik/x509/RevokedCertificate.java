/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * one entry of a CRL (a BouncyCastle CRLEntry). */
package iaik.x509;

import iaik.asn1.ObjectID;

import java.util.Date;

import org.bouncycastle.asn1.x509.TBSCertList;

public class RevokedCertificate {

	private final TBSCertList.CRLEntry entry;

	RevokedCertificate(TBSCertList.CRLEntry entry) {
		this.entry = entry;
	}

	public Date getRevocationDate() {
		return entry.getRevocationDate().getDate();
	}

	/** @return the entry extension with the OID (e.g. a ReasonCode), null when absent */
	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return V3Extension.get(entry.getExtensions(), oid);
	}
}
