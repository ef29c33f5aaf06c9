/* Stand-in for DSS eu.europa.esig.dss.x509.CertificateToken, written for this project from how its code calls it:
   a wrapper of a JDK X509Certificate with a readable name. */
package eu.europa.esig.dss.x509;

import java.security.cert.X509Certificate;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class CertificateToken {

	private final X509Certificate certificate;

	public CertificateToken(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/** The subject's common name, or the whole subject DN when it has none. */
	public String getReadableCertificate() {
		String dn = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);
		try {
			for (Rdn rdn : new LdapName(dn).getRdns())
				if (rdn.getType().equalsIgnoreCase("CN"))
					return String.valueOf(rdn.getValue());
		} catch (Exception e) {
		}
		return dn;
	}
}
