/*
 * Tests certificate search through ZSValidator and LDAPService against an in-memory UnboundID
 * directory on 127.0.0.1. The directory has three units: a and b hold person entries with real
 * certificates, and bad holds one entry whose certificate attribute cannot be read as a
 * certificate. Each test that uses ZSValidator first builds a new configuration with one service
 * per listed unit through services, then queries with an LDAPQuery of name pattern and serial.
 * Results are compared as sorted sets of subject names, so the order of services and entries does
 * not matter.
 */
package at.asit.certificatestatus.ldap;

import static org.junit.jupiter.api.Assertions.*;

import at.asit.certificatestatus.TestSupport;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.validator.SignatureService;
import at.asit.certificatestatus.validator.ZSValidator;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.junit.jupiter.api.Test;

/** J2/J3: certificate search in the LDAP directories of the configured services (UnboundID in memory). */
class LDAPSearchTest {
	static InMemoryDirectoryServer ldap;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.installProviders();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// With no schema, entries are stored without schema checks.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		// The units must exist before the entries below them.
		for (String ou : new String[] { "a", "b", "bad" })
			ldap.add("dn: ou=" + ou + ",dc=example,dc=com", "objectClass: organizationalUnit", "ou: " + ou);
		// "Max*Muster" matches Max Muster and Max Albert Muster, but not Max Mustermann (text
		// after "Muster") and not Eva.
		person("a", "Max Muster", 1001);
		person("a", "Eva Muster", 1002);
		person("b", "Max Albert Muster", 1003);
		person("b", "Max Mustermann", 1004);
		Entry bad = new Entry("cn=Max Broken,ou=bad,dc=example,dc=com");
		bad.addAttribute("cn", "Max Broken");
		// This value is not a parseable certificate, and it is what makes the search over unit bad
		// fail.
		bad.addAttribute("userCertificate;binary", new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 });
		ldap.add(bad);
		ldap.startListening();
		// The trailing slash lets callers append a base DN directly.
		url = "ldap://127.0.0.1:" + ldap.getListenPort() + "/";
	}

	@AfterAll
	static void stop() {
		ldap.shutDown(true);
	}

	static void person(String ou, String cn, long serial) throws Exception {
		Entry e = new Entry("cn=" + cn + ",ou=" + ou + ",dc=example,dc=com");
		e.addAttribute("objectClass", "person");
		e.addAttribute("cn", cn);
		// The surname is the last word: "Max Albert Muster" gives "Muster".
		e.addAttribute("sn", cn.substring(cn.lastIndexOf(' ') + 1));
		e.addAttribute("serialNumber", String.valueOf(serial));
		e.addAttribute("userCertificate;binary", TestSupport.cert("CN=" + cn).serial(serial).build().cert.toByteArray());
		ldap.add(e);
	}

	/** A fresh configuration with one service per given directory (base DN below dc=example,dc=com). */
	static ZSValidator services(String... ous) throws Exception {
		// Resets the configuration, so services added by earlier tests do not remain.
		TestSupport.freshConfiguration();
		for (int i = 0; i < ous.length; i++)
			TestSupport.addService("Dir" + i, null, ous[i].startsWith("ldap:") ? ous[i] : url + "ou=" + ous[i] + ",dc=example,dc=com", "", "");
		// The validator is created after the services are added.
		return new ZSValidator();
	}

	static Set<String> names(Iterable<iaik.x509.X509Certificate> certs) {
		// A TreeSet sorts the names and drops duplicates.
		Set<String> names = new TreeSet<String>();
		for (iaik.x509.X509Certificate c : certs)
			names.add(c.getSubjectX500Principal().getName());
		return names;
	}

	@Test
	void j2NameSearchCollectsResultsOfAllServices() throws Exception {
		// first name "Max", last name "Muster": the window asks for "Max*Muster"
		ZSValidator v = services("a", "b");
		// Max Muster comes from service a and Max Albert Muster from service b, so results from
		// both are merged.
		assertEquals(Set.of("CN=Max Albert Muster", "CN=Max Muster"), names(v.getLDAPResults(new LDAPQuery("Max*Muster", ""))));
	}

	@Test
	void j3SerialSearch() throws Exception {
		// serial only: the window passes "*" as name and the serial in decimal (hex input converted)
		ZSValidator v = services("a", "b");
		// Serial 1004 exists only in unit b.
		assertEquals(Set.of("CN=Max Mustermann"), names(v.getLDAPResults(new LDAPQuery("*", "1004"))));
	}

	@Test
	void filterForNameSerialAndBoth() throws Exception {
		// This service is built directly over the whole tree, without any configuration.
		LDAPService s = new LDAPService(url + "dc=example,dc=com", "cn=", "*", "serialNumber=", "");
		// An empty name with a serial searches by serial alone.
		assertEquals(Set.of("CN=Max Albert Muster"), names(s.searchCerts(new LDAPQuery("", "1003"))));
		// With both name and serial given, an entry must match both: Eva's serial is 1002, so
		// nothing is found.
		assertTrue(s.searchCerts(new LDAPQuery("Eva", "1001")).isEmpty());
	}

	@Test
	void unreachableDirectoryIsSkippedButBadCertificateFailsTheSearch() throws Exception {
		int closed;
		// The socket takes a free port and is closed at the end of the try block, so nothing is
		// left listening on that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = socket.getLocalPort();
		}
		ZSValidator v = services("ldap://127.0.0.1:" + closed + "/dc=example,dc=com", "a");
		// The unreachable first service is skipped, and the results of unit a are still returned.
		assertEquals(Set.of("CN=Eva Muster"), names(v.getLDAPResults(new LDAPQuery("Eva*", ""))));
		// "Max*" also matches the broken entry in unit bad, and that fails the whole search even
		// though unit a has matches.
		assertThrows(NETException.class, () -> services("a", "bad").getLDAPResults(new LDAPQuery("Max*", "")));
	}

	/** J9: a CRL at an ldap:// distribution point is loaded through the LDAP URL handler. */
	@Test
	void j9CrlFromLdapDistributionPoint() throws Exception {
		// Only resets the configuration; the LDAP CA is not configured as a service.
		services("a");
		TestSupport.Issued ca = TestSupport.cert("CN=LDAP CA").ca().build();
		TestSupport.Issued user = TestSupport.cert("CN=Revoked User").issuer(ca)
				.crlUrl(url + "cn=LDAP%20CA,dc=example,dc=com?certificateRevocationList;binary").build();
		X509v2CRLBuilder crl = TestSupport.crlBuilder(ca, new Date(System.currentTimeMillis() + 86400000L));
		// The revocation lies one hour in the past.
		crl.addCRLEntry(user.cert.getSerialNumber(), new Date(System.currentTimeMillis() - 3600000L), CRLReason.keyCompromise);
		Entry e = new Entry("cn=LDAP CA,dc=example,dc=com");
		e.addAttribute("objectClass", "certificationAuthority");
		e.addAttribute("certificateRevocationList;binary", TestSupport.sign(crl, ca));
		// The CA entry holding the signed CRL is added while the server is already listening.
		ldap.add(e);
		assertEquals(0, new SignatureService("t", user.cert).getCRLService().submitValidate(user.cert, new Date()).get().getIndicator());
	}
}
