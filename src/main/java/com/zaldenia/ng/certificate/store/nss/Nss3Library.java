/*
 * Wraps the nss3 native library through JNA as a singleton whose version string is read once in
 * load and cached, so getVersion and the inherited compliesVersionRequired never call into the
 * library again.
 */
package com.zaldenia.ng.certificate.store.nss;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class Nss3Library extends NativeLibrary {
	private interface CLibrary extends Library {
		String NSS_GetVersion();

		boolean NSS_VersionCheck(String requiredVersion);
	}

	private static CLibrary proxy = null;
	private static Nss3Library instance = null;
	private String version;

	private final static String name = "nss3";

	public static Nss3Library load() {

		if (Nss3Library.instance != null)
			return Nss3Library.instance;

		proxy = Native.loadLibrary(name, CLibrary.class);
		instance = new Nss3Library();
		// Fetched once here; this cached value is what getVersion returns for the rest of the
		// process.
		instance.version = proxy.NSS_GetVersion();

		return instance;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
    public String getVersion() {
        return version;
    }

	/**
	 * This delegates to the library's own check, which may disagree with the major/minor
	 * comparison in compliesVersionRequired.
	 */
	public boolean versionCheck(String requiredVersion) {
		return proxy.NSS_VersionCheck(requiredVersion);
	}
}
