/* Stand-in for DSS eu.europa.esig.dss.tsl.TSLService, written for this project from how its code calls it:
   a trust service of a trusted list (ETSI TS 119 612 TSPService) with its name and digital-identity certificates. */
package eu.europa.esig.dss.tsl;

import java.util.List;

import eu.europa.esig.dss.x509.CertificateToken;

public class TSLService {

	private final String name;
	private final List<CertificateToken> certificates;

	public TSLService(String name, List<CertificateToken> certificates) {
		this.name = name;
		this.certificates = certificates;
	}

	public String getName() {
		return name;
	}

	public List<CertificateToken> getCertificates() {
		return certificates;
	}
}
