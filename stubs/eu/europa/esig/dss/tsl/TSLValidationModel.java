/* Stand-in for DSS eu.europa.esig.dss.tsl.TSLValidationModel, written for this project from how its code calls it:
   one trusted list in the repository, i.e. its parsed content and its signature result. */
package eu.europa.esig.dss.tsl;

public class TSLValidationModel {

	private final TSLParserResult parseResult;
	private final TSLValidationResult validationResult;

	public TSLValidationModel(TSLParserResult parseResult, TSLValidationResult validationResult) {
		this.parseResult = parseResult;
		this.validationResult = validationResult;
	}

	public TSLParserResult getParseResult() {
		return parseResult;
	}

	public TSLValidationResult getValidationResult() {
		return validationResult;
	}
}
