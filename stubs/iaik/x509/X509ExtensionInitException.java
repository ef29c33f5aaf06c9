/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * an extension is present but cannot be parsed. */
package iaik.x509;

public class X509ExtensionInitException extends Exception {

	private static final long serialVersionUID = 1L;

	public X509ExtensionInitException(String message) {
		super(message);
	}
}
