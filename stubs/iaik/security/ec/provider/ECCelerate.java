/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * makes elliptic-curve algorithms available; here by adding BouncyCastle at the end of the list. */
package iaik.security.ec.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ECCelerate {

	/** Adds the BouncyCastle provider, unless it is installed already. */
	public static synchronized void addAsProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}
}
