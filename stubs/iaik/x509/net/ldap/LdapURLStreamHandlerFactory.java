/* Stand-in for iaik.x509.net.ldap.LdapURLStreamHandlerFactory, written for this project from how its code
   calls it: installed JVM-wide, it serves only "ldap" URLs and leaves every other protocol to the JDK. */
package iaik.x509.net.ldap;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class LdapURLStreamHandlerFactory implements URLStreamHandlerFactory {

  @Override
  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (!"ldap".equalsIgnoreCase(protocol)) {
      return null; // null lets the JDK use its own handler (http, https, file, jar, ...)
    }
    return new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL u) {
        return new LdapURLConnection(u);
      }

      @Override
      protected int getDefaultPort() {
        return 389;
      }
    };
  }
}
