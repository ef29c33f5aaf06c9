/*
 * Holds the outcome of one certificate status check: display text, an indicator code, an optional
 * revocation date, the service that produced it and optional extra status info. For display, the
 * indicator maps to a colour and the date to formatted text.
 */
package at.asit.certificatestatus.validator;

import at.asit.certificatestatus.util.Utils;

import java.util.Date;

import org.eclipse.swt.graphics.Color;

public class ValidateResult {
	/**
	 * Resolved once when the class loads, so later changes to the message source do not affect
	 * these values.
	 */
	public final static String FROM_CONFIG = 
		Utils.getMessage("Messages.Revocation.AccordingConfig");
	public final static String FROM_CERTIFICATE =
		Utils.getMessage("Messages.Revocation.AccordingCertificate");
	public final static String FROM_BOTH =
		Utils.getMessage("Messages.Revocation.AccordingConfigAndCertificate");

	
	public String resultString;

	/**
	 * Expected to be one of the four constants below, 0 to 3; any other value is shown in black.
	 */
	private int indicator;

	private Date revocationdate;

	public static final int INVALID_AT_TESTINGDATE = 0;

	public static final int OK = 1;

	public static final int OK_BUT_INVALID_NOW = 2;

	public static final int NO_RESULT = 3;
	
	private ValidateService validateService;
	
	private AdditionalCertStatusInfo additionalInfo;

	public ValidateResult(String text, int indicator, Date revdate,
			ValidateService validateService, AdditionalCertStatusInfo additionalInfo) {
		this.revocationdate = revdate;
		resultString = text;
		this.indicator = indicator;
		this.validateService = validateService;
		this.additionalInfo = additionalInfo;
	}
	
	public AdditionalCertStatusInfo getAdditionalCertStatusInfo() {
		return additionalInfo;
	}

	/**
	 * Red for INVALID_AT_TESTINGDATE and NO_RESULT, green (0,128,0) for both OK states, black
	 * otherwise; each call creates a new Color with a null device.
	 */
	public Color getAssociatedColor() {
		switch (indicator) {
		case INVALID_AT_TESTINGDATE:
			return new Color(null, 255, 0, 0);
		case OK:
			return new Color(null, 0, 128, 0);
		case OK_BUT_INVALID_NOW:
			return new Color(null, 0, 128, 0);
		case NO_RESULT:
			return new Color(null, 255, 0, 0);
		default:
			return new Color(null, 0, 0, 0);
		}
	}

	public String getRevocationDate() {
		if (revocationdate != null)
			return Utils.getFormattedDate(revocationdate);
		else
			return "";
	}

	public int getIndicator() {
		return indicator;
	}

	public ValidateService getValidateService() {
		return validateService;
	}

	public String getResultString() {
		return resultString;
	}

	/**
	 * Compares indicator, date, text and additional info null-safely; validateService is ignored,
	 * so equal outcomes from different services compare equal.
	 */
	public boolean equals(Object o) {
		if( !(o instanceof ValidateResult) ) return false;
		ValidateResult vr = (ValidateResult) o;
		if( this.indicator != vr.indicator ) return false;
		if( revocationdate != null && !revocationdate.equals(vr.revocationdate) ) return false;
		if( vr.revocationdate != null && !vr.revocationdate.equals(revocationdate) ) return false;
		if( resultString != null && !resultString.equals(vr.resultString) ) return false;
		if( vr.resultString != null && !vr.resultString.equals(resultString)  ) return false;
		if( vr.additionalInfo != null && !vr.additionalInfo.equals(additionalInfo)  ) return false;
		if( additionalInfo != null && !additionalInfo.equals(vr.additionalInfo)  ) return false;
		return true;
	}
	
}
