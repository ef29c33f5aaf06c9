package at.asit.certificatestatus.validator.crl;

import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.error.ZSUnsupportedCrititcalExtensionException;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.SignatureService;
import at.asit.certificatestatus.validator.ZSValidator;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.RevokedCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class CRLProcessor {
	/**
	 * Enum for possible certificate states.
	 * removeFromCRL: May occur, if the CRL is specified complete.
	 */
	public static enum certstates { unspecified, keyCompromise, cACompromise, affiliationChanged,
    superseded,	cessationOfOperaton, certificateHold, privilegeWithdrawn, aACompromise, removeFromCRL, unrevoked}
	private static String tempUsedCrlUri = null;
	private static String pathPrefix = Launcher.TEMP_DIR;
	/**
	 * Critical CRL extensions accepted by handleExtensions. Any other critical extension aborts
	 * the check.
	 */
	private LinkedList <ObjectID> supportedCriticalExtensions_inCRL;
	public CRLProcessor(){
		supportedCriticalExtensions_inCRL = new LinkedList<ObjectID>();
		supportedCriticalExtensions_inCRL.add(IssuingDistributionPoint.oid);
		supportedCriticalExtensions_inCRL.add(DeltaCRLIndicator.oid);
	}

	/**
	 * This class saves the status of the certificate that is being checked,
	 * containing all relevant information, that have been given in the CRL. The
	 * possible values are defined in the enum list.
	 */
	class RevocationResult {
		public certstates revReason;
        public Date revDate;
        public String pathCrl;
        public Date nextUpdate;
        public String usedDistributionPointUri;
        public RevocationResult(certstates rc, Date rd, String pathCrl, Date nextUpdate, String usedDistributionPointUri ) {
        	this.revReason = rc; this.revDate = rd; this.pathCrl = pathCrl; this.nextUpdate = nextUpdate;
        	this.usedDistributionPointUri = usedDistributionPointUri;
        }
	}


	/**
	 * The cert is checked against the CRL, declared in the certificate. The state of the certificate is reported. 
	 * @param cert The certificate for which the status is checked.
	 * @param dps The distribution points containing all addresses that the CRL could be possibly found at.
	 * @param testingdate The date where the certificate is to be checked for.
	 * @return RevocationResult containing the results of the certificate checking.
	 * @throws NETException
	 * @throws ZSUnsupportedCrititcalExtensionException
	 */
	public RevocationResult checkCert(X509Certificate cert, CRLDistributionPoints dps, Date testingdate) throws NETException, ZSUnsupportedCrititcalExtensionException{
		RevocationResult result = new RevocationResult(certstates.unrevoked, null, null, null, null);
		try{
			X509CRL basecrl = CRLProcessor.getCRLfromDistributionPoints(dps.getDistributionPoints());
			verifySignature(basecrl, cert);
			handleExtensions(basecrl, dps.getDistributionPoints());
			// A base distribution point must not deliver a CRL carrying DeltaCRLIndicator.
			checkDeltaIndicator(basecrl);

	        // check for contained delta-crl (FreshestCRL extension)
	        FreshestCRL certdelta = null, crldelta = null;
	        X509CRL deltaCRL = null;
	        boolean usingDeltas = false;
	        Enumeration<DistributionPoint> enDeltaDps = null;

        	//If the Delta-CRL is given in the certificate.
            certdelta = (FreshestCRL) cert.getExtension(FreshestCRL.oid);
            if (certdelta == null) {
            	crldelta = (FreshestCRL) basecrl.getExtension(FreshestCRL.oid);
            	//If the Delta-CRL is given in the CRL, and no URI is provided in the certificate.
                if (crldelta != null) {
                	deltaCRL = getCRLfromDistributionPoints(crldelta.getDistributionPoints());
                	enDeltaDps = crldelta.getDistributionPoints();
                	usingDeltas = true;
                }
            }
            else {
            	deltaCRL = getCRLfromDistributionPoints(certdelta.getDistributionPoints());
            	enDeltaDps = certdelta.getDistributionPoints();
            	usingDeltas = true;
            }

            // An expired base CRL is tolerated only when deltas are used, because the delta's
            // nextUpdate is checked instead. For example, a nextUpdate of yesterday, a test date
            // of today and no delta ends in this exception.
            if (testingdate.after(basecrl.getNextUpdate()) && !usingDeltas)
    			throw new NETException("The certificate status is not determinable. The CRL is already expired.");

    		if (usingDeltas) {
                if (deltaCRL == null)
        			throw new NETException("The Delta-CRL could not be obtained from the given address. "
    					+(crldelta!=null ? crldelta : "")+(certdelta!=null? " "+certdelta : ""));
                verifySignature(deltaCRL, cert);
                handleExtensions(deltaCRL, enDeltaDps);

                // Issuer DN and IssuingDistributionPoint are compared in both directions, so null
                // matches only null.
                if (!matchIssuer(basecrl, deltaCRL))
        			throw new NETException("The issuer of the CRL and Delta-CRL do not correspond. The check can not be executed.");

                if (testingdate.after(deltaCRL.getNextUpdate()))
        			throw new NETException("No Delta-CRL could be found, which is valid at the verification time.");

                if (!(deltaCRL.getIssuerDN().equals(basecrl.getIssuerDN())))
        			throw new NETException("The issuer of the Delta-CRL does not correspond to the issuer of the CRL.");

                // The AuthorityKeyIdentifier is compared only when the delta carries one.
                if (deltaCRL.getExtension(AuthorityKeyIdentifier.oid) != null) {
                    if (!deltaCRL.getExtension(AuthorityKeyIdentifier.oid).equals(basecrl.getExtension(AuthorityKeyIdentifier.oid)))
            			throw new NETException("The 'AuthorityKeyIdentifier' of the Delta-CRL does not correspond to the identifier of the CRL.");
                }

                // look if certificate is contained in delta-crl
                RevokedCertificate revcert;
                // The delta CRL is consulted first; the base CRL is only searched when the delta
                // does not list the certificate. A removeFromCRL entry in the delta therefore
                // hides an older certificateHold entry in the base, and it is later reported as
                // unrevoked.
                if ((revcert = deltaCRL.containsCertificate(cert)) != null) {
                	result.revReason = getCertStateforReasonCode((ReasonCode)revcert.getExtension(ReasonCode.oid));
                	result.revDate = revcert.getRevocationDate();
                }

                result.nextUpdate = deltaCRL.getNextUpdate();
                try {
					// The same file is overwritten on every check. In this branch it holds the
					// delta CRL, not the base.
					saveCRL(deltaCRL, pathPrefix + "lastcrl.crl");
					result.pathCrl = pathPrefix + "lastcrl.crl";
					// tempUsedCrlUri is static and set by the most recent load. Here that was the
					// delta load, so it names the delta's distribution point, not the base one.
					result.usedDistributionPointUri = tempUsedCrlUri;
					if (Launcher.debug) System.out.println("UsedDistributionPointUri: " + tempUsedCrlUri);
				} catch (IOException e) {
					e.printStackTrace();
					// A failed save does not fail the status check; only pathCrl stays null.
					result.pathCrl = null;
				}
            }
            else {
                // check base-crl
                result.nextUpdate = basecrl.getNextUpdate();
                try {
					saveCRL(basecrl, pathPrefix + "lastcrl.crl");
					result.pathCrl = pathPrefix + "lastcrl.crl";
					result.usedDistributionPointUri = tempUsedCrlUri;
				} catch (IOException e) {
					e.printStackTrace();
					result.pathCrl = null;
				}
            }
            RevokedCertificate revcert;
	        // Skipped when the delta already listed the certificate.
	        if (result.revReason == certstates.unrevoked) {
	        	if ((revcert = basecrl.containsCertificate(cert)) != null) {
	        		result.revReason = getCertStateforReasonCode((ReasonCode)revcert.getExtension(ReasonCode.oid));
	        		result.revDate = revcert.getRevocationDate();
	        	}
	        }
	        
	        if(result.revReason == certstates.removeFromCRL)
	        	result.revReason = certstates.unrevoked;
	        
	        return result;


		}catch (X509ExtensionInitException e){
			e.printStackTrace();
			throw new NETException("The CRL could not be parsed correctly." + " ["+e.toString()+"]");
		}

	}

	/**
	 * Loads the CRL from one of the given distribution points. In case the distribution points (URIs)
	 * is not valid, or the CRL is not able to be loaded, an exception is thrown.
	 * @param distpoints
	 * 			Contains all distribution points given in the certificate.
	 * @return Returns the CRL, contained at the first URI, where a connection is possible.
	 * @throws NETException
	 * 			Is thrown in case no connection is possible at all or the parsing of the file is incorrect.
	 */
	public static X509CRL getCRLfromDistributionPoints(Enumeration<DistributionPoint> distpoints) throws NETException{
		Exception ex = null;
		if (distpoints == null || !(distpoints.hasMoreElements()))
			throw new NETException("Within CRL distribution points no distribution points are given. No CRL could be loaded.");
        X509CRL crl = null;
        // Stops at the first point that yields a CRL and falls through to the next point on a load
        // failure. The enumeration is consumed.
        with_next_point: while (distpoints.hasMoreElements() && crl==null) {
            DistributionPoint point = distpoints.nextElement();

            // A point limited to reason subsets aborts the whole search, even if later points
            // would be complete.
            if (point.getReasonFlags() != -1)
    			throw new NETException("The revocation service given in the certificate does not contain a complete CRL. Hence it can not be used.");

            try {
            	crl = point.loadCrl();
                if (point.containsUriDpName()) {
                    String [] dpURIs = point.getDistributionPointNameURIs();
                    // This continue only re-tests the loop condition, which then ends because crl
                    // is already set.
                    if (dpURIs.length==1) {
                    	if (Launcher.debug) System.out.println("Only one dpname uri given: " + dpURIs[0]);
                    	tempUsedCrlUri = dpURIs[0];
                    	continue with_next_point;
                    }
                    if (Launcher.debug) System.out.println("Hint:  " + dpURIs.length + " dpname uris given.");
                    tempUsedCrlUri = null;
                    // The first URI containing "http" wins, which also matches https. For example,
                    // an LDAP URI followed by an HTTP URI yields the HTTP one.
                    for (String uri :dpURIs){
                    	//use the first "http" uri given
                    	if (uri.contains("http")){
                    		tempUsedCrlUri = uri;
                    		break;
                    	}
                    }
                    //else use the first uri
                    if (tempUsedCrlUri == null) tempUsedCrlUri = dpURIs[0];
                }
                else tempUsedCrlUri = null;

            }catch (CRLException e) {
            	e.printStackTrace();
            	ex = e;
			}
            catch (MalformedURLException e) {
            	e.printStackTrace();
            	ex = e;
            } catch (IOException e) {
            	e.printStackTrace();
            	ex = e;
            }
        }
        // Only the last failure is reported.
        if (crl==null)
			throw new NETException("No CRL could be loaded."+( ex!=null ? (" ["+ex.toString()+"]") : ""));

        return crl;
	}

	/**
	 * Maps the reason codes, occurring in the CRL entry, to the enum values.
	 * @param rc the given ReasonCode extension
	 * @return the matching enum value
	 */
	protected certstates getCertStateforReasonCode(ReasonCode rc) {
        if (rc == null) {
            return certstates.unspecified;
        }
        // Missing or unmapped values, such as 7 or anything above 10, map to unspecified.
        switch (rc.getReasonCode()) {
        case 0:
            return certstates.unspecified;
        case 1:
            return certstates.keyCompromise;
        case 2:
            return certstates.cACompromise;
        case 3:
            return certstates.affiliationChanged;
        case 4:
            return certstates.superseded;
        case 5:
            return certstates.cessationOfOperaton;
        case 6:
            return certstates.certificateHold;
        case 8:
            return certstates.removeFromCRL;
        case 9:
            return certstates.privilegeWithdrawn;
        case 10:
            return certstates.aACompromise;
        }
        return certstates.unspecified;
    }


	/**
	 * Consumes the given enumeration.
	 */
	private boolean containsDP_inner(Enumeration<DistributionPoint> en, IssuingDistributionPoint p) {
		while (en.hasMoreElements()) {
			DistributionPoint dp = en.nextElement();
			if (dp.getDistributionPointName().equals(p.getDistributionPointName()))
				return true;
		}
		return false;
	}


	/**
	 * Shows a hint on the UI thread; the CRL is processed on a worker thread.
	 */
	private static void showHint(final String key) {
		// asyncExec returns at once, so CRL processing does not wait for the dialog.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), Utils.getMessage(key));
			}
		});
	}

	private void handleExtensions (X509CRL crl, Enumeration<DistributionPoint> distpoints) throws ZSUnsupportedCrititcalExtensionException, NETException {
        Enumeration<V3Extension> extensions = (Enumeration<V3Extension>) crl.listExtensions();
        while (extensions != null && extensions.hasMoreElements()) {
            V3Extension extension = extensions.nextElement();

            // Unknown non-critical extensions are ignored.
            if (extension.isCritical() && !supportedCriticalExtensions_inCRL.contains(extension.getObjectID())) {
    			throw new ZSUnsupportedCrititcalExtensionException("The critical extension \n"+extension.getObjectID()+"\n"+ extension+"\n of the CRL is not supported.", extension);
            }

            if (extension.getObjectID().equals(IssuingDistributionPoint.oid)) {
                IssuingDistributionPoint idp = (IssuingDistributionPoint) extension;
                // An IssuingDistributionPoint without a name is accepted without matching. A named
                // one must equal some distribution point name of the certificate.
                if (idp.getDistributionPointName() != null && !containsDP_inner(distpoints, idp)) {
        			throw new NETException("The certificate status is not determinable. The IsssuingDistributionPoints given in the CRL do not correspond to the certificate.");
                }

                // The "only contains" flags merely show hints and never stop the check.
                if (idp.getOnlyContainsCaCerts()) showHint("Messages.Hints.CRLProcessor.CACert");
                if (idp.getOnlyContainsUserCerts()) showHint("Messages.Hints.CRLProcessor.UserCert");
                if (idp.getOnlyContainsAttributeCerts()) showHint("Messages.Hints.CRLProcessor.AttrCert");
                if (idp.getReasonFlags() != -1) {
        			throw new NETException("The certificate status could not be determined. Based on the reason codes given in the CRL, it could not be determined if the CRL is complete.");
                }
                if (idp.getDistributionPointName() != null) System.out.println("idp.getDistributionPointName()" + idp.getDistributionPointName());

            }

        }
	}


	/**
	 * Checks the signature of the CRL with the configured issuer certificates of the certificate;
	 * as for the certificate's own signature, there is nothing to check it with when no service
	 * holds the issuer.
	 */
	private void verifySignature(X509CRL crl, X509Certificate cert) throws NETException {
		SignatureService issuerService = ZSValidator.getPreconfiguredServicefor(cert);
		if (issuerService == null)
			return;
		// getPreconfiguredServicefor only returns services with at least one issuer certificate.
		// Any one of them verifying suffices; if all fail, the CRL is rejected.
		for (X509Certificate issuerCert : issuerService.getIssuerCertificates().values()) {
			try {
				crl.verify(issuerCert.getPublicKey());
				return;
			} catch (GeneralSecurityException e) {
				// try the next issuer certificate
			}
		}
		throw new NETException("Attention: The signature of the CRL is invalid.");
	}

	private boolean matchIssuer(X509CRL basecrl, X509CRL deltacrl) throws NETException{
		try {
			if ( basecrl.getIssuerDN() != null && !basecrl.getIssuerDN().equals(deltacrl.getIssuerDN())) {
				return false;
			}

			if ( deltacrl.getIssuerDN() != null && basecrl.getIssuerDN() == null) {
				return false;
			}

			IssuingDistributionPoint idp_base = (IssuingDistributionPoint)basecrl.getExtension(IssuingDistributionPoint.oid);
		    IssuingDistributionPoint idp_delta = (IssuingDistributionPoint)deltacrl.getExtension(IssuingDistributionPoint.oid);

		    if (idp_base != null && !( idp_base.equals(idp_delta) ) ){
		    	return false;
		    }

		    if (idp_delta != null && idp_base == null) {
		    	return false;
		    }
		    return true;

		} catch (X509ExtensionInitException e) {
			e.printStackTrace();
			throw new NETException("The CRL could not be parsed correctly." + " ["+e.toString()+"]");
		}

	}

	private void checkDeltaIndicator(X509CRL crl) throws NETException, X509ExtensionInitException{
		DeltaCRLIndicator indicator = (DeltaCRLIndicator)crl.getExtension(DeltaCRLIndicator.oid);
			if (indicator != null) {
				throw new NETException("The DELTA-CRL is specified on the wrong location (CRLDistributionPoint) in the certificate."+
						" The revocation list could not be processed correctly.");
			}
			return;
	}




	/**
	 * Returns the matching ReasonCode to the certstate.
	 * @param certstat an enum value of the certstates
	 * @return the ReasonCode representation of the given enum value
	 */
	 public static ReasonCode getReasonCodeforCertStat(certstates certstat) {
	        // This is the inverse of getCertStateforReasonCode. unrevoked has no code and falls
	        // through to the error output and code 0.
	        if (certstat == certstates.aACompromise) return new ReasonCode(10);
	        if (certstat == certstates.affiliationChanged) return new ReasonCode(3);
	        if (certstat == certstates.cACompromise) return new ReasonCode(2);
	        if (certstat == certstates.certificateHold) return new ReasonCode(6);
	        if (certstat == certstates.cessationOfOperaton) return new ReasonCode(5);
	        if (certstat == certstates.privilegeWithdrawn) return new ReasonCode(9);
	        if (certstat == certstates.removeFromCRL) return new ReasonCode(8);
	        if (certstat == certstates.superseded) return new ReasonCode(4);
	        if (certstat == certstates.unspecified) return new ReasonCode(0);
	        if (certstat == certstates.keyCompromise) return new ReasonCode(1);
	        System.err.println("Internal error: CRLProcessor.getReasonCodeforCertStat (certstates certstat)");
	        return new ReasonCode(0);
	    }

	 private void saveCRL(X509CRL crl, String path) throws IOException {
			// The stream is closed even if writing fails, and an existing file is overwritten.
			try (FileOutputStream fos = new FileOutputStream(path)) {
				crl.writeTo(fos);
			}
		}

}
