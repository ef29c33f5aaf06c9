/*
 * Country node that is built either from a parsed and validated trust list, with one provider
 * child per listed provider, or as a one-slot placeholder for generateChain. Its validity is fixed
 * when it is built and does not depend on its children.
 */
package at.asit.certificatestatus.validator.tsl.model;

import eu.europa.esig.dss.tsl.TSLServiceProvider;
import eu.europa.esig.dss.tsl.TSLValidationModel;

import java.util.List;

/**
 * Country model element
 */
public class TSLCountryModel implements TSLNode 
{
	private final String country;
	private final Validity valid;
	private final TSLServiceProviderModel[] children;
	private transient TSLModel parent;

	public TSLCountryModel(TSLModel parent, TSLValidationModel model) 
	{
		country = model.getParseResult().getTerritory();
		this.parent = parent;
		// Taken from the list's validation result, not derived from its providers.
		valid = model.getValidationResult().isValid() ? Validity.VALID : Validity.INVALID;
		List<TSLServiceProvider> serviceProviders = model.getParseResult().getServiceProviders();
		children = new TSLServiceProviderModel[serviceProviders.size()];
		
		for(int i=0; i<serviceProviders.size(); i++) {
			children[i] = new TSLServiceProviderModel(this, serviceProviders.get(i));
		}
	}
	
	/**
	 * children[0] stays null until the caller fills it.
	 */
	public TSLCountryModel(TSLModel root, String country, Validity valid) {
		this.country = country;
		this.parent = root;
		this.valid = valid;
		children = new TSLServiceProviderModel[1];
	}

	@Override
	public TSLNode[] getChildren() {
		return children;
	}

	@Override
	public Validity isValid() {
		return valid;
	}
	
	@Override
	public String toString() {
		return country;
	}

	@Override
	public TSLNode getParent() {
		return parent;
	}

	/**
	 * Re-links each provider's parent down the tree, continuing from TSLModel.populate.
	 */
	void populate(TSLModel model) {
		parent = model;
		for(TSLServiceProviderModel m : children) 
		{
			m.populate(this);
		}
	}
}
