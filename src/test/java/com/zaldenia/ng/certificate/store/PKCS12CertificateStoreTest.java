/*
 * Loads a PKCS#12 resource named certificate.p12 from the test classpath through the PKCS12
 * singleton and checks its single certificate's names and the store info.
 */
package com.zaldenia.ng.certificate.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.Fixtures;

import java.util.List;

import org.junit.jupiter.api.Test;

class PKCS12CertificateStoreTest {

	@Test
	void readsAPkcs12FileFromTheClasspath() throws Exception {
		PKCS12CertificateStore store = (PKCS12CertificateStore) PKCS12CertificateStore.getInstance();
		store.setCertResource("certificate.p12");
		store.setPassword(Fixtures.PASSWORD);

		List<Certificate> certificates = store.getCertificates();
		assertEquals(1, certificates.size());
		assertEquals("Resource Test", certificates.get(0).getPrettyName());
		assertEquals("Zaldenia Test CA", certificates.get(0).getIssuerName());
		// Only a classpath resource was set, no file path, and the info is expected to show Path:
		// null.
		assertEquals("Name: PKCS12, Certificates: 1, Path: null", store.getInfo());
	}
}
