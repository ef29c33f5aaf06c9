/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the certificate an OCSP request asks about; only type 0 (identified by a CertID) is supported. */
package iaik.x509.ocsp;

public class ReqCert {

	/** The certificate is identified by a CertID. */
	public static final int CERT_ID = 0;

	private final CertID certID;

	/**
	 * @param type must be {@link #CERT_ID}
	 * @throws IllegalArgumentException for any other type
	 */
	public ReqCert(int type, CertID certID) {
		if (type != CERT_ID)
			throw new IllegalArgumentException("Unsupported ReqCert type " + type + "; only 0 (CertID) is supported");
		this.certID = certID;
	}

	public CertID getCertID() {
		return certID;
	}

	@Override
	public String toString() {
		return certID.toString();
	}
}
