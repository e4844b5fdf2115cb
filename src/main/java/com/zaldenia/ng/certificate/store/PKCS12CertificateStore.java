package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.SecurityCertificate;
import com.zaldenia.ng.certificate.misc.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate store to get certificates from PKCS12 file either from file system or resources
 * 
 */
public class PKCS12CertificateStore extends CommonCertificateStore implements CertificateStore {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(PKCS12CertificateStore.class);

	/**
	 * PKCS12 store name
	 */
	private static final String PKCS12_KEYSTORE = "PKCS12";

	/**
	 * Bouncy Castle provider
	 */
	private static final String BOUNCY_CASTLE_PROVIDER = "BC";

	/**
	 * Key store
	 */
	private KeyStore keyStore;

	/**
	 * PKCS12 file path
	 */
	private String path;

	/**
	 * PKCS12 file password
	 */
	private String password;

	/**
	 * Classpath resource path of the PKCS12 file
	 */
	private String certResource;

	/**
	 * Skip certificate check
	 */
	private boolean skipValidation;

	/**
	 * Constructor
	 */
	private PKCS12CertificateStore() {
		super();
	}

	/**
	 * Get instance
	 * 
	 * @return a new PKCS12 store
	 */
	public static CertificateStore getInstance() {
		return new PKCS12CertificateStore();
	}

	/**
	 * Load KeyStore
	 */
	@Override
	public void loadKeyStore() throws Exception {
		// A classpath resource, when set, takes precedence over the file path, and the path is
		// then ignored.
		if (certResource == null) {
			try (InputStream in = new FileInputStream(path)) {
				keyStore.load(in, password.toCharArray());
			}
		} else {
			try (InputStream in = getStream()) {
				keyStore.load(in, password.toCharArray());
			}
		}
	}

	/**
	 * Load all certificates in PKCS12
	 */
	@Override
	public void loadCertificates() throws Exception {
		// Only file-system loading is pre-checked. With a resource set, the password and path are
		// not validated before loading.
		if (certResource == null) {
			checkParams();
		}
		// Add BC provider
		Security.addProvider(new BouncyCastleProvider());
		// The keystore is created here because loadKeyStore loads into this field. It asks for the
		// BC provider by name, so the provider is registered just above.
		keyStore = KeyStore.getInstance(PKCS12_KEYSTORE, BOUNCY_CASTLE_PROVIDER);
		loadKeyStore();
		String aliasCert = null;
		String aliasPK = null;
		// If several entries of one kind exist, the alias enumerated last wins.
		Enumeration<String> alias = keyStore.aliases();
		// Get all aliases
		while (alias.hasMoreElements()) {
			String token = alias.nextElement();
			if (keyStore.isCertificateEntry(token)) {
				// Get certificate alias
				aliasCert = token;
			}
			if (keyStore.isKeyEntry(token)) {
				// Get Private key alias
				aliasPK = token;
			}
		}
		// If we can't get private key alias
		// we can't do any signing actions
		if (aliasPK == null) {
			// Without a key entry nothing can be signed, so loading fails here.
			throw new Exception(Error.ERROR_ALIAS_NOT_FOUND_IN_PKCS12.name());
		}
		// If we can't get certificate alias, or the private key entry holds its own certificate
		// Make certificate alias as same as private alias (certificate can be in same entry)
		if (aliasCert == null || keyStore.getCertificate(aliasPK) != null) {
			// A key entry carries its own chain, so getCertificate on the key alias returns the
			// first certificate of that chain.
			aliasCert = aliasPK;
		}
		X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(aliasCert);
		// Only expiry is logged before being rethrown. A not-yet-valid certificate propagates
		// without a log line.
		if (!skipValidation()) {
			try {
				// Check expired
				x509Certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				logger.error("Certificado expirado", e);
				throw e;
			}
		}
		// Create Certificate
		Certificate certificate = new SecurityCertificate(this, aliasCert, aliasPK, x509Certificate);
		// The store always exposes exactly one certificate, pairing the chosen certificate and key
		// aliases.
		List<Certificate> certificates = new ArrayList<Certificate>();
		certificates.add(certificate);
		setCertificates(certificates);
	}

	/**
	 * Check value objects
	 */
	private void checkParams() throws Exception {
		// Check if password is in place
		if (password == null) {
			throw new Exception(Error.ERROR_INVALID_PASSWORD.name());
		}
		// Check if path is in place
		if (CommonUtils.isEmpty(path)) {
			throw new Exception(Error.ERROR_INVALID_FILE_PATH.name());
		}
		// Check if path exists
		File pkcs12File = new File(path);
		if (!pkcs12File.exists()) {
			throw new Exception(Error.ERROR_PKCS12_FILE_NOT_EXISTS.name());
		}
	}

	@Override
	public String getName() {
		return Type.PKCS12.name();
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param certResource
	 *            the certResource to set
	 */
	public void setCertResource(String certResource) {
		this.certResource = certResource;
	}

	/**
	 * The class loader returns null when the resource is not on the classpath.
	 */
	public InputStream getStream() throws Exception {
		ClassLoader cl = this.getClass().getClassLoader();
		return cl.getResourceAsStream(certResource);
	}

	/**
	 * No need to check
	 */
	@Override
	public boolean isValidPKPassword(String alias, String password) {
		// Always true. The key password is not verified separately from the store password used at
		// load.
		return true;
	}

	/**
	 * @return the skipValidation
	 */
	public boolean skipValidation() {
		return skipValidation;
	}

	/**
	 * @param skipValidation
	 *            the skipValidation to set
	 */
	public void setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}

	@Override
	public String getInfo() throws Exception {

		// Path is null here when the store was loaded from a classpath resource.
		return "Name: " + getName() + ", Certificates: " + getCertificates().size() + ", Path: " + path;

	}

}
