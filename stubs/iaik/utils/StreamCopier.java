/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * copies one stream into another until EOF, then flushes and closes both. */
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {

	private final InputStream in;
	private final OutputStream out;

	public StreamCopier(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void copyStream() throws IOException {
		try (InputStream i = in; OutputStream o = out) {
			i.transferTo(o);
			o.flush();
		}
	}
}
