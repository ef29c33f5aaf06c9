/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * an unsigned OCSP request without nonce; BouncyCastle does the DER encoding. */
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.Extensions;

public class OCSPRequest {

	private Request[] requestList = new Request[0];

	public OCSPRequest() {
	}

	public void setRequestList(Request[] requestList) {
		this.requestList = requestList.clone();
	}

	/** @return the DER encoding of the request */
	public byte[] getEncoded() throws IOException {
		ASN1Encodable[] list = new ASN1Encodable[requestList.length];
		for (int i = 0; i < list.length; i++)
			list[i] = requestList[i].toASN1();
		TBSRequest tbs = new TBSRequest(null, new DERSequence(list), (Extensions) null);
		return new org.bouncycastle.asn1.ocsp.OCSPRequest(tbs, null).getEncoded(ASN1Encoding.DER);
	}
}
