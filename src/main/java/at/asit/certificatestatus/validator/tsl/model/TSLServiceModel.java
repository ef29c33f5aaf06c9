/*
 * Service node holding the certificate models of one trust service. Its validity is either an
 * override fixed at construction, as in generateChain copies, or derived from its certificates. It
 * also supports looking up children by certificate and re-linking parents during populate.
 */
package at.asit.certificatestatus.validator.tsl.model;

import eu.europa.esig.dss.tsl.TSLService;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

/**
 * Service model element
 */
public class TSLServiceModel implements TSLNode
{
	private final String name;
	private final TSLCertificateModel[] children;
	private transient TSLServiceProviderModel parent;
	private final Validity validityOverride;
	
	public TSLServiceModel(TSLServiceProviderModel parent, TSLService service) 
	{
		name = service.getName();
		// A null override means isValid derives the result from the certificates.
		validityOverride = null;
		this.parent = parent;
		
		List<CertificateToken> certificates = service.getCertificates();
		children = new TSLCertificateModel[certificates.size()];
		
		for(int i=0; i<certificates.size(); i++) {
			children[i] = new TSLCertificateModel(this, certificates.get(i));
		}
	}

	public TSLServiceModel(TSLServiceProviderModel provider,
			String name, Validity validity) {
		this.validityOverride = validity;
		this.parent = provider;
		this.name = name;
		// The one slot stays null until generateChain fills it.
		children = new TSLCertificateModel[1];
	}

	@Override
	public TSLNode[] getChildren() {
		return children;
	}

	@Override
	public Validity isValid() 
	{
		// Any certificate that is not INVALID, including UNKNOWN, makes the service VALID. With no
		// certificates, the result is INVALID.
		if(validityOverride != null) {
			return validityOverride;
		}
		for(TSLCertificateModel c : children) 
		{
			if(c.isValid() != Validity.INVALID) 
			{
				return Validity.VALID;
			}
		}
		return Validity.INVALID;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public TSLNode getParent() {
		return parent;
	}
	
	void populate(TSLServiceProviderModel model) {
		this.parent = model;
		for(TSLCertificateModel m : children) {
			// Certificate nodes have no populate method of their own because they have no children
			// to descend into.
			m.setParent(this);
		}
	}

	/**
	 * Decodes each child and compares it with equals. Children that fail to decode are skipped
	 * without notice. The result follows the order of the children and is empty when nothing
	 * matches.
	 */
	public List<TSLCertificateModel> filter(X509Certificate cert) {
		List<TSLCertificateModel> filtered = new LinkedList<TSLCertificateModel>();
		for(TSLCertificateModel model : children) {
			try {
				if(model.getCertificate().equals(cert)) {
					filtered.add(model);
				}
			} catch (CertificateException | IOException e) {
			}
		}
		return filtered;
	}

}
