/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * one single request of an OCSP request, without extensions. */
package iaik.x509.ocsp;

public class Request {

	private final ReqCert reqCert;

	public Request(ReqCert reqCert) {
		this.reqCert = reqCert;
	}

	org.bouncycastle.asn1.ocsp.Request toASN1() {
		return new org.bouncycastle.asn1.ocsp.Request(reqCert.getCertID().toASN1(), null);
	}
}
