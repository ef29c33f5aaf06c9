/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * an OCSP response of a type other than the basic response. */
package iaik.x509.ocsp;

public class UnknownResponseException extends OCSPException {

	private static final long serialVersionUID = 1L;

	public UnknownResponseException(String message) {
		super(message);
	}
}
