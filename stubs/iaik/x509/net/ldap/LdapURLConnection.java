/* Stand-in for iaik.x509.net.ldap.LdapURLConnection, written for this project from how its code calls it:
   an anonymous JNDI search whose input stream is the raw values of one attribute of all matching entries. */
package iaik.x509.net.ldap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Connection for URLs of the form {@code ldap://host:port/<base DN>?<attribute>?<scope>?<filter>} (RFC 4516).
 * The request properties {@code attributeDescription}, {@code scope} and {@code filter} override the
 * corresponding URL parts. Scope defaults to base, an empty filter means {@code (objectClass=*)}.
 */
public class LdapURLConnection extends URLConnection {

  private byte[] data;

  public LdapURLConnection(URL url) {
    super(url);
  }

  @Override
  public void connect() throws IOException {
    if (connected) {
      return;
    }
    // URL query: attributes ? scope ? filter ? extensions
    String[] q = url.getQuery() == null ? new String[0] : url.getQuery().split("\\?", -1);
    String attr = pick("attributeDescription", q, 0);
    String scope = pick("scope", q, 1);
    String filter = pick("filter", q, 2); // JNDI accepts blanks such as "(& (cn=Max*) (sn=123) )"
    if (filter.isEmpty()) {
      filter = "(objectClass=*)";
    }
    if (attr.isEmpty()) {
      throw new IOException("No attribute given for LDAP URL " + url);
    }
    attr = attr.split(",")[0].trim();
    String baseAttr = attr.contains(";") ? attr.substring(0, attr.indexOf(';')) : attr;

    String path = url.getPath() == null ? "" : url.getPath();
    String baseDn = decode(path.startsWith("/") ? path.substring(1) : path);

    Hashtable<String, Object> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    int port = url.getPort() == -1 ? 389 : url.getPort();
    env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + ":" + port);
    env.put(Context.SECURITY_AUTHENTICATION, "none");
    env.put("java.naming.ldap.attributes.binary", baseAttr + " " + baseAttr + ";binary");
    if (getConnectTimeout() > 0) {
      env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getConnectTimeout()));
    }
    if (getReadTimeout() > 0) {
      env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getReadTimeout()));
    }

    SearchControls sc = new SearchControls();
    switch (scope.toLowerCase()) {
      case "sub": sc.setSearchScope(SearchControls.SUBTREE_SCOPE); break;
      case "one": sc.setSearchScope(SearchControls.ONELEVEL_SCOPE); break;
      case "": case "base": sc.setSearchScope(SearchControls.OBJECT_SCOPE); break;
      default: throw new IOException("Invalid LDAP scope: " + scope);
    }
    sc.setReturningAttributes(new String[] { attr });

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DirContext ctx = null;
    try {
      ctx = new InitialDirContext(env);
      // a single composite component, so that '/' in the DN is not taken as a name separator
      NamingEnumeration<SearchResult> results = ctx.search(new CompositeName().add(baseDn), filter, sc);
      try {
        while (results.hasMore()) {
          NamingEnumeration<? extends Attribute> attrs = results.next().getAttributes().getAll();
          while (attrs.hasMore()) {
            Attribute a = attrs.next();
            String id = a.getID();
            String base = id.contains(";") ? id.substring(0, id.indexOf(';')) : id;
            if (!base.equalsIgnoreCase(baseAttr)) {
              continue;
            }
            for (int i = 0; i < a.size(); i++) {
              Object v = a.get(i);
              out.write(v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes(StandardCharsets.UTF_8));
            }
          }
        }
      } catch (SizeLimitExceededException e) {
        // server-side size limit: keep the entries received so far
      } finally {
        results.close();
      }
    } catch (NamingException e) {
      throw new IOException("LDAP search failed for " + url + ": " + e, e);
    } finally {
      if (ctx != null) {
        try {
          ctx.close();
        } catch (NamingException ignored) {
        }
      }
    }
    data = out.toByteArray();
    connected = true;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    return new ByteArrayInputStream(data);
  }

  /** A non-empty request property wins over the (percent-decoded) URL query part. */
  private String pick(String property, String[] query, int index) throws IOException {
    String p = getRequestProperty(property);
    if (p != null && !p.trim().isEmpty()) {
      return p.trim();
    }
    return index < query.length ? decode(query[index]).trim() : "";
  }

  /** Percent-decoding as in RFC 4516 (UTF-8; '+' stays '+'). */
  private static String decode(String s) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '%' && i + 2 < s.length()) {
        try {
          b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        } catch (NumberFormatException e) {
          throw new IOException("Bad percent escape in LDAP URL: " + s);
        }
        i += 2;
      } else {
        int n = Character.charCount(s.codePointAt(i));
        b.writeBytes(s.substring(i, i + n).getBytes(StandardCharsets.UTF_8));
        i += n - 1;
      }
    }
    return b.toString(StandardCharsets.UTF_8);
  }
}
