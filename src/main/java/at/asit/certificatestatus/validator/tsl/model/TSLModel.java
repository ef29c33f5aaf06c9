package at.asit.certificatestatus.validator.tsl.model;

import eu.europa.esig.dss.tsl.TSLValidationModel;

import java.util.Map;

/**
 * Direct model holding references to all other models
 */
public class TSLModel implements TSLNode
{
	private final Validity valid;
	private final TSLCountryModel[] children;
	
	/**
	 * The map must contain an "EU" entry, else the get returns null and this throws. That entry
	 * only sets the root validity and is not a child, so children has size-1 slots.
	 */
	public TSLModel(Map<String, TSLValidationModel> all) 
	{		
		valid = all.get("EU").getValidationResult().isValid() ? Validity.VALID : Validity.INVALID;
		int i=0;
		// With "EU" present this is exact; without it the get above has already failed.
		children = new TSLCountryModel[all.size()-1];
		for(String country : all.keySet()) 
		{
			if(country.equals("EU")) 
				continue;
			
			children[i++] = new TSLCountryModel(this, all.get(country));
		}
	}
	
	/**
	 * Chain constructor used by generateChain; the one child slot is filled by the caller.
	 */
	TSLModel(Validity valid) {
		this.valid = valid;
		children = new TSLCountryModel[1];
	}
	
	@Override
	public String toString() {
		return "EU";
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
	public TSLNode getParent() {
		return null;
	}
	
	/**
	 * Restore the parent references of all descendant nodes
	 */
	public void populate() {
		for(TSLCountryModel m : children)
		{
			m.populate(this);
		}
	}

	/**
	 * Retrieve a country based on its identifier code.
	 * @param c Country code to look for
	 */
	public TSLCountryModel getCountry(String c) {
		for(TSLCountryModel m : children)
		{
			// Linear scan; the first country whose code matches exactly wins, and null is returned
			// if none does.
			if (m.toString().equals(c))
				return m;
		}
		return null;
	}

	/**
	 * Retrieve a list of ServiceProvider models based on a given country code 
	 * @param c Country code to look for
	 */
	public TSLServiceProviderModel[] getByCountry(String c) 
	{
		for(TSLCountryModel m : children)
		{
			if (m.toString().equals(c))
				return (TSLServiceProviderModel[]) m.getChildren();
		}
		return new TSLServiceProviderModel[0];
	}

}
