package at.asit.certificatestatus.validator;

import at.asit.certificatestatus.configuration.ConfigurationFile;
import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.error.ZSUnsupportedCrititcalExtensionException;
import at.asit.certificatestatus.ldap.LDAPQuery;
import at.asit.certificatestatus.ldap.LDAPSearchException;
import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.validator.tsl.TSLValidator;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Builds a new SignatureService from the information given in the certificate.
 * Based on this SignatureService a validation of the certificate is done.
 *
 */
public class ZSValidator {
	/**
	 * Static and replaced by every constructor call; the static getServicefor reads it, so no
	 * ZSValidator may use the static lookups before one instance has been constructed.
	 */
	public static ConfigurationFile config;
    /** Maximal timeout for the validation result */
    public final static int TIMEOUT = 10;

    /**
     * Creates a new ZSValidator object
     * @throws NETException
     * 			in case loading the config-file has not been successful
     */
    public ZSValidator() throws NETException {
        config = new ConfigurationFile();
    }

    /**
     * Collects certificates from every configured service that has an LDAP service, in
     * configuration order. The result is never null, but may be empty or partial.
     */
    public List<X509Certificate> getLDAPResults(LDAPQuery filter) throws NETException {
    	List<X509Certificate> result = new LinkedList<X509Certificate>();

    	for(SignatureService ls: config.getServices()){
    		if(ls.getLDAPService() !=null)
				try {
					List <X509Certificate> l = ls.getLDAPService().searchCerts(filter);
					if (l != null) {
						result.addAll(l);
					}
				} catch (LDAPSearchException e) {
					// A failing search only skips that service; the remaining services are still
					// queried.
					if (Launcher.debug) e.printStackTrace();
				}
    	}

    	return result;
    }

    /**
     * Returns a generated SignatureService, an integrated revocation service.
     * Caution: The service is not saved in the preferences store, and has to be
     * saved manually.
     * @param cert
     *            The certificate that is parsed and all validation services
     *            integrated are extracted.
     * @return Returns a SignatureService object.
     * @throws NETException
     *             The NETException is thrown, in case the certificate is
     *             unsupported.
     */
    public SignatureService getGeneratedServicefor(
            X509Certificate cert) throws NETException {
        return new SignatureService(
                "Im Zertifikat angegebenes Service", cert);
    }


    /**
     * Searches the configured signature services for a service that contains a certificate
     * matching the issuer of the given certificate and returns that service.
     * @param cert the certificate of which the issuer certificate is to be searched
     * @param generate if true, a service generated from the certificate is returned when no configured service matches
     * @return the matching configured service, a generated service, or null if nothing has been found and generate is false
     * @throws NETException possibly thrown by loading the stored services
     */
    public static SignatureService getServicefor(X509Certificate cert, boolean generate) throws NETException{
    	// Only the first issuer certificate of each service, in map iteration order, is compared
    	// by subject DN with the certificate's issuer DN. The first matching service in
    	// configuration order wins.
    	for(SignatureService service: config.getServices())
    		if(service.getIssuerCertificates()!=null && service.getIssuerCertificates().size()>0)
    			if (service.getIssuerCertificates().values().iterator().next().getSubjectDN().equals(cert.getIssuerDN()))
    				return service;
    	// With generate set, the caller never receives null.
    	if(generate)return new SignatureService("Im Zertifikat angegebenes Service", cert);
    	return null;
    }

    /**
     * Returns the configured SignatureService whose issuer certificate matches
     * the issuer of the given certificate.
     *
     * @param cert
     *            The certificate whose issuer is searched for.
     * @return Returns a SignatureService object, or null if no configured
     *         service matches.
     * @throws NETException
     *             possibly thrown by loading the stored services
     */
    public static SignatureService getPreconfiguredServicefor(X509Certificate cert) throws NETException {
    	// This never generates a service, so null reliably means no configured issuer.
    	// CRLProcessor relies on that null to skip the CRL signature check.
    	return getServicefor(cert, false);
    }



    /**
     * Validates the given certificate, by using the given CRL and OCSP addresses.
     * If a configured service contains a matching issuer certificate, it is used
     * for verification and the OCSP address is used as well.
     *
     * @param certificate
     *            The certificate that is validated.
     * @param testDate
     * 			The date when the certificate validity is to be tested.
     * @param urlCrl
     * 			URLs of CRL Distribution Points
     * @param urlOCSP
     * 			URLs of OCSP Services
     * @param validateTSL
     * 			if set to true then the certificate is also checked against the trusted service list.
     * 			This only has effect if a TSL is available.
     * @return Returns the results of the validation, in case everything was OK.
     */
    public Set<NamedFuture<ValidateResult>> validateManual(X509Certificate certificate, Date testDate, String urlCrl, String urlOCSP, boolean validateTSL)
    throws NETException, ZSUnsupportedCrititcalExtensionException {
        NamedFuture<ValidateResult> futureCRL = null, futureOCSP = null, futureTSL = null;
        SignatureService newSignatureService;

        //check for an issuer Certificate, so that it can be used for verification
        ArrayList<String> issuerCerts = null;
        // This uses the same matching rule as getServicefor: the first service whose first issuer
        // certificate's subject equals this certificate's issuer DN.
        for(SignatureService signatureService: config.getServices()) {
			if(signatureService.getIssuerCertificates()!=null && signatureService.getIssuerCertificates().size()>0) {
				java.security.cert.X509Certificate issuerCertificate = signatureService.getIssuerCertificates().values().iterator().next();
				if (certificate.getIssuerDN().equals(issuerCertificate.getSubjectDN()) ) {
					if (Launcher.debug) System.out.println( "Found corresponding issuer certificate(s).");
					// Only the map keys are passed on to the new service.
					issuerCerts = new ArrayList<String>(signatureService.getIssuerCertificates().keySet());
					break;
				}
			}
		}

        //Start thread-based validation using the CRL and OCSP
        if (issuerCerts != null && issuerCerts.size()>0) {
            newSignatureService = new SignatureService( "", issuerCerts, "", "", "", "", "",
            		urlCrl, urlOCSP, "", true);
            if (newSignatureService != null) {
                newSignatureService.verifyCert(certificate);
                if (newSignatureService.getCRLService() != null) {
                	futureCRL = newSignatureService.getCRLService().submitValidate(certificate, testDate);
                }

                if(newSignatureService.getOCSPService() != null) {
                	futureOCSP = newSignatureService.getOCSPService().submitValidate(certificate, testDate);
                }
            }
        } else {
        	// Without a matching configured issuer, verifyCert is not called; only the CRL and
        	// OCSP status checks are started.
        	newSignatureService = new SignatureService( "", null, "", "", "", "", "",
            		urlCrl, urlOCSP, "", true);
            if (newSignatureService != null) {
                if (newSignatureService.getCRLService() != null) {
                	futureCRL = newSignatureService.getCRLService().submitValidate(certificate, testDate);
                }

                if(newSignatureService.getOCSPService() != null) {
                	futureOCSP = newSignatureService.getOCSPService().submitValidate(certificate, testDate);
                }
            }        	
        }

        //submit TSL validation work to thread
        if (validateTSL && TSLValidator.getInstance().isTSLAvailable()) {
        	// TSL is checked only when requested and a TSL is loaded; otherwise no TSL entry
        	// appears in the result.
        	futureTSL = TSLValidator.getInstance().submitValidate(certificate, testDate);
        }        
        
        //Assemble result
        Set<NamedFuture<ValidateResult>> valResults = new HashSet<NamedFuture<ValidateResult>>();
        // The futures are returned unresolved. An empty set means no check could be started at
        // all.
        if (futureOCSP != null)
        	valResults.add(futureOCSP);        
        if (futureCRL != null)
        	valResults.add(futureCRL);
        if (futureTSL != null)
        	valResults.add(futureTSL);

        return valResults;
    }


    /**
     * Validates the given certificate, by using all the
     * Certificate Revocation Lists and OCSP-responders given in the certificate.
     *
     * @param certificate
     *            The certificate that is validated.
     * @param testDate
     * 			The date when the certificate validity is to be tested.
     * @param validateTSL
     * 			if set to true then the certificate is also checked against the trusted service list.
     * 			This only has effect if a TSL is available.
     * @return Returns the results of the validation, in case everything was OK.
     */
    public Set<NamedFuture<ValidateResult>> validate(X509Certificate certificate, Date testDate, boolean validateTSL)
    throws NETException {
        NamedFuture<ValidateResult> futureCRL = null, futureOCSP = null, futureTSL = null;
        SignatureService newSignatureService;
        
        //Start thread-based validation using the CRL and OCSP declared inside the certificate
        newSignatureService = new SignatureService("Im Zertifikat angegebenes Service", certificate);

        if (newSignatureService != null) {
        	// The certificate signature is only checked when the generated service holds at least
        	// one issuer certificate.
        	if (newSignatureService.getIssuerCertificates() != null && newSignatureService.getIssuerCertificates().size()>0)
        		newSignatureService.verifyCert(certificate);

			if (newSignatureService.getCRLService() != null) {
				futureCRL = newSignatureService.getCRLService().submitValidate(certificate, testDate);
			}
			
			ValidateService ocspService = newSignatureService.getOCSPService(); 
			if(ocspService != null)
				futureOCSP = ocspService.submitValidate(certificate, testDate);
		}
        
        //submit TSL validation work to thread
        if (validateTSL && TSLValidator.getInstance().isTSLAvailable()) {
        	futureTSL = TSLValidator.getInstance().submitValidate(certificate, testDate);
        }        
        
        //Assemble result
        Set<NamedFuture<ValidateResult>> valResults = new HashSet<NamedFuture<ValidateResult>>();
        if (futureOCSP != null) valResults.add(futureOCSP);        
        if (futureCRL != null) valResults.add(futureCRL);
        if (futureTSL != null) valResults.add(futureTSL);
        
        return valResults;
    }


    public ConfigurationFile getConfigFile(){
    	return config;
    }

}
