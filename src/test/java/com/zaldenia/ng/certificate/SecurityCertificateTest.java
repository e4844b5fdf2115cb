/*
 * Checks how certificates read a NIF, CIF, certificate name and pretty name. The first test puts
 * four subject strings through CertificateStoreFactory.storeFakeCertificates and compares each
 * returned certificate with its row of CASES. The second builds a self-signed X.509 certificate
 * whose subject alternative name carries personal attributes, and checks what SecurityCertificate
 * reads from it.
 */
package com.zaldenia.ng.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldenia.ng.certificate.store.CertificateStoreFactory;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;

/**
 * The reading rules of SecurityCertificate, on the subject shapes that its code handles.
 */
class SecurityCertificateTest {

	/** Subject, then the NIF, CIF, certificate name and pretty name read from it. */
	private static final String[][] CASES = {
			{ "SERIALNUMBER=IDCES-12345678Z, CN=\"PEREZ LOPEZ, JUAN (FIRMA)\", C=ES",
					"12345678Z", "12345678Z", "JUAN PEREZ LOPEZ", "12345678Z - JUAN PEREZ LOPEZ" },
			{ "CN=NOMBRE GARCIA RUIZ ANA - NIF 87654321X, C=ES",
					"87654321X", "", "GARCIA RUIZ ANA", "87654321X - GARCIA RUIZ ANA" },
			{ "SERIALNUMBER=IDCES-11111111H, CN=REPRESENTANTE, O=EMPRESA EJEMPLO SL, OID.2.5.4.97=VATES-B12345678, C=ES",
					"11111111H", "B12345678", "EMPRESA EJEMPLO SL", "B12345678 - EMPRESA EJEMPLO SL" },
			{ "CN=Plain Name, O=Plain Org, C=ES", "", "", "Plain Name", "Plain Name" } };

	@Test
	void fakeCertificatesReadNifCifAndNames() throws Exception {
		// One PlainFormat per row; only the subject DN and a distinct private key alias are set,
		// so each expected value depends on the DN alone.
		Certificate.PlainFormat[] plainFormats = new Certificate.PlainFormat[CASES.length];
		for (int i = 0; i < CASES.length; i++) {
			plainFormats[i] = new Certificate.PlainFormat();
			plainFormats[i].x509.subject.dn = CASES[i][0];
			plainFormats[i].privateKeyAlias = "key" + i;
		}
		CertificateStoreFactory factory = CertificateStoreFactory.getInstance();
		factory.storeFakeCertificates(plainFormats);

		// Rows are matched to certificates by index, so this relies on getCertificates returning
		// exactly the stored certificates in the order they were stored; the size check catches
		// extra or missing ones.
		List<Certificate> certificates = factory.getCertificates();
		assertEquals(CASES.length, certificates.size());
		for (int i = 0; i < CASES.length; i++) {
			Certificate certificate = certificates.get(i);
			String[] expected = CASES[i];
			// The subject goes in as the assertion message so a failure names its row. Row 3
			// expects its CIF from the VATES- value of OID.2.5.4.97 and a pretty name built from
			// that CIF and the O value; row 4, with no identifiers, expects empty NIF and CIF and
			// the bare CN.
			assertEquals(expected[1], certificate.getNIF(), expected[0]);
			assertEquals(expected[2], certificate.getCIF(), expected[0]);
			assertEquals(expected[3], certificate.getCertificateName(), expected[0]);
			assertEquals(expected[4], certificate.getPrettyName(), expected[0]);
			// toPlainFormat must give back the alias each row was stored with, key0 to key3.
			assertEquals("key" + i, certificate.toPlainFormat().privateKeyAlias);
		}
	}

	@Test
	void fnmtCertificateReadsItsAlternativeNamesAndIssuer() throws Exception {
		// The subject's CN carries no NIF, so the NIF, the given name and the title expected below
		// can only come from these attributes of the alternative name.
		X500Name person = new X500Name("OID.1.3.6.1.4.1.5734.1.4=12345678Z, OID.1.3.6.1.4.1.5734.1.1=JUAN, "
				+ "OID.1.3.6.1.4.1.5734.1.2=PEREZ, OID.1.3.6.1.4.1.5734.1.3=LOPEZ, OID.2.16.724.1.3.5.3.2.10=TECNICO");
		CertificateExtensions extensions = new CertificateExtensions();
		extensions.set(SubjectAlternativeNameExtension.NAME,
				new SubjectAlternativeNameExtension(new GeneralNames().add(new GeneralName(person))));
		// CertAndKeyGen and the sun.security.x509 classes are JDK internals, so compiling and
		// running this needs those packages opened to the test. It makes a fresh 2048-bit RSA key
		// pair, and getSelfCertificate signs with SHA256WithRSA a certificate valid for 3600
		// seconds.
		CertAndKeyGen generator = new CertAndKeyGen("RSA", "SHA256WithRSA", null);
		generator.generate(2048);
		X509Certificate x509 = generator.getSelfCertificate(new X500Name("CN=JUAN PEREZ LOPEZ, OU=FNMT Clase 2 CA, O=FNMT, C=ES"),
				new Date(), 3600, extensions);

		// The store argument is null; the getters checked below are expected to work from the
		// X.509 certificate alone.
		Certificate certificate = new SecurityCertificate(null, "alias", "alias", x509);
		assertEquals("JUAN", certificate.getAlternativeNames().get("OID.1.3.6.1.4.1.5734.1.1"));
		assertEquals("12345678Z", certificate.getNIF());
		assertEquals("", certificate.getCIF());
		assertEquals("JUAN PEREZ LOPEZ", certificate.getCertificateName());
		assertEquals("12345678Z - JUAN PEREZ LOPEZ", certificate.getPrettyName());
		assertEquals("TECNICO", certificate.getTitleName());
		// The certificate is self-signed, so its issuer DN equals the subject; the expected issuer
		// name is its O value FNMT, not the CN.
		assertEquals("FNMT", certificate.getIssuerName());
	}
}
