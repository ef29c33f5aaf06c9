package at.asit.certificatestatus.configuration;

import at.asit.certificatestatus.gui.CertificateStatusApplication;
import at.asit.certificatestatus.validator.tsl.TSLValidator;

import iaik.asn1.CodingException;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Main Launcher for certificate status tool.
 * 
 */
public class Launcher {

	/**
	 * default configuration directory.
	 */
	public static final String CONFIG_DIR = System.getProperty("user.home")
			+ "/.asitCertStatus";

	/**
	 * temp directory.
	 */
	public static final String TEMP_DIR = CONFIG_DIR + "/temp/";

	/**
	 * certificates directory.
	 */
	public static final String CERTS_DIR = CONFIG_DIR + "/certificates/";

	/**
	 * TSL Directory.
	 */
	public static final String TSL_DIR = CONFIG_DIR + "/tsl/";

	/**
	 * Help directory.
	 */
	public static final String HELP_DIR = CONFIG_DIR + "/help/";

	/**
	 * German help directory.
	 */
	public static final String HELP_DIR_DE = CONFIG_DIR + "/help_de/";

	/**
	 * default configuration file.
	 */
	public static final String CONF_TEMPLATE_FILE = CONFIG_DIR + "/"
			+ "defaultconfig.zip";

	/**
	 * default configuration resource.
	 */
	public static final String CONF_TEMPLATE_RESOURCE = "conf/defaultconfig.zip";

	/**
	 * activation of debugging.
	 */
	public static boolean debug = false;

	/**
	 * Main-Method. 
	 * 
	 * @param args: the program arguments.
	 */
	public static void main(String[] args) {
		
		try{

			// Only German is kept as is; every other default language is replaced by English
			// before any messages are looked up.
			Locale locale = Locale.getDefault();
			Locale enloc= new Locale("en");
			Locale deloc= new Locale("de");

			if(locale.getLanguage().equals(deloc.getLanguage())){				
				Locale.setDefault(deloc);

			}else{
				Locale.setDefault(enloc);
			}
			
		// Any checked failure during setup or start-up is only printed, so the program ends
		// without a window.
		ensureConfiguration();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (CodingException e) {
			e.printStackTrace();
		}
		catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates the configuration if it is missing, loads the TSLs and starts the application.
	 * @throws IOException 
	 * @throws CodingException 
	 * @throws GeneralSecurityException 
	 */
	public static void ensureConfiguration() throws IOException, CodingException, GeneralSecurityException {
		
		// The IAIK provider is registered before TSL loading, which relies on its algorithms.
		IAIK.addAsProvider();
		
		File configDir = new File(CONFIG_DIR);
		File certDir = new File(CERTS_DIR);
		File tslDir = new File(TSL_DIR);
		File tempDir = new File(TEMP_DIR);
		File helpdir = new File( HELP_DIR);
		File helpdirDE = new File( HELP_DIR_DE);
		File localConfig = new File(CONFIG_DIR + "/localConfig.properties");
		File defaultConfig = new File(CONFIG_DIR + "/defaultConfig.properties");

		// If any one of these entries is missing, the whole template is unpacked again,
		// overwriting files with the same names.
		if (!configDir.exists() || !certDir.exists() || !tempDir.exists()
				|| !localConfig.exists() || !defaultConfig.exists() || !tslDir.exists() || !helpdir.exists() || !helpdirDE.exists()) {
			if (debug)
				System.out
						.println("Configuration does not yet exist. Unzipping configuration.");
			createConfig(configDir);
		} else if (configDir.isFile() || certDir.isFile() || tempDir.isFile()) {
			throw new IOException("invalid directory in configuration.");
		}

		// Trust lists are loaded before the GUI starts, so the first validations already have
		// them.
		TSLValidator.getInstance().load();
		CertificateStatusApplication.start();
	}

	/**
	 * Unzip the given file to the specified directory.
	 *
	 * @param zipfile
	 *            the zipped file to unzip
	 * @param toDir
	 *            the basedir to unzip to. will be created if necessary
	 * @throws IOException
	 *             in case an error occurs while extracting contents
	 */
	@SuppressWarnings("unchecked")
	private static void unzip(File zipfile, File toDir) throws IOException {
		ZipFile zipFile = new ZipFile(zipfile);
		Enumeration<ZipEntry> contents = (Enumeration<ZipEntry>) zipFile
				.entries();
		while (contents.hasMoreElements()) {
			ZipEntry entry = contents.nextElement();
			// Entry names are resolved relative to toDir as given.
			File entryFile = new File(toDir, entry.getName());
			if (entry.isDirectory()) {
				entryFile.mkdirs();
			} else {
				// The parent directories are created first, because archives do not always contain
				// separate directory entries.
				File parentDir = new File(entryFile.getParent());
				parentDir.mkdirs();
				StreamCopier cp = new StreamCopier(
						zipFile.getInputStream(entry), new FileOutputStream(
								entryFile));
				// Each entry is copied fully before the next one is read; the zip file is closed
				// only after the last entry.
				cp.copyStream();
			}
		}
		zipFile.close();
	}

	
	/**
	 * Create configuration Directory.
	 * @param configDir the directory
	 * @throws IOException IO-exception
	 */
	private static void createConfig(File configDir) throws IOException{
		// The whole configuration directory tree is created first, so that the template file can
		// be written into it.
		configDir.mkdirs();
		File tempDir= new File(TEMP_DIR);
		tempDir.mkdir();
		
		InputStream is;
		OutputStream os;
		
		File confTemplateFile= new File(CONF_TEMPLATE_FILE);
		// The template ships inside the classpath; it is copied to disk because ZipFile needs a
		// real file.
		is= Launcher.class.getClassLoader().getResourceAsStream(CONF_TEMPLATE_RESOURCE);
		os= new BufferedOutputStream(new FileOutputStream(confTemplateFile));
		StreamCopier cp= new StreamCopier(is, os);
		cp.copyStream();
		os.close();
		
		// The template is unpacked over the configuration directory, restoring any missing
		// subdirectories and property files.
		unzip(confTemplateFile, configDir);

}
}
