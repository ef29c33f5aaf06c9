package at.asit.certificatestatus.ldap;

import at.asit.certificatestatus.error.NETException;

import iaik.x509.X509Certificate;
import iaik.x509.net.ldap.LdapURLConnection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

public class LDAPService {
    private URL url;
    private LdapURLConnection con;
    
    private String cnPrefix;
    private String cnPostfix;
    private String snPrefix;
    private String snPostfix;
    
	/**
	 * Create a new object that can be used to perform queries against an LDAP server	
	 * @param urlstring The LDAP URL
	 * @param cnPrefix Prefix for CN queries
	 * @param cnPostfix Postfix for CN queries
	 * @param snPrefix Prefix for SN queries
	 * @param snPostfix Postfix for SN queries
	 * @throws NETException On invalid url
	 */
    public LDAPService(String urlstring, String cnPrefix, String cnPostfix, 
    		String snPrefix, String snPostfix) throws NETException {
    	
    	this.cnPrefix = cnPrefix;
    	this.cnPostfix = cnPostfix;
    	this.snPrefix = snPrefix;
    	this.snPostfix = snPostfix;
    	
    	try {
            url = new URL(urlstring);
        } catch(MalformedURLException e) {
        	e.printStackTrace();
            throw new NETException("Erroneous LDAP Url: " + urlstring + " " + e.getMessage());
        }
    }
    
    /**
     * Performs an LDAP Search with the given filter.
     * @param query The query filter
     * @return A list of certificates, empty if nothing was found
     * @throws NETException
     * @throws LDAPSearchException
     */
    public List<X509Certificate> searchCerts(LDAPQuery query) 
    	throws NETException, LDAPSearchException {
    
    	// Builds an LDAP filter from the two fields. Example with cnPrefix "cn=", cnPostfix "*",
    	// snPrefix "sn=", snPostfix "", filter1 "Max", filter2 "123": "(& (cn=Max*) (sn=123) )".
    	// With both fields empty the filter stays "".
    	String querystring = "";
    	
    	boolean both = false;
    	
    	if(query.filter1 == null) {
    		System.out.println("query.filter1 == null");
    	}
    	if(query.filter2 == null) {
    		System.out.println("query.filter2 == null");
    	}
    	
    	// Both fields must be non-null here: the null checks above only print, so a null field
    	// still throws NullPointerException on this line.
    	if(!query.filter1.equals("") && !query.filter2.equals("")) {
    		both = true;
    	}
    	
    	if(!query.filter1.equals("")) {
    		querystring += "(" + cnPrefix + query.filter1 + cnPostfix + ") "; 
    	}
    	
    	if( both ) {
    		// The AND prefix is added only after the CN term exists, and the closing parenthesis
    		// only after the SN term, so both terms sit inside one "(& ...)".
    		querystring = "(& " + querystring;
    	}
    	
    	if(! query.filter2.equals("")) {
    		querystring += "(" + snPrefix + query.filter2 + snPostfix + ") ";
    		if( both ) {
    			querystring += ")";
        	}
    	}
    	
    	return searchCerts(querystring);
    }

	/**
	 * Performs an LDAP-Search with the given filter
	 * @param filter the query filter
	 * @return A list of certificates, empty if nothing was found
	 * @throws NETException On network error
	 * @throws LDAPSearchException On error communicating with the search back-end
	 */
	public List<X509Certificate> searchCerts(String filter) throws NETException, LDAPSearchException {
        LinkedList<X509Certificate> result = new LinkedList<X509Certificate>();
        
		try {
			// The cast holds only when the LDAP stream handler factory is installed first, as
			// Utils.initSecurityProvider does; otherwise a ClassCastException is thrown.
			con = (LdapURLConnection)url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NETException("Connection to the LDAP server could not be established: " + url.toString() + " " + e.getMessage());
		}
		
        // Asks for the binary userCertificate attribute from the whole subtree below the URL base.
        con.setRequestProperty("attributeDescription", "userCertificate;binary");
        con.setRequestProperty("scope", "sub");
        con.setRequestProperty("filter", filter);
        // Both timeouts are in milliseconds, so 100000 allows 100 seconds each for connecting and
        // for reading.
        con.setReadTimeout(100000);
        con.setConnectTimeout(100000);

        InputStream ldapIn = null;
        try {
            ldapIn = con.getInputStream();
            X509Certificate cert;
            try {
            	// Reads DER certificates back to back from one stream; the loop ends only by an
            	// exception, with EOFException meaning every certificate was read.
            	while(true) {
	           		cert = new X509Certificate(ldapIn);
	           		result.add(cert);
            	} 
        	} catch (CertificateException ex) {
                System.err.println("Error parsing certificate: " + ex.toString());
                // One bad certificate fails the whole search, and the ones already parsed are
                // thrown away.
                throw new NETException("Error receiving the certificate: " + ex.getMessage());
            }
        } catch (EOFException ex) {
            // expected if all certificates were read...
        } catch (IOException ex) {
        	throw new LDAPSearchException("No data could be downloaded from the LDAP server: " + url.toString() + "\n" + ex.getMessage() + "\n"); 
        }
        finally {
        	if(ldapIn != null) {
        		try {
        			ldapIn.close();
        		} catch(IOException ex2){}
        	}
        }
        return result;
	}	
}
