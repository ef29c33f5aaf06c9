/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * writes its bytes Base64-encoded (MIME lines) to the wrapped stream; close() writes the padding. */
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {

	public Base64OutputStream(OutputStream out) {
		super(Base64.getMimeEncoder().wrap(out));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
