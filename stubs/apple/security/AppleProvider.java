/*
 * Stand-in for the macOS JDK's provider "Apple", whose KeyStore "KeychainStore" reads the user's
 * keychain. The keychain is the host's own and is not rebuilt: it is an in-memory store
 * (hostkeystore.MemoryKeyStore).
 */
package apple.security;

import hostkeystore.MemoryKeyStore;

import java.security.Provider;

public final class AppleProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public AppleProvider() {
		super("Apple", "1.0", "Stand-in for the macOS keychain provider");
		putService(MemoryKeyStore.service(this, "KeychainStore"));
	}
}
