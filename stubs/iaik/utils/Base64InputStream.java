/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * reads Base64 text (line breaks ignored) from the wrapped stream and returns the decoded bytes. */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class Base64InputStream extends FilterInputStream {

	public Base64InputStream(InputStream in) {
		super(Base64.getMimeDecoder().wrap(in));
	}
}
