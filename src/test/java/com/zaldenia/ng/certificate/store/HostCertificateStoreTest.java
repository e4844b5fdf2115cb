/*
 * Checks the Windows and macOS stores by doing the host's part: a key entry made once by keytool
 * is written into a KeyStore of the provider each store reads, then the store is asked for its
 * certificates, info and key passwords. install registers the provider with Security before the
 * store is opened.
 */
package com.zaldenia.ng.certificate.store;

import static com.zaldenia.ng.certificate.Fixtures.ALIAS;
import static com.zaldenia.ng.certificate.Fixtures.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldenia.ng.certificate.Fixtures;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import apple.security.AppleProvider;
import sun.security.mscapi.SunMSCAPI;

/**
 * The Windows and macOS stores on the stand-in providers. The test does the host's part: it
 * registers the provider as that OS's JDK does, and installs a certificate with its key.
 */
class HostCertificateStoreTest {

	@TempDir
	static File dir;

	/**
	 * The user's key entry under ALIAS, loaded once from the PKCS#12 file and copied into each
	 * provider's store.
	 */
	static KeyStore user;

	@BeforeAll
	static void makeUserCertificate() throws Exception {
		user = Fixtures.load(Fixtures.pkcs12(dir, "user", "CN=Host User, C=ES"));
	}

	/**
	 * Adds the provider at the end of the provider list, opens an empty store of the given type
	 * from it and puts the user's key entry there under ALIAS with PASSWORD; Security.addProvider
	 * does nothing when a provider of that name is already installed.
	 */
	private static KeyStore install(Provider provider, String type) throws Exception {
		Security.addProvider(provider);
		KeyStore keyStore = KeyStore.getInstance(type, provider.getName());
		keyStore.load(null, null);
		keyStore.setKeyEntry(ALIAS, user.getKey(ALIAS, PASSWORD.toCharArray()), PASSWORD.toCharArray(),
				user.getCertificateChain(ALIAS));
		return keyStore;
	}

	@Test
	void windowsStoreReadsWindowsMyOnA64BitJvm() throws Exception {
		install(new SunMSCAPI(), "Windows-MY");
		// The WINDOWS type is expected to fail with this message, while WINDOWS_x64 reads the
		// installed entry.
		Exception e = assertThrows(Exception.class, () -> WindowsCertificateKeyStore.getInstance(CertificateStore.Type.WINDOWS));
		assertEquals("Loading store WINDOWS", e.getMessage());

		CertificateStore store = WindowsCertificateKeyStore.getInstance(CertificateStore.Type.WINDOWS_x64);
		// A subject with no NIF or CIF is expected to give its bare CN, Host User, as pretty name.
		assertEquals("Host User", store.getCertificates().get(0).getPrettyName());
		assertEquals("Name: WINDOWS_x64, Certificates: 1", store.getInfo());
	}

	@Test
	void addressBookSavesARootCaToWindowsRoot() throws Exception {
		X509Certificate root = (X509Certificate) user.getCertificate(ALIAS);
		MSKeyStoreAddressBook.getInstance().saveRootCA("root", root);

		// The store is reopened through the SunMSCAPI provider by name, so that provider must
		// already be registered, as install does.
		KeyStore roots = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
		roots.load(null, null);
		assertTrue(roots.isCertificateEntry("root"));
		assertEquals(root, roots.getCertificate("root"));
	}

	@Test
	void macStoreReadsTheKeychainAndChecksKeyPasswords() throws Exception {
		KeyStore keychain = install(new AppleProvider(), "KeychainStore");
		// A certificate-only entry named trusted sits beside the key entry; info is still expected
		// to count one certificate, and a key-password check on trusted to fail with
		// ERROR_PK_NOT_FOUND.
		keychain.setCertificateEntry("trusted", user.getCertificate(ALIAS));

		CertificateStore store = MacintoshCertificateStore.getInstance();
		assertEquals("Name: MAC, Certificates: 1", store.getInfo());
		assertTrue(store.isValidPKPassword(ALIAS, PASSWORD));
		Exception e = assertThrows(Exception.class, () -> store.isValidPKPassword("trusted", PASSWORD));
		assertEquals(CertificateStore.Error.ERROR_PK_NOT_FOUND.name(), e.getMessage());
	}
}
