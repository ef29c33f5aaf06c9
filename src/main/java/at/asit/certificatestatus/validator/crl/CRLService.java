package at.asit.certificatestatus.validator.crl;

import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.validator.ValidateResult;
import at.asit.certificatestatus.validator.ValidateService;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.netscape.NetscapeRevocationUrl;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The CRL Service collects and assembles the information for the validation via CRL. The
 * Distributionpoints (URLs) of the CRLs are passed to the constructors.
 *
 */
public class CRLService extends ValidateService {

	/** the CRL-distribution-points for the used CA(Issuer certificate) */
	private CRLDistributionPoints distpoints = null;

	/**
	 * Set only by the Netscape constructor; when true, every validation fails before any CRL is
	 * loaded and distpoints stays null.
	 */
	private boolean netscapeType = false;

	/**
	 * Creates a CRLService using the CRLDistributonPoint-Extension 
	 * which is usually stored in the certificate itself.
	 * 
	 * @param distPoints the CRLDistributionPointsExtension
	 */
	public CRLService(CRLDistributionPoints distPoints) {
		this.distpoints = distPoints;
	}

	/**
	 * Creates a CRLService using the netscape-extension (NetscapeRevocationExtension) 
	 * which is usually stored in the certificate itself.
	 * Validation via this extension is not supported.
	 * 
	 * @param netscapeRevURL the NetscapeRevocationExtension
	 */
	public CRLService(NetscapeRevocationUrl netscapeRevURL) {
		netscapeType = true;

		// The URL is read but not kept, since validation via this extension always ends in an
		// exception.
		netscapeRevURL.getRevocationUrl();
	}

	@Override
	public NamedFuture<ValidateResult> submitValidate(final X509Certificate cert, final Date testingdate)
	{
		return submit(this.getClass().getSimpleName(), new Callable<ValidateResult>() {

			@Override
			public ValidateResult call() throws Exception {
				ValidateResult valres = null;

				// Checked first so a Netscape-built service never reaches CRLProcessor with null
				// distribution points.
				if(netscapeType)
				{
					throw new NETException("The CRL could not be loaded. The Netscape certificate extension 'NetscapeRevocationURL' is not supported.");
				}
				else{
					CRLProcessor crlproc = new CRLProcessor();
					CRLProcessor.RevocationResult result = crlproc.checkCert(cert, distpoints, testingdate);
					if (result.revReason == CRLProcessor.certstates.unrevoked ) {
						valres = new ValidateResult(getCertGOODString(), ValidateResult.OK, null, CRLService.this,new AdditionalCertStatusInfoCRL(result.nextUpdate, result.pathCrl, result.usedDistributionPointUri));

					} else {
						Date revdate  = result.revDate;
						// A revocation dated after the testing date does not affect the
						// certificate at that date, so it counts as good but keeps the revocation
						// date in the result.
						if(revdate.after(testingdate))
						{
							valres = new ValidateResult(getCertGOODString(), ValidateResult.OK, revdate, CRLService.this,new AdditionalCertStatusInfoCRL(result.nextUpdate, result.pathCrl, result.usedDistributionPointUri));
						}
						else
						{
							// Revoked on or before the testing date: INVALID_AT_TESTINGDATE and the reason code
							// mapped from the CRL state into the message.
							valres = new ValidateResult(getCertREVOKEDString() + " " +getStringforReasonCode(CRLProcessor.getReasonCodeforCertStat(result.revReason)), ValidateResult.INVALID_AT_TESTINGDATE, revdate, CRLService.this,new AdditionalCertStatusInfoCRL(result.nextUpdate, result.pathCrl, result.usedDistributionPointUri));
						}
					}
				}
				return valres;
			}});
	}
}
