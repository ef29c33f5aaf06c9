/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * an OCSP request or response cannot be built, read or checked. */
package iaik.x509.ocsp;

public class OCSPException extends Exception {

	private static final long serialVersionUID = 1L;

	public OCSPException(String message) {
		super(message);
	}
}
