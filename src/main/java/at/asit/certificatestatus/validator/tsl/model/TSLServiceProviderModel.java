/*
 * Provider node grouping the services of one trust service provider, either built from parsed list
 * data or as a one-slot placeholder for generateChain. It stores no validity of its own and
 * derives it from its services whenever it is asked.
 */
package at.asit.certificatestatus.validator.tsl.model;

import eu.europa.esig.dss.tsl.TSLService;
import eu.europa.esig.dss.tsl.TSLServiceProvider;

import java.util.List;

/**
 * ServiceProvider model element
 */
public class TSLServiceProviderModel implements TSLNode 
{
	private final String name;
	private final TSLServiceModel[] children;
	private transient TSLCountryModel parent;

	public TSLServiceProviderModel(TSLCountryModel parent, TSLServiceProvider provider) 
	{
		name = provider.getName();
		this.parent = parent;
		List<TSLService> services = provider.getServices();
		children = new TSLServiceModel[services.size()];
		
		for(int i=0; i<services.size(); i++) {
			children[i] = new TSLServiceModel(this, services.get(i));
		}
	}

	public TSLServiceProviderModel(TSLCountryModel country, String providerName) 
	{
		name = providerName;
		parent = country;
		// The one slot stays null until generateChain fills it.
		children = new TSLServiceModel[1];
	}

	@Override
	public TSLNode[] getChildren() {
		return children;
	}

	@Override
	public Validity isValid() {
		// One service that is not INVALID is enough for VALID. For example, services INVALID and
		// UNKNOWN give VALID, and no services at all give INVALID.
		for(TSLServiceModel m : children) 
		{
			if(m.isValid() != Validity.INVALID) 
			{
				return Validity.VALID;
			}
		}
		return Validity.INVALID;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public TSLNode getParent() {
		return parent;
	}

	/**
	 * Restores this node's parent, then passes itself down so that each service re-links in turn.
	 */
	void populate(TSLCountryModel model) {
		this.parent = model;
		for(TSLServiceModel m : children)
		{
			m.populate(this);
		}
	}
}
