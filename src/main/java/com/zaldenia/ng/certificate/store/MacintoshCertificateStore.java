/*
 * Singleton over the macOS keychain, opened through the KeychainStore type of the provider named
 * "Apple". The store is loaded in the constructor, so getKeyStore and isValidPKPassword work at
 * once, while loadCertificates copies its certificates into the base class list.
 */
package com.zaldenia.ng.certificate.store;

import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carga certificados en el KeyStore de Macintosh.
 *
 */
public class MacintoshCertificateStore extends CommonCertificateStore implements CertificateStore {

	private static final Logger logger = LoggerFactory.getLogger(MacintoshCertificateStore.class);

	protected static final String MACINTOSH_KEYSTORE = "KeychainStore";

	protected static final String APPLE_PROVIDER = "Apple";

	private static CertificateStore instance = null;

	/**
	 * Marked transient, so it is not written if the object is serialized.
	 */
	private transient KeyStore keyStore = null;

	public static CertificateStore getInstance() throws Exception {
		if (instance == null) {
			instance = createInstance();
		}
        return instance;
    }

    private static CertificateStore createInstance() throws Exception {
    	return new MacintoshCertificateStore();
    }

	/**
	 * KeyStore.getInstance throws if that provider or type is unavailable. instance then stays
	 * null, so the next getInstance call tries again.
	 */
	private MacintoshCertificateStore() throws Exception {
		keyStore = KeyStore.getInstance(MACINTOSH_KEYSTORE, APPLE_PROVIDER);
		loadKeyStore();
	}

	@Override
	public String getName() {
		return Type.MAC.name();
	}

	@Override
	public boolean isValidPKPassword(String alias, String password) throws Exception {
		return validatePKPassword(keyStore, alias, password);
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}

	@Override
	public void loadKeyStore() throws Exception {
		// Loads with no stream and no password; calling it again reloads the keychain contents.
		keyStore.load(null, null);
	}

	@Override
	public String getInfo() throws Exception {
		return "Name: " + this.getName() + ", Certificates: " + getCertificates().size();
	}

	@Override
	public void loadCertificates() throws Exception {
		setCertificates(addCertificates(keyStore, this));
	}

}
