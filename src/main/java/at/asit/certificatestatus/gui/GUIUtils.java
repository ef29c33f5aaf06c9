/*
 * Builds the certificate-details and status parts of an SWT interface for X.509 certificates
 * parsed with the IAIK library. extractCertificateDetails turns a certificate into ordered
 * label/value rows, updateDetailsTable writes those rows into a two-column table, and
 * displayCertificateDetails combines both with checkTimeValidity to open a details window whose
 * save button calls saveCertificate. Status codes from ValidateResult and the three local
 * time-validity codes share one int space, which getCertificateStatusMessage maps to message text
 * and getAssociatedColor maps to a color. validateCertificate runs the critical-extension check on
 * the UI thread, then starts validation through ZSValidator and returns its named futures.
 */
package at.asit.certificatestatus.gui;

import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.ErrorStatus;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.error.ZSUnsupportedCrititcalExtensionException;
import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.SignatureService;
import at.asit.certificatestatus.validator.ValidateResult;
import at.asit.certificatestatus.validator.ZSValidator;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.extensions.AcceptableCertPolicies;
import iaik.x509.attr.extensions.AuditIdentity;
import iaik.x509.attr.extensions.BasicAttConstraints;
import iaik.x509.attr.extensions.NoRevAvail;
import iaik.x509.attr.extensions.ProxyInfo;
import iaik.x509.attr.extensions.TargetInformation;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.CertificateIssuer;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.HoldInstructionCode;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.InvalidityDate;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.PrivateKeyUsagePeriod;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeBaseUrl;
import iaik.x509.extensions.netscape.NetscapeCaPolicyUrl;
import iaik.x509.extensions.netscape.NetscapeCaRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeCertRenewalUrl;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.netscape.NetscapeComment;
import iaik.x509.extensions.netscape.NetscapeRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeSSLServerName;
import iaik.x509.extensions.ocsp.NoCheck;
import iaik.x509.extensions.priv.PublicAuthorityIdentifier;
import iaik.x509.extensions.priv.PublicServiceProvider;
import iaik.x509.extensions.qualified.BiometricInfo;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;
import iaik.x509.extensions.smime.SMIMECapabilities;
import iaik.x509.ocsp.extensions.AcceptableResponses;
import iaik.x509.ocsp.extensions.ArchiveCutoff;
import iaik.x509.ocsp.extensions.CrlID;
import iaik.x509.ocsp.extensions.Nonce;
import iaik.x509.ocsp.extensions.ServiceLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Has only static members, so the colors and status codes below are shared by every caller in the
 * program.
 */
public class GUIUtils {

	/**
	 * Colors returned by getAssociatedColor: GREEN for results treated as good, RED for failed or
	 * unknown ones, and WHITE for codes that method does not recognize.
	 */
	public static Color GREEN = new Color(null, 0, 128, 0);
	public static Color RED = new Color(null, 255, 0, 0);
	public static Color WHITE = new Color(null, 255, 255, 255);

	/**
	 * Time-validity codes returned by checkTimeValidity. They appear in the same switch statements
	 * as the ValidateResult constants, so their values must differ from INVALID_AT_TESTINGDATE,
	 * OK, OK_BUT_INVALID_NOW and NO_RESULT. Otherwise those switches would have duplicate case
	 * labels and would not compile.
	 */
	public final static int VALID = 10; 
	public final static int EXPIRED = 11;
	public final static int NOT_YET_VALID = 12;

	/**
	 * Extracts certificate details (for display in the status window)
	 * 
	 * @param x509Certificate
	 *            Certificate
	 * @param shell
	 *            Parent shell (for error messages)
	 * @return List of certificate details (String[])
	 */
	public static List<String[]> extractCertificateDetails(X509Certificate x509Certificate, Shell shell) {
		// Rows keep their insertion order. Each row is a two-element array of label and value,
		// which is the shape updateDetailsTable reads through s[0] and s[1].
		ArrayList<String[]> listDetails = new ArrayList<String[]>();
		String[] detail;
		// add separate info for each field as separate row:
		int version = x509Certificate.getVersion();
		// Appending an empty string turns the int version into its decimal text, so version 3
		// becomes the value "3".
		detail = new String[] { Utils.getMessage("GUI.Window.Label.Version"), version + "" };
		listDetails.add(detail);

		BigInteger serial = x509Certificate.getSerialNumber();
		detail = new String[] { Utils.getMessage("GUI.Window.Label.Serialnumber"), serial.toString() };
		listDetails.add(detail);

		String signatureAlgorithmName = x509Certificate.getSigAlgName();
		detail = new String[] { Utils.getMessage("GUI.Window.Label.SigningAlgorithm"), signatureAlgorithmName };
		listDetails.add(detail);

		// The issuer and subject rows both use the Principal's toString, so the distinguished-name
		// format comes from the IAIK name class and not from this code.
		Principal issuer = x509Certificate.getIssuerDN();
		detail = new String[] { Utils.getMessage("GUI.Window.Label.Issuer"), issuer.toString() };
		listDetails.add(detail);

		Date validfrom = x509Certificate.getNotBefore();
		detail = new String[] { Utils.getMessage("GUI.Window.Label.ValidFrom"), validfrom.toString() };
		listDetails.add(detail);

		Date validto = x509Certificate.getNotAfter();
		detail = new String[] { Utils.getMessage("GUI.Window.Label.ValidTill"), validto.toString() };
		listDetails.add(detail);

		Principal subject = x509Certificate.getSubjectDN();
		detail = new String[] { Utils.getMessage("GUI.Window.Label.Subject"), subject.toString() };
		listDetails.add(detail);

		// The key row uses the key object's own toString, so its layout and length depend on the
		// provider's key class.
		PublicKey pb = x509Certificate.getPublicKey();
		detail = new String[] { Utils.getMessage("GUI.Window.Label.PublicKey"), pb.toString() };
		listDetails.add(detail);

		SignatureService serv;
		// A NETException from the service lookup does not abort the method. It produces a row
		// saying the quality cannot be determined, and every later row is still built.
		try {
			serv = ZSValidator.getPreconfiguredServicefor(x509Certificate);
			// When a preconfigured service is found, its additional info is appended straight
			// after the quality string with no separator. A null service adds nothing to the
			// value.
			detail = new String[] { Utils.getMessage("GUI.Window.Label.CertificateQuality"), Utils.getQualityString(x509Certificate) + (serv != null ? serv.getAdditionalInfo() : "") };
			listDetails.add(detail);
		} catch (NETException e) {
			detail = new String[] { Utils.getMessage("GUI.Window.Label.CertificateQuality"), Utils.getMessage("GUI.Window.Label.CertificateQualityNotDeterminable")};
			listDetails.add(detail);		
		}
		String eGovOID = Utils.getOIDString(x509Certificate);
		detail = new String[] { Utils.getMessage("GUI.Window.Label.EGovOID"), eGovOID };
		listDetails.add(detail);

		
		KeyUsage keyuse;
		// Each extension block has its own try. An X509ExtensionInitException shows a hint dialog
		// with the parser's message and drops only the rows of that block, so the blocks after it
		// still run.
		try {
			keyuse = (KeyUsage) x509Certificate.getExtension(KeyUsage.oid);
			// Default value for certificates that carry no KeyUsage extension. When
			// ExtendedKeyUsage is present, it is still appended to this text below.
			String keyUsageString = Utils.getMessage("Messages.Certificates.KeyUsageNotSpecified");
			if (keyuse != null) {
				// Bits are read by position 0 through 8 in the order of the named flags. Each set
				// bit adds its name and a trailing space, so bits 0 and 5 set give the prefix
				// followed by "digitalSignature keyCertSign ".
				boolean bools[] = keyuse.getBooleanArray();
				keyUsageString = Utils.getMessage("Messages.Certificates.KeyUsageAccordingRFC3280") + " "
						+ (bools[0] ? "digitalSignature " : "") + (bools[1] ? "nonRepudiation " : "")
						+ (bools[2] ? "keyEncipherment " : "") + (bools[3] ? "dataEncipherment " : "")
						+ (bools[4] ? "keyAgreement " : "") + (bools[5] ? "keyCertSign " : "")
						+ (bools[6] ? "cRLSign " : "") + (bools[7] ? "encipherOnly " : "")
						+ (bools[8] ? "decipherOnly " : "");
			}

			// ExtendedKeyUsage is added to the same row on a new line. It also gets its own row in
			// the generic extension list further down.
			ExtendedKeyUsage extkeyuse = (ExtendedKeyUsage) x509Certificate.getExtension(ExtendedKeyUsage.oid);
			if (extkeyuse != null) {
				keyUsageString += "\n" + Utils.getMessage("Messages.Certificates.ExtKeyUsage") + " "
						+ extkeyuse.toString();
			}

			detail = new String[] { Utils.getMessage("GUI.Window.Label.KeyUsage"), keyUsageString };
			listDetails.add(detail);
		} catch (X509ExtensionInitException e1) {
			// The shell passed in only serves as the parent of this hint dialog. A parse failure
			// in either KeyUsage or ExtendedKeyUsage means no key-usage row is added at all.
			MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"),
					Utils.getMessage("Messages.Error.Certificates.ExtensionNotParseable", new String[] { e1.getMessage() }));
		}

		try {
			QCStatements qcstats = (QCStatements) x509Certificate.getExtension(QCStatements.oid);
			if (qcstats != null) {
				// Looks up one QC statement by a fixed OID. Its statement info is then cast to
				// QcEuLimitValue, so the OID and the cast belong together.
				QCStatement qcstatement_translimit = qcstats.getQCStatements(new ObjectID("0.4.0.1862.1.2"));
				if (qcstatement_translimit != null) {
					QcEuLimitValue qclimit = (QcEuLimitValue) qcstatement_translimit.getStatementInfo();

					String limit = "";
					// The amount is printed as getValue returns it, followed by one space before
					// the currency label.
					limit += Utils.getMessage("GUI.Window.Label.Amount") + ": " + qclimit.getValue() + " ";
					// Chooses the label from the currency text. When Utils.containsOnly accepts it
					// against the digit characters, as for "123", the ISO 4217 label is used;
					// other text such as "ABC" gets the plain currency label.
					if (Utils.containsOnly(qclimit.getCurrency().toString(), "1234567890")) {
						limit += Utils.getMessage("GUI.Window.Label.CurrencyISO4217") + ": ";
					} else {
						limit += Utils.getMessage("GUI.Window.Label.Currency") + ": ";
					}
					limit += qclimit.getCurrency();
					detail = new String[] { Utils.getMessage("GUI.Window.Label.LimitValue"), limit };
					listDetails.add(detail);
				} else {
					// A missing statement and a missing QCStatements extension (below) produce the
					// same "unspecified" row. So a limit row is added whenever this block does not
					// throw.
					detail = new String[] { Utils.getMessage("GUI.Window.Label.LimitValue"),
							Utils.getMessage("GUI.Window.Label.LimitValueUnspecified") };
					listDetails.add(detail);
				}
			} else {
				detail = new String[] { Utils.getMessage("GUI.Window.Label.LimitValue"),
						Utils.getMessage("GUI.Window.Label.LimitValueUnspecified") };
				listDetails.add(detail);
			}

		} catch (X509ExtensionInitException e1) {
			MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"),
					Utils.getMessage("Messages.Error.Certificates.ExtensionNotParseable", new String[] { e1.getMessage() }));
		}

		try {
			// From here on, each present extension becomes a row labelled with the fixed class
			// name rather than a localized message, with the IAIK toString text as its value.
			// Absent extensions add nothing, and rows follow the order of these lookups.
			AcceptableCertPolicies acceptableCertPolicies = (AcceptableCertPolicies) x509Certificate.getExtension(AcceptableCertPolicies.oid);
			if (acceptableCertPolicies != null) {
				detail = new String[] { "AcceptableCertPolicies", acceptableCertPolicies.toString() };
				listDetails.add(detail);
			}

			// All the generic lookups share one try. If one extension fails to parse, the rows
			// already added stay, but that extension and every lookup after it are skipped.
			AcceptableResponses acceptableResponses = (AcceptableResponses) x509Certificate.getExtension(AcceptableResponses.oid);
			if (acceptableResponses != null) {
				detail = new String[] { "AcceptableResponses", acceptableResponses.toString() };
				listDetails.add(detail);
			}

			ArchiveCutoff archiveCutoff = (ArchiveCutoff) x509Certificate.getExtension(ArchiveCutoff.oid);
			if (archiveCutoff != null) {
				detail = new String[] { "ArchiveCutoff", archiveCutoff.toString() };
				listDetails.add(detail);
			}

			AuditIdentity auditIdentity = (AuditIdentity) x509Certificate.getExtension(AuditIdentity.oid);
			if (auditIdentity != null) {
				detail = new String[] { "AuditIdentity", auditIdentity.toString() };
				listDetails.add(detail);
			}

			AuthorityKeyIdentifier authorityKeyIdentifier = (AuthorityKeyIdentifier) x509Certificate.getExtension(AuthorityKeyIdentifier.oid);
			if (authorityKeyIdentifier != null) {
				detail = new String[] { "AuthorityKeyIdentifier", authorityKeyIdentifier.toString() };
				listDetails.add(detail);
			}

			BasicAttConstraints basicAttConstraints = (BasicAttConstraints) x509Certificate.getExtension(BasicAttConstraints.oid);
			if (basicAttConstraints != null) {
				detail = new String[] { "BasicAttConstraints", basicAttConstraints.toString() };
				listDetails.add(detail);
			}

			BasicConstraints basicConstraints = (BasicConstraints) x509Certificate.getExtension(BasicConstraints.oid);
			if (basicConstraints != null) {
				detail = new String[] { "BasicConstraints", basicConstraints.toString() };
				listDetails.add(detail);
			}

			BiometricInfo biometricInfo = (BiometricInfo) x509Certificate.getExtension(BiometricInfo.oid);
			if (biometricInfo != null) {
				detail = new String[] { "BiometricInfo", biometricInfo.toString() };
				listDetails.add(detail);
			}

			CertificateIssuer certificateIssuer = (CertificateIssuer) x509Certificate.getExtension(CertificateIssuer.oid);
			if (certificateIssuer != null) {
				detail = new String[] { "CertificateIssuer", certificateIssuer.toString() };
				listDetails.add(detail);
			}

			// CertificatePolicies is only shown here as raw toString text. The eGov OID row above
			// comes separately from Utils.getOIDString.
			CertificatePolicies certificatePolicies = (CertificatePolicies) x509Certificate.getExtension(CertificatePolicies.oid);
			if (certificatePolicies != null) {
				detail = new String[] { "CertificatePolicies", certificatePolicies.toString() };
				listDetails.add(detail);
			}

			CrlID crlID = (CrlID) x509Certificate.getExtension(CrlID.oid);
			if (crlID != null) {
				detail = new String[] { "CrlID", crlID.toString() };
				listDetails.add(detail);
			}

			CRLNumber crlNumber = (CRLNumber) x509Certificate.getExtension(CRLNumber.oid);
			if (crlNumber != null) {
				detail = new String[] { "CRLNumber", crlNumber.toString() };
				listDetails.add(detail);
			}

			DeltaCRLIndicator deltaCRLIndicator = (DeltaCRLIndicator) x509Certificate.getExtension(DeltaCRLIndicator.oid);
			if (deltaCRLIndicator != null) {
				detail = new String[] { "DeltaCRLIndicator", deltaCRLIndicator.toString() };
				listDetails.add(detail);
			}

			// This row duplicates, in its own line, the extended key usage already appended to the
			// key-usage row.
			ExtendedKeyUsage extendedKeyUsage = (ExtendedKeyUsage) x509Certificate.getExtension(ExtendedKeyUsage.oid);
			if (extendedKeyUsage != null) {
				detail = new String[] { "ExtendedKeyUsage", extendedKeyUsage.toString() };
				listDetails.add(detail);
			}

			HoldInstructionCode holdInstructionCode = (HoldInstructionCode) x509Certificate.getExtension(HoldInstructionCode.oid);
			if (holdInstructionCode != null) {
				detail = new String[] { "HoldInstructionCode", holdInstructionCode.toString() };
				listDetails.add(detail);
			}

			InhibitAnyPolicy inhibitAnyPolicy = (InhibitAnyPolicy) x509Certificate.getExtension(InhibitAnyPolicy.oid);
			if (inhibitAnyPolicy != null) {
				detail = new String[] { "InhibitAnyPolicy", inhibitAnyPolicy.toString() };
				listDetails.add(detail);
			}

			InvalidityDate invalidityDate = (InvalidityDate) x509Certificate.getExtension(InvalidityDate.oid);
			if (invalidityDate != null) {
				detail = new String[] { "InvalidityDate", invalidityDate.toString() };
				listDetails.add(detail);
			}

			IssuerAltName issuerAltName = (IssuerAltName) x509Certificate.getExtension(IssuerAltName.oid);
			if (issuerAltName != null) {
				detail = new String[] { "IssuerAltName", issuerAltName.toString() };
				listDetails.add(detail);
			}

			IssuingDistributionPoint issuingDistributionPoint = (IssuingDistributionPoint) x509Certificate.getExtension(IssuingDistributionPoint.oid);
			if (issuingDistributionPoint != null) {
				detail = new String[] { "IssuingDistributionPoint", issuingDistributionPoint.toString() };
				listDetails.add(detail);
			}

			NameConstraints nameConstraints = (NameConstraints) x509Certificate.getExtension(NameConstraints.oid);
			if (nameConstraints != null) {
				detail = new String[] { "NameConstraints", nameConstraints.toString() };
				listDetails.add(detail);
			}

			NetscapeBaseUrl netscapeBaseUrl = (NetscapeBaseUrl) x509Certificate.getExtension(NetscapeBaseUrl.oid);
			if (netscapeBaseUrl != null) {
				detail = new String[] { "NetscapeBaseUrl", netscapeBaseUrl.toString() };
				listDetails.add(detail);
			}

			NetscapeCaPolicyUrl netscapeCaPolicyUrl = (NetscapeCaPolicyUrl) x509Certificate.getExtension(NetscapeCaPolicyUrl.oid);
			if (netscapeCaPolicyUrl != null) {
				detail = new String[] { "NetscapeCaPolicyUrl", netscapeCaPolicyUrl.toString() };
				listDetails.add(detail);
			}

			NetscapeCaRevocationUrl netscapeCaRevocationUrl = (NetscapeCaRevocationUrl) x509Certificate.getExtension(NetscapeCaRevocationUrl.oid);
			if (netscapeCaRevocationUrl != null) {
				detail = new String[] { "NetscapeCaRevocationUrl", netscapeCaRevocationUrl.toString() };
				listDetails.add(detail);
			}

			NetscapeCertRenewalUrl netscapeCertRenewalUrl = (NetscapeCertRenewalUrl) x509Certificate.getExtension(NetscapeCertRenewalUrl.oid);
			if (netscapeCertRenewalUrl != null) {
				detail = new String[] { "NetscapeCertRenewalUrl", netscapeCertRenewalUrl.toString() };
				listDetails.add(detail);
			}

			NetscapeCertType netscapeCertType = (NetscapeCertType) x509Certificate.getExtension(NetscapeCertType.oid);
			if (netscapeCertType != null) {
				detail = new String[] { "NetscapeCertType", netscapeCertType.toString() };
				listDetails.add(detail);
			}

			NetscapeComment netscapeComment = (NetscapeComment) x509Certificate.getExtension(NetscapeComment.oid);
			if (netscapeComment != null) {
				detail = new String[] { "NetscapeComment", netscapeComment.toString() };
				listDetails.add(detail);
			}

			NetscapeRevocationUrl netscapeRevocationUrl = (NetscapeRevocationUrl) x509Certificate.getExtension(NetscapeRevocationUrl.oid);
			if (netscapeRevocationUrl != null) {
				detail = new String[] { "NetscapeRevocationUrl", netscapeRevocationUrl.toString() };
				listDetails.add(detail);
			}

			NetscapeSSLServerName netscapeSSLServerName = (NetscapeSSLServerName) x509Certificate.getExtension(NetscapeSSLServerName.oid);
			if (netscapeSSLServerName != null) {
				detail = new String[] { "NetscapeSSLServerName", netscapeSSLServerName.toString() };
				listDetails.add(detail);
			}

			NoCheck noCheck = (NoCheck) x509Certificate.getExtension(NoCheck.oid);
			if (noCheck != null) {
				detail = new String[] { "NoCheck", noCheck.toString() };
				listDetails.add(detail);
			}

			Nonce nonce = (Nonce) x509Certificate.getExtension(Nonce.oid);
			if (nonce != null) {
				detail = new String[] { "Nonce", nonce.toString() };
				listDetails.add(detail);
			}

			NoRevAvail noRevAvail = (NoRevAvail) x509Certificate.getExtension(NoRevAvail.oid);
			if (noRevAvail != null) {
				detail = new String[] { "NoRevAvail", noRevAvail.toString() };
				listDetails.add(detail);
			}

			PolicyConstraints policyConstraints = (PolicyConstraints) x509Certificate.getExtension(PolicyConstraints.oid);
			if (policyConstraints != null) {
				detail = new String[] { "PolicyConstraints", policyConstraints.toString() };
				listDetails.add(detail);
			}

			PolicyMappings policyMappings = (PolicyMappings) x509Certificate.getExtension(PolicyMappings.oid);
			if (policyMappings != null) {
				detail = new String[] { "PolicyMappings", policyMappings.toString() };
				listDetails.add(detail);
			}

			PrivateKeyUsagePeriod privateKeyUsagePeriod = (PrivateKeyUsagePeriod) x509Certificate.getExtension(PrivateKeyUsagePeriod.oid);
			if (privateKeyUsagePeriod != null) {
				detail = new String[] { "PrivateKeyUsagePeriod", privateKeyUsagePeriod.toString() };
				listDetails.add(detail);
			}

			ProxyInfo proxyInfo = (ProxyInfo) x509Certificate.getExtension(ProxyInfo.oid);
			if (proxyInfo != null) {
				detail = new String[] { "ProxyInfo", proxyInfo.toString() };
				listDetails.add(detail);
			}

			PublicAuthorityIdentifier publicAuthorityIdentifier = (PublicAuthorityIdentifier) x509Certificate.getExtension(PublicAuthorityIdentifier.oid);
			if (publicAuthorityIdentifier != null) {
				detail = new String[] { "PublicAuthorityIdentifier", publicAuthorityIdentifier.toString() };
				listDetails.add(detail);
			}

			PublicServiceProvider publicServiceProvider = (PublicServiceProvider) x509Certificate.getExtension(PublicServiceProvider.oid);
			if (publicServiceProvider != null) {
				detail = new String[] { "PublicServiceProvider", publicServiceProvider.toString() };
				listDetails.add(detail);
			}

			// The full QCStatements content is listed here as well as in the limit-value row built
			// from it earlier.
			QCStatements qcStatements = (QCStatements) x509Certificate.getExtension(QCStatements.oid);
			if (qcStatements != null) {
				detail = new String[] { "QCStatements", qcStatements.toString() };
				listDetails.add(detail);
			}

			ReasonCode reasonCode = (ReasonCode) x509Certificate.getExtension(ReasonCode.oid);
			if (reasonCode != null) {
				detail = new String[] { "ReasonCode", reasonCode.toString() };
				listDetails.add(detail);
			}

			ServiceLocator serviceLocator = (ServiceLocator) x509Certificate.getExtension(ServiceLocator.oid);
			if (serviceLocator != null) {
				detail = new String[] { "ServiceLocator", serviceLocator.toString() };
				listDetails.add(detail);
			}

			SMIMECapabilities sMIMECapabilities = (SMIMECapabilities) x509Certificate.getExtension(SMIMECapabilities.oid);
			if (sMIMECapabilities != null) {
				detail = new String[] { "SMIMECapabilities", sMIMECapabilities.toString() };
				listDetails.add(detail);
			}

			SubjectAltName subjectAltName = (SubjectAltName) x509Certificate.getExtension(SubjectAltName.oid);
			if (subjectAltName != null) {
				detail = new String[] { "SubjectAltName", subjectAltName.toString() };
				listDetails.add(detail);
			}

			SubjectDirectoryAttributes subjectDirectoryAttributes = (SubjectDirectoryAttributes) x509Certificate.getExtension(SubjectDirectoryAttributes.oid);
			if (subjectDirectoryAttributes != null) {
				detail = new String[] { "SubjectDirectoryAttributes", subjectDirectoryAttributes.toString() };
				listDetails.add(detail);
			}

			SubjectKeyIdentifier subjectKeyIdentifier = (SubjectKeyIdentifier) x509Certificate.getExtension(SubjectKeyIdentifier.oid);
			if (subjectKeyIdentifier != null) {
				detail = new String[] { "SubjectKeyIdentifier", subjectKeyIdentifier.toString() };
				listDetails.add(detail);
			}

			TargetInformation targetInformation = (TargetInformation) x509Certificate.getExtension(TargetInformation.oid);
			if (targetInformation != null) {
				detail = new String[] { "TargetInformation", targetInformation.toString() };
				listDetails.add(detail);
			}

			// AuthorityInfoAccess is read like the others. Its text holds whatever access
			// descriptions the extension carries, such as OCSP or issuer locations.
			AuthorityInfoAccess auac = (AuthorityInfoAccess) x509Certificate.getExtension(AuthorityInfoAccess.oid);
			if (auac != null) {
				detail = new String[] { "AuthorityInfoAccess", auac.toString() };
				listDetails.add(detail);
			}

			// Only toString is used, so the CRLDistributionPoints extension is kept as the base
			// V3Extension with no cast to the concrete class.
			V3Extension v3extCRLDistPoints = x509Certificate.getExtension(CRLDistributionPoints.oid);
			if (v3extCRLDistPoints != null) {
				detail = new String[] { "CRLDistributionPoints", v3extCRLDistPoints.toString() };
				listDetails.add(detail);
			}

		} catch (X509ExtensionInitException e) {
			MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"),
					Utils.getMessage("Messages.Error.Certificates.ExtensionNotParseable", new String[] { e.getMessage() }));
		}
		// The list is always returned, even if some blocks failed to parse and added no rows. It
		// is a mutable ArrayList, so displayCertificateDetails can insert its validity row at
		// index 0.
		return listDetails;
	}

	/**
	 * Fills the Certificate Details table with the entries of listDetails
	 * (as returned by extractCertificateDetails)
	 * 
	 * @param listDetails certificate details as key/value pairs
	 * @param tableDetails table to fill
	 */

	public static void updateDetailsTable(List<String[]> listDetails, Table tableDetails) {
		// Rows are appended after any items already in the table and nothing is cleared first, so
		// calling this twice on one table shows every row twice.
		for (String[] s : listDetails) {
			String key = s[0];
			String value = s[1];
			// Column 0 gets the label and column 1 the value, so the table must already have at
			// least two columns.
			TableItem item = new TableItem(tableDetails, SWT.NONE);
			item.setText(0, key);
			item.setText(1, value);
		}

		// Control.update makes SWT process pending paint requests now, so the new items are drawn
		// before the debug output or any later work.
		tableDetails.update();
		// With Launcher.debug set, the same rows are also printed to standard output in table
		// order, each as label and value separated by two spaces.
		if (Launcher.debug) {
			System.out.println("=================== Certificate details: ====================");
			for (int i = 0; i < listDetails.size(); i++) {
				String[] s = listDetails.get(i);
				String key = s[0];
				String value = s[1];
				System.out.println(key + "  " + value);
			}
		}
	}

	/**
	 * Maps both ValidateResult codes and the local time-validity codes to localized text. OK and
	 * VALID share the "valid" message, and NO_RESULT and any unknown code share the "noResult"
	 * message.
	 */
	public static String getCertificateStatusMessage(int status) {
		// The default branch always assigns, so this empty initial value is never returned.
		String text = "";

		switch (status) {
		case ValidateResult.INVALID_AT_TESTINGDATE:
			text = Utils.getMessage("StartShell.validationstatus.revoked");
			break;
		case ValidateResult.OK:
			text = Utils.getMessage("StartShell.validationstatus.valid");
			break;
		case ValidateResult.OK_BUT_INVALID_NOW:
			text = Utils.getMessage("StartShell.validationstatus.okButRevokedNow");
			break;
		case ValidateResult.NO_RESULT:
			text = Utils.getMessage("StartShell.validationstatus.noResult");
			break;
		// TimeValidity
		case VALID:
			text = Utils.getMessage("StartShell.validationstatus.valid");
			break;
		case NOT_YET_VALID:
			text = Utils.getMessage("StartShell.validationstatus.notYetValid");
			break;
		case EXPIRED:
			text = Utils.getMessage("StartShell.validationstatus.expired");
			break;
		default:
			text = Utils.getMessage("StartShell.validationstatus.noResult");
		}

		return text;
	}

	/**
	 * Uses the same code space as getCertificateStatusMessage. OK, OK_BUT_INVALID_NOW and VALID
	 * are green; INVALID_AT_TESTINGDATE, NO_RESULT, NOT_YET_VALID and EXPIRED are red; any other
	 * value is white.
	 */
	public static Color getAssociatedColor(int status) {
		switch (status) {
		case ValidateResult.INVALID_AT_TESTINGDATE:
			return RED;
		case ValidateResult.OK:
			return GREEN;
		case ValidateResult.OK_BUT_INVALID_NOW:
			return GREEN;
		case ValidateResult.NO_RESULT:
			return RED;
		case VALID:
			return GREEN;
		case NOT_YET_VALID:
			return RED;
		case EXPIRED:
			return RED;
		default:
			return WHITE;
		}
	}

	/**
	 * Relies on checkValidity throwing one of two checked exceptions. A date before notBefore
	 * gives NOT_YET_VALID, a date after notAfter gives EXPIRED, and anything between gives VALID.
	 * Only these three codes are returned.
	 */
	public static int checkTimeValidity(X509Certificate certificate, Date verificationDate) {
		try {
			// For a date exactly one day past notAfter, this throws CertificateExpiredException
			// and the method returns EXPIRED.
			certificate.checkValidity(verificationDate);
			return VALID;
		} catch (CertificateNotYetValidException e) {
			return NOT_YET_VALID;
		} catch (CertificateExpiredException e) {
			return EXPIRED;
		}
	}
	/**
	 * Validate a certificate, return named futures for the validation results
	 * @param shell
	 * 			Parent shell (for error message)
	 * @param zsvalidator
	 * 			Validator used
	 * @param certificate
	 *  	    Certificate to check
	 * @param date 
	 * 			Date to check for (i.e. check whether the cert was still valid back then)
	 * @param crlUrl
	 * 			If not empty use the specified CRL server
	 * @param ocspUrl	
	 * 			If not empty use the specified OCSP server				
	 * @return A set of futures for ValidateResults, or null if the critical extension check fails
	 * @throws NETException
	 * @throws ZSUnsupportedCrititcalExtensionException
	 */ 
	public static Set<NamedFuture<ValidateResult>> validateCertificate(final Shell shell, final ZSValidator zsvalidator, final X509Certificate certificate,
			Date date, String crlUrl, String ocspUrl) throws NETException, ZSUnsupportedCrititcalExtensionException {
		// A null return here means the certificate failed the critical-extension check; callers
		// must treat null as "not validated", not as an empty result set. The check opens hint
		// dialogs, so it runs on the UI thread also when this is called from a worker thread.
		final boolean[] supported = new boolean[1];
		// A one-element array carries the check result out of the Runnable, because the anonymous
		// class cannot assign a local. syncExec blocks until run finishes, so supported[0] is set
		// before it is read below.
		shell.getDisplay().syncExec(new Runnable() {
			public void run() {
				supported[0] = Utils.checkForCriticalExtensions(certificate, zsvalidator.getConfigFile(), shell);
			}
		});
		if (!supported[0])
			return null;

		Set<NamedFuture<ValidateResult>> validateResults = null;
		
		// A non-empty crlUrl wins: the CRL server is used with an empty OCSP URL even if ocspUrl
		// is set too. Only when crlUrl is null or empty does a non-empty ocspUrl select OCSP with
		// an empty CRL URL.
		if (crlUrl != null && !crlUrl.isEmpty()) {
			validateResults = zsvalidator.validateManual(certificate, date, crlUrl, "", true);
		} else if (ocspUrl != null && !ocspUrl.isEmpty()) {
			validateResults = zsvalidator.validateManual(certificate, date, "", ocspUrl, true);
		} else { 
			if (ocspUrl != null && !ocspUrl.isEmpty() && crlUrl != null && !crlUrl.isEmpty()) {
				validateResults = zsvalidator.validateManual(certificate, date, crlUrl, ocspUrl, true);
			} else {
				// Reached when both URLs are null or empty. The validator then chooses its sources
				// itself through validate rather than validateManual.
				validateResults = zsvalidator.validate(certificate, date, true);
			}
		}

		// The futures come straight from ZSValidator. Callers read the results from them and this
		// method does not wait for them.
		return validateResults;
	}

	/**
	 * Asks for a target path and writes the certificate's encoded bytes from toByteArray. A null
	 * certificate only shows a hint and no file dialog.
	 */
	public static void saveCertificate(Shell shell, X509Certificate x509Certificate) {
		if (x509Certificate == null) {
			MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"), Utils.getMessage("Messages.Error.Certificates.SelectCertificateBeforeSaving"));
		} else {
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			// Filter names and extensions are parallel arrays, so index i of names labels index i
			// of extensions. Both must keep the same length and order.
			String[] names = new String[] { Utils.getMessage("StartShell.FileDialog.Name.All"), Utils.getMessage("StartShell.FileDialog.Name.CER"),
					Utils.getMessage("StartShell.FileDialog.Name.DER") };
			String[] extensions = new String[] { Utils.getMessage("StartShell.FileDialog.Extension.All"), Utils.getMessage("StartShell.FileDialog.Extension.CER"),
					Utils.getMessage("StartShell.FileDialog.Extension.DER") };
			dialog.setFilterNames(names);
			dialog.setFilterExtensions(extensions);
			// Suggests a file name from the subject's CN value plus ".der".
			dialog.setFileName(Utils.getFromPrincipal(x509Certificate.getSubjectDN(), "CN") + ".der");
			String sfile = dialog.open();
			// open returns null when the user cancels, and then nothing is written.
			if (sfile != null) {
				try {
					File file = new File(sfile);
					boolean save = true;
					// An existing file is overwritten only on Yes. Any other answer, including No,
					// leaves the file unchanged.
					if (file.exists()) {
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
						messageBox.setMessage(Utils.getMessage("Messages.Hints.Certitifates.OverwriteFile"));
						messageBox.setText(Utils.getMessage("Messages.Hints.Hint"));
						int response = messageBox.open();
						if (response == SWT.YES) {
							save = true;
						} else {
							save = false;
						}
					}

					if (save) {
						// try-with-resources closes the stream even when write fails, and the
						// IOException then reaches the handlers below.
						try (FileOutputStream fos = new FileOutputStream(file)) {
							fos.write(x509Certificate.toByteArray());
							fos.flush();
						}
					}
				} catch (FileNotFoundException e1) {
					String title = Utils.getMessage("GUI.Window.Error.Title");
					ErrorStatus status = new ErrorStatus(IStatus.ERROR, Utils.getMessage("GUI.Window.Error.CertSaveFileNotFound"), e1);
					// The error dialog gets a null parent rather than the shell passed in, and
					// shows the exception message with the status built above.
					ErrorDialog.openError(null, title, e1.getMessage(), status);
				} catch (IOException e1) {
					String title = Utils.getMessage("GUI.Window.Error.Title");
					ErrorStatus status = new ErrorStatus(IStatus.ERROR, Utils.getMessage("GUI.Window.Error.CertSaveException"), e1);
					ErrorDialog.openError(null, title, e1.getMessage(), status);
				}
			}
		}
	}

	/**
	 * Builds a child window for one certificate and returns as soon as open shows it. No event
	 * loop runs here, so the caller's loop drives the window.
	 */
	public static void displayCertificateDetails(Shell parent, String name, X509Certificate x509Certificate, Date validationDate) {
		Shell dialog = new Shell(parent);
		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		dialog.setLayout(fl_shell);
		// The window opens at a fixed 800 by 480 pixels, with the button above a group that fills
		// the rest of the height.
		dialog.setSize(800, 480);
		dialog.setText(name);

		Composite composite_1 = new Composite(dialog, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));

		Button btnSaveCert = new Button(composite_1, SWT.NONE);
		btnSaveCert.setText(Utils.getMessage("StartShell.mntmSaveCertificate.text"));
		// The listener passes this details window as the parent, so the save hint, file dialog and
		// overwrite question appear over it rather than over the caller's shell.
		btnSaveCert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveCertificate(dialog, x509Certificate);
			}
		});

		Group grpDetails = new Group(composite_1, SWT.NONE);
		grpDetails.setLayout(new FillLayout(SWT.HORIZONTAL));
		// FILL_BOTH lets the group take all remaining space in the one-column grid, below the save
		// button.
		grpDetails.setLayoutData(new GridData(GridData.FILL_BOTH));
		// certificate details pane should be scrollable

		Composite compositeDetails = new Composite(grpDetails, SWT.NONE);
		compositeDetails.setLayout(new FillLayout(SWT.HORIZONTAL));

		Composite compositeCertificateDetails = new Composite(compositeDetails, SWT.NONE);
		compositeCertificateDetails.setLayout(new FillLayout(SWT.HORIZONTAL));

		// The table sits in a ScrolledComposite. Expand horizontal and vertical make it fill the
		// viewport, and the minimum size set below decides when scrollbars appear.
		final ScrolledComposite scrolledCompositeCertificateDetails = new ScrolledComposite(compositeCertificateDetails, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		scrolledCompositeCertificateDetails.setExpandHorizontal(true);
		scrolledCompositeCertificateDetails.setExpandVertical(true);

		final Table tableDetails = new Table(scrolledCompositeCertificateDetails, SWT.FULL_SELECTION | SWT.BORDER);
		tableDetails.setHeaderVisible(true);
		tableDetails.setLinesVisible(true);

		TableColumn tblclmnKey = new TableColumn(tableDetails, SWT.NONE);
		tblclmnKey.setWidth(150);
		tblclmnKey.setText(Utils.getMessage("StartShell.tblclmnKey.text"));

		TableColumn tblclmnValue = new TableColumn(tableDetails, SWT.NONE);
		tblclmnValue.setWidth(150);
		tblclmnValue.setText(Utils.getMessage("StartShell.tblclmnValue.text"));
		scrolledCompositeCertificateDetails.setContent(tableDetails);
		// The minimum size is taken here from the table's preferred size, at a point where it has
		// its two 150-pixel columns and header but no rows yet.
		scrolledCompositeCertificateDetails.setMinSize(tableDetails.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// Right-hand pane with read-only, wrapping text. The selection listener fills it with the
		// full value of the chosen row, which may be longer than the value column shows.
		Composite compositeCertificateDetailsText = new Composite(compositeDetails, SWT.NONE);
		compositeCertificateDetailsText.setLayout(new FillLayout(SWT.HORIZONTAL));

		final ScrolledComposite scrolledCompositeCertificateDetailsValue = new ScrolledComposite(compositeCertificateDetailsText, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		scrolledCompositeCertificateDetailsValue.setExpandHorizontal(true);
		scrolledCompositeCertificateDetailsValue.setExpandVertical(true);

		final Text txtDetails = new Text(scrolledCompositeCertificateDetailsValue, SWT.WRAP | SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
		txtDetails.setText(Utils.getMessage("StartShell.text.text"));
		scrolledCompositeCertificateDetailsValue.setContent(txtDetails);
		scrolledCompositeCertificateDetailsValue.setMinSize(txtDetails.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// Copying the parent's background makes the read-only text look like part of the window
		// instead of an input field.
		txtDetails.setBackground(txtDetails.getParent().getBackground());

		// The dialog is passed as parent so that extension-parse hints open over the details
		// window.
		List<String[]> listDetails = GUIUtils.extractCertificateDetails(x509Certificate, dialog);

		String text = "";
		// checkTimeValidity returns only VALID, NOT_YET_VALID or EXPIRED, so one case always sets
		// text. Each message gets the validation date formatted by Utils.getFormattedDate.
		switch (checkTimeValidity(x509Certificate, validationDate)) {
		case VALID:
			text = Utils.getMessage("StartShell.txtValidationstatus.valid", new String[] { Utils.getFormattedDate(validationDate) });
			break;
		case NOT_YET_VALID:
			text = Utils.getMessage("StartShell.txtValidationstatus.notYetValid", new String[] { Utils.getFormattedDate(validationDate) });
			break;
		case EXPIRED:
			text = Utils.getMessage("StartShell.txtValidationstatus.expired", new String[] { Utils.getFormattedDate(validationDate) });
			break;
		}
		// Inserting at index 0 puts the validity row first, ahead of the version row from
		// extractCertificateDetails.
		listDetails.add(0, new String[] { Utils.getMessage("GUI.Window.Label.Validity"), text });

		GUIUtils.updateDetailsTable(listDetails, tableDetails);
		// set listener to read the selected item(detail) to display in the text
		// field (txtDetails)

		tableDetails.addSelectionListener(new SelectionListener() {

			// The table is created without SWT.MULTI, so a selection event normally carries one
			// item. Its column 1 value is copied in full into the text pane.
			public void widgetSelected(SelectionEvent e) {
				Table t = (Table) e.getSource();
				TableItem[] tableitem = t.getSelection();
				String value = tableitem[0].getText(1);
				txtDetails.setText(value);

			}

			// Default selection, such as Enter or a double-click, does nothing; plain selection
			// already shows the value.
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		// Replaces the placeholder set earlier before the window is shown, so this hint is visible
		// until the first row is selected.
		txtDetails.setText(Utils.getMessage("Messages.Hints.Certitifates.Table"));

		// Shell.open makes the window visible and gives it focus, then returns without waiting for
		// it to close.
		dialog.open();
	}
}
