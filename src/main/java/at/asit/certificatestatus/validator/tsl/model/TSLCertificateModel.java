/*
 * Leaf of the trust list tree that stores one certificate as Base64 text with a display name, and
 * decodes it again whenever the certificate or its validity is needed. Nodes built from a
 * CertificateToken have no children and are checked against the current time. generateChain builds
 * a separate one-path tree from the root down to a copy of this node, and that copy carries a
 * validity override and one child certificate.
 */
package at.asit.certificatestatus.validator.tsl.model;

import eu.europa.esig.dss.x509.CertificateToken;

import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Certificate Model element 
 */
public class TSLCertificateModel implements TSLNode 
{
	private final String name;
	private final String base64Cert;
	private transient TSLNode parent;
	private final TSLNode[] children;
	/**
	 * The date that validity checks use. When it is null, the check uses the current time.
	 */
	private Date date;
	private final Validity validityOverride;
		
	public TSLCertificateModel(TSLServiceModel tslServiceModel, CertificateToken token) 
	{
		validityOverride = Validity.VALID;
		name = token.getReadableCertificate();
		this.parent = tslServiceModel;
		children = new TSLNode[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64OutputStream b64Out = new Base64OutputStream(out);
		// If encoding fails, the stack trace is printed and base64Cert stays null, so
		// getCertificate throws later and isValid reports INVALID.
		String ctmp = null;
		try {
			b64Out.write(token.getCertificate().getEncoded());
			b64Out.close();
			ctmp = out.toString("UTF-8"); 		
		} catch (Exception e) {
			e.printStackTrace();
		}
		base64Cert = ctmp;
	}
	
	/**
	 * Used only by generateChain. It copies this node's name and encoding, keeps the override, and
	 * adds the given certificate, checked at the given date, as its only child. Its own date stays
	 * null.
	 */
	private TSLCertificateModel(TSLServiceModel tslServiceModel, String name, String b64cert, X509Certificate cert, Date date, Validity validityOverride) {
		this.validityOverride = validityOverride;
		this.parent = tslServiceModel;
		this.name = name;
		this.base64Cert = b64cert;
		children = new TSLNode[1];
		children[0] = new TSLCertificateModel(this, cert, date);
	}
	
	private TSLCertificateModel(TSLCertificateModel parentCert, X509Certificate cert, Date date) {
		validityOverride = Validity.VALID;
		parent = parentCert;
		this.date = date;
		name = cert.getSubjectDN().getName();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64OutputStream b64Out = new Base64OutputStream(out);
		String ctmp = null;
		children = new TSLNode[0];
		try {
			b64Out.write(cert.getEncoded());
			b64Out.close();
			ctmp = out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		base64Cert = ctmp;
	}

	public iaik.x509.X509Certificate getCertificate() throws CertificateException, IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(base64Cert.getBytes("UTF-8"));
		Base64InputStream input = new Base64InputStream(in);
		return new iaik.x509.X509Certificate(input);	
	}
	
	@Override
	public TSLNode[] getChildren() {
		return children;
	}

	@Override
	public Validity isValid() {
		// The certificate is decoded and checked on every call. The override counts only after the
		// time check passes: with UNKNOWN, a current certificate gives UNKNOWN but an expired one
		// gives INVALID.
		try {
			if(date == null) {
				getCertificate().checkValidity();
			}
			else {
				getCertificate().checkValidity(date);
			}
			if(validityOverride != Validity.VALID) {
				return validityOverride;
			}
			return Validity.VALID;
		}
		catch(Exception e) {
			return Validity.INVALID;
		}
	}
	
	@Override
	public String toString() {
		return name;
	}

	@Override
	public TSLNode getParent() {
		return parent;
	}

	void setParent(TSLServiceModel model) {
		this.parent = model;
	}
	
	public TSLModel generateChain(X509Certificate cert, Date date, Validity validityOverride) {
		// The parent links up to the root (service, provider, country, root) must be set, as they
		// are after construction or populate. The new provider stores no validity and derives it
		// from its one service, which gets the current service validity frozen as an override.
		TSLModel root = new TSLModel(parent.getParent().getParent().getParent().isValid());
		TSLCountryModel country = new TSLCountryModel(root, parent.getParent().getParent().toString(), parent.getParent().getParent().isValid());
		root.getChildren()[0] = country;
		TSLServiceProviderModel provider = new TSLServiceProviderModel(country, parent.getParent().toString());
		country.getChildren()[0] = provider;
		TSLServiceModel service = new TSLServiceModel(provider, parent.toString(), parent.isValid());
		provider.getChildren()[0] = service;
		service.getChildren()[0] = new TSLCertificateModel(service, name, base64Cert, cert, date, validityOverride);
		return root;
	}

}
