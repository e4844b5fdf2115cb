/*
 * Discovers the available certificate stores and indexes their certificates for lookup by tax
 * identifier or serial number, as a lazily created singleton. The store scan runs either eagerly
 * from the constructor or on the first lookup that finds its maps unset. Certificate indexing
 * reads the stores mapped by name and fills two maps that the lookups then read. A separate list
 * collects certificates built from plain-format data.
 */
package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.SecurityCertificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateStoreFactory {
	private static final Logger logger = LoggerFactory.getLogger(CertificateStoreFactory.class);

	private static CertificateStoreFactory instance = null;

	private Map<CertificateStore.Type, CertificateStore> certificateStoresByType = null;
	private Map<String, CertificateStore> certificateStoresByName = null;
	private List<CertificateStore> certificateStores = null;

	private Map<String, List<Certificate>> certificatesByNIF = null;
	private Map<String, Certificate> certificatesBySerialNumber = null;

	/**
	 * Passed to the Firefox store when it is opened, so it must be set before the scan that opens
	 * the stores.
	 */
	private boolean showNssInfo = false;

	public static CertificateStoreFactory getInstance() throws Exception {
		return getInstance(false);
	}

	/**
	 * Only the first call creates the instance, so the loadStores flag of later calls has no
	 * effect.
	 */
	public static CertificateStoreFactory getInstance(boolean loadStores) throws Exception {
		if (instance == null) {
			instance = new CertificateStoreFactory(loadStores);
		}
		return instance;
	}

	private CertificateStoreFactory(boolean loadStores) throws Exception {
		// With loadStores false nothing is scanned here; the maps stay null until a lookup
		// triggers the scan.
		if (loadStores) {
			lookForCertificateStores(loadStores);
		}
	}

	public void setShowNssInfo(boolean showNssInfo) {
		this.showNssInfo = showNssInfo;
	}

	private void lookForCertificateStores() throws Exception {
		lookForCertificateStores(false);
	}

	private void lookForCertificateStores(boolean loadStores) throws Exception {
		logger.info("Looking for certificate stores");
		// Each kind is tried in enum declaration order, and its failure is caught per kind, so one
		// store that cannot open does not stop the others.
		for (CertificateStore.Type type : CertificateStore.Type.values()) {
			try {
				CertificateStore store = open(type, showNssInfo);
				if (store != null) {
					if (certificateStoresByName == null) {
						certificateStoresByName = new HashMap<String, CertificateStore>();
					}
					if (certificateStoresByType == null) {
						certificateStoresByType = new HashMap<CertificateStore.Type, CertificateStore>();
					}
					if (certificateStores == null) {
						certificateStores = new ArrayList<CertificateStore>();
					}

					String logMessage = "Loaded store name " + store.getName() + ", "; 
					// The first store seen under a name or type keeps that key; the list below
					// still receives every non-null store, even those the maps skipped.
					if (certificateStoresByName.get(store.getName()) == null) {
						certificateStoresByName.put(store.getName(), store);
					}
					if (certificateStoresByType.get(type) == null) {
						logMessage += "type " + type.name();
						certificateStoresByType.put(type, store);
					}

					certificateStores.add(store);
					
					if (loadStores) {
						// This runs before the success log, so a store that throws here is
						// reported by the warning, though it is already in the maps and list.
						store.loadCertificates();
					}

					logger.info(logMessage);
				}
			} catch (Exception e) {
				logger.warn("Cannot load " + type.name() + " certificate store - " + e.getMessage());
				if (type == CertificateStore.Type.FIREFOX) {
					logger.error("Error loading FIREFOX store - ", e);
				}
			}
		}

	}

	private static CertificateStore open(CertificateStore.Type type, boolean showNssInfo) throws Exception {

		switch (type) {
		case FIREFOX:
			return FirefoxCertificateStore.getInstance(showNssInfo);
		case PKCS12:
			return PKCS12CertificateStore.getInstance();
		case BROWSER:
			return BrowserCertificateStore.getInstance();
		case LINUX:
			return LinuxCertificateStore.getInstance();
		case MAC:
			return MacintoshCertificateStore.getInstance();
		case MAC_FIREFOX:
			return MacFirefoxCertificateStore.getInstance();
		case WINDOWS_x64:
			return WindowsCertificateKeyStore.getInstance(type);
		case WINDOWS:
			return WindowsCertificateKeyStore.getInstance(type);
		default:
			return null;
		}
	}

	public CertificateStore getCertificateStoreByName(String name) throws Exception {

		if (certificateStoresByName == null) {
			lookForCertificateStores();
		}
		return certificateStoresByName.get(name);

	}	

	public Collection<CertificateStore> getCertificateStoresByName() throws Exception {
		if (certificateStoresByName == null) {
			lookForCertificateStores();
		}
		return certificateStoresByName.values();
	}

	public Collection<CertificateStore> getCertificateStoresByType() throws Exception {
		if (certificateStoresByType == null) {
			lookForCertificateStores();
		}
		return certificateStoresByType.values();
	}

	/**
	 * Rebuilds the whole index on each call before looking up; returns null when no certificate
	 * carries that identifier.
	 */
	public List<Certificate> getCertificatesByNIF(String nif) throws Exception {
		logger.info("Get certificates for " + nif);
		loadCertificates();
		return certificatesByNIF.get(nif);
	}

	public Certificate getCertificateBySerialNumber(String certificateSerialNumber) throws Exception {
		// Unlike the NIF lookup, the index is built only once and later calls reuse it.
		if (certificatesBySerialNumber == null) {
			loadCertificates();
		}
		return certificatesBySerialNumber.get(certificateSerialNumber);
	}

	private void loadCertificates() throws Exception {
		// Fresh maps replace any previous index, so certificates from an earlier load never
		// linger.
		certificatesByNIF = new HashMap<String, List<Certificate>>();
		certificatesBySerialNumber = new HashMap<String, Certificate>();

		// Iterating the name map reads each distinct store name once, and the call triggers the
		// store scan if none has run.
		for (CertificateStore store : getCertificateStoresByName()) {
			logger.info("Loading certificates from store " + store.getName());
			try {
				// The key store is loaded before its certificates are read; if either step throws,
				// certificates already indexed from this store stay and the loop moves on.
				store.loadKeyStore();

				for (Certificate certificate : store.getCertificates()) {
					String nif = certificate.getNIF();
					if (nif != null) {
						if (certificatesByNIF.get(nif) == null) {
							certificatesByNIF.put(nif, new ArrayList<Certificate>());
						}

						certificatesByNIF.get(nif).add(certificate);
					}

					String cif = certificate.getCIF();
					// A certificate is also indexed under its CIF when it differs from the NIF, so
					// a company lookup finds personal certificates too.
					if (cif != null && nif != null && !cif.equals(nif)) {
						if (certificatesByNIF.get(cif) == null) {
							certificatesByNIF.put(cif, new ArrayList<Certificate>());
						}

						certificatesByNIF.get(cif).add(certificate);
					}

					String serialNumber = certificate.getSerialNumber();
					// When two certificates share a serial number, the first one indexed is kept.
					if (certificatesBySerialNumber.get(serialNumber) == null) {
						certificatesBySerialNumber.put(serialNumber, certificate);
					}
				}
			} catch (Exception e) {
				logger.error(
						"Loading certificates from store " + store.getName() + "- " + e.getMessage());
			}
		}
	}

	public List<CertificateStore> getStores() throws Exception {
		// The scan that sets certificateStores is triggered by loadCertificates through
		// getCertificateStoresByName.
		if (certificateStores == null) {
			loadCertificates();
		}
		return certificateStores;
	}

	/**
	 * Returns only certificates added through storeFakeCertificate(s), not those read from stores.
	 */
	public List<Certificate> getCertificates() {
		return certificates;
	}

	public void storeFakeCertificates(Certificate.PlainFormat[] certificates) throws Exception {
		for(Certificate.PlainFormat pf : certificates) {
			storeFakeCertificate(pf);
		}
	}

	private List<Certificate> certificates = new ArrayList<Certificate>();

	public void storeFakeCertificate(Certificate.PlainFormat pf) throws Exception {
		Certificate certificate = SecurityCertificate.createFromPlainFormat(pf);
		certificates.add(certificate);
	}	
}
