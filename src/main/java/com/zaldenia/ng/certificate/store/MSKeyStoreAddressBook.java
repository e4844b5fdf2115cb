/*
 * Lazily created singleton that registers SunMSCAPI and opens the Windows trusted root certificate
 * store, letting callers add a root certificate under an alias.
 */
package com.zaldenia.ng.certificate.store;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;

import sun.security.mscapi.SunMSCAPI;

public class MSKeyStoreAddressBook {

	private static MSKeyStoreAddressBook instance = null;

	private KeyStore keyStore;

	public static MSKeyStoreAddressBook getInstance() throws Exception {
		if (instance == null) {
			instance = new MSKeyStoreAddressBook();
		}
		return instance;
	}

	private MSKeyStoreAddressBook() throws Exception {
		SunMSCAPI provider = new SunMSCAPI();
		Security.addProvider(provider);

		keyStore = KeyStore.getInstance("Windows-ROOT");
		keyStore.load(null, null);
	}

	/**
	 * Under the KeyStore contract, an existing trusted certificate entry with the same alias is
	 * overwritten.
	 */
	public void saveRootCA(String alias, Certificate certificate) throws Exception {
		keyStore.setCertificateEntry(alias, certificate);
	}
}
