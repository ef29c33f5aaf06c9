/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * a parsed OCSP response (status plus, when successful, the basic response); BouncyCastle parses it. */
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseBytes;

public class OCSPResponse {

	public static final int successful = 0;

	private final org.bouncycastle.asn1.ocsp.OCSPResponse asn1;

	/**
	 * @param der the DER encoding of an OCSPResponse
	 * @throws IOException when it cannot be parsed
	 */
	public OCSPResponse(byte[] der) throws IOException {
		try {
			asn1 = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(ASN1Primitive.fromByteArray(der));
		} catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
			throw new IOException("Cannot parse OCSP response: " + e.getMessage(), e);
		}
	}

	/** @return the responseStatus, 0 for successful */
	public int getResponseStatus() {
		return asn1.getResponseStatus().getIntValue();
	}

	/**
	 * @return the basic OCSP response
	 * @throws OCSPException when the status is not successful or the response cannot be parsed
	 * @throws UnknownResponseException when the response is of another type than id-pkix-ocsp-basic
	 */
	public BasicOCSPResponse getResponse() throws OCSPException {
		int status = getResponseStatus();
		if (status != successful)
			throw new OCSPException("OCSP responder answered with status " + status);
		ResponseBytes bytes = asn1.getResponseBytes();
		if (bytes == null)
			throw new OCSPException("Successful OCSP response without response bytes");
		if (!OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(bytes.getResponseType()))
			throw new UnknownResponseException("Unknown OCSP response type " + bytes.getResponseType().getId());
		try {
			return new BasicOCSPResponse(
					org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(bytes.getResponse().getOctets()));
		} catch (RuntimeException e) {
			throw new OCSPException("Cannot parse basic OCSP response: " + e.getMessage());
		}
	}
}
