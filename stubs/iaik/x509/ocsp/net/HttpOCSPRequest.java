/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * posts an OCSP request over HTTP(S) with the JDK's HttpURLConnection and reads the response. */
package iaik.x509.ocsp.net;

import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpOCSPRequest {

	private final URL url;
	private String responseMessage;
	private OCSPResponse response;

	/** @param url the responder URL (http or https) */
	public HttpOCSPRequest(URL url) {
		this.url = url;
	}

	/**
	 * Posts the request (Content-Type application/ocsp-request). On a 2xx answer the body is read
	 * as OCSP response, see {@link #getOCSPResponse()}.
	 * @return the HTTP status code
	 * @throws IOException when the connection fails or a 2xx body is no OCSP response
	 */
	public int postRequest(OCSPRequest request) throws IOException {
		byte[] body = request.getEncoded();
		response = null;
		responseMessage = null;
		URLConnection c = url.openConnection();
		if (!(c instanceof HttpURLConnection))
			throw new IOException("Not an HTTP URL: " + url);
		HttpURLConnection con = (HttpURLConnection) c;
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			con.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
			int code = con.getResponseCode();
			responseMessage = con.getResponseMessage();
			if (code / 100 == 2) {
				try (InputStream in = con.getInputStream()) {
					response = new OCSPResponse(in.readAllBytes());
				}
			}
			return code;
		} finally {
			con.disconnect();
		}
	}

	/** @return the HTTP reason phrase of the last answer, e.g. "OK" */
	public String getResponseMessage() {
		return responseMessage;
	}

	/** @return the OCSP response of the last 2xx answer; null when there was none */
	public OCSPResponse getOCSPResponse() {
		return response;
	}
}
