/* Stand-in for DSS eu.europa.esig.dss.tsl.service.TSLRepository, written for this project from how its code calls it:
   the trusted lists by territory code (the list of lists under its own code, e.g. "EU") and the download cache folder. */
package eu.europa.esig.dss.tsl.service;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import eu.europa.esig.dss.tsl.TSLValidationModel;
import eu.europa.esig.dss.tsl.TrustedListsCertificateSource;

public class TSLRepository {

	private final Map<String, TSLValidationModel> models = new ConcurrentHashMap<String, TSLValidationModel>();
	private String cacheDirectoryPath;

	/** The trusted certificates are looked up in the models; the source is not kept. */
	public void setTrustedListsCertificateSource(TrustedListsCertificateSource source) {
	}

	public void setCacheDirectoryPath(String cacheDirectoryPath) {
		this.cacheDirectoryPath = cacheDirectoryPath;
	}

	String getCacheDirectoryPath() {
		return cacheDirectoryPath;
	}

	void put(String code, TSLValidationModel model) {
		models.put(code, model);
	}

	/** The list stored for this code, or null when there is none. */
	public TSLValidationModel getByCountry(String code) {
		return code == null ? null : models.get(code);
	}

	/** A snapshot sorted by code. */
	public Map<String, TSLValidationModel> getAllMapTSLValidationModels() {
		return new TreeMap<String, TSLValidationModel>(models);
	}
}
