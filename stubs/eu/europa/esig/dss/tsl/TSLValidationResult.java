/* Stand-in for DSS eu.europa.esig.dss.tsl.TSLValidationResult, written for this project from how its code calls it:
   whether a trusted list's signature was found valid. */
package eu.europa.esig.dss.tsl;

public class TSLValidationResult {

	private final boolean valid;

	public TSLValidationResult(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}
}
