/*
 * Stand-in for the Windows CryptoAPI provider "SunMSCAPI", which ships only in Windows JDKs. The
 * Windows certificate stores are the host's own and are not rebuilt: the personal store
 * "Windows-MY" and the trusted roots "Windows-ROOT" are in-memory stores (hostkeystore.MemoryKeyStore).
 */
package sun.security.mscapi;

import hostkeystore.MemoryKeyStore;

import java.security.Provider;

public final class SunMSCAPI extends Provider {

	private static final long serialVersionUID = 1L;

	public SunMSCAPI() {
		super("SunMSCAPI", "1.0", "Stand-in for the Windows CryptoAPI provider");
		// Only key stores here; SunMSCAPI also offers signatures and ciphers.
		putService(MemoryKeyStore.service(this, "Windows-MY"));
		putService(MemoryKeyStore.service(this, "Windows-ROOT"));
	}
}
