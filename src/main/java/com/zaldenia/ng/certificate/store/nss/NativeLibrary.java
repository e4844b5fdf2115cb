/*
 * Base for native library wrappers; compliesVersionRequired compares getVersion with a required
 * version using only the first two dot-separated integers.
 */
package com.zaldenia.ng.certificate.store.nss;

public abstract class NativeLibrary {

	public abstract String getName();

	public abstract String getVersion();

	public boolean compliesVersionRequired(String requiredVersion) {
		// Each string needs two numeric parts or parsing throws; required 3.28 passes with 3.35
		// and 4.0 but not with 3.9.
		String reqParts[] = requiredVersion.split("\\.", -1);
		String verParts[] = getVersion().split("\\.", -1);

		int reqMajor = Integer.parseInt(reqParts[0]);
		int reqMinor = Integer.parseInt(reqParts[1]);
		int curMajor = Integer.parseInt(verParts[0]);
		int curMinor = Integer.parseInt(verParts[1]);

		// The minor version only matters when the major versions are equal
		if (curMajor != reqMajor)
			return curMajor > reqMajor;

		if (curMinor < reqMinor)
			return false;

		return true;
	}
}
