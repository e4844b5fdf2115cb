/*
 * Checks compliesVersionRequired on anonymous NativeLibrary subclasses that report a fixed
 * version.
 */
package com.zaldenia.ng.certificate.store.nss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NativeLibraryTest {

	private static NativeLibrary version(String version) {
		return new NativeLibrary() {
			@Override
			public String getName() {
				return "test";
			}

			@Override
			public String getVersion() {
				return version;
			}
		};
	}

	@Test
	void comparesMajorThenMinor() {
		// A larger major passes whatever its minor (4.0 against 3.12) and a smaller one fails
		// (2.40 against 3.0); with equal majors the minor decides, and a third part such as .5 is
		// expected not to matter.
		assertTrue(version("3.28").compliesVersionRequired("3.12"));
		assertTrue(version("3.12.5").compliesVersionRequired("3.12"));
		assertFalse(version("3.11").compliesVersionRequired("3.12"));
		assertTrue(version("4.0").compliesVersionRequired("3.12"));
		assertFalse(version("2.40").compliesVersionRequired("3.0"));
	}
}
