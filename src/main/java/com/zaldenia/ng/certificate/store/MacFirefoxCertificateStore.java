/*
 * Registers a SunPKCS11 provider for the OpenSC module and logs into it during construction, using
 * a PasswordCallbackHandler that this instance keeps. loadCertificates then opens a PKCS11 key
 * store with the password that handler collected and copies its certificates into the base class
 * list. A login failure is only printed, so later loads depend on what the handler holds.
 */
package com.zaldenia.ng.certificate.store;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;

/**
 * Carga certificados en el KeyStore de Mozilla Firefox.
 *
 */
public class MacFirefoxCertificateStore extends BrowserCertificateStore implements CertificateStore, CallbackHandler, Serializable {

	private static final Logger logger = LoggerFactory.getLogger(MacFirefoxCertificateStore.class);

	private static CertificateStore instance = null;

	private static final String PKCS11_KEYSTORE = "PKCS11";

	private Provider provider;

	private PasswordCallbackHandler pch = null;

	private KeyStore keyStore = null;


	public static CertificateStore getInstance() {
		if (instance == null) {
			instance = createInstance();
		}
        return instance;
    }

    private static CertificateStore createInstance() {
        return new MacFirefoxCertificateStore();
    }

    /**
     * The constructor is public, so instances can be made outside getInstance.
     * Security.addProvider adds nothing when a provider of the same name is already installed.
     */
    public MacFirefoxCertificateStore() {
    	String pkcs11config = "name = DNIe\r\n" + "library = /usr/lib/opensc-pkcs11.so";
		provider = new SunPKCS11().configure("--" + pkcs11config);
		Security.addProvider(provider);
		if (pch == null)
			pch = new PasswordCallbackHandler("DNI electronico");

			try {
				((SunPKCS11)provider).login(new Subject(),  pch);
			} catch (LoginException e) {
				e.printStackTrace();
			}
	}

	@Override
	public void loadCertificates() throws Exception {
        try {
			// keyStore must be assigned before loadKeyStore, which dereferences it. Errors are
			// logged and then rethrown.
			keyStore = KeyStore.getInstance(PKCS11_KEYSTORE, provider);
			loadKeyStore();
			setCertificates(addCertificates(keyStore, getCertificateStore(provider)));
		} catch (Exception e) {
            logger.error(e.getMessage());
            throw e;
        }
	}

	/**
	 * Returns this for any provider argument.
	 */
	private CertificateStore getCertificateStore(Provider provider) {
		return this;
	}

	/**
	 * Ignores all callbacks; the login uses pch instead.
	 */
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
	}

	@Override
	public String getName() {
		return Type.MAC_FIREFOX.name();
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}

	@Override
	public void loadKeyStore() throws Exception {
			// Reuses the password pch obtained during the constructor's login, and needs keyStore
			// set by loadCertificates.
			keyStore.load(null, pch.getPass().toCharArray());
	}

	@Override
	public String getInfo() throws Exception {
		return "Name: " + this.getName() + ", Certificates: " + getCertificates().size();
	}

}
