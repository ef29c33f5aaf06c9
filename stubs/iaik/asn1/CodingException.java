/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * an ASN.1 coding error (a checked exception, deliberately not an IOException). */
package iaik.asn1;

public class CodingException extends Exception {

	private static final long serialVersionUID = 1L;
}
