/* Stand-in for DSS eu.europa.esig.dss.tsl.TSLServiceProvider, written for this project from how its code calls it:
   a trust service provider of a trusted list (ETSI TS 119 612 TrustServiceProvider) with its services. */
package eu.europa.esig.dss.tsl;

import java.util.List;

public class TSLServiceProvider {

	private final String name;
	private final List<TSLService> services;

	public TSLServiceProvider(String name, List<TSLService> services) {
		this.name = name;
		this.services = services;
	}

	public String getName() {
		return name;
	}

	public List<TSLService> getServices() {
		return services;
	}
}
