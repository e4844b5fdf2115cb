/*
 * Reads the card token through the LINUX and MAC_FIREFOX stores while the Fixtures thread answers
 * their PIN dialogs, then checks that the --stores command lists both. Fixtures.pin chooses each
 * answer: null clicks Cancel, the PIN clicks OK.
 */
package com.zaldenia.ng.certificate.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldenia.ng.certificate.Fixtures;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The DNIe stores on the SoftHSM2 token linked at the OpenSC module's path; the test types the PIN
 * into their dialog. A store that fails to read keeps its last list, so Cancel is tried first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DnieCertificateStoreTest {

	private static final String PRETTY_NAME = "99999999R - CARMEN ESPANOLA ESPANOLA";

	/**
	 * cardToken builds the token only when its folder is empty, so every class can call it; the
	 * answerer must be running before a store opens a dialog.
	 */
	@BeforeAll
	static void insertCard() throws Exception {
		Fixtures.cardToken();
		Fixtures.answerPinDialogs();
	}

	@Test
	@Order(1)
	void linuxStoreReadsTheCardOnceThePinIsTyped() throws Exception {
		CertificateStore store = LinuxCertificateStore.getInstance();
		Fixtures.pin = null;
		// capture keeps the store's printed message so the cancel text can be checked; a cancelled
		// PIN is expected to leave the store empty instead of throwing.
		String canceled = Fixtures.capture(() -> assertEquals(0, store.getCertificates().size()));
		assertTrue(canceled.contains("El DNIe no se encuentra introducido o el pin es incorrecto"), canceled);

		// pin is volatile, so the answering thread sees the PIN at its next look, at most about
		// 200 ms later.
		Fixtures.pin = Fixtures.PIN;
		List<com.zaldenia.ng.certificate.Certificate> certificates = store.getCertificates();
		assertEquals(1, certificates.size());
		assertEquals(PRETTY_NAME, certificates.get(0).getPrettyName());
		assertTrue(store.isValidPKPassword(certificates.get(0).getPrivateKeyAlias(), Fixtures.PIN));
	}

	@Test
	void macFirefoxStoreLogsInAndReadsTheCard() throws Exception {
		Fixtures.pin = null;
		// A fresh instance takes the cancelled load, so the shared instance from getInstance below
		// is not the one that failed; under Cancel loadCertificates is expected to throw.
		assertThrows(Exception.class, new MacFirefoxCertificateStore()::loadCertificates);
		Fixtures.pin = Fixtures.PIN;
		CertificateStore store = MacFirefoxCertificateStore.getInstance();
		assertEquals(PRETTY_NAME, store.getCertificates().get(0).getPrettyName());
		assertEquals("Name: MAC_FIREFOX, Certificates: 1", store.getInfo());
	}

	@Test
	void storesCommandShowsBothCardStores() throws Exception {
		String output = Fixtures.run("--stores");
		assertTrue(output.contains("Name: LINUX, Certificates: 1"), output);
		assertTrue(output.contains("Name: MAC_FIREFOX, Certificates: 1"), output);
	}
}
