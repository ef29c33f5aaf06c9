/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * a basic OCSP response; BouncyCastle checks its signature and reads the embedded certificates. */
package iaik.x509.ocsp;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class BasicOCSPResponse {

	private final org.bouncycastle.asn1.ocsp.BasicOCSPResponse asn1;
	private final BasicOCSPResp resp;

	BasicOCSPResponse(org.bouncycastle.asn1.ocsp.BasicOCSPResponse asn1) {
		this.asn1 = asn1;
		this.resp = new BasicOCSPResp(asn1);
	}

	/**
	 * Checks the signature of the response with the key.
	 * @throws SignatureException when the signature does not verify with this key
	 * @throws InvalidKeyException when the key cannot be used
	 */
	public void verify(PublicKey key) throws SignatureException, InvalidKeyException {
		ContentVerifierProvider verifier;
		try {
			verifier = new JcaContentVerifierProviderBuilder().build(key);
		} catch (OperatorCreationException e) {
			throw new InvalidKeyException("Cannot use key: " + e.getMessage(), e);
		}
		boolean valid;
		try {
			valid = resp.isSignatureValid(verifier);
		} catch (org.bouncycastle.cert.ocsp.OCSPException e) {
			throw new SignatureException("Cannot check the OCSP response signature: " + e.getMessage(), e);
		}
		if (!valid)
			throw new SignatureException("The OCSP response signature does not verify with the given key");
	}

	/**
	 * @return the certificates embedded in the response; empty when there are none
	 * @throws OCSPException when one cannot be parsed
	 */
	public iaik.x509.X509Certificate[] getCertificates() throws OCSPException {
		X509CertificateHolder[] holders = resp.getCerts();
		iaik.x509.X509Certificate[] certs = new iaik.x509.X509Certificate[holders.length];
		for (int i = 0; i < certs.length; i++) {
			try {
				certs[i] = new iaik.x509.X509Certificate(new ByteArrayInputStream(holders[i].getEncoded()));
			} catch (Exception e) {
				throw new OCSPException("Cannot parse a certificate of the OCSP response: " + e.getMessage());
			}
		}
		return certs;
	}

	/**
	 * @return the single response for the certificate, found by value of its CertID
	 * @throws OCSPException when the response holds none for it or it cannot be read
	 */
	public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
		ASN1Sequence responses = asn1.getTbsResponseData().getResponses();
		for (int i = 0; i < responses.size(); i++) {
			org.bouncycastle.asn1.ocsp.SingleResponse single = org.bouncycastle.asn1.ocsp.SingleResponse
					.getInstance(responses.getObjectAt(i));
			if (new CertID(single.getCertID()).equals(reqCert.getCertID()))
				return new SingleResponse(single);
		}
		throw new OCSPException("The OCSP response contains no status for " + reqCert);
	}
}
