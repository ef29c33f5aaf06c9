/*
 * Validates certificates against the EU trusted lists. Creating the singleton starts a background
 * refresh of the list of lists and the country lists into a DSS repository. load then writes that
 * repository as a JSON model, guarded by a SHA-256 hash file, and parses it back into memory.
 * Validation waits for loading to finish, finds the issuer among the model's certificates for the
 * issuer's country, and verifies the signature. It then combines the certificate dates, the EU and
 * country list status and an issuer status from ZSValidator into one result.
 */
package at.asit.certificatestatus.validator.tsl;

import at.asit.certificatestatus.configuration.Launcher;
import at.asit.certificatestatus.error.NETException;
import at.asit.certificatestatus.util.NamedFuture;
import at.asit.certificatestatus.util.Utils;
import at.asit.certificatestatus.validator.ValidateResult;
import at.asit.certificatestatus.validator.ValidateService;
import at.asit.certificatestatus.validator.ZSValidator;
import at.asit.certificatestatus.validator.tsl.model.TSLCertificateModel;
import at.asit.certificatestatus.validator.tsl.model.TSLModel;
import at.asit.certificatestatus.validator.tsl.model.TSLNode;
import at.asit.certificatestatus.validator.tsl.model.TSLServiceModel;
import at.asit.certificatestatus.validator.tsl.model.TSLServiceProviderModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.tsl.TSLValidationModel;
import eu.europa.esig.dss.tsl.TSLValidationResult;
import eu.europa.esig.dss.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.service.TSLRepository;
import eu.europa.esig.dss.tsl.service.TSLValidationJob;
import eu.europa.esig.dss.x509.KeyStoreCertificateSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class TSLValidator extends ValidateService {

	private static final String PASS = "123456";
	private static final String CACHE_DIRECTORY_PATH = Launcher.TSL_DIR + "/cache/";
	private static final String TSL_MODEL_DIR = Launcher.TSL_DIR + "/model/";
	private static final String TSL_MODEL_PATH = TSL_MODEL_DIR + "model.json";
	/**
	 * Holds the raw digest bytes of model.json, not hex text, so a complete file is 32 bytes long.
	 */
	private static final String TSL_HASH_PATH = TSL_MODEL_DIR + "model.json.sha256";
	
	/**
	 * Runs the refresh and load tasks, while tslThreadPool is handed to the DSS job for its own
	 * work.
	 */
	private final ExecutorService threadPool;
	private final ExecutorService tslThreadPool;
	public boolean isLoaded() { return loaded; }
	/**
	 * Volatile because other threads poll it; tslModel and tslAvailable are written before it, so
	 * a reader that sees true also sees them.
	 */
	private volatile boolean loaded;
	private boolean writing;
	private boolean tslAvailable;

	/**
	 * Field initializers such as repository and LOTL_URL run before this body, so they are set
	 * when the job is configured. The refresh checks the signatures of the list of lists and of
	 * each country list, and starts right away; euTSLValid yields the EU entry's result.
	 */
	private TSLValidator() {
		threadPool = Executors.newCachedThreadPool();
		tslThreadPool = Executors.newCachedThreadPool();
		loaded = false;
		writing = false;
		tslAvailable = false;
		gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
		KeyStoreCertificateSource dssKeyStore = new KeyStoreCertificateSource(new File(Launcher.TSL_DIR + "eu-tsl.jks"), "JKS", PASS);
		repository.setTrustedListsCertificateSource(new TrustedListsCertificateSource());
		repository.setCacheDirectoryPath(CACHE_DIRECTORY_PATH);
		final TSLValidationJob job = new TSLValidationJob();
		job.setExecutorService(tslThreadPool);
		job.setCheckLOTLSignature(true);
		job.setCheckTSLSignatures(true);
		job.setDataLoader(new CommonsDataLoader());
		job.setLotlUrl(LOTL_URL);
		job.setLotlCode("EU");
		job.setDssKeyStore(dssKeyStore);
		job.setRepository(repository);
		euTSLValid = threadPool.submit(new Callable<TSLValidationResult>() {
			@Override
			public TSLValidationResult call() throws Exception {
				job.refresh();
				return repository.getByCountry("EU").getValidationResult();
			}
		});
	}

	/**
	 * Runs on threadPool and returns at once. The model is rewritten when a file is missing or the
	 * hashes differ, and is parsed only when they match. A JSON syntax error triggers one more
	 * save and parse, while other failures leave tslAvailable false before loaded releases the
	 * waiters.
	 */
	public void load() {
		threadPool.submit(new Runnable() {

			@Override
			public void run() {
				if(!( (new File(TSL_MODEL_PATH)).exists() && (new File(TSL_HASH_PATH)).exists() ))
					save();
				try {
					if(!cmpModelHash())
						save();
					// Checked again after a possible save, so a failed write, which leaves the
					// stored hash unchanged, is not parsed.
					if(cmpModelHash()) {
						try (JsonReader reader = new JsonReader(new FileReader(new File(TSL_MODEL_PATH)))) {
							tslModel = gson.fromJson(reader, TSLModel.class);
						}
						tslModel.populate();
						tslAvailable = true;
					} else {
						loaded = true;
						return;
					}
				} catch(JsonSyntaxException e) {
					if(Launcher.debug)
						e.printStackTrace();
					save();
					try {
						if(cmpModelHash()) {
							try (JsonReader reader = new JsonReader(new FileReader(new File(TSL_MODEL_PATH)))) {
								tslModel = gson.fromJson(reader, TSLModel.class);
							}
							tslModel.populate();
							tslAvailable = true;
						} else {
							loaded = true;
							return;
						}
					} catch (Exception ex) {
						if(Launcher.debug)
							ex.printStackTrace();
					}
				} catch (Exception ex) {
					if(Launcher.debug)
						ex.printStackTrace();
				}
				loaded = true;
			}
			
		});
	}

	/**
	 * Polls every 100 ms and ignores interrupts, so load must have been called or this never
	 * returns.
	 */
	public boolean isTSLAvailable() {
		while(!loaded) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return tslAvailable;
	}

	/**
	 * Blocks on the EU refresh through isLOTLValid before writing, so the model is built from a
	 * finished repository.
	 */
	public boolean save() {
		boolean success = false;
		(new File(TSL_MODEL_DIR)).mkdirs();
		// The instance lock serializes this with clear, cancel and getModel, and it is held
		// through the wait for the EU refresh.
		synchronized (this) {
			isLOTLValid();
			Map<String, TSLValidationModel> all = repository.getAllMapTSLValidationModels();
			writing = true;
			try {
				File output = new File(TSL_MODEL_PATH);
				try (JsonWriter writer = new JsonWriter(new FileWriter(output, false))) {
					writer.setIndent("  ");
					writer.setHtmlSafe(false);
					gson.toJson(new TSLModel(all), TSLModel.class, writer);
				}
				// The hash is taken from the file just written and stored only after the write
				// succeeds, so a broken write leaves a mismatch that load repairs by saving again.
				storeHash(hashModel());
				success = true;
			} catch (Exception e) {
				if(Launcher.debug)
					e.printStackTrace();
			}
			writing = false;
		}
		return success;
	}

	/**
	 * Reads in 4069-byte chunks until the file's length has been consumed; a 10000-byte file is
	 * usually read as 4069, 4069 and 1862 bytes. getInstance throws NoSuchProviderException when
	 * the IAIK provider is not registered.
	 */
	private byte[] hashModel() throws Exception {
		File output = new File(TSL_MODEL_PATH);
		MessageDigest md = MessageDigest.getInstance("SHA-256", "IAIK");
		FileInputStream fIn = new FileInputStream(output);
		long len = output.length();
		byte[] buf = new byte[4069];
		int bytesRead = 0;
		for(long read = 0; read < len; read += bytesRead) {
			bytesRead = fIn.read(buf);
			md.update(buf, 0, bytesRead);
		}
		fIn.close();
		return md.digest();
	}

	private boolean storeHash(byte[] hash) {
		try {
			FileOutputStream fOut = new FileOutputStream(new File(TSL_HASH_PATH), false);
			fOut.write(hash);
			fOut.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * A missing hash file makes FileInputStream throw, which load treats as a failed load rather
	 * than a mismatch.
	 */
	private byte[] readHash() throws Exception {
		File output = new File(TSL_HASH_PATH);
		FileInputStream fIn = new FileInputStream(output);
		int len = (int) output.length();
		byte[] buf = new byte[len];
		IOUtils.readFully(fIn, buf);
		fIn.close();
		return buf;
	}

	private boolean cmpModelHash() throws Exception {
		byte[] storedHash = readHash();
		byte[] modelHash = hashModel();
		return Arrays.equals(storedHash, modelHash);
	}

	/**
	 * The refresh future and the DSS workers are interrupted, while threadPool only stops taking
	 * new tasks.
	 */
	public void cancel() {
		synchronized (this) {
			if(!writing) {
				euTSLValid.cancel(true);
				tslThreadPool.shutdownNow();
				threadPool.shutdown();
			}
		}
	}

	/**
	 * Returns false without saving when the model directory cannot be deleted.
	 */
	public boolean update() {
		if(!clear())
			return false;
		save();
		// After shutdown, a later load on this instance is rejected by the executor.
		tslThreadPool.shutdown();
		threadPool.shutdown();
		return true;
	}

	/**
	 * Deletes only direct entries, so a non-empty subdirectory or a missing directory makes the
	 * final delete return false.
	 */
	private boolean clear() {
		synchronized (this) {
			File dir = new File(TSL_MODEL_DIR);
			File[] files = dir.listFiles();
			if(files != null)
				for(File file : files)
					file.delete();
			return dir.delete();
		}
	}

	public static TSLValidator getInstance() {
		if(instance == null)
			instance = new TSLValidator();
		return instance;
	}

	/**
	 * getModel blocks until load is done. Expiry is only recorded here, because a matching issuer
	 * must still be found and verified before it is reported.
	 */
	private ValidateResult validate(X509Certificate cert, Date date) {
		TSLNode.Validity euValidity = getModel().isValid();
		TSLNode.Validity countryValidity = TSLNode.Validity.UNKNOWN;
		TSLNode.Validity issuerValidityOverride = TSLNode.Validity.UNKNOWN;
		boolean expired = false, notYetValid = false;
		try {
			cert.checkValidity(date);
		} catch (CertificateExpiredException e1) {
			expired = true;
		} catch (CertificateNotYetValidException e1) {
			notYetValid = true;
		}
		String c = Utils.getFromPrincipal(cert.getIssuerDN(), "C");
		Principal issuerDn = cert.getIssuerDN();
		if(c == null || issuerDn == null)
			return new ValidateResult(Utils.getMessage("Messages.Certificates.IssuerUnparsable"), ValidateResult.NO_RESULT, null, this, null);
		TSLServiceProviderModel[] byCountry = tslModel.getByCountry(c);
		Set<TSLCertificateModel> validIssuerCerts = new HashSet<TSLCertificateModel>();
		Set<TSLCertificateModel> invalidIssuerCerts = new HashSet<TSLCertificateModel>();
		// Collects each certificate of the country's services whose subject equals the issuer DN,
		// split by its own validity at the date; unreadable ones are logged and skipped.
		for(TSLServiceProviderModel provider : byCountry) {
			for(TSLServiceModel service : (TSLServiceModel[]) provider.getChildren()) {
				for(TSLCertificateModel crtModel : (TSLCertificateModel[]) service.getChildren()) {
					try {
						iaik.x509.X509Certificate certificate = crtModel.getCertificate();
						if(issuerDn.equals(certificate.getSubjectDN())) {
							countryValidity = tslModel.getCountry(c).isValid();
							try {
								certificate.checkValidity(date);
								validIssuerCerts.add(crtModel);
							} catch(CertificateException e) {
								invalidIssuerCerts.add(crtModel);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(validIssuerCerts.isEmpty() && invalidIssuerCerts.isEmpty())
			return new ValidateResult(Utils.getMessage("Messages.Certificates.IssuerNotFound"), ValidateResult.NO_RESULT, null, this, null);
		// Issuers valid at the date are tried first, in HashSet order, which is unspecified. The
		// first key that verifies the signature decides the result, and a failed verify moves on
		// to the next candidate.
		for(TSLCertificateModel issuerCert : validIssuerCerts) {
			try {
				if(issuerDn.equals(issuerCert.getCertificate().getSubjectDN())) {
					// The issuer status from ZSValidator is computed before the signature check
					// and is passed only into the chain, never into the indicator.
					issuerValidityOverride = computeCertificateValidityOverride(issuerCert.getCertificate(), date);
					try {
						cert.verify(issuerCert.getCertificate().getPublicKey());
						AdditionalCertStatusInfoTSL additionalInfo = new AdditionalCertStatusInfoTSL(issuerCert, cert, date, issuerValidityOverride);
						// Checks run in a fixed order, so an expired certificate reads as expired
						// even when a list is invalid too.
						if(expired) {
							return new ValidateResult(Utils.getMessage("Messages.Certificates.ExpiredString"), ValidateResult.INVALID_AT_TESTINGDATE, null, this, additionalInfo);
						}
						if(notYetValid) {
							return new ValidateResult(Utils.getMessage("Messages.Certificates.NotYetValidString"), ValidateResult.INVALID_AT_TESTINGDATE, null, this, additionalInfo);
						}
						if(euValidity == TSLNode.Validity.INVALID)
							return new ValidateResult("EU INVALID", ValidateResult.INVALID_AT_TESTINGDATE, null, this, additionalInfo);
						if(countryValidity == TSLNode.Validity.INVALID)
							return new ValidateResult("COUNTRY INVALID", ValidateResult.INVALID_AT_TESTINGDATE, null, this, additionalInfo);
						return new ValidateResult(Utils.getMessage("Messages.Certificates.CertValidString"), ValidateResult.OK, null, this, additionalInfo);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Issuers outside their validity are a fallback, and a verified signature here still gives
		// an invalid result.
		for(TSLCertificateModel issuerCert : invalidIssuerCerts) {
			try {
				if(issuerDn.equals(issuerCert.getCertificate().getSubjectDN())) {
					issuerValidityOverride = computeCertificateValidityOverride(issuerCert.getCertificate(), date);
					try {
						cert.verify(issuerCert.getCertificate().getPublicKey());
						AdditionalCertStatusInfoTSL additionalInfo = new AdditionalCertStatusInfoTSL(issuerCert, cert, date, issuerValidityOverride);
						if(expired) {
							return new ValidateResult(Utils.getMessage("Messages.Certificates.ExpiredString"), ValidateResult.INVALID_AT_TESTINGDATE, null, this, additionalInfo);
						}
						if(notYetValid) {
							return new ValidateResult(Utils.getMessage("Messages.Certificates.NotYetValidString"), ValidateResult.INVALID_AT_TESTINGDATE, null, this, additionalInfo);
						}
						if(euValidity == TSLNode.Validity.INVALID)
							return new ValidateResult("EU INVALID", ValidateResult.INVALID_AT_TESTINGDATE, null, this, additionalInfo);
						if(countryValidity == TSLNode.Validity.INVALID)
							return new ValidateResult("COUNTRY INVALID", ValidateResult.INVALID_AT_TESTINGDATE, null, this, additionalInfo);
						return new ValidateResult(Utils.getMessage("Messages.Certificates.IssuerInvalid"), ValidateResult.INVALID_AT_TESTINGDATE, null, this, additionalInfo);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new ValidateResult(Utils.getMessage("Messages.Certificates.signatureNotValid"), ValidateResult.INVALID_AT_TESTINGDATE, null, this, null);
	}

	/**
	 * Merges ZSValidator results: any INVALID_AT_TESTINGDATE gives INVALID, else any NO_RESULT
	 * gives UNKNOWN, else VALID. For example, OK plus NO_RESULT gives UNKNOWN, and NO_RESULT plus
	 * INVALID_AT_TESTINGDATE gives INVALID. No results, or a NETException, give UNKNOWN.
	 */
	private TSLNode.Validity computeCertificateValidityOverride(iaik.x509.X509Certificate cert, Date date) {
		TSLNode.Validity issuerValidityOverride = TSLNode.Validity.UNKNOWN;
		Collection<ValidateResult> issuerValidity = new LinkedBlockingDeque<ValidateResult>();
		try {
			Set<NamedFuture<ValidateResult>> futures = new ZSValidator().validate(cert, date, false);
			CountDownLatch latch = new CountDownLatch(futures.size());
			for(Future<ValidateResult> f : futures) {
				try {
					// Each result is waited for at most TIMEOUT seconds; a timeout or failure simply
					// leaves that result out.
					issuerValidity.add(f.get(ZSValidator.TIMEOUT, TimeUnit.SECONDS));
				} catch (Exception e) {
					if(Launcher.debug)
						e.printStackTrace();
				}
				latch.countDown();
			}
			try {
				latch.await();
			} catch (InterruptedException e) {
			}
			if(issuerValidity.isEmpty())
				return TSLNode.Validity.UNKNOWN;
		} catch (NETException e) {
			return TSLNode.Validity.UNKNOWN;
		}
		for(ValidateResult res : issuerValidity) {
			if(res.getIndicator() == ValidateResult.INVALID_AT_TESTINGDATE) {
				issuerValidityOverride = TSLNode.Validity.INVALID;
				break;
			}
		}
		if(issuerValidityOverride != TSLNode.Validity.INVALID) {
			issuerValidityOverride = TSLNode.Validity.VALID;
			for(ValidateResult res : issuerValidity) {
				if(res.getIndicator() == ValidateResult.NO_RESULT) {
					issuerValidityOverride = TSLNode.Validity.UNKNOWN;
					break;
				}
			}
		}
		return issuerValidityOverride;
	}

	/**
	 * Blocks until the refresh ends; failure, cancellation or interruption count as not valid.
	 */
	private boolean isLOTLValid() {
		try {
			return euTSLValid.get().isValid();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Never blocks: PENDING while refreshing, UNKNOWN if the refresh failed or was cancelled,
	 * INVALID_EU if the EU entry failed, else the country's own result.
	 */
	public TSLStatus getStatus(String country) {
		if(!euTSLValid.isDone())
			return TSLStatus.PENDING;
		try {
			euTSLValid.get();
		} catch (Exception e) {
			return TSLStatus.UNKNOWN;
		}
		if(!isLOTLValid()) {
			return TSLStatus.INVALID_EU;
		}
		if(repository.getByCountry(country).getValidationResult().isValid())
			return TSLStatus.VALID;
		else
			return TSLStatus.INVALID;
	}
	
	/**
	 * Re-saves the model through update whenever the refresh finished without failure, even with
	 * an invalid EU list; otherwise it only cancels.
	 */
	public void terminate() {
		if(getStatus("EU") != TSLStatus.PENDING && getStatus("EU") != TSLStatus.UNKNOWN)
			getInstance().update();
		else
			getInstance().cancel();
	}

	/**
	 * Polls without the instance lock, since load may need it to save the model.
	 */
	public TSLModel getModel() {
		while(!isLoaded()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The lock makes the caller wait for a save in progress before getting the reference.
		synchronized (this) {
			return tslModel;
		}
	}

	private static TSLValidator instance;

	/**
	 * The lotl.url system property replaces the default location of the list of lists.
	 */
	private final String LOTL_URL = System.getProperty("lotl.url", "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
	private final Future<TSLValidationResult> euTSLValid;
	private final TSLRepository repository = new TSLRepository();
	private TSLModel tslModel;
	private final Gson gson;

	/**
	 * The task polls every 50 ms until load has finished, so it completes only once load has run.
	 */
	@Override
	public NamedFuture<ValidateResult> submitValidate(
			final iaik.x509.X509Certificate cert, final Date date) {
		return submit(getClass().getSimpleName(), new Callable<ValidateResult>() {
			
			@Override
			public ValidateResult call() throws Exception {
				while(!loaded)
					Thread.sleep(50);
				return validate(cert, date);
			}
		});
	}
}
