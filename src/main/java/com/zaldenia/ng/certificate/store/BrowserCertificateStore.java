/*
 * Picks a browser-specific certificate store and keeps it as a process-wide singleton. Both
 * getInstance overloads share one cached field and delegate to a factory method that consults
 * Browser and OS. getName and isValidPKPassword here give fixed answers (null and false).
 */
package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.misc.Browser;
import com.zaldenia.ng.certificate.misc.OS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BrowserCertificateStore extends CommonCertificateStore
		implements CertificateStore {
	private static final Logger logger = LoggerFactory.getLogger(BrowserCertificateStore.class);

	private static CertificateStore instance = null;

	public static CertificateStore getInstance() throws Exception {
		// A null result is not cached, so later calls repeat the detection until a store is found.
		if (instance == null) {
			instance = createInstance();
		}
		return instance;
	}

	public static CertificateStore getInstance(Type type) throws Exception {
		if (instance == null) {
			instance =  createInstance(type);
		}
		return instance;
	}

	private static CertificateStore createInstance(Type type) throws Exception {
		Browser browser = Browser.getInstance();
		// Only Firefox on a non-Mac system yields a store (the Firefox singleton); every other
		// case returns null.
		if (browser.isFirefox() && !OS.isMac()) {
			return FirefoxCertificateStore.getInstance();
		} else {
			return null;
		}
	}

	private static CertificateStore createInstance() throws Exception {
		Browser browser = Browser.getInstance();
		if (browser.isFirefox() && !OS.isMac()) {
			return FirefoxCertificateStore.getInstance();
		} else {
			return null;
		}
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
