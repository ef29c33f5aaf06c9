/* Stand-in for the parse result of a DSS trusted list (the type behind TSLValidationModel.getParseResult()), written for
   this project from how its code calls it: the list's scheme territory and its trust service providers. */
package eu.europa.esig.dss.tsl;

import java.util.List;

public class TSLParserResult {

	private final String territory;
	private final List<TSLServiceProvider> serviceProviders;

	public TSLParserResult(String territory, List<TSLServiceProvider> serviceProviders) {
		this.territory = territory;
		this.serviceProviders = serviceProviders;
	}

	public String getTerritory() {
		return territory;
	}

	public List<TSLServiceProvider> getServiceProviders() {
		return serviceProviders;
	}
}
