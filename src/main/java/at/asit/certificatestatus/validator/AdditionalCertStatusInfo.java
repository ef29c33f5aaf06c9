/*
 * Abstract base for extra status details attached to a validation result, holding the URI used;
 * two instances are equal when both URIs are null or equal, whatever their concrete subclass.
 */
package at.asit.certificatestatus.validator;

public abstract class AdditionalCertStatusInfo {
	private String usedUri;

	public AdditionalCertStatusInfo(String usedUri) {
		this.usedUri = usedUri;
	}
	
	public String getUsedUri() {
		return usedUri;
	}
	
	public void setUsedUri(String usedUri) {
		this.usedUri = usedUri;
	}
	
	public boolean equals(Object o) {
		if( !(o instanceof AdditionalCertStatusInfo) ) return false;
		AdditionalCertStatusInfo acsi = (AdditionalCertStatusInfo) o;
		if( usedUri != null && !usedUri.equals(acsi.usedUri) ) return false;
		if( acsi.usedUri != null && !acsi.usedUri.equals(usedUri) ) return false;
		return true;
		
	}

}
