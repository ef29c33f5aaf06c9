/*
 * Static helpers for the GUI: message lookup in the gui_messages bundle, security-provider and
 * validator setup, date formatting and parsing with one shared pattern, certificate description
 * strings, input plausibility checks and certificate extension checks. getOIDString reads
 * ZSValidator.config and checkForCriticalExtensions reads a ConfigurationFile to decide which
 * extension OIDs are recognised, so that configuration must be loaded first. The plausibility and
 * extension checks report problems in JFace message dialogs and return a boolean, and SWT requires
 * such dialogs to be opened on the display thread.
 */
package at.asit.certificatestatus.util;

import at.asit.certificatestatus.configuration.ConfigurationFile;
import at.asit.certificatestatus.error.ErrorStatus;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.validator.ZSValidator;

import iaik.asn1.ObjectID;
import iaik.security.ec.provider.ECCelerate;
import iaik.security.provider.IAIK;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.net.ldap.LdapURLStreamHandlerFactory;
import iaik.x509.qualified.QualifiedCertificate;
import iaik.x509.qualified.QualifiedCertificateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.Principal;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Static utility methods
 *
 */
public class Utils {
	
	/**
	 * Loaded once when the class is initialised; getBundle throws MissingResourceException if no
	 * gui_messages bundle is found, which makes class initialisation fail.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("gui_messages");
	
	/**
	 *  Get a message from the resource bundle
	 * */
	public static String getMessage(String key) {
		String value = null;
		
		if( bundle != null ) {
			// getString throws MissingResourceException for an unknown key instead of returning
			// null.
			value = bundle.getString(key);
		}
		return value;
	}
	
	/**
	 *  Format a message from the resource bundle
	 * */
	public static String getMessage(String key, Object[] object) {
		String value = null;
		
		if( bundle != null ) {
			value = bundle.getString(key);
			// MessageFormat fills {0}, {1} and so on from the array in order, so a pattern "OID
			// {0}: {1}" with {"1.2.3", "x"} gives "OID 1.2.3: x".
			value = MessageFormat.format(value, object);
		}
		return value;
	}
	
	/**
	 * Initialize the Java Security Providers
	 */
	public static void initSecurityProvider() {
		IAIK.addAsProvider(true);
		ECCelerate.addAsProvider();
		
		// set system property: required for LDAP support
		System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
		// The JVM accepts setURLStreamHandlerFactory only once and throws an Error on a second
		// call, so this method may run at most once per process; the handler is needed before ldap
		// URLs can be opened.
		URL.setURLStreamHandlerFactory(new LdapURLStreamHandlerFactory());
	}
	
	/**
	 * Initialize the certificate status validator
	 */
	public static ZSValidator initConfiguration() {
		ZSValidator zsvalidator = null;
		try {
			// If the constructor throws NETException, the dialog is shown and null is returned, so
			// callers must check the result.
			zsvalidator = new ZSValidator();
		} catch (NETException e) {
			String title = Utils.getMessage("GUI.Window.Error.Title");

			IStatus status = new ErrorStatus(
					IStatus.ERROR,
					e.getMessage(), e);
			ErrorDialog.openError(null, title,  Utils
							.getMessage("GUI.Window.Error.LoadConfig"), status);
		}
		return zsvalidator;
	}
	
	/**
	 * Format a Java date for the GUI
	 * @param date Date to transform
	 * @return A format String
	 */
	public static String getFormattedDate(Date date)
	{
		// Uses the default locale and time zone, and z appends the zone name; getDate parses the
		// same pattern, so the two round-trip except that milliseconds are lost.
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("dd.MM.yyyy HH:mm:ss z");
		FieldPosition pos = new FieldPosition(0); 
		StringBuffer datestring = sdf.format(date, new StringBuffer(), pos);
		
		return datestring.toString();
	}
	
	
	/**
	 * Transform a string-represented date (as in the GUI) into a java-date
	 *
	 * @param String date
	 * @return Date
	 */
	public static Date getDate(String date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("dd.MM.yyyy HH:mm:ss z");
		
		try {
			// Text that does not match the pattern yields null after the stack trace is printed,
			// so callers must handle null.
			return sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Factor out the quality string 
	 * @param cert
	 * @return
	 */
	public static String getQualityString(X509Certificate cert) {
		String qualitaet="";		

		boolean qualCert = false;
		try {
			// A certificate that is not qualified is signalled by a QualifiedCertificateException,
			// so reaching the next line means the check passed.
			QualifiedCertificate.isQualifedCertificate(cert);
			qualitaet += Utils
						.getMessage("GUI.Window.Label.QualifiedCertificate")
						+ " ";
			qualCert = true;
		
		} catch (QualifiedCertificateException e) {
			qualitaet += Utils
						.getMessage("GUI.Window.Label.SimpleCertificate")
						+ " ";
			qualCert = false;
		}
		
		try {

			// A CA flag replaces the label rather than appending to it, picking the qualified CA
			// label when the first check passed; without BasicConstraints, or if the extension
			// cannot be parsed, the label from the first step stays.
			BasicConstraints bconstr = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
			
			if(bconstr != null) {
				if(bconstr.ca()) {
					if( !qualCert ) {
						qualitaet = Utils
							.getMessage("GUI.Window.Label.CertOfCA")
							+ " ";
					} else {
						qualitaet = Utils
							.getMessage("GUI.Window.Label.QualCertOfCA")
							+ " ";
					}
				}
			}
		} catch (X509ExtensionInitException e1) {
			e1.printStackTrace();
		}
		return qualitaet;
	}
	
	/**
	 * Factor out the quality string 
	 * @param cert
	 * @return
	 */
	public static String getCaString(X509Certificate cert) {
		String qualitaet="";		

		try {
			// Returns the fixed CA text only when BasicConstraints is present with the CA flag
			// set, otherwise the empty string.
			BasicConstraints bconstr = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
			
			if(bconstr != null) {
				if(bconstr.ca()) {
					qualitaet = "(Zertifikat einer Zertifizierungsstelle)";
				}
			}
		} catch (X509ExtensionInitException e1) {
			e1.printStackTrace();
		}
		return qualitaet;
	}
	
	/**
	 * Returns true when every character of toSearch appears in toFind, so an empty toSearch gives
	 * true; containsOnly("*?", " *?") is true, containsOnly("a*", " *?") is false at the first
	 * character.
	 */
	public static boolean containsOnly(String toSearch, String toFind) {
		boolean foundlocal=false;
		
		for (int i = 0; i < toSearch.length(); i++) {
			char sub = toSearch.charAt(i);
			
			foundlocal = false;
			
			for (int j = 0; j < toFind.length(); j++) {
				if (toFind.charAt(j) == sub) {
					foundlocal = true;
					break;
				}
			}
			
			if (!foundlocal)
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Factor out the long OID string for the certificate
	 * @param cert
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String getOIDString(X509Certificate cert) {
		
		StringBuffer sb = new StringBuffer();

		// listExtensions may return null for a certificate without extensions, which the loop
		// condition handles by skipping straight to the "keine" result.
		Enumeration<V3Extension> en = cert.listExtensions();
		
		Set<ObjectID> keySet = ZSValidator.config.getAllEGovOIDsKeys();

		while (en != null && en.hasMoreElements()) {
			V3Extension v3ext = en.nextElement();

			// look for extensions below 1.2.40.0.10
			if ( v3ext.getObjectID().getID().startsWith("1.2.40.0.10")) {
				ObjectID oid = v3ext.getObjectID();
				// An unknown extension without a name is left out, and so is its line break.
				if( sb.toString().length() > 0 && (keySet.contains(oid) || v3ext.getName() != null) ) {
					sb.append("\r\n");
				}

				// Configured eGov OIDs are printed with their configured name and dotted OID;
				// other extensions under the prefix are printed only if they have a name, followed
				// by their toString.
				if (keySet.contains(oid)) {
					
					// e.g. "Verzeichnisdienstadresse (1.2.40.0.10.1.1.5)"
					sb.append(ZSValidator.config.getEGovOIDName(oid) + " ("
							+ oid.getID() + ")");
				}
				else {
					// print "unknown" directory services 
					if( v3ext.getName() != null) {
						sb.append(v3ext.getName()); sb.append(" (" + v3ext.toString() + ")");
					}
				}
			}
		}
		
		// Returns "keine" when no extension produced text, including when none had the prefix.
		if( sb.toString().equals("") )
		{
			return "keine";
		}
		else
		{
			return sb.toString();
		}
	}
	
	/**
	 * 
	 * @param firstname The firstname entered in the GUI
	 * @param lastname The lastname entered in the GUI
	 * @return true if at least three characters are typed in, else false
	 */
	public static boolean checkPlausibilityFirstLastName(String firstname, String lastname) {

		// Only the case where both fields are empty is rejected here; one empty field is allowed.
		if( firstname.equals("") && lastname.equals("") ) {
			MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), 
					Utils.getMessage("Messages.Hints.CheckPlausability.AtLeastThreeCharsNames"));
			return false;
		}


		// removing the spaces
		String toCheck = firstname + lastname;
		
		while(toCheck.contains(" ")) {
			toCheck = toCheck.replaceAll(" ", "");
		}

		// After spaces are removed, this rejects the input when it is exactly "*", e.g. " * "
		// becomes "*".
		if ((toCheck.contains("*") && toCheck.length() <= 1)) {			
				MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), 
						Utils.getMessage("Messages.Hints.CheckPlausability.NoStarOnlySearch"));
				return false;
		}
		
		// Rebuilt with its spaces so that containsOnly also rejects input made only of spaces, "*"
		// and "?".
		toCheck = firstname + lastname;		
		
		if (containsOnly(toCheck, " *?")) {
			MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), 
					Utils.getMessage("Messages.Hints.CheckPlausability.NoWildcardOnlySearch"));
			
			return false;
		}
		
		int count = 0;
		for (int i = 0; i < toCheck.length(); i++) {
			// Counts only ASCII letters plus "_", "." and "#"; digits and letters such as umlauts
			// don't count, so "Jo" with "*" gives 2 and is rejected while "Ann" reaches 3.
			if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_.#".contains(toCheck
					.substring(i, i + 1))) {
				++count;

				if (count >= 3)
					break;
			}
		}
		
		if (count < 3 ) {
				MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), 
						Utils.getMessage("Messages.Hints.CheckPlausability.AtLeastThreeCharsNames"));
				
				return false;
		}
	
		return true;
	}

	/**
	 * 
	 * @param serialnumber The serialnumber entered in the GUI
	 * @param hex If this is set to true, the serialnumber is interpreted as hexadecimal number 
	 * @return true if at least three characters are typed in, or if a hex number is typed in which is transformable to a decimal number 
	 * or party graphic symbols.
	 */
	public static boolean checkPlausibilitySerialnumber(String serialnumber, boolean hex) {

		// Empty input is rejected with the same hint as too-short input.
		if (serialnumber.equals("")) {
			MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), 
					Utils.getMessage("Messages.Hints.CheckPlausability.AtLeastThreeCharsSerial"));
			return false;
		}
		
		if (!serialnumber.equals("") && !serialnumber.contains("*")) {
			try {
				// Without "*", the input is replaced by its decimal form, so in hex mode "ff"
				// becomes "255"; input containing "*" is kept as typed and never parsed.
				serialnumber = new BigInteger(serialnumber, hex ? 16 : 10)
						.toString();
			} catch (NumberFormatException e) {
				MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), 
						Utils.getMessage("Messages.Hints.CheckPlausability.NumberHexOrDez"));

				return false;
			}
		}
		
		if ((serialnumber.contains("*") && serialnumber.length() <= 1)) {
			MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), 
					Utils.getMessage("Messages.Hints.CheckPlausability.NoStarOnlySearch"));
			
			return false;
		}
		
		if (containsOnly(serialnumber, " *?")) {
			MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), 
					Utils.getMessage("Messages.Hints.CheckPlausability.NoWildcardOnlySearch"));
			return false;
		}

	
		int count = 0;
		for (int i = 0; i < serialnumber.length(); i++) {
			// Counts digits and hex letters in the possibly converted string, so hex "a" becomes
			// "10" and fails with 2, while hex "fff" becomes "4095" and passes.
			if ("0123456789abcdefABCDEF".contains(serialnumber.substring(i, i + 1))) {
				++count;

				if (count >= 3)
					break;
			}
		}
		
		if (count < 3 ) {
				MessageDialog.openInformation(null, Utils.getMessage("Messages.Hints.Hint"), 
						Utils.getMessage("Messages.Hints.CheckPlausability.AtLeastThreeCharsSerial"));
				return false;
		}
	
		return true;
	}

	/**
	 * Copies in 1024-byte chunks until read signals the end; FileOutputStream truncates an
	 * existing dst, and try-with-resources closes both streams even when a read or write fails.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {
			// Write in the file
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}
	
	/**
	 * Checks each extension against the configuration and returns false only for a critical
	 * extension whose OID is not in the supported list, after showing a hint. Every other finding,
	 * including unknown QC statements and an unparseable QCStatements extension, only shows a hint
	 * and the method returns true.
	 */
	@SuppressWarnings("unchecked")
	public static boolean checkForCriticalExtensions(X509Certificate certificate, ConfigurationFile config, final Shell shell) {
		Enumeration<V3Extension> extensions = certificate.listExtensions();

		while (extensions != null && extensions.hasMoreElements()) {
			final V3Extension ext = extensions.nextElement();

			/**
			 * check for critical extensions
			 */
			if( ext.isCritical() ) {
				if( !(config.getSupportedCriticalExtensionOIDs().contains(ext.getObjectID())) ){
					MessageDialog.openInformation(shell, 
							Utils.getMessage("Messages.Hints.Hint"), 
							Utils.getMessage("Messages.Hints.Certificates.ExtensionNotSupported", 
									new String[] { ext.getObjectID().toString(), ext.toString() }));
					
					return false;
				}
				else {
					// A supported critical CertificatePolicies extension is shown to the user but
					// does not stop the check.
					if( ext.getObjectID().equals(CertificatePolicies.oid)) {
						final CertificatePolicies certpol = (CertificatePolicies)ext; 

						MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"), 
								Utils.getMessage("Messages.Hints.Certificates.CertificatePolicies", new String[]{certpol.toString()}));
					}
				}
			}
			else {// non-critical extensions
				if( !(config.getAllKnownExtensions().contains(ext.getObjectID())) ){
					
					
					// Unknown non-critical extensions are reported through asyncExec, so the hint
					// appears later on the display thread and the loop does not wait for it.
					Display.getDefault().asyncExec(new Runnable() {
					     public void run() {
					       MessageDialog.openInformation(shell, 
					    		   Utils.getMessage("Messages.Hints.Hint"), 
					    		   Utils.getMessage("Messages.Hints.Certificates.ExtensionUnknown",
										new String[] { ext.getObjectID().toString(), ext.toString() }));
					     }
					});
				}
			}

		}

		QCStatement qcstat = null;
		try {
			// getExtension returns null when the certificate has no QCStatements and throws
			// X509ExtensionInitException when the extension cannot be parsed, which leads to the
			// catch below.
			QCStatements qcstats = (QCStatements)certificate.getExtension(QCStatements.oid);
			if (qcstats != null) {
				List<ObjectID> knownQCStatementsExtensionsOIDs = config.getKnownQCStatementsExtensionsOIDs();

				for(int i = 0; i < qcstats.getQCStatements().length; i++) {
					qcstat = qcstats.getQCStatements()[i];
					
					if( !(knownQCStatementsExtensionsOIDs.contains(qcstat.getStatementID())) ) {
						// The wording depends on whether the whole QCStatements extension is
						// marked critical, but either way the statement only produces a hint.
						if(qcstats.isCritical()) {
							MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"), 
									Utils.getMessage("Messages.Hints.Certificates.QCStatementNotSupported", new String[]{qcstat.toString()}));
						}
						else {
							MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"), 
									Utils.getMessage("Messages.Hints.Certificates.QCStatementUnknown", new String[]{qcstat.toString()}));
						}
					}
				}
			}
		}
		catch(X509ExtensionInitException e) {
			MessageDialog.openInformation(shell, Utils.getMessage("Messages.Hints.Hint"),
					Utils.getMessage("Messages.Error.Certificates.ExtensionNotParseable", new String[]{e.getMessage()}));

			return true;
		}
		
		return true;
	}
	
	/**
	 * Compares the contents, ignoring order; each element counts as often as it occurs.
	 */
	public static boolean equal(ArrayList<String> list1, ArrayList<String> list2) {
		
		if( list1 == null && list2 == null ) {
			return true;
		}
		else {
		
			if( list1 == null || list2 == null ) {
				return false;
			}
			
			if( list1.size() != list2.size() ) {
				return false;
			}
			else {
				// Each element of list1 must remove one matching copy from a working copy of
				// list2; for [a, a, b] against [a, b, b] the second "a" finds no match and the
				// result is false.
				ArrayList<String> rest = new ArrayList<String>(list2);
				for (String element : list1) {
					if( !rest.remove(element) ) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the trimmed value of the first RDN whose attribute type equals field exactly, case
	 * included, or null when none matches or the name cannot be parsed.
	 */
	public static String getFromPrincipal(Principal p, String field) {
		LdapName issuer;
		try {
			issuer = new LdapName(p.getName());

			// LdapName numbers RDNs from the rightmost, so for "CN=A, O=B, C=AT" index 0 is "C=AT"
			// and the search runs from the end of the name.
			for (int i = 0; i < issuer.size(); i++) {
				String pos = issuer.get(i);
				
				// Splits on the first "=" only, so a value may contain "=".
				String[] split = pos.split(Pattern.quote("="), 2);
				
				if( split[0].trim().equals(field) ) {
					return split[1].trim();
				}		
			}
			return null;

		} catch (InvalidNameException e) {
			e.printStackTrace();
		}

		return null;

		
	}
}
