package at.asit.certificatestatus.validator;

import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.util.Utils;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.ReasonCode;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Provides getter methods for GUI internationalization strings, methods for
 * asynchronous calculation of certificate status information and an
 * convenience method for converting revocation reason codes into textual
 * descriptions.
 */
public abstract class ValidateService {
	/**
	 * The pool is cached and unbounded, so each submission without an idle thread starts a new
	 * one. It is shared by all subclasses for the whole process.
	 */
	private final static ExecutorService executor = Executors
			.newCachedThreadPool();

	/**
	 * @return an internationalization String describing target
	 * service unreachable
	 */
	public static String getServiceUnreachableString() {
		return Utils
				.getMessage("Messages.Certificates.ServiceUnreachableString");
	}

	/**
	 * @return an internationalization String describing certificate as valid
	 */
	public static String getCertGOODString() {
		return Utils.getMessage("Messages.Certificates.CertGOODString");
	}

	/**
	 * @return an internationalization String describing certificate as revoked
	 */
	public static String getCertREVOKEDString() {
		return Utils.getMessage("Messages.Certificates.CertREVOKEDString");
	}

	/**
	 * @return an internationalization String describing certificate as not yet valid
	 */
	public static String getNotYetValidString() {
		return Utils.getMessage("Messages.Certificates.NotYetValidString");
	}

	/**
	 * @return an internationalization String describing certificate as expired
	 */
	public static String getExpiredString() {
		return Utils.getMessage("Messages.Certificates.ExpiredString");
	}

	/**
	 * @return an internationalization String describing certificate as valid
	 */
	public static String getCertValidString() {
		return Utils.getMessage("Messages.Certificates.CertValidString");
	}

	/**
	 * @return an internationalization String describing certificate validation status as unknown
	 */
	public static String getValidityUnknownString() {
		return Utils.getMessage("Messages.Certificates.ValidityUnknownString");
	}

	/**
	 * @return an internationalization String describing revocation reason code
	 */
	public static String getCertREVOKEDReasonString() {
		return Utils
				.getMessage("Messages.Certificates.CertREVOKEDReasonString");
	}

	/**
	 * @return an internationalization String describing certificate status as unknown
	 */
	public static String getCertUNKNOWNString() {
		return Utils.getMessage("Messages.Certificates.CertUNKNOWNString");
	}

	/**
	 * @return an internationalization String describing certificate validity period as invalid
	 */
	public static String getCertTIMEinvalid() {
		return Utils.getMessage("Messages.Certificates.CertTIMEinvalid");
	}

	/**
	 * @return an internationalization String describing revocation as "AA Compromise"
	 */
	public static String getaACompromiseString() {
		return Utils.getMessage("Messages.Certificates.aACompromiseString");
	}

	/**
	 * @return an internationalization String describing revocation as "Affiliated Changed"
	 */
	public static String getaffiliationChangedString() {
		return Utils
				.getMessage("Messages.Certificates.affiliationChangedString");
	}

	/**
	 * @return an internationalization String describing revocation as "Certificate Authority Compromise"
	 */
	public static String getCACompromise() {
		return Utils.getMessage("Messages.Certificates.CACompromise");
	}

	/**
	 * @return an internationalization String describing revocation as "Certificate On Hold"
	 */
	public static String getcertificateOnHoldString() {
		return Utils.getMessage("Messages.Certificates.certificateOnHoldString");
	}

	/**
	 * @return an internationalization String describing revocation as "Certificate Cessation Of Operation"
	 */
	public static String getcessationString() {
		return Utils.getMessage("Messages.Certificates.cessationString");
	}

	/**
	 * @return an internationalization String describing revocation as "Certificate Key Compromise"
	 */
	public static String getkeyCompromiseString() {
		return Utils.getMessage("Messages.Certificates.keyCompromiseString");
	}

	/**
	 * @return an internationalization String describing revocation as "Privilege Withdrawn"
	 */
	public static String getprivilegeWithdrawn() {
		return Utils.getMessage("Messages.Certificates.privilegeWithdrawn");
	}

	/**
	 * @return an internationalization String describing revocation as "Removed From CRL"
	 */
	public static String getremovedFromCRLString() {
		return Utils.getMessage("Messages.Certificates.removedFromCRLString");
	}

	/**
	 * @return an internationalization String describing revocation as "superseded"
	 */
	public static String getsupersededString() {
		return Utils.getMessage("Messages.Certificates.supersededString");
	}

	/**
	 * @return an internationalization String specifying unspecified reason for revocation
	 */
	public static String getunspecifiedString() {
		return Utils.getMessage("Messages.Certificates.unspecifiedString");
	}

	/**
	 * @param reasonCode the revocation reason code
	 * @return a user friendly String representation of a cryptographic
	 * machine-readable revocation reason code
	 */
	protected String getStringforReasonCode(ReasonCode reasonCode) {
		// A null reason gives an empty string, and so do code 7 and any code above 10, since they
		// have no case here. 7 is not a valid CRL reason code, so it is skipped.
		if (reasonCode == null)
			return "";
		// The numbers are the standard X.509 CRLReason values. The localized text is followed by
		// the code's name and number, for example "... [reasoncode: keyCompromise (1)]".
		switch (reasonCode.getReasonCode()) {
		case 0:
			return getunspecifiedString() + " [reasoncode:  unspecified (0)]";
		case 1:
			return getkeyCompromiseString()
					+ " [reasoncode: keyCompromise (1)]";
		case 2:
			return getCACompromise() + " [reasoncode: CACompromise (2)]";
		case 3:
			return getaffiliationChangedString()
					+ " [reasoncode: affiliationChanged (3)]";
		case 4:
			return getsupersededString() + " [reasoncode:  superseded (4)]";
		case 5:
			return getcessationString()
					+ " [reasoncode: cessationOfOperation (5)]";
		case 6:
			return getcertificateOnHoldString()
					+ " [reasoncode: certificateHold (6)]";
		case 8:
			return getremovedFromCRLString()
					+ " [reasoncode:  removeFromCRL (8)]";
		case 9:
			return getprivilegeWithdrawn()
					+ " [reasoncode:  privilegeWithdrawn (9)]";
		case 10:
			return getaACompromiseString() + " [reasoncode: aACompromise (10)]";
		default:
			return "";
		}
	}

	/**
	 * Returns a {@link Future} wrapping a call that is being executed
	 * asynchronously
	 */
	protected final static <T> NamedFuture<T> submit(String name,
			Callable<T> callable) {
		// Tasks share the pool, so a task that blocks on the network holds its thread until it
		// returns.
		Future<T> future = executor.submit(callable);
		return new NamedFuture<T>(future, name);
	}

	/**
	 * Submit the validation process.
	 * 
	 * @param cert
	 *            the certificate to test
	 * @param now
	 *            the date to test against
	 * @return a Future that contains the ValidateResult once available
	 */
	public abstract NamedFuture<ValidateResult> submitValidate(
			X509Certificate cert, Date now);

	/**
	 * Shutdown the validation thread pool
	 */
	public static void shutdown() {
		// This stops new submissions to the pool shared by every service. Tasks already submitted
		// keep running, but any submit after this throws RejectedExecutionException, so call it
		// only when the application ends.
		executor.shutdown();
	}
}
