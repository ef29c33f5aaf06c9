/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * one CRL distribution point (a BouncyCastle DistributionPoint) that can download its CRL. */
package iaik.asn1.structures;

import iaik.x509.X509CRL;
import iaik.x509.net.ldap.LdapURLStreamHandlerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;

public class DistributionPoint {

	private static final int TIMEOUT_MS = 30000;

	private final org.bouncycastle.asn1.x509.DistributionPoint dp;

	/** A distribution point whose fullName holds the URIs. */
	public DistributionPoint(String[] uris) {
		GeneralName[] names = new GeneralName[uris.length];
		for (int i = 0; i < uris.length; i++)
			names[i] = new GeneralName(GeneralName.uniformResourceIdentifier, uris[i]);
		dp = new org.bouncycastle.asn1.x509.DistributionPoint(new DistributionPointName(new GeneralNames(names)), null, null);
	}

	/** Wraps a parsed distribution point (used by the CRLDistributionPoints extension). */
	public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint dp) {
		this.dp = dp;
	}

	/** @return the BouncyCastle structure */
	public org.bouncycastle.asn1.x509.DistributionPoint toASN1Object() {
		return dp;
	}

	/** @return the reasons bits, -1 when the point has no reasons field (i.e. it serves a complete CRL) */
	public int getReasonFlags() {
		ReasonFlags reasons = dp.getReasons();
		return reasons == null ? -1 : reasons.intValue();
	}

	/** @return the distribution point name (value equality), null when absent */
	public DistributionPointName getDistributionPointName() {
		return dp.getDistributionPoint();
	}

	public boolean containsUriDpName() {
		return getDistributionPointNameURIs().length > 0;
	}

	/** @return the URIs of the fullName, in order; empty when there are none */
	public String[] getDistributionPointNameURIs() {
		List<String> uris = new ArrayList<String>();
		DistributionPointName name = dp.getDistributionPoint();
		if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
			for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames())
				if (gn.getTagNo() == GeneralName.uniformResourceIdentifier)
					uris.add(((ASN1String) gn.getName()).getString());
		}
		return uris.toArray(new String[0]);
	}

	/**
	 * Downloads and parses the CRL from the URIs of the fullName, trying them in order until one
	 * succeeds (http/https through the JDK, ldap through the LDAP URL handler).
	 * @throws IOException when there is no URI or no URI can be read
	 * @throws CRLException when the data read is no CRL
	 */
	public X509CRL loadCrl() throws CRLException, IOException {
		String[] uris = getDistributionPointNameURIs();
		if (uris.length == 0)
			throw new IOException("The distribution point has no URI: " + dp);
		Exception last = null;
		for (String uri : uris) {
			try (InputStream in = open(uri)) {
				return new X509CRL(in);
			} catch (CRLException | IOException e) {
				last = e;
			}
		}
		if (last instanceof CRLException)
			throw (CRLException) last;
		throw (IOException) last;
	}

	private static InputStream open(String uri) throws IOException {
		URL url;
		if (uri.regionMatches(true, 0, "ldap:", 0, 5)) {
			// the attribute is the first part of the query; ask for the CRL when the URI names none
			int q = uri.indexOf('?');
			if (q < 0)
				uri += "?certificateRevocationList;binary";
			else if (q + 1 == uri.length() || uri.charAt(q + 1) == '?')
				uri = uri.substring(0, q + 1) + "certificateRevocationList;binary" + uri.substring(q + 1);
			// an explicit handler, so this works whether or not the JVM-wide factory is installed
			url = new URL(null, uri, new LdapURLStreamHandlerFactory().createURLStreamHandler("ldap"));
		} else {
			url = new URL(uri);
		}
		URLConnection con = url.openConnection();
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		return con.getInputStream();
	}
}
