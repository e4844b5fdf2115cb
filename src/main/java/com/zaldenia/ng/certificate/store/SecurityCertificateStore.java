/*
 * Abstract CertificateStore whose constructors keep none of their arguments; getCertificates and
 * getName return null and isValidPKPassword returns false unless a subclass overrides them.
 */
package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.Certificate;

import java.security.Provider;
import java.util.List;

public abstract class SecurityCertificateStore implements CertificateStore {
	public SecurityCertificateStore(String pkcs12Keystore, String path, char[] password, String provider, String name, String certResource) {
	}

	public SecurityCertificateStore(String pkcs11Keystore, String keyStoreImplName, boolean app, Provider keyStoreProviderInstance) {
	}

	public SecurityCertificateStore(String pkcs11Keystore, char[] ksPassword, String pkcs11ConfigFile, String securityCertificateStore) {

	}

	@Override
	public List<Certificate> getCertificates() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean isValidPKPassword(String alias, String password) throws Exception {
		return false;
	}
}
