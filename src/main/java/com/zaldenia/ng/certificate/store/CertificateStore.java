/*
 * Declares the operations a certificate store provides, plus the shared store kinds and error
 * codes.
 */
package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.Certificate;

import java.security.KeyStore;
import java.util.List;

public interface CertificateStore {

	/**
	 * CertificateStoreFactory tries these kinds in declaration order, so earlier kinds keep a
	 * shared store name.
	 */
	public enum Type {
		BROWSER,
		PKCS12,
		WINDOWS_x64,
		WINDOWS,
		LINUX,
		FIREFOX,
		MAC,
		MAC_FIREFOX
	};

	/**
	 * Error names serve as exception messages, as in validatePKPassword.
	 */
	public static enum Error {
		ERROR_PK_NOT_FOUND,
		ERROR_ALIAS_NOT_FOUND_IN_PKCS12, 
		ERROR_INVALID_PASSWORD, 
		ERROR_INVALID_FILE_PATH, 
		ERROR_PKCS12_FILE_NOT_EXISTS
	};

	public List<Certificate> getCertificates() throws Exception;

	public String getName();

	public boolean isValidPKPassword(String alias, String password) throws Exception;

	public KeyStore getKeyStore();

	public void loadKeyStore() throws Exception;

	public String getInfo() throws Exception;

	public void loadCertificates() throws Exception;

}
