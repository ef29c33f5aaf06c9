/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the base of all X.509 v3 extensions. One table maps an extension's OID to its class; BouncyCastle
 * does the ASN.1 parsing. */
package iaik.x509;

import iaik.asn1.ObjectID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

public abstract class V3Extension {

	/** OID -> class name of every extension class this program knows. */
	private static final Map<String, String> CLASSES = new HashMap<String, String>();

	static {
		String[][] table = {
				{ "2.5.29.9", "iaik.x509.extensions.SubjectDirectoryAttributes" },
				{ "2.5.29.14", "iaik.x509.extensions.SubjectKeyIdentifier" },
				{ "2.5.29.15", "iaik.x509.extensions.KeyUsage" },
				{ "2.5.29.16", "iaik.x509.extensions.PrivateKeyUsagePeriod" },
				{ "2.5.29.17", "iaik.x509.extensions.SubjectAltName" },
				{ "2.5.29.18", "iaik.x509.extensions.IssuerAltName" },
				{ "2.5.29.19", "iaik.x509.extensions.BasicConstraints" },
				{ "2.5.29.20", "iaik.x509.extensions.CRLNumber" },
				{ "2.5.29.21", "iaik.x509.extensions.ReasonCode" },
				{ "2.5.29.23", "iaik.x509.extensions.HoldInstructionCode" },
				{ "2.5.29.24", "iaik.x509.extensions.InvalidityDate" },
				{ "2.5.29.27", "iaik.x509.extensions.DeltaCRLIndicator" },
				{ "2.5.29.28", "iaik.x509.extensions.IssuingDistributionPoint" },
				{ "2.5.29.29", "iaik.x509.extensions.CertificateIssuer" },
				{ "2.5.29.30", "iaik.x509.extensions.NameConstraints" },
				{ "2.5.29.31", "iaik.x509.extensions.CRLDistributionPoints" },
				{ "2.5.29.32", "iaik.x509.extensions.CertificatePolicies" },
				{ "2.5.29.33", "iaik.x509.extensions.PolicyMappings" },
				{ "2.5.29.35", "iaik.x509.extensions.AuthorityKeyIdentifier" },
				{ "2.5.29.36", "iaik.x509.extensions.PolicyConstraints" },
				{ "2.5.29.37", "iaik.x509.extensions.ExtendedKeyUsage" },
				{ "2.5.29.46", "iaik.x509.extensions.FreshestCRL" },
				{ "2.5.29.54", "iaik.x509.extensions.InhibitAnyPolicy" },
				{ "1.3.6.1.5.5.7.1.1", "iaik.x509.extensions.AuthorityInfoAccess" },
				{ "1.3.6.1.5.5.7.1.11", "iaik.x509.extensions.SubjectInfoAccess" },
				{ "1.3.6.1.5.5.7.1.2", "iaik.x509.extensions.qualified.BiometricInfo" },
				{ "1.3.6.1.5.5.7.1.3", "iaik.x509.extensions.qualified.QCStatements" },
				{ "2.16.840.1.113730.1.1", "iaik.x509.extensions.netscape.NetscapeCertType" },
				{ "2.16.840.1.113730.1.2", "iaik.x509.extensions.netscape.NetscapeBaseUrl" },
				{ "2.16.840.1.113730.1.3", "iaik.x509.extensions.netscape.NetscapeRevocationUrl" },
				{ "2.16.840.1.113730.1.4", "iaik.x509.extensions.netscape.NetscapeCaRevocationUrl" },
				{ "2.16.840.1.113730.1.7", "iaik.x509.extensions.netscape.NetscapeCertRenewalUrl" },
				{ "2.16.840.1.113730.1.8", "iaik.x509.extensions.netscape.NetscapeCaPolicyUrl" },
				{ "2.16.840.1.113730.1.12", "iaik.x509.extensions.netscape.NetscapeSSLServerName" },
				{ "2.16.840.1.113730.1.13", "iaik.x509.extensions.netscape.NetscapeComment" },
				{ "1.3.6.1.5.5.7.48.1.5", "iaik.x509.extensions.ocsp.NoCheck" },
				{ "1.3.6.1.5.5.7.48.1.2", "iaik.x509.ocsp.extensions.Nonce" },
				{ "1.3.6.1.5.5.7.48.1.3", "iaik.x509.ocsp.extensions.CrlID" },
				{ "1.3.6.1.5.5.7.48.1.4", "iaik.x509.ocsp.extensions.AcceptableResponses" },
				{ "1.3.6.1.5.5.7.48.1.6", "iaik.x509.ocsp.extensions.ArchiveCutoff" },
				{ "1.3.6.1.5.5.7.48.1.7", "iaik.x509.ocsp.extensions.ServiceLocator" },
				{ "1.2.840.113549.1.9.15", "iaik.x509.extensions.smime.SMIMECapabilities" },
				{ "1.3.6.1.5.5.7.1.4", "iaik.x509.attr.extensions.AuditIdentity" },
				{ "1.3.6.1.5.5.7.1.10", "iaik.x509.attr.extensions.ProxyInfo" },
				{ "2.5.29.55", "iaik.x509.attr.extensions.TargetInformation" },
				{ "2.5.29.56", "iaik.x509.attr.extensions.NoRevAvail" },
				{ "2.5.29.41", "iaik.x509.attr.extensions.BasicAttConstraints" },
				{ "2.5.29.52", "iaik.x509.attr.extensions.AcceptableCertPolicies" },
				{ "1.2.40.0.10.1.1.1", "iaik.x509.extensions.priv.PublicAuthorityIdentifier" },
				{ "1.2.40.0.10.1.1.2", "iaik.x509.extensions.priv.PublicServiceProvider" } };
		for (String[] row : table)
			CLASSES.put(row[0], row[1]);
	}

	/** the extension's OID; subclasses built from values set it to their own oid. */
	protected ObjectID objectID;

	/** the critical flag. */
	protected boolean critical;

	/** the DER encoding of the extension value (the content of extnValue). */
	protected byte[] value;

	public ObjectID getObjectID() {
		return objectID;
	}

	public boolean isCritical() {
		return critical;
	}

	/** @return a readable name of the extension; null for an unknown one */
	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * Reads the extension value; the default keeps only the encoding.
	 * @param asn1 the parsed extension value
	 * @throws Exception when the value does not have the extension's syntax
	 */
	protected void decode(ASN1Primitive asn1) throws Exception {
	}

	/** @return the parsed extension value */
	protected ASN1Primitive asn1() {
		try {
			return ASN1Primitive.fromByteArray(value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return ASN1Dump.dumpAsString(asn1()).trim();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof V3Extension))
			return false;
		V3Extension other = (V3Extension) o;
		return objectID.equals(other.objectID) && critical == other.critical && Arrays.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return objectID.hashCode() ^ Arrays.hashCode(value);
	}

	/**
	 * Builds the extension of the class registered for the OID.
	 * @throws X509ExtensionInitException when the value cannot be parsed
	 */
	public static V3Extension create(Extension ext) throws X509ExtensionInitException {
		String oid = ext.getExtnId().getId();
		V3Extension result;
		try {
			String className = CLASSES.get(oid);
			result = className == null ? new Unknown()
					: (V3Extension) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		result.objectID = new ObjectID(oid);
		result.critical = ext.isCritical();
		result.value = ext.getExtnValue().getOctets();
		try {
			result.decode(ASN1Primitive.fromByteArray(result.value));
		} catch (Exception e) {
			throw new X509ExtensionInitException("Cannot parse extension " + oid + ": " + e);
		}
		return result;
	}

	/** @return the extension with the OID, null when it is absent */
	public static V3Extension get(Extensions exts, ObjectID oid) throws X509ExtensionInitException {
		Extension ext = exts == null ? null : exts.getExtension(new ASN1ObjectIdentifier(oid.getID()));
		return ext == null ? null : create(ext);
	}

	/** @return all extensions; one that cannot be parsed is listed as an unknown extension */
	public static Enumeration<V3Extension> list(Extensions exts) {
		List<V3Extension> list = new ArrayList<V3Extension>();
		if (exts != null) {
			for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
				Extension ext = exts.getExtension(oid);
				try {
					list.add(create(ext));
				} catch (X509ExtensionInitException e) {
					// An extension that does not parse is listed as Unknown here; IAIK's
					// listExtensions throws X509ExtensionInitException instead.
					Unknown unknown = new Unknown();
					unknown.objectID = new ObjectID(oid.getId());
					unknown.critical = ext.isCritical();
					unknown.value = ext.getExtnValue().getOctets();
					list.add(unknown);
				}
			}
		}
		return Collections.enumeration(list);
	}

	/** An extension this program has no class for. */
	static class Unknown extends V3Extension {
		@Override
		public String getName() {
			return null;
		}
	}
}
