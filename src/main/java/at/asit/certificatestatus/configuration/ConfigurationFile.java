/*
 * Loads, edits and saves the validator's settings from a properties file in the config directory.
 * It turns them into a set of SignatureService objects, lists of qualified-certificate policy and
 * statement OIDs, and lists of certificate extension OIDs. Construction fills the fixed extension
 * lists, then loads localConfig.properties, first copying defaultConfig.properties to it if it is
 * missing; loadDefaultConfiguration instead unpacks defaultconfig.zip over the config directory
 * and reloads. The edit methods change only in-memory state, and updateServices rewrites the
 * service keys in props; nothing reaches disk until saveConfig2File stores props and reloads
 * everything from the written file. The props object, the services set and the OID lists are
 * shared by all these methods, and a reload replaces them.
 */
package at.asit.certificatestatus.configuration;

import at.asit.certificatestatus.error.ErrorStatus;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.SignatureService;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificateIssuer;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.SubjectInfoAccess;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeBaseUrl;
import iaik.x509.extensions.netscape.NetscapeCaPolicyUrl;
import iaik.x509.extensions.netscape.NetscapeCaRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeCertRenewalUrl;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.netscape.NetscapeComment;
import iaik.x509.extensions.netscape.NetscapeRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeSSLServerName;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.qualified.QualifiedCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;

public class ConfigurationFile {

	/**
	 * Key/value pairs read from localConfig.properties; edits made through this class go into it
	 * and are written back only by saveConfig2File.
	 */
	private ConfigurationProperties props;

	/**
	 * Built from the Service.* entries; a new set is created on each loadConfiguration call with
	 * rebuildServiceList, so a caller holding an older reference keeps the old set.
	 */
	private Set<SignatureService> services;

	private String remoteConfigURL;
	/**
	 * Both OID lists are rebuilt on each load of a file that has a configversion entry, from its
	 * QCPolicyOID. and QCStatementIOD. keys.
	 */
	private LinkedList<ObjectID> QCPolicyOIDs;
	private LinkedList<ObjectID> QCStatementOIDs;

	/**
	 * Maps each OID taken from a knownEGovOID.<oid> key to that key's value, which getEGovOIDName
	 * returns as its display name.
	 */
	private HashMap<ObjectID,String> knownEGovOIDs = new HashMap<ObjectID,String>();
	/**
	 * Filled in the constructor and afterwards only returned, never changed by the rest of this
	 * class.
	 */
	private LinkedList<ObjectID> supportedCriticalExtensions = new LinkedList<ObjectID>();
	private LinkedList<ObjectID> aprioriKnownQCStatementsExtensionsOIDs = new LinkedList<ObjectID>();
	/**
	 * Fixed extension OIDs plus the current eGov OIDs; each load removes the previous eGov keys
	 * and adds the new ones, so reloads do not pile them up.
	 */
	private LinkedList<ObjectID> knownExtensions = new LinkedList<ObjectID>();
	
	static public String AUTOMATIC_VALIDATION_LIMIT = "AutomaticValidationLimit";

	/**
	 * Fills the fixed OID lists before the first load, so they are ready when loadConfiguration
	 * runs; any NETException from the load makes construction fail.
	 */
	public ConfigurationFile() throws NETException {
		
		//would be nice to have a IANA-List of the known extensions
		knownExtensions.add(AuthorityKeyIdentifier.oid); 
		knownExtensions.add(CertificateIssuer.oid);	
		knownExtensions.add(AuthorityInfoAccess.oid);	
		knownExtensions.add(SubjectInfoAccess.oid);	
		knownExtensions.add(ExtendedKeyUsage.oid);	
		knownExtensions.add(IssuerAltName.oid);	
		knownExtensions.add(NameConstraints.oid);	
		knownExtensions.add(NetscapeBaseUrl.oid);	
		knownExtensions.add(NetscapeCaPolicyUrl.oid);	
		knownExtensions.add(NetscapeCaRevocationUrl.oid);	
		knownExtensions.add(NetscapeCertRenewalUrl.oid);	
		knownExtensions.add(NetscapeCertType.oid);	
		knownExtensions.add(NetscapeComment.oid);	
		knownExtensions.add(NetscapeRevocationUrl.oid);	
		knownExtensions.add(NetscapeSSLServerName.oid);	
		knownExtensions.add(PolicyMappings.oid);	
		knownExtensions.add(QCStatements.oid);	
		knownExtensions.add(SubjectAltName.oid);	
		knownExtensions.add(SubjectDirectoryAttributes.oid);	
		knownExtensions.add(SubjectKeyIdentifier.oid);
		knownExtensions.add(CRLDistributionPoints.oid);
		knownExtensions.add(FreshestCRL.oid);
		knownExtensions.add(CertificatePolicies.oid);
		knownExtensions.add(ExtendedKeyUsage.oid);
		knownExtensions.add(CertificatePolicies.oid);
		knownExtensions.add(QCStatements.oid);
		knownExtensions.add(KeyUsage.oid);
		knownExtensions.add(BasicConstraints.oid);

		supportedCriticalExtensions.add(QCStatements.oid);
		supportedCriticalExtensions.add(KeyUsage.oid);
		supportedCriticalExtensions.add(BasicConstraints.oid);
		supportedCriticalExtensions.add(CertificatePolicies.oid);
		supportedCriticalExtensions.add(ExtendedKeyUsage.oid);

		aprioriKnownQCStatementsExtensionsOIDs.add(new ObjectID("0.4.0.1862.1.1"));
		aprioriKnownQCStatementsExtensionsOIDs.add(new ObjectID("0.4.0.1862.1.2"));
		aprioriKnownQCStatementsExtensionsOIDs.add(new ObjectID("0.4.0.1862.1.3")); 
		aprioriKnownQCStatementsExtensionsOIDs.add(new ObjectID("0.4.0.1862.1.4"));

		
		loadConfiguration(true);		// load the config when the constructor is invoked
	}

	/**
	 * Makes sure localConfig.properties exists, copying it from defaultConfig.properties on first
	 * run, then parses it. When rebuildServiceList is true the services set is replaced first, so
	 * services come only from the file.
	 */
	private void loadConfiguration(boolean rebuildServiceList) throws NETException {
		if (rebuildServiceList) {
			services = new HashSet<SignatureService>();
		}
		File defaultConfig = new File(getConfigDir() + "defaultConfig.properties");
		File localConfig = new File(getConfigDir() + "localConfig.properties");
		//cannot continue without a default configuration file
		if (!defaultConfig.exists()) {
				// Checked even when the local file already exists, so a missing default file stops
				// loading in every case.
				throw new NETException("The configuration file \"defaultConfig.properties\" could not be found.");
		}
		//if localconfigfile does not exist, copy default
		if (!localConfig.exists()) {
			try {
				// The copy happens only when no local file exists, so edits in an existing local
				// file are kept.
				Utils.copyFile(defaultConfig,localConfig);
			} catch (IOException e) {
				throw new NETException("The configuration file \"defaultConfig.properties\" could not be copied to \"localConfig.properties\".");
			}
		}

		loadConfigurationFromSelectedSource(rebuildServiceList, localConfig);
	}
	
	/**
	 * Empties services in place, unpacks the bundled zip over the config directory and reloads the
	 * local file it contains; because the set is emptied in place, references from getServices see
	 * the new contents.
	 */
	public void loadDefaultConfiguration() throws NETException{
		File localConfig = new File(getConfigDir() + "localConfig.properties");
		services.removeAll(services);
		
		// Zip errors are only printed there; the old property files are already deleted by then,
		// so an archive that yields no localConfig.properties leads to a NETException from the
		// following load.
		updateDefaultConfig(getConfigDir()+"defaultconfig.zip");
		
		loadConfigurationFromSelectedSource(true, localConfig);
	}
	
	/**
	 * 
	 * @param zipfile
	 * 
	 * First removes the old default config and replaces it with the new one
	 */
	private void updateDefaultConfig(String zipfile){
		
		//TODO: Remove files which are not in the new version
		File dircert = new File(getConfigDir() + "certificates");
		// Only the entries directly inside certificates are deleted; the directory delete below
		// does nothing if anything is left in it, and File.delete reports that only through a
		// return value that is not checked.
		if(dircert.exists()){
		File[] files = dircert.listFiles();
		for(int i=0;i<files.length;i++){
			files[i].delete();
		}
		}
		dircert.delete();
		
		File def = new File(getConfigDir() + "defaultConfig.properties");
		def.delete();
		File loc = new File(getConfigDir() + "localConfig.properties");
		loc.delete();
		
		 // try-with-resources closes the archive; an IOException from one entry ends the loop, so
		 // later entries are not extracted.
		 try (ZipFile zipFile = new ZipFile(zipfile)) {
	            Enumeration zipEntryEnum = zipFile.entries();

	            while (zipEntryEnum.hasMoreElements()) {
	                ZipEntry zipEntry = (ZipEntry) zipEntryEnum.nextElement();
	                // Entries resolve against the config directory, so an entry named
	                // certificates/a.cer lands in the config directory's certificates folder.
	                extractEntry(zipFile,zipEntry, getConfigDir()+".");
	            }
	        } catch (FileNotFoundException e1) {
	            System.err.println("ZipFile not found error!");
	        } catch (IOException e2) {
	            System.err.println("unzip/IO error!");
	            
	        }
	}
	
	/**
	 * 
	 * @param zf: The zipfile containing the files
	 * @param entry: a ZipEntry of the ZipFile
	 * @param destDir: the directory where to store the extracted files
	 * @throws IOException
	 * Extracts the ZipEntry from the ZipFile(zf) and stores it to destDir
	 */
	private void extractEntry(ZipFile zf,ZipEntry entry, String destDir) throws IOException {
	    // 65535-byte copy buffer, reused for every read of this entry.
	    final byte[] buffer = new byte[0xFFFF];
	    
	    File file = new File(destDir, entry.getName());
	    // Both paths are canonical, so ".." segments are resolved before the prefix test; an entry
	    // named ../x resolves above destDir and is rejected with an IOException.
	    String basePath = new File(destDir).getCanonicalPath();
	    String filePath = file.getCanonicalPath();
	    // The separator is appended so that a sibling directory such as config2 does not count as
	    // being inside config.
	    if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
	        throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
	    }
	
	    if(entry.isDirectory()) { 
	        file.mkdirs();
	    } else {
	        (new File(file.getParent())).mkdirs();
	        
	        // Streams are closed in finally so that a failed read or write does not leave them
	        // open; the output stream is closed first.
	        InputStream  is = null;
	        OutputStream os = null;
	        try {
	            is = zf.getInputStream(entry);
	            os = new FileOutputStream(file);
	            int len;
	            while((len = is.read(buffer)) != -1) {
	                os.write(buffer, 0, len);
	            }
	        } finally {
	            if (os != null) {
	                os.close();
	            }
	            if (is != null) {
	                is.close();
	            }
	        }
	    }
	}
	
	
	private void loadConfigurationFromSelectedSource(boolean rebuildServiceList, File localConfig)
			throws NETException {
		if (Launcher.debug)
			System.out.println("Load config from: " + localConfig.getAbsolutePath());
		
		try {
			// A fresh props object is made on every load, so keys removed from the file do not
			// survive from an earlier load.
			props = new ConfigurationProperties();
			try (FileInputStream fis = new FileInputStream(localConfig)) {
				props.load(fis);
			}
			//check if configfile is a valid one
			String version = props.getProperty("configversion");
			// A null or empty configversion marks the file as invalid and ends in the NETException
			// of the else branch before any list or service is touched.
			if (version != null && !version.equals("")) {
				// all conditions satisfied

				Enumeration en = props.propertyNames();
				List<String> servicenames = new LinkedList<String>();
				ArrayList<String> issuerCertFileNames = new ArrayList<String>();
				QCPolicyOIDs = new LinkedList<ObjectID>();
				QCStatementOIDs = new LinkedList<ObjectID>();

				// get list of services from property file
				knownExtensions.removeAll(this.getAllEGovOIDsKeys());
				knownEGovOIDs = new HashMap<ObjectID,String>();

				// A key can match at most one of the four prefixes below, since they differ within
				// their first three characters.
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					String val = props.getProperty(key);

					// The service name is the value, not the key suffix; it is used below to look
					// up <name>.ldapUrl and the other per-service keys.
					if (key.startsWith("Service.")) {
						servicenames.add(val);
					}

					if (key.startsWith("QCPolicyOID.")) {
						// Each policy OID is kept in the list and also registered with
						// QualifiedCertificate, which holds it beyond this object.
						QCPolicyOIDs.add(new ObjectID(val));
						// register the qualified cert policy id with the QualifiedCertificate class
						QualifiedCertificate.registerQualifiedPolicyID(new ObjectID(val));
					}
					
					// The prefix is spelled QCStatementIOD., matching the keys made by
					// getUniqueQCStatName; registered statement IDs are later merged into
					// getKnownQCStatementsExtensionsOIDs.
					if (key.startsWith("QCStatementIOD.")) {
						QCStatementOIDs.add(new ObjectID(val));
						// register the qualified cert statement id with the QualifiedCertificate class
						QualifiedCertificate.registerQualifiedQCStatementID(new ObjectID(val));
					}

					if (key.startsWith("knownEGovOID.")) {
						// The OID comes from the key after the prefix and the name from the value,
						// e.g. knownEGovOID.1.2.3=Example maps OID 1.2.3 to Example.
						String oidString = key.substring("knownEGovOID.".length());
						knownEGovOIDs.put(new ObjectID(oidString), val);
					}

				}
				knownExtensions.addAll(this.getAllEGovOIDsKeys());
				


				// load every service and its properties
				for (String sname : servicenames) {

					// load all the properties for this certain service
					// issuer certificate files are numbered consecutively:
					// <service>.issuerCertFileName1, <service>.issuerCertFileName2, ...

					int i = 1;
					// Reading stops at the first missing number: with issuerCertFileName1, 2 and 4
					// set, only 1 and 2 are collected and 4 is ignored.
					boolean run = true;
					while (run) {
						String value = props.getProperty(sname + "." + "issuerCertFileName" + i);
						if (value != null) {
							issuerCertFileNames.add(value);
						} else {
							run = false;
						}

						i++;
					}

					String ldapURL = props.getProperty(sname + "." + "ldapUrl");
					String cnSearchPrefix = props.getProperty(sname + "." + "cnSearchPrefix");
					String cnSearchPostfix = props.getProperty(sname + "." + "cnSearchPostfix");
					String snSearchPrefix = props.getProperty(sname + "." + "snSearchPrefix");
					String snSearchPostfix = props.getProperty(sname + "." + "snSearchPostfix");
					String crlUrl = props.getProperty(sname + "." + "crlUrl");
					String ocspUrl = props.getProperty(sname + "." + "ocspUrl");
					String addInfo = props.getProperty(sname + "." + "additionalInfo");
					String completeCRLString = props.getProperty(sname + "." + "completeCRL");

					
					// Missing keys become empty strings, so SignatureService never receives null
					// for these settings.
					if (ldapURL == null)
						ldapURL = "";
					if (cnSearchPrefix == null)
						cnSearchPrefix = "";
					if (cnSearchPostfix == null)
						cnSearchPostfix = "";
					if (snSearchPrefix == null)
						snSearchPrefix = "";
					if (snSearchPostfix == null)
						snSearchPostfix = "";
					if (crlUrl == null)
						crlUrl = "";
					if (ocspUrl == null)
						ocspUrl = "";
					if (addInfo == null)
						addInfo = "";
					if (completeCRLString == null)
						completeCRLString = "";
					
						if (rebuildServiceList) {
							try {
								// completeCRL counts as set only for the exact value YES; yes, NO
								// or a missing key all give false.
								SignatureService signserv = new SignatureService(sname, issuerCertFileNames, ldapURL,
										cnSearchPrefix, cnSearchPostfix, snSearchPrefix, snSearchPostfix, crlUrl,
										ocspUrl, addInfo, completeCRLString.equals("YES"));
								services.add(signserv);
								if (Launcher.debug)
									System.out.println("Added service: " + sname);
							} catch (NETException e) {
								// A service that fails to build is reported in a dialog and
								// skipped, and loading goes on with the next name.
								String title = Utils.getMessage("GUI.Window.Error.Title");
								ErrorStatus status = new ErrorStatus(IStatus.ERROR, e.getMessage(), e);
								ErrorDialog.openError(null, title, Utils.getMessage("Log.Error.Config.Service",
										new String[] { sname }), status);
							} finally {
								// The file-name list is shared across all services, so it is
								// emptied for the next one whether this one was built or not.
								issuerCertFileNames.clear();
							}

						}
				
				}

				// Null when the file has no RemoteConfigurationURL entry.
				remoteConfigURL = props.getProperty("RemoteConfigurationURL");

			} else {
				throw new NETException(
						"The given configuration file \""
								+ localConfig.getAbsolutePath()
								+ "\"\n does not contain an entry for \"configversion\". Hence this file is not a valid configuration file.");
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its parent IOException; both end as a
			// NETException carrying the original exception's text.
			e.printStackTrace();
			throw new NETException("The configuration file could not be loaded. [" + e.toString() + "]");
		} catch (IOException e) {
			e.printStackTrace();
			throw new NETException("The configuration file could not be loaded. [" + e.toString() + "]");
		}
	}

	/**
	 * Returns the map's live key set view; each load assigns a new map, so the view reflects only
	 * the map present at the time of the call.
	 */
	public Set<ObjectID> getAllEGovOIDsKeys() {
		return this.knownEGovOIDs.keySet();
	}

	/**
	 * @return the services
	 */
	public Set<SignatureService> getServices() {
		return services;
	}

	/**
	 * Keeps the services whose getCRLService is non-null, in the iteration order of the services
	 * set.
	 */
	public List<SignatureService> getAllServicesWithCRL(){
		LinkedList<SignatureService> resultList= new LinkedList<SignatureService>();
		
		for (SignatureService s : getServices()) {
			if (s.getCRLService() != null){
				resultList.add(s);
			}
		}
		return resultList;
	}

	/**
	 * @return the remoteConfigURL
	 */
	public String getRemoteConfigurationURL() {
		return remoteConfigURL;
	}

	/**
	 * 
	 * @return The directory to store the local certificates
	 */
	public static String getLocalCertPath() {
		return Launcher.CERTS_DIR;
	}

	/**
	 * The iterator works on the live list, so a removal through it changes the settings held in
	 * memory.
	 */
	public ListIterator<ObjectID> getQCStatementOIDs() {
		return QCStatementOIDs.listIterator();
	}

	/**
	 * 
	 * @return the service names of all services in alphabetical order
	 */
	public List<String> getServiceNamesSet() {
		// Collections.sort uses String.compareTo, so the order is case-sensitive: "Zeta" comes
		// before "alpha".
		LinkedList<String> snames = new LinkedList<String>();
		for (SignatureService s : services){
			snames.add(s.getFriendlyName());
		}
		Collections.sort(snames);
		return snames;
	}

	/**
	 * 
	 * @return the services to iterate through
	 */
	public ListIterator<String> getServiceNames() {
		return getServiceNamesSet().listIterator();
	}
	
	/**
	 * Removes the OID from the list by ObjectID equality and the matching property by its value
	 * string, so id must be written exactly as stored in the file.
	 */
	public void removeQCStatementOID(String id) {
		ObjectID oid = new ObjectID(id);
		QCStatementOIDs.remove(oid);
		
		removeFromProps(id);
		
	}

	public ListIterator<ObjectID> getQCPolicyOIDs() {
		return QCPolicyOIDs.listIterator();
	}

	public void removeQCPolicyOID(String id) {
		ObjectID oid = new ObjectID(id);
		QCPolicyOIDs.remove(oid);
		
		removeFromProps(id);
		
	}

	/**
	 * Stored under a new QCStatementIOD.local.<random> key; it is registered with
	 * QualifiedCertificate only when saveConfig2File reloads the file.
	 */
	public void addQCStatementOID(String id) {
		ObjectID oid = new ObjectID(id);
		QCStatementOIDs.add(oid);
		props.setProperty(getUniqueQCStatName(),id);
	}

	/**
	 * Works like addQCStatementOID for policy OIDs, using a QCPolicyOID.local.<random> key that
	 * the load loop picks up by its prefix.
	 */
	public void addCPOID(String id) {
		ObjectID oid = new ObjectID(id);
		QCPolicyOIDs.add(oid);
		
		props.setProperty(getUniqueQCPolName(), id);
	}

	public String getUniqueQCStatName(){
		Random r = new Random();
		long rand = r.nextLong();
		
		String oidname = "QCStatementIOD.local." + rand;
		while (props.keySet().contains(oidname)){
			oidname = "QCStatementIOD.local." + rand;
		}
		
		return oidname;
		
	}
	
	public String getUniqueQCPolName(){
		Random r = new Random();
		long rand = r.nextLong();
		
		String oidname = "QCPolicyOID.local." + rand;
		while (props.keySet().contains(oidname)){
			oidname = "QCStatementIOD.local." + rand;
		}
		
		return oidname;	
	}
	
	
	/**
	 * Linear search by friendly name; returns null when no service matches, and with duplicate
	 * names the last one met in the set's iteration wins.
	 */
	public SignatureService getSignatureService(String name) {
		SignatureService service = null;

		for (SignatureService s : services) {
			String friendlyName = s.getFriendlyName();

			if (name.equals(friendlyName)) {
				service = s;
			}
		}
		
		return service;
	}

	/**
	 * Null for OIDs without a knownEGovOID entry.
	 */
	public String getEGovOIDName(ObjectID eoid){
		return this.knownEGovOIDs.get(eoid);
	}
	
	
	/**
	 * Returns the internal list itself, so changes made by the caller affect this object.
	 */
	public List<ObjectID> getSupportedCriticalExtensionOIDs(){
		return supportedCriticalExtensions;
	}
	
	public List<ObjectID> getAllKnownExtensions(){
		return knownExtensions;
	}
	
	/**
	 * Builds a new list on each call: the four fixed OIDs first, then every statement ID
	 * registered with QualifiedCertificate, with no duplicate check.
	 */
	public List<ObjectID> getKnownQCStatementsExtensionsOIDs(){
		LinkedList<ObjectID> result = new LinkedList<ObjectID>();
		
		result.addAll(aprioriKnownQCStatementsExtensionsOIDs);
		
		ObjectID[] arr =QualifiedCertificate.getRegisteredQualifiedQCStatementIDs();
		
		for(int i=0; i< arr.length; i++){ //add dynamically "known" oids
			result.add(arr[i]);
		}
		
		return result;
	}

	
	/**
	 * The key is chosen inside the loop and removed once afterwards, so at most one key goes; with
	 * several keys holding the same value, the last one the enumeration yields is taken.
	 */
	private void removeFromProps(String toRemove){
		Enumeration en = props.keys();
		String removeThis = null;
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String value = props.getProperty(key);
			if(value.equals(toRemove)){ //sometimes we need to remove the value (e.g. Policy OIDs)
				removeThis = key;
			}
		}
		if(removeThis != null){
			props.remove(removeThis);
		}
		
	}
	

	
	/**
	 * Order matters: property keys are removed by the names of the current services before the set
	 * is replaced, because after that those names are no longer known here.
	 */
	public void updateServices(List<SignatureService> servicesNew ) {
		
		for (String name : getServiceNamesSet()) {
			removeServiceFromProps(name);
		}
		
		
		services.removeAll(services);

		
		for(SignatureService s: servicesNew){
			services.add(s);
	
		}
		

		// refreshing of the properties is needed!
		int index = 1;

		String str;

		// Services are renumbered Service.preconf.1, 2, ... in set iteration order; the text built
		// here is used only for the debug print.
		for (SignatureService s : services) {

			str = s.getFriendlyName() + "\n";
			str += "LDAP URL: " + s.getLdapurl() + "\n";
			str += "CRL URL: " + s.getCrlURL() + "\n";
			str += "OCSP URL: " + s.getOcspURL() + "\n";
			str += "Issuer Cert: " + 	printIssuerCertFiles(s) + "\n";
			str += "Add.Text: " + s.getAdditionalInfo() + "\n";
			str += "CN Prefix: " + s.getCnPrefix() + "\n";
			str += "CN Postfix: " + s.getCnPostfix() + "\n";
			str += "SN Prefix: " + s.getSnPrefix() + "\n";
			str += "SN Postfix: " + s.getSnPostfix() + "\n";
			str += "CompleteCRL: " + s.hascompleteCRL() + "\n";
			str += "\n\n";
			
			if (Launcher.debug)
				System.out.println("Update service: \n" + str);

			addServiceToProps(s, index);
			index++;
		}
	}
	
	/**
	 * Each file name is prefixed with a newline, so the names appear one per line under the Issuer
	 * Cert label.
	 */
	private String printIssuerCertFiles(SignatureService s) {
		// we have to get the names of all files
		StringBuilder str = new StringBuilder();

		Set<String> filenames = s.getIssuerCertificates().keySet();

		for (String fname : filenames) {
			str.append("\n" + fname);
		}

		return str.toString();

	}

	
	private void addServiceToProps(SignatureService service, int index) {
		String name = service.getFriendlyName();
		String ldapURL = service.getLdapurl();
		String crlURL = service.getCrlURL();
		String ocspURL = service.getOcspURL();
		// Issuer file names come from the key set of getIssuerCertificates and are numbered from 1
		// in that set's order, which the load loop reads back consecutively.
		ArrayList<String> issuerCerts = new ArrayList<String>(service.getIssuerCertificates().keySet());
		String additionalInfo = service.getAdditionalInfo();
		String cnPrefix = service.getCnPrefix();
		String cnPostfix = service.getCnPostfix();
		String snPrefix = service.getSnPrefix();
		String snPostfix = service.getSnPostfix();
		String completeCRL;
		// Written as YES or NO to match the exact YES test in the load loop.
		if(service.hascompleteCRL()){
			completeCRL = "YES";
		} else {
			completeCRL = "NO";
		}

		if (ldapURL == null)
			ldapURL = "";
		if (crlURL == null)
			crlURL = "";
		if (ocspURL == null)
			ocspURL = "";
		if (additionalInfo == null)
			additionalInfo = "";
		if (cnPrefix == null)
			cnPrefix = "";
		if (cnPostfix == null)
			cnPostfix = "";
		if (snPrefix == null)
			snPrefix = "";
		if (snPostfix == null)
			snPostfix = "";

		// The index only has to keep the key unique; loading takes the service name from the
		// value.
		props.setProperty("Service.preconf." + index, name);
		props.setProperty(name + ".ldapUrl", ldapURL);
		props.setProperty(name + ".crlUrl", crlURL);
		props.setProperty(name + ".ocspUrl", ocspURL);

		if (issuerCerts != null) {
			int i = 1;
			for (String issuerCert : issuerCerts) {
				props.setProperty(name + ".issuerCertFileName" + i, issuerCert);

				i++;
			}
		}

		// An empty issuer list still gets issuerCertFileName1 with an empty value; on reload that
		// entry is read as one empty file name, and reading stops at 2.
		if (issuerCerts.size() == 0) {
			props.setProperty(name + ".issuerCertFileName" + "1", "");
		}

		props.setProperty(name + ".additionalInfo", additionalInfo);
		props.setProperty(name + ".cnSearchPrefix", cnPrefix);
		props.setProperty(name + ".cnSearchPostfix", cnPostfix);
		props.setProperty(name + ".snSearchPrefix", snPrefix);
		props.setProperty(name + ".snSearchPostfix", snPostfix);
		props.setProperty(name + ".completeCRL", completeCRL);

		props.setProperty(name, "");
		props.setProperty(name, "");
		props.setProperty(name, "");
	}
	
	/**
	 * Deletes every per-service key for the given name, plus any key whose value equals the name,
	 * such as its Service.preconf.N entry.
	 */
	private void removeServiceFromProps(String name) {
		Enumeration en = props.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String value = props.getProperty(key);
			if (key.equals(name + ".ldapUrl")){
				props.remove(key);
			}
				
			if (key.equals(name + ".crlUrl")){
				props.remove(key);
			}

			if (key.equals(name + ".ocspUrl")){
				props.remove(key);
			}
			
			if (key.contains(name + ".issuerCertFileName")){
				props.remove(key);
			}
			
			if (key.equals(name + ".additionalInfo")){
				props.remove(key);
			}
			
			if (key.equals(name + ".cnSearchPrefix")){
				props.remove(key);
			}
			
			if (key.equals(name + ".cnSearchPostfix")){
				props.remove(key);
			}
			
			if (key.equals(name + ".snSearchPrefix")){
				props.remove(key);
			}
			
			if (key.equals(name + ".snSearchPostfix")){
				props.remove(key);
			}
			
			if (key.equals(name + ".completeCRL")){
				props.remove(key);
			}
			if(value.equals(name)){ // removes the entry that lists this service
				props.remove(key);
			}
			
		}
	}
	
	/**
	 * For each given service, removes the same keys as removeServiceFromProps and also takes the
	 * service out of the set; nothing is written to disk here.
	 */
	public void removeServices(LinkedList<SignatureService> serviceToDelete) {

		for (SignatureService service : serviceToDelete) {
			services.remove(service);

			String friendlyName = service.getFriendlyName();

			Enumeration en = props.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String value = props.getProperty(key);
				if (key.equals(friendlyName + ".ldapUrl")){
					props.remove(key);
				}
					
				if (key.equals(friendlyName + ".crlUrl")){
					props.remove(key);
				}
 
				if (key.equals(friendlyName + ".ocspUrl")){
					props.remove(key);
				}
				
				if (key.contains(friendlyName + ".issuerCertFileName")){
					props.remove(key);
				}
				
				if (key.equals(friendlyName + ".additionalInfo")){
					props.remove(key);
				}
				
				if (key.equals(friendlyName + ".cnSearchPrefix")){
					props.remove(key);
				}
				
				if (key.equals(friendlyName + ".cnSearchPostfix")){
					props.remove(key);
				}
				
				if (key.equals(friendlyName + ".snSearchPrefix")){
					props.remove(key);
				}
				
				if (key.equals(friendlyName + ".snSearchPostfix")){
					props.remove(key);
				}
				
				if (key.equals(friendlyName + ".completeCRL")){
					props.remove(key);
				}
				if(value.equals(friendlyName)){ // removes the entry that lists this service
					props.remove(key);
				}
			}

		}
	}
	
	/**
	 * Only adds to the in-memory set and writes no property keys, so the service is lost on
	 * saveConfig2File unless updateServices has put it into props.
	 */
	public void addService(SignatureService service) {
		services.add(service);
	}
	
	/**
	 * After writing, the file is reloaded with a rebuilt service list. A load or write failure is
	 * shown as a dialog; after a failed write props stays as it was.
	 */
	public void saveConfig2File(){
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(getConfigDir() + "localConfig.properties");
			try {
				props.store(fos, "");
			} finally {
				fos.close();
			}
			
			// Replaced here, and again by the load that follows.
			props= new ConfigurationProperties();
			// The reload creates a new services set, so a set obtained earlier from getServices no
			// longer matches the loaded services.
			loadConfiguration(true);
			
		} catch (NETException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			ErrorDialog.openError(null, Utils.getMessage("GUI.Window.Error.Title"),
					Utils.getMessage("GUI.Window.Error.CertSaveException"), new ErrorStatus(IStatus.ERROR, e.getMessage(), e));
		}
		
	}
	
	/**
	 * Updates both props and the field, so the value is available at once and is written on the
	 * next save.
	 */
	public void storeRemoteConfigURL2Props(String remoteURL){
		props.setProperty("RemoteConfigurationURL", remoteURL);
		remoteConfigURL = remoteURL;
	}
	/**
	 * Changes here go only into props in memory and reach disk on the next saveConfig2File.
	 */
	public void savePropertyToConfig(String key, String value){
		props.setProperty(key, value);
	}
	public String getPropertyFromConfig(String key){
		return (String)props.get(key);
	}

	
	
	/**
	 * All config paths are built by plain concatenation onto this value, so it always ends with
	 * the separator.
	 */
	public static String getConfigDir(){
		return Launcher.CONFIG_DIR + File.separator;
	}
}
