package at.asit.certificatestatus.validator.crl;

import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.AdditionalCertStatusInfo;

import java.util.Date;

/**
 * Provides additional CRL-specific information for the
 * certificate status.
 *
 *
 */
public class AdditionalCertStatusInfoCRL extends AdditionalCertStatusInfo {
    private Date nextUpdate;
    private String crl;

    /**
     * Creates a new AdditionalCertStatusInfoCRL object.
     *
     * @param nextUpdate
     *            The date containing the next update of the CRL.
     * @param crl
     *            The CRL file saved as a string.
     * @param usedUri
     *            The URI that was used.
     */
    public AdditionalCertStatusInfoCRL(Date nextUpdate, String crl, String usedUri) {
        super(usedUri);
        this.nextUpdate = nextUpdate;
        this.crl = crl;
    }


    /**
     * Never returns null; an unset date yields an empty string.
     */
    public String getNextUpdate() {
    	if (nextUpdate!=null) return Utils.getFormattedDate(nextUpdate);
    	else return "";
    }

    /**
     * @param nextUpdate
     *            The nextUpdate to set.
     */
	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

    /**
     * Returns the CRL that was saved in the AdditionalCertStatusInfoCRL object.
     *
     * @return The CRL saved as a string.
     */
    public String getCRL() {
        return crl;
    }

    /**
     * @param crl
     *            The crl to set.
     */
    public void setCRL(String crl) {
        this.crl = crl;
    }

    /**
     * Verifies, if the current instance of the AdditionalCertStatusInfoCRL
     * object is similar to the given one. This requires, that the object at
     * hand possesses the same CRL and the sameNextUpdate value.
     *
     * @param o the given Object
     * @return Returns a boolean value, if the objects are similar or not.
     */
    @Override
	public boolean equals(Object o) {
        // The instanceof test also rejects null.
        if (!(o instanceof AdditionalCertStatusInfoCRL)) {
            return false;
        }

        // The base-class fields must match before the CRL fields are compared.
        if(!super.equals(o))
        	return false;

        AdditionalCertStatusInfoCRL acsi = (AdditionalCertStatusInfoCRL) o;

        // Both directions are tested so that null equals only null. For example, with crl null and
        // the other "x", the first test is skipped and the second returns false.
        if (crl != null && !crl.equals(acsi.crl)) {
            return false;
        }
        if (acsi.crl != null && !acsi.crl.equals(crl)) {
            return false;
        }

        if (nextUpdate != null && !nextUpdate.equals(acsi.nextUpdate)) {
            return false;
        }
        if (acsi.nextUpdate != null && !acsi.nextUpdate.equals(nextUpdate)) {
            return false;
        }

        return true;

    }
}
