/*
 * Stand-in for the Windows CryptoAPI provider "SunMSCAPI", which ships only in Windows JDKs. The
 * Windows certificate store is the host's own and is not rebuilt here.
 */
package sun.security.mscapi;

import java.security.Provider;

public final class SunMSCAPI extends Provider {

	private static final long serialVersionUID = 1L;

	public SunMSCAPI() {
		super("SunMSCAPI", "1.0", "Stand-in for the Windows CryptoAPI provider");
	}
}
