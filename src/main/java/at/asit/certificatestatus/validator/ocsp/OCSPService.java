package at.asit.certificatestatus.validator.ocsp;

import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.validator.SignatureService;
import at.asit.certificatestatus.validator.ValidateResult;
import at.asit.certificatestatus.validator.ValidateService;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.net.HttpOCSPRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The OCSP Service collects and assembles the information for the validation via OCSP. The
 * responder URL is passed to the constructor.
 *
 */
public class OCSPService extends ValidateService {
	
	/** Number of retries specifies how often an OCSP servers is queried before giving up **/
	private static final int ocsp_retries = 1;

	/** Extended key usage OID for OCSP signing (id-kp-OCSPSigning) */
	private static final String OCSP_SIGNING_OID = "1.3.6.1.5.5.7.3.9";

	/** The URL of the OCSP responder */
	private String urlString;

	/** The certificate store is used to get Issuer Certificates for the OCSP-Request */
	private SignatureService signserv;

	public OCSPService(String url, SignatureService signserv)
	{
		this.urlString = url;
		this.signserv= signserv;
	}

	/**
	 * Checks that the response is signed either by the issuer itself or by a responder
	 * certificate issued by the issuer for OCSP signing.
	 */
	private static void verifyResponseSignature(BasicOCSPResponse bor, X509Certificate issuerCert) throws OCSPException {
		// The issuer key is tried first; only when it does not verify the response are the
		// embedded responder certificates searched.
		PublicKey issuerKey = issuerCert.getPublicKey();
		try {
			bor.verify(issuerKey);
			return;
		} catch (GeneralSecurityException e) {
			// not signed by the issuer directly, try a delegated responder
		}
		X509Certificate[] certs = bor.getCertificates();
		if (certs != null) {
			// A delegated responder must be signed by the issuer, be valid now and carry the OCSP
			// signing extended key usage; certificates failing any check are skipped.
			for (X509Certificate responderCert : certs) {
				try {
					responderCert.verify(issuerKey);
					responderCert.checkValidity();
					List<String> eku = responderCert.getExtendedKeyUsage();
					if (eku == null || !eku.contains(OCSP_SIGNING_OID)) {
						continue;
					}
					bor.verify(responderCert.getPublicKey());
					return;
				} catch (GeneralSecurityException e) {
					// try the next certificate
				}
			}
		}
		// Reached when neither the issuer nor any qualifying responder certificate verifies the
		// response, which aborts the validation.
		throw new OCSPException("The signature of the OCSP response could not be verified.");
	}
	
	/**
	 * Validates the certificate via OCSP. The first issuer certificate of the signature service
	 * is used to build the CertID; the request is posted to the responder and the status of the
	 * SingleResponse (GOOD, REVOKED or UNKNOWN) is turned into the validation result.
	 * Fails with a NETException if no issuer certificate is available or the responder answers
	 * with a non-2xx code.
	 */
	@Override
	public NamedFuture<ValidateResult> submitValidate(final X509Certificate cert, final Date testingdate)
	{
		return submit(this.getClass().getSimpleName(), new Callable<ValidateResult>() {

			@Override
			public ValidateResult call() throws Exception {
				// The CertID hash algorithm must match what the responder indexes by, or the
				// status lookup below finds no matching response.
				AlgorithmID hashalgorithm = AlgorithmID.sha1;
				ValidateResult valres = null;
				//get the public key, hash and name from the issuer certificate
				Iterator<X509Certificate> iterator = signserv.getIssuerCertificates().values().iterator();
				// With no issuer certificate no CertID can be built, so the responder is not
				// contacted.
				if (!iterator.hasNext())
					throw new NETException("No issuer certifcate is given.");
				if (iterator.hasNext()) {
					X509Certificate tempCert = iterator.next();
					// Only the first issuer certificate from the map is used, so the map's
					// iteration order decides which issuer is sent.
					Name issuerName = (Name) tempCert.getSubjectDN();
					PublicKey issuerKey = tempCert.getPublicKey();

					try {	
						//certificate identification		
						CertID certID = new CertID(hashalgorithm, issuerName, issuerKey, cert.getSerialNumber());
						
						// create an OCSP request for the certificate (type 0: identified by CertID)
						ReqCert reqCert = new ReqCert(0, certID);
						Request request = new Request(reqCert);
						OCSPRequest ocspRequest = new OCSPRequest();
						ocspRequest.setRequestList(new Request[] { request });

						// create the URL url we have to connect to
						URL url = new URL(urlString);

						// ok, now we post the request to the server
						HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(url);
						int responseCode=0;

						// With ocsp_retries at 1 the request is posted exactly once; a higher
						// value repeats the post until a 2xx status arrives.
						for(int retry = 0; retry < ocsp_retries ; retry++) {
							responseCode = httpOCSPRequest.postRequest(ocspRequest);
							if (Launcher.debug)
							{
								System.out.println("OCSP Response: "+httpOCSPRequest.getResponseMessage());
							}

							// Integer division by 100 groups the HTTP status by its first digit,
							// for example 200 and 204 both give 2.
							if(responseCode/100 == 2){

								//Everything ok
								break;
							}
						}
						// After the loop responseCode holds the last attempt's code.
						if(responseCode/100 != 2) { //Error
							if (Launcher.debug)
							{
								System.out.println("Error: Error connecting to Server:");
								System.out.println(httpOCSPRequest.getResponseMessage());
							}
							throw new NETException("Error connecting to the OCSP responder: " + httpOCSPRequest.getResponseMessage());
						} 

						OCSPResponse ocspResponse = httpOCSPRequest.getOCSPResponse();
						// The cast assumes a basic response type; any other type ends in the
						// generic exception handler below.
						BasicOCSPResponse bor = (BasicOCSPResponse)ocspResponse.getResponse();
						// The signature is checked before any status is read, so an unverified
						// answer never becomes a result.
						verifyResponseSignature(bor, tempCert);
						// The same ReqCert used in the request selects the matching entry among
						// the single responses.
						SingleResponse singleResponse = bor.getSingleResponse(reqCert);
						// Past its next update the answer is stale and no longer tells the status.
						if (singleResponse.getNextUpdate() != null && singleResponse.getNextUpdate().before(new Date()))
							throw new NETException("The OCSP response is outdated.");
						Date archiveCutOff = null;
						try
						{
							// A malformed archive cutoff extension is treated as absent rather
							// than failing the whole validation.
							archiveCutOff = singleResponse.getArchiveCutoff();
						}catch (X509ExtensionInitException e) {
							archiveCutOff = null;
						}
						// OCSP status codes: good, revoked, unknown; any other value leaves
						// the result null.
						switch (singleResponse.getCertStatus().getCertStatus()) {
						case CertStatus.GOOD:
							valres = new ValidateResult(getCertGOODString(), ValidateResult.OK, null, OCSPService.this, new AdditionalCertStatusInfoOCSP(singleResponse.getThisUpdate(),singleResponse.getNextUpdate(),archiveCutOff,urlString));
							break;
						case CertStatus.REVOKED:
							Date revDate =  singleResponse.getCertStatus().getRevokedInfo().getRevocationTime();
							// As for CRLs, a revocation after the testing date still counts as
							// good for that date.
							if(revDate.after(testingdate))
							{
								valres = new ValidateResult(getCertGOODString(), ValidateResult.OK, revDate, OCSPService.this,new AdditionalCertStatusInfoOCSP(singleResponse.getThisUpdate(),singleResponse.getNextUpdate(),archiveCutOff,urlString));
							}
							else
							{
								valres = new ValidateResult(getCertREVOKEDString() + " " +getStringforReasonCode(singleResponse.getCertStatus().getRevokedInfo().getRevocationReason()), ValidateResult.INVALID_AT_TESTINGDATE, revDate, OCSPService.this,new AdditionalCertStatusInfoOCSP(singleResponse.getThisUpdate(),singleResponse.getNextUpdate(),archiveCutOff,urlString));
							}
							break;
						case CertStatus.UNKNOWN:
							// Unknown status carries no revocation date.
							valres = new ValidateResult(getCertUNKNOWNString() + " " + singleResponse.getCertStatus().getUnknownInfo(), ValidateResult.NO_RESULT, null, OCSPService.this,  new AdditionalCertStatusInfoOCSP(singleResponse.getThisUpdate(),singleResponse.getNextUpdate(),archiveCutOff,urlString));
							break;
						default:
							break;
						}

					} catch(NoSuchAlgorithmException algoe)

					{
						if (Launcher.debug)
						{
							System.out.println("Error at the OCSP request: "+algoe.getMessage());
						}
						// Each failure is rethrown as NETException so callers see one network
						// error type, with the original message kept.
						throw new NETException("Error at the OCSP request: " + algoe.getMessage());
					}
					catch (MalformedURLException e) {
						if (Launcher.debug)
						{
							System.out.println("Error at the OCSP request: "+e.getMessage());
						}
						throw new NETException("Error at the OCSP request: " + e.getMessage());

					}
					catch (IOException ioe) {
						if (Launcher.debug)
						{
							System.out.println("Error at the OCSP request: "+ioe.getMessage());
						}
						throw new NETException("Error at the OCSP request: " + ioe.getMessage());

					}
					catch (UnknownResponseException de) {
						if (Launcher.debug)
						{
							System.out.println("Error at the OCSP request: "+de.getMessage());
						}
						throw new NETException("Error at the OCSP request: " + de.getMessage());

					}catch (OCSPException oe) {
						if (Launcher.debug)
						{
							System.out.println("Error at the OCSP request: "+oe.getMessage());
						}
						throw new NETException("Error at the OCSP request: " + oe.getMessage());

					}catch (Exception e) {
						if (Launcher.debug)
						{
							System.out.println("Error at the OCSP request: "+e.getMessage());
						}
						throw new NETException("Error at the OCSP request: " + e.getMessage());
					}
				}
				return valres;
			}
			});
	}
}
