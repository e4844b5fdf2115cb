/*
 * Builds one Firefox profile for the class in a temporary home, holding a key and certificate
 * imported from a keytool PKCS#12 file. It then checks the Firefox store, the --firefox and
 * --certificates commands, the factory lookups, Mozilla's profile path, store choice by user agent
 * and the reading of profiles.ini. makeProfile must finish, including pointing user.home at the
 * new home, before anything reads profiles; the last test moves user.home and restores it in
 * finally so the others still find this profile.
 */
package com.zaldenia.ng.certificate.store;

import static com.zaldenia.ng.certificate.Fixtures.PASSWORD;
import static com.zaldenia.ng.certificate.Fixtures.exec;
import static com.zaldenia.ng.certificate.Fixtures.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.Fixtures;
import com.zaldenia.ng.certificate.misc.Browser;
import com.zaldenia.ng.certificate.misc.FirefoxProfileLoader;
import com.zaldenia.ng.certificate.misc.Mozilla;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Firefox jobs on a profile in NSS's legacy format, made with certutil and pk12util, under a
 * user.home set before the store classes load.
 */
class FirefoxCertificateStoreTest {

	/**
	 * Slashes at both ends let it join a home path and a file name by plain string concatenation.
	 */
	private static final String PROFILES = "/.mozilla/firefox/";

	/**
	 * Static, so the profile outlives each test; JUnit removes it after the class.
	 */
	@TempDir
	static File home;

	static File profile;

	@BeforeAll
	static void makeProfile() throws Exception {
		Fixtures.answerPinDialogs();
		profile = new File(home, PROFILES + "test.default");
		profile.mkdirs();
		File p12 = Fixtures.pkcs12(home, "firefox", "SERIALNUMBER=IDCES-12345678Z, CN=\"PEREZ LOPEZ, JUAN (FIRMA)\", C=ES");
		// certutil -N makes empty NSS databases with no password, the dbm: prefix selects the
		// legacy format, and pk12util then imports the key and certificate using the PKCS#12
		// password.
		exec("certutil", "-N", "-d", "dbm:" + profile, "--empty-password");
		exec("pk12util", "-i", p12.getPath(), "-d", "dbm:" + profile, "-W", PASSWORD);
		// One profile, relative to the profiles folder and marked Default=1, so test.default is
		// the folder expected as profileDir.
		profilesIni(home, "[Profile0]\nName=default\nIsRelative=1\nPath=test.default\nDefault=1\n");
		System.setProperty("user.home", home.getPath());
	}

	private static void profilesIni(File home, String profiles) throws Exception {
		new File(home, PROFILES).mkdirs();
		// Each call rewrites the whole file: the same [General] section, then the given profile
		// sections.
		Files.writeString(new File(home, PROFILES + "profiles.ini").toPath(), "[General]\nStartWithLastProfile=1\n\n" + profiles);
	}

	@Test
	void firefoxCommandPrintsTheStoreInfo() throws Exception {
		// -s is expected to add profileDir, which must be the profile made above.
		assertTrue(run("--firefox", "-s").contains("Name: FIREFOX, Certificates: 1, profileDir: " + profile));
	}

	@Test
	void firefoxCommandChecksTheNssLibraries() throws Exception {
		String output = run("--firefox", "--show-libraries");
		assertTrue(output.contains("NSS3 Version: "), output);
		assertTrue(output.contains("Checking NSS3 installation ... Ok"), output);
		assertTrue(output.contains("NSPR4 Version: "), output);
		assertTrue(output.contains("Checking NSPR4 installation ... Ok"), output);
	}

	@Test
	void certificatesCommandListsPrettyNamesUnderTheirStore() throws Exception {
		String output = run("--certificates");
		int store = output.indexOf("Name: FIREFOX, Certificates: 1");
		assertTrue(store >= 0, output);
		// The pretty name is expected on its own line, indented by two spaces, after the FIREFOX
		// store heading.
		assertTrue(output.indexOf("\n  12345678Z - JUAN PEREZ LOPEZ") > store, output);
	}

	@Test
	void mozillaPrintsTheCurrentProfileFolder() throws Exception {
		assertEquals(profile.getPath(), Fixtures.capture(() -> Mozilla.main(new String[0])).trim());
	}

	@Test
	void factoryFindsTheProfileCertificate() throws Exception {
		CertificateStoreFactory factory = CertificateStoreFactory.getInstance();
		Certificate certificate = factory.getCertificatesByNIF("12345678Z").get(0);
		assertEquals("FIREFOX", certificate.getCertificateStore().getName());
		// assertSame: the serial-number lookup must return the very object found by NIF, and the
		// name lookup the store singleton.
		assertSame(certificate, factory.getCertificateBySerialNumber(certificate.getSerialNumber()));
		assertSame(FirefoxCertificateStore.getInstance(), factory.getCertificateStoreByName("FIREFOX"));
	}

	@Test
	void keyPasswordIsValidForTheKeyAlias() throws Exception {
		FirefoxCertificateStore store = FirefoxCertificateStore.getInstance();
		String alias = store.getCertificates().get(0).getPrivateKeyAlias();
		// The database was made with an empty password, so an empty string is expected to pass as
		// the key password.
		assertTrue(store.isValidPKPassword(alias, ""));
	}

	@Test
	void browserStoreIsFirefoxOnlyForAFirefoxAgent() throws Exception {
		// A Chrome agent is expected to give no browser store and a Firefox agent the Firefox
		// singleton; the agent stays set to Firefox afterwards.
		Browser.getInstance().setUserAgent("Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 Chrome/120.0");
		assertNull(BrowserCertificateStore.getInstance());
		Browser.getInstance().setUserAgent("Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0");
		assertSame(FirefoxCertificateStore.getInstance(), BrowserCertificateStore.getInstance());
	}

	@Test
	void profileLoaderTakesTheDefaultProfileAndNeedsProfilesIni(@TempDir File other) throws Exception {
		// A single profile without Default=1; first.p is still expected as the current path.
		String profiles = "[Profile0]\nName=first\nIsRelative=1\nPath=first.p\n\n";
		profilesIni(other, profiles);
		System.setProperty("user.home", other.getPath());
		try {
			assertEquals(other + PROFILES + "first.p", new Mozilla().getCurrentProfilePath());

			// Three profiles now: second has Default=1 and the Install section also names
			// second.p, so second is expected as the current profile.
			profilesIni(other, profiles + "[Profile1]\nName=second\nIsRelative=1\nPath=second.p\nDefault=1\n\n"
					+ "[Profile2]\nName=third\nIsRelative=1\nPath=third.p\n\n[Install4F96D1932A9F858E]\nDefault=second.p\n");
			FirefoxProfileLoader loader = new FirefoxProfileLoader();
			assertEquals(3, loader.getProfiles().size());
			assertEquals("second", loader.getCurrentProfile().getName());

			// With profiles.ini deleted, the loader's constructor is expected to throw with the
			// full missing path in its message.
			new File(other, PROFILES + "profiles.ini").delete();
			Exception e = assertThrows(Exception.class, FirefoxProfileLoader::new);
			assertEquals("Firefox profiles.ini not found at " + other + PROFILES + "profiles.ini", e.getMessage());
		} finally {
			// Restored whatever happened above, so the shared profile stays in use for the other
			// tests.
			System.setProperty("user.home", home.getPath());
		}
	}
}
