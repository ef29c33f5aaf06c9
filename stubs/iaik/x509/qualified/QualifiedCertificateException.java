/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * a certificate is not a qualified certificate. */
package iaik.x509.qualified;

public class QualifiedCertificateException extends Exception {

	private static final long serialVersionUID = 1L;

	public QualifiedCertificateException(String message) {
		super(message);
	}
}
