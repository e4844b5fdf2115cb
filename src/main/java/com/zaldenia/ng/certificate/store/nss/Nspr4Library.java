/*
 * Wraps the nspr4 native library through JNA as a lazily created singleton; load binds the proxy
 * on its first call and later calls return the same instance.
 */
package com.zaldenia.ng.certificate.store.nss;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class Nspr4Library extends NativeLibrary {
	public interface CLibrary extends Library {
		String PR_GetVersion();

		boolean PR_VersionCheck(String requiredVersion);
	}

	private static CLibrary proxy = null;
	private static Nspr4Library instance = null;

	private final static String name = "nspr4";

	public static Nspr4Library load() {

		if (Nspr4Library.instance != null)
			return Nspr4Library.instance;

		proxy = Native.loadLibrary(name, CLibrary.class);
		instance = new Nspr4Library();

		return instance;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getVersion() {
		// The version is read from the native library on every call, through the proxy that only
		// load sets.
		return proxy.PR_GetVersion();
	}

	public boolean versionCheck(String requiredVersion) {
		return proxy.PR_VersionCheck(requiredVersion);
	}
}
