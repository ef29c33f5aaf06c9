/*
 * Builds a small test PKI with BouncyCastle and prepares the program's surroundings for the GUI
 * tests. CertBuilder collects subject, issuer, serial, validity and extensions, and build() signs
 * them with SHA256withRSA and re-reads the DER as an IAIK certificate; a chain is made by passing
 * an earlier Issued as issuer, and crlBuilder with sign makes CRLs the same way. serve() hosts
 * such bytes on a loopback HttpServer, and url() forms the addresses to put into certificate
 * extensions or service entries. freshConfiguration and addService rewrite the configuration
 * folder on disk, so they must run before the program reads its configuration. dismissDialogs and
 * choose drive SWT dialogs from display timers, which also fire inside a dialog's own event loop.
 */
package at.asit.certificatestatus;

import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.util.Utils;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shared test helpers: a small PKI built with BouncyCastle, local HTTP hosts, the configuration
 * directory and the dismissal of hint dialogs.
 */
public final class TestSupport {

	/**
	 * Guards installProviders so that Utils.initSecurityProvider runs at most once per JVM; it is
	 * read and written only under the class lock.
	 */
	private static boolean providersInstalled;
	/**
	 * Seed for default serial numbers, taken from the clock; each new CertBuilder pre-increments
	 * it, so with a seed of 1000 the first builder gets serial 1001 and the next 1002, unless
	 * serial(long) overrides it.
	 */
	private static long serial = System.currentTimeMillis();

	private TestSupport() {
	}

	/** A certificate with its key pair. */
	public static final class Issued {
		/**
		 * Null only in the Issued that build() makes internally to hold the new key pair of a
		 * self-signed certificate; that object is used for signing and never returned.
		 */
		public final iaik.x509.X509Certificate cert;
		public final KeyPair keys;

		Issued(iaik.x509.X509Certificate cert, KeyPair keys) {
			this.cert = cert;
			this.keys = keys;
		}
	}

	/** Builds certificates; every method returns the builder. */
	public static final class CertBuilder {
		private final String subject;
		private Issued issuer;
		private BigInteger serialNumber = BigInteger.valueOf(++serial);
		/**
		 * Defaults run from one day before now to 365 days after, so a certificate built without
		 * validity() is valid while the test runs.
		 */
		private Date notBefore = new Date(System.currentTimeMillis() - 86400000L);
		private Date notAfter = new Date(System.currentTimeMillis() + 365 * 86400000L);
		/**
		 * Extensions are kept in call order and added to the certificate in that same order by
		 * build().
		 */
		private final List<Extension> extensions = new ArrayList<Extension>();

		CertBuilder(String subject) {
			this.subject = subject;
		}

		/**
		 * Without this call build() makes a self-signed certificate whose issuer name is the
		 * subject.
		 */
		public CertBuilder issuer(Issued ca) {
			issuer = ca;
			return this;
		}

		public CertBuilder serial(long number) {
			serialNumber = BigInteger.valueOf(number);
			return this;
		}

		/**
		 * The dates are taken as given; nothing checks that from comes before to.
		 */
		public CertBuilder validity(Date from, Date to) {
			notBefore = from;
			notAfter = to;
			return this;
		}

		/**
		 * Critical basic constraints with cA set and a critical key usage allowing certificate and
		 * CRL signing, so the result can sign further certificates and CRLs built here.
		 */
		public CertBuilder ca() {
			extension(Extension.basicConstraints, true, new BasicConstraints(true));
			return extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}

		/**
		 * One distribution point per URL, all in a single non-critical extension; with no URLs the
		 * extension holds an empty list.
		 */
		public CertBuilder crlUrl(String... urls) {
			DistributionPoint[] points = new DistributionPoint[urls.length];
			for (int i = 0; i < urls.length; i++)
				points[i] = distributionPoint(urls[i]);
			return extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
		}

		/**
		 * A single OCSP access description as a non-critical authority information access
		 * extension.
		 */
		public CertBuilder ocspUrl(String url) {
			return extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url))));
		}

		/**
		 * The value is DER-encoded at once; the IOException that encoding declares is rethrown
		 * unchecked so the fluent chain needs no throws clause.
		 */
		public CertBuilder extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
			try {
				extensions.add(new Extension(oid, critical, value.toASN1Primitive().getEncoded()));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}

		/**
		 * Each build generates a fresh 2048-bit RSA key pair, so two builds with the same settings
		 * never share a key.
		 */
		public Issued build() throws Exception {
			KeyPair keys = keyPair();
			// Without an issuer the new key pair signs its own certificate.
			Issued signer = issuer == null ? new Issued(null, keys) : issuer;
			X500Name issuerName = issuer == null ? new X500Name(subject)
					: X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, serialNumber, notBefore, notAfter,
					new X500Name(subject), keys.getPublic());
			for (Extension e : extensions)
				b.addExtension(e);
			// Signed with the issuer's private key, while the certificate always carries the new
			// pair's public key.
			byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.keys.getPrivate())).getEncoded();
			// Re-parses the DER into the IAIK certificate class that the program under test works
			// with.
			return new Issued(new iaik.x509.X509Certificate(new ByteArrayInputStream(der)), keys);
		}
	}

	public static CertBuilder cert(String subject) {
		return new CertBuilder(subject);
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	/**
	 * The point names only a full-name URI, with no reason flags and no CRL issuer.
	 */
	public static DistributionPoint distributionPoint(String url) {
		return new DistributionPoint(new DistributionPointName(new GeneralNames(
				new GeneralName(GeneralName.uniformResourceIdentifier, url))), null, null);
	}

	/** Starts a CRL builder of the CA, valid from yesterday to the given next update. */
	public static X509v2CRLBuilder crlBuilder(Issued ca, Date nextUpdate) {
		// The CRL issuer is the CA's encoded subject, so it matches certificates that CA issued;
		// thisUpdate is set one day back so the CRL is already current.
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.cert.getSubjectX500Principal().getEncoded()),
				new Date(System.currentTimeMillis() - 86400000L));
		b.setNextUpdate(nextUpdate);
		return b;
	}

	/**
	 * Signed with the CA's private key; the returned DER bytes can be handed straight to serve().
	 */
	public static byte[] sign(X509v2CRLBuilder b, Issued ca) throws Exception {
		X509CRL crl = new JcaX509CRLConverter().getCRL(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.keys.getPrivate())));
		return crl.getEncoded();
	}

	/** Serves the given path -> bytes map on 127.0.0.1; a missing path gives 404. */
	public static HttpServer serve(final Map<String, byte[]> files) throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back from the server; backlog
		// 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the path is looked up, so a query string is ignored and an unknown path gets
			// null.
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 tells the server that no body follows, which the 404 case needs.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			exchange.close();
		});
		// The server keeps running until the caller stops it.
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Installs the program's providers and URL handlers once in this JVM. */
	public static synchronized void installProviders() {
		// A second call skips the provider setup, which per the method comment sets JVM-wide
		// handlers only once.
		if (!providersInstalled) {
			Utils.initSecurityProvider();
			providersInstalled = true;
		}
	}

	/** Replaces the configuration directory with the bundled default configuration. */
	public static void freshConfiguration() throws IOException {
		// The whole folder is deleted first, so no file from an earlier test survives next to the
		// unpacked template.
		deleteTree(new File(Launcher.CONFIG_DIR));
		try (InputStream in = TestSupport.class.getClassLoader().getResourceAsStream(Launcher.CONF_TEMPLATE_RESOURCE);
				ZipInputStream zip = new ZipInputStream(in)) {
			// Each zip entry is written below CONFIG_DIR under its own name; parent folders are
			// created because an entry may come before its directory entry.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				File f = new File(Launcher.CONFIG_DIR, e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					// Copies only the current entry, because the zip stream reports end of data at
					// the end of each entry.
					Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Adds a service to localConfig.properties, with the issuer certificate stored in certificates/. */
	public static void addService(String name, Issued issuer, String ldapUrl, String crlUrl, String ocspUrl) throws IOException {
		// The issuer file name stays empty when no issuer is given, and the property is written
		// with an empty value.
		String certFile = "";
		if (issuer != null) {
			certFile = name + ".der";
			// CERTS_DIR is joined without a separator, so it has to end with one.
			Files.write(new File(Launcher.CERTS_DIR + certFile).toPath(), issuer.cert.toByteArray());
		}
		// The service key ends in 9 followed by the name's hashCode, for example a hash of 42
		// gives Service.preconf.942; the remaining keys are the name plus a fixed suffix.
		String text = "\nService.preconf.9" + name.hashCode() + "=" + name + "\n" + name + ".issuerCertFileName1=" + certFile + "\n"
				+ name + ".ldapUrl=" + ldapUrl + "\n" + name + ".crlUrl=" + crlUrl + "\n" + name + ".ocspUrl=" + ocspUrl + "\n"
				+ name + ".cnSearchPrefix=cn=\n" + name + ".cnSearchPostfix=\n" + name + ".snSearchPrefix=serialNumber=\n"
				+ name + ".snSearchPostfix=\n" + name + ".completeCRL=YES\n";
		// Opened in append mode so existing entries stay, and written in ISO-8859-1, the encoding
		// java.util.Properties reads by default.
		try (OutputStream os = new FileOutputStream(Launcher.CONFIG_DIR + "/localConfig.properties", true)) {
			os.write(text.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/**
	 * Children are deleted first because a folder can only be removed when empty; a missing path
	 * does nothing and failed deletes are ignored.
	 */
	public static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	/** The named field of the owner's class, made accessible. */
	public static Field field(Object owner, String name) throws NoSuchFieldException {
		// Only fields declared on the runtime class itself are found, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Runs the action on the UI thread and closes every dialog that it opens, returning the texts
	 * of the dialogs' labels.
	 */
	public static List<String> dismissDialogs(Runnable action) {
		final Display display = Display.getDefault();
		final List<String> texts = new ArrayList<String>();
		// Shells open before the action are never closed, only ones that appear while it runs.
		final List<Shell> before = java.util.Arrays.asList(display.getShells());
		// A one-element array so the inner Runnable can read the flag that the finally block sets.
		final boolean[] done = new boolean[1];
		Runnable closer = new Runnable() {
			public void run() {
				if (done[0]) // a tick after the action: the dialogs are the next call's
					return;
				for (Shell s : display.getShells())
					if (!before.contains(s) && s.isVisible()) {
						collect(s, texts);
						s.close();
					}
				// Reschedules itself every 100 ms; display timers also run inside a dialog's own
				// loop, so dialogs are closed while the action is blocked in one.
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, closer);
		try {
			action.run();
		} finally {
			done[0] = true;
			// A delay of -1 cancels the pending timer; the done flag covers a run that is already
			// due.
			display.timerExec(-1, closer);
		}
		// Texts come in the order the dialogs were closed, each dialog's labels in widget order.
		return texts;
	}

	/**
	 * Depth-first through nested composites, skipping labels with empty text.
	 */
	private static void collect(Composite c, List<String> texts) {
		for (Control child : c.getChildren()) {
			if (child instanceof Label && !((Label) child).getText().isEmpty())
				texts.add(((Label) child).getText());
			if (child instanceof Composite)
				collect((Composite) child, texts);
		}
	}

	/**
	 * Answers the next GTK file dialog (opened by a FileDialog) with the file: sets it from an SWT
	 * timer, which runs inside the dialog's loop, and accepts once the dialog reports that file.
	 */
	public static void choose(File f) {
		Display display = Display.getDefault();
		display.timerExec(200, new Runnable() {
			public void run() {
				// Walks GTK's list of top-level windows and keeps the last one whose type is the
				// file chooser dialog, then frees the list (not the windows).
				long list = GTK.gtk_window_list_toplevels(), w = 0;
				for (long l = list; l != 0; l = OS.g_list_next(l))
					if (Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(OS.g_list_data(l)), false).equals("GtkFileChooserDialog"))
						w = OS.g_list_data(l);
				OS.g_list_free(list);
				if (w != 0) {
					// Accepts only once the dialog reports exactly this path; otherwise the path
					// is set as a file URI and checked again on the next tick, since the chooser
					// takes it up asynchronously.
					long p = GTK3.gtk_file_chooser_get_filename(w);
					if (p != 0 && f.getPath().equals(Converter.cCharPtrToJavaString(p, true))) {
						OS.g_signal_emit_by_name(w, Converter.wcsToMbcs("response", true), GTK.GTK_RESPONSE_ACCEPT);
						return;
					}
					GTK3.gtk_file_chooser_set_uri(w, Converter.wcsToMbcs("file://" + f.getPath(), true));
				}
				// Polls every 200 ms with no time limit until the dialog accepts.
				display.timerExec(200, this);
			}
		});
	}
}
