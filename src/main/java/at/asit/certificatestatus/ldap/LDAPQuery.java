package at.asit.certificatestatus.ldap;

/**
 * Encapsulates multiple filter fields.  
 *
 */
public class LDAPQuery {
	/**
	 * Used by LDAPService as the CN filter value and filter2 as the SN value; an empty string
	 * means the field is not used.
	 */
	public String filter1;
	public String filter2;
	
	/**
	 * Create a new object 
	 * @param f1
	 * @param f2
	 */
	public LDAPQuery(String f1, String f2) {
		this.filter1 = f1;
		this.filter2 = f2;
	}

}
