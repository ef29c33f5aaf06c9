/*
 * Holds the thisUpdate, nextUpdate and archive cutoff dates of one OCSP single response together
 * with the responder URI, which goes to the superclass. The getters return the dates formatted by
 * Utils, and equals compares the URI through super before comparing the three dates in a
 * null-aware way.
 */
package at.asit.certificatestatus.validator.ocsp;

import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.AdditionalCertStatusInfo;

import java.util.Date;

public class AdditionalCertStatusInfoOCSP extends AdditionalCertStatusInfo {

	private Date thisUpdate;
	private Date nextUpdate;
	private Date archiveCutOff;
	
	
	/**
	 * Any date may be null; OCSPService passes a null archiveCutOff when that extension cannot be
	 * read.
	 */
	public AdditionalCertStatusInfoOCSP(Date thisUpdate, Date nextUpdate,
			Date archiveCutOff, String usedUri) {
		super(usedUri);
		this.thisUpdate = thisUpdate;
		this.nextUpdate = nextUpdate;
		this.archiveCutOff = archiveCutOff;
	}
	
	/**
	 * @return the thisUpdate
	 */
	public String getThisUpdate() {
		
		// An unset date yields an empty string instead of a formatted value.
		if(thisUpdate != null)
		{
			return Utils.getFormattedDate(thisUpdate);
		}
		return "";
	}
	/**
	 * @param thisUpdate the thisUpdate to set
	 */
	public void setThisUpdate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;
	}
	/**
	 * @return the nextUpdate
	 */
	public String getNextUpdate() {
		
		if(nextUpdate != null)
		{
			return Utils.getFormattedDate(nextUpdate);
		}
		return "";
	}
	/**
	 * @param nextUpdate the nextUpdate to set
	 */
	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}
	/**
	 * @return the archiveCutOff
	 */
	public String getArchiveCutOff() {
		
		if(archiveCutOff != null)
		{
			return Utils.getFormattedDate(archiveCutOff);
		}
		
		return "";
	}
	/**
	 * @param archiveCutOff the archiveCutOff to set
	 */
	public void setArchiveCutOff(Date archiveCutOff) {
		this.archiveCutOff = archiveCutOff;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// The instanceof test also returns false when o is null.
		if(!(o instanceof AdditionalCertStatusInfoOCSP)){
			return false;
		}
		
		if(!super.equals(o))
		{
			return false;
		}
		
		AdditionalCertStatusInfoOCSP acsi = (AdditionalCertStatusInfoOCSP)o;
		
		
		// Each date is checked in both directions, so two nulls count as equal but null against a
		// set date does not: if this is null and the other is set, this test is skipped and the
		// next one returns false.
		if(archiveCutOff != null && !this.archiveCutOff.equals(acsi.archiveCutOff))
		{
			return false;
		}
		if(acsi.archiveCutOff != null && !acsi.archiveCutOff.equals(this.archiveCutOff))
		{
			return false;
		}
		if(thisUpdate != null && !this.thisUpdate.equals(acsi.thisUpdate))
		{
			return false;
		}
		if(acsi.thisUpdate != null && !acsi.thisUpdate.equals(this.thisUpdate))
		{
			return false;
		}
		if(nextUpdate != null && !this.nextUpdate.equals(acsi.nextUpdate))
		{
			return false;
		}
		if(acsi.nextUpdate != null && !acsi.nextUpdate.equals(this.nextUpdate))
		{
			return false;
		}
		
		return true;
	}
	
}
