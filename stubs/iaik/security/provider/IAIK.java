/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * a JCA provider named "IAIK" offering MessageDigest SHA-256 (BouncyCastle's implementation). */
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

public class IAIK extends Provider {

	private static final long serialVersionUID = 1L;

	public IAIK() {
		super("IAIK", "1.0", "Stand-in IAIK provider (SHA-256 message digest)");
		// Only SHA-256 is offered here; the real IAIK provider supplies many more algorithms.
		put("MessageDigest.SHA-256", "org.bouncycastle.jcajce.provider.digest.SHA256$Digest");
		put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
		put("Alg.Alias.MessageDigest.2.16.840.1.101.3.4.2.1", "SHA-256");
	}

	/** Adds the provider at the end of the provider list, unless it is installed already. */
	public static void addAsProvider() {
		addAsProvider(false);
	}

	/** Adds the provider (first: at position 1), unless it is installed already. */
	public static synchronized void addAsProvider(boolean first) {
		if (Security.getProvider("IAIK") != null)
			return;
		if (first)
			Security.insertProviderAt(new IAIK(), 1);
		else
			Security.addProvider(new IAIK());
	}
}
