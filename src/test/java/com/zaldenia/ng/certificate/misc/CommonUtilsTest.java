/*
 * Unit checks of CommonUtils helpers: keeping allowed values from a #-separated list, cutting a
 * display name from a subject DN, reading NIF and name from certificates built from a PlainFormat,
 * a digest in Base64, Base64 decoding, and copying a file inside the per-test temporary folder.
 */
package com.zaldenia.ng.certificate.misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.SecurityCertificate;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonUtilsTest {

	@TempDir
	File dir;

	@Test
	void getValuesOfKeepsAllowedTokensInInputOrder() {
		String[] allowed = { "a", "b" };
		// The unknown x is dropped and the repeat kept, so a#x#a gives [a, a]; PARAM_ALL gives
		// every allowed value in the allowed array's order, and null gives an empty list.
		assertEquals(Arrays.asList("a", "a"), CommonUtils.getValuesOf("a#x#a", allowed));
		assertEquals(Arrays.asList("a", "b"), CommonUtils.getValuesOf(CommonUtils.PARAM_ALL, allowed));
		assertTrue(CommonUtils.getValuesOf(null, allowed).isEmpty());
	}

	@Test
	void getCertificateDisplayNameCutsTheCommonName() {
		// Quotes around the CN are dropped with the inner comma kept; a limit of 2 cuts Ana to An;
		// a DN without CN comes back whole.
		assertEquals("PEREZ, JUAN", CommonUtils.getCertificateDisplayName("CN=\"PEREZ, JUAN\", O=X", 20));
		assertEquals("An", CommonUtils.getCertificateDisplayName("CN=Ana, O=X", 2));
		assertEquals("O=X", CommonUtils.getCertificateDisplayName("O=X", 10));
	}

	@Test
	void certificateAndFileHelpers() throws Exception {
		Certificate.PlainFormat plainFormat = new Certificate.PlainFormat();
		plainFormat.x509.subject.dn = "SERIALNUMBER=12345678Z, CN=\"PEREZ LOPEZ, JUAN (FIRMA)\", C=ES";
		Certificate certificate = SecurityCertificate.createFromPlainFormat(plainFormat);
		// A SERIALNUMBER without the IDCES- prefix still yields the NIF, while a subject with only
		// a CIF in its CN is expected to give an empty NIF.
		assertEquals("12345678Z", CommonUtils.getNIF(certificate));
		assertEquals("JUAN PEREZ LOPEZ", CommonUtils.getCertName(certificate));
		plainFormat.x509.subject.dn = "CN=EMPRESA EJEMPLO SL - CIF B12345678, O=FNMT, C=ES";
		assertEquals("", CommonUtils.getNIF(SecurityCertificate.createFromPlainFormat(plainFormat)));

		// The digest of the bytes of abc, as Base64 text, must match this fixed expected value.
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", CommonUtils.getDigestValue("abc".getBytes()));
		assertEquals("hello", CommonUtils.decode("aGVsbG8="));

		File source = new File(dir, "source");
		Files.write(source.toPath(), "content".getBytes());
		File copy = new File(dir, "copy");
		assertTrue(CommonUtils.copyFile(source, copy));
		assertArrayEquals("content".getBytes(), Files.readAllBytes(copy.toPath()));
	}
}
