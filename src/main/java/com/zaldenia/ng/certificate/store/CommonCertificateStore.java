/*
 * Shared base for certificate stores. It holds the certificate list returned to callers, checks a
 * private-key password against a KeyStore, and turns a KeyStore's key entries into Certificate
 * objects tied to the owning store. Subclasses supply loadKeyStore and loadCertificates.
 */
package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.SecurityCertificate;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonCertificateStore implements CertificateStore {
	private static final Logger logger = LoggerFactory.getLogger(CommonCertificateStore.class);

	@SuppressWarnings("unused")
	private String certResource;

	@SuppressWarnings("unused")
	private String pkcs12Path;

	private List<Certificate> certificates = new ArrayList<Certificate>();

	@Override
	public List<Certificate> getCertificates() throws Exception {
		try {
			// Loading happens on every call; a failing load is swallowed, and the current list is
			// returned, or a new empty one if the list was set to null.
			loadCertificates();
		} catch(Exception e) {
			if (certificates == null) {
				certificates = new ArrayList<Certificate>();
			}
		}
		return certificates;
	}

	public void setCertificates(List<Certificate> certificates) {
		this.certificates = certificates;
	}

	protected boolean validatePKPassword(KeyStore keyStore, String alias, String password)
			throws Exception {
		if (!keyStore.isKeyEntry(alias)) {
			throw new Exception(Error.ERROR_PK_NOT_FOUND.name());
		}
		// With a wrong password KeyStore.getKey normally throws UnrecoverableKeyException, so
		// false comes only from a null key.
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		if (privateKey == null) {
			return false;
		} else {
			return true;
		}
	}

	protected List<Certificate> addCertificates(KeyStore keyStore,
			CertificateStore certificateStore) throws Exception {
		List<Certificate> certificates = new ArrayList<Certificate>();
		Enumeration<String> aliases = keyStore.aliases();
		String alias = null;
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();

			// Trusted-certificate entries are skipped; only aliases holding a private key, with a
			// certificate present, become Certificate objects.
			if (!keyStore.isKeyEntry(alias)) {
				continue;
			}

			X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);

			if (x509Certificate == null) {
				continue;
			}

			String certificateLabel = x509Certificate.getSubjectDN().getName();
			try {
				// Validity is only logged: expired or not-yet-valid certificates are still added.
				x509Certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				logger.error("Certificate " + certificateLabel + " is expired");
			} catch (CertificateNotYetValidException e) {
				logger.error("Certificate " + certificateLabel + " not yet valid");
			}

			Certificate certificate = new SecurityCertificate(certificateStore, alias, alias,
					x509Certificate);
			certificates.add(certificate);
			String nif = certificate.getNIF();
			String cif = certificate.getCIF();

			// An empty NIF and CIF count as missing and only change which log line is written.
			if ((nif != null && nif.length() > 0) || (cif != null && cif.length() > 0) ) {
				certificateLabel = "NIF:" + certificate.getNIF() + " - CIF:" + certificate.getCIF();
				logger.info("Found certificate issued for NIF:" + certificate.getNIF() + " - CIF:"
						+ certificate.getCIF());
			} else {
				certificateLabel = certificate.getPrettyName();
				logger.info("Found certificate without NIF/CIF:" + certificate.getPrettyName());
			}
		}
		return certificates;
	}


}
