/*
 * Wraps the chain built for one certificate, date and override beneath a synthetic root that
 * reports VALID and has no parent.
 */
package at.asit.certificatestatus.validator.tsl;

import at.asit.certificatestatus.validator.AdditionalCertStatusInfo;
import at.asit.certificatestatus.validator.tsl.model.TSLCertificateModel;
import at.asit.certificatestatus.validator.tsl.model.TSLModel;
import at.asit.certificatestatus.validator.tsl.model.TSLNode;

import java.security.cert.X509Certificate;
import java.util.Date;

public class AdditionalCertStatusInfoTSL extends AdditionalCertStatusInfo {

	private final TSLModel chain;

	public AdditionalCertStatusInfoTSL(TSLCertificateModel model, X509Certificate cert, Date date, TSLNode.Validity validityOverride) {
		super(null);
		chain = model.generateChain(cert, date, validityOverride);
	}

	/**
	 * Builds a fresh root on each call, while the chain itself is built once in the constructor.
	 */
	public TSLNode getChain() {
		return new TSLNode() {
			
			@Override
			public Validity isValid() {
				return Validity.VALID;
			}
			
			@Override
			public TSLNode getParent() {
				return null;
			}
			
			@Override
			public TSLNode[] getChildren() {
				return new TSLNode[] { chain };
			}
		};
	}

}
