package at.asit.certificatestatus.error;

import iaik.x509.V3Extension;

/**
 * Exception that is thrown, if a unsupported critical extension OID is found in
 * a certificate.
 * 
 */
public class ZSUnsupportedCrititcalExtensionException extends Exception {
	/**
	 * serial version uid.
	 */
	private static final long serialVersionUID = -7749712859123572413L;
	/**
	 * The extension that made the certificate unprocessable; it can be replaced later through
	 * setExtension.
	 */
	V3Extension unsupExt;

	/**
	 * Constructor for a unsupported critcal extension Exception.
	 * 
	 * @param string: Error String of the Exception.
	 * @param v3ext: V3extension OID which was not supported.
	 */
	public ZSUnsupportedCrititcalExtensionException(String string, V3Extension v3ext) {
		super(string);
		// The setter is used so that the stored extension is set in a single place.
		this.setExtension(v3ext);
	}

	/**
	 * Sets the unknown V3extension.
	 * @param v3ext the Extension OID.
	 */
	public void setExtension(V3Extension v3ext) {
		this.unsupExt = v3ext;
	}
	
	/**
	 * Returns the unknown V3extension.
	 * @return the Extension OID.
	 */
	public V3Extension getUnSupExtension() {
		return this.unsupExt;
	}

}
