/* Stand-in for DSS eu.europa.esig.dss.x509.KeyStoreCertificateSource, written for this project from how its code calls it:
   the certificates of a key store file, read on first use; a missing or unreadable store gives none. */
package eu.europa.esig.dss.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class KeyStoreCertificateSource {

	private final File file;
	private final String type;
	private final String password;
	private List<CertificateToken> certificates;

	/** Never throws; the store is read by {@link #getCertificates()}. */
	public KeyStoreCertificateSource(File file, String type, String password) {
		this.file = file;
		this.type = type;
		this.password = password;
	}

	public synchronized List<CertificateToken> getCertificates() {
		if (certificates == null) {
			List<CertificateToken> list = new ArrayList<CertificateToken>();
			try (InputStream in = new FileInputStream(file)) {
				KeyStore ks = KeyStore.getInstance(type);
				ks.load(in, password == null ? null : password.toCharArray());
				for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
					Certificate c = ks.getCertificate(aliases.nextElement());
					if (c instanceof X509Certificate)
						list.add(new CertificateToken((X509Certificate) c));
				}
			} catch (Exception e) {
				// A store that cannot be read gives an empty list here, unlike the DSS class,
				// whose constructor loads the store and throws.
				list.clear();
			}
			certificates = Collections.unmodifiableList(list);
		}
		return certificates;
	}
}
