/*
 * Message-only checked exception, raised when an LDAP search cannot read data.
 */
package at.asit.certificatestatus.ldap;

public class LDAPSearchException extends Exception {

	private static final long serialVersionUID = 2536394799640705761L;

	public LDAPSearchException(String message) {
		super(message);
	}
}
