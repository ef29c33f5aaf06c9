/* Stand-in for DSS eu.europa.esig.dss.client.http.commons.CommonsDataLoader, written for this project from how its code
   calls it: downloads a URL with the JDK's URLConnection. */
package eu.europa.esig.dss.client.http.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class CommonsDataLoader {

	private static final int TIMEOUT_MS = 60000;

	/** Body of a GET; throws UncheckedIOException on a network error or a non-2xx HTTP status. */
	public byte[] get(String url) {
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (conn instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) conn).getResponseCode();
				if (code / 100 != 2)
					throw new IOException("HTTP " + code + " for " + url);
			}
			try (InputStream in = conn.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
