/*
 * On Linux only, registers a SunPKCS11 provider for the OpenSC PKCS#11 module when its shared
 * library is present. It then logs in through a PasswordCallbackHandler and copies the token's
 * certificates into the base class list. Setup succeeds at most once per JVM, tracked by a static
 * flag. Errors are printed to standard output rather than thrown.
 */
package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.misc.OS;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Carga certificados en el KeyStore de Linux.
 *
 */
public class LinuxCertificateStore extends CommonCertificateStore implements CertificateStore {

	private static final Logger logger = LoggerFactory.getLogger(LinuxCertificateStore.class);

	private KeyStore keyStore;

	private Provider dnie;

	private static boolean initedDNIe = false;

	private static final String PKCS11_KEYSTORE = "PKCS11";

	private static CertificateStore instance = null;

	/**
	 * Returns null on any other OS, so callers must check before use.
	 */
	public static CertificateStore getInstance() {
		if (!OS.isLinux())
			return null;
		else {
			if (instance == null) {
				instance = createInstance();
			}
		}
		return instance;
	}

	private static CertificateStore createInstance() {

		return new LinuxCertificateStore();
	}

	private LinuxCertificateStore() {
	}

	@Override
	public void loadCertificates() throws Exception {
		try {
			init();
			// If the module library is absent, dnie stays null and no certificates are set, and
			// nothing is reported.
			if (dnie != null) {
				try {
					((SunPKCS11) dnie).login(new Subject(),
							new PasswordCallbackHandler("DNI electronico"));
					KeyStore ks = KeyStore.getInstance(PKCS11_KEYSTORE, dnie);
					ks.load(null, null);
					setCertificates(addCertificates(ks, this));
					((SunPKCS11) dnie).logout();
				} catch (Exception e) {
					// A LoginException (no card or a wrong PIN) is printed and dropped. Any other
					// error goes to the outer catch, which prints a generic message, so this
					// method does not throw from its body.
					if (e instanceof LoginException) {
						System.out.println(
								"El DNIe no se encuentra introducido o el pin es incorrecto: " + e.getMessage());
					} else {
						throw e;
					}
				}

			}
		} catch (Exception e) {
			System.out.println("Error al acceder al KeyStore de Linux");
		}
	}

	private void init() throws Exception {
		// The flag is set only after the provider has been added, so a failed or skipped setup is
		// tried again on the next call.
		if (!initedDNIe)
			initDNIe();

	}

	/**
	 * Inicializa el KeyStore para buscar DNIe
	 * 
	 */
	private void initDNIe() throws Exception {
		try {
			File file = new File("/usr/lib/opensc-pkcs11.so");
			if (file.exists()) {
				String pkcs11config = "name = DNIe\r\n" + "library = /usr/lib/opensc-pkcs11.so";
				// The "--" prefix makes configure read the rest of the string as inline config
				// text instead of a file path.
				dnie = new SunPKCS11().configure("--" + pkcs11config);
				Security.addProvider(dnie);
				initedDNIe = true;
			}
		} catch (Throwable e) {
			if (e.getCause() instanceof PKCS11Exception) {
				long code = ((PKCS11Exception) e.getCause()).getErrorCode();
				System.out.println("code: " + code);
				// Código 0x00000030 - Dispositivo removido.
				if (code == 0x00000030)
					System.out.println("El dispositivo del DNIe no se encuentra conectado");
				else if (code == 0x00000005)
					System.out.println("No existe lector de DNIe");
				else {
					System.out.println("Causa: " + e.getCause().getClass());
					System.out.println("Mensaje: " + e.getCause().getMessage());
					System.out.println("code: " + code);

				}
			}
		}
	}

	@Override
	public String getName() {
		return Type.LINUX.name();
	}

	@Override
	public boolean isValidPKPassword(String alias, String password) {
		// Loads the token into the keyStore field, so getKeyStore is non-null only after this has
		// run. Any exception, including a null provider, yields false.
		boolean result = false;
		try {
			((SunPKCS11) dnie).login(new Subject(),
					new PasswordCallbackHandler("DNI electronico"));
			keyStore = KeyStore.getInstance(PKCS11_KEYSTORE, dnie);
			keyStore.load(null, null);
			result = validatePKPassword(keyStore, alias, password);
			((SunPKCS11) dnie).logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * Intentionally does nothing, because the key store is built in isValidPKPassword.
	 */
	@Override
	public void loadKeyStore() throws Exception {
	}

	@Override
	public String getInfo() throws Exception {
		return "Name: " + getName() + ", Certificates: " + getCertificates().size();
	}

}
