package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.misc.OS;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.Security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.mscapi.SunMSCAPI;

/**
 * Windows windows key store centralize all windows certificate into key store
 * like a browser, implementation with SunMSCAPI provider
 * <p>
 * Running in Windows x64 operative system with a 32 bits Java, there are no access to 64bit store, registered certificates.
 */
public class WindowsCertificateKeyStore extends BrowserCertificateStore implements CertificateStore, CallbackHandler, Serializable {

    private static final Logger logger = LoggerFactory
            .getLogger(WindowsCertificateKeyStore.class);

    /**
     * MSCAPI name
     */
    public final static String CAPI = "CryptoAPI";

    /**
     * Windows keystore name
     */
    protected final static String WINDOWS_KEYSTORE = "Windows-MY";

    /**
     * SunMSCAPI provider from Sun
     */
    protected final static String SUN_MSCAPI_PROVIDER = "SunMSCAPI";

    /**
     * Windows store instance
     */
    private static CertificateStore instance = null;

    /**
     * Key Store
     */
    private transient KeyStore keyStore = null;

    /**
     * Get instance
     *
     * @param type the type {@link Type}
     * @return the store {@link CertificateStore}
     * @throws Exception issue creating keyStore
     */
    public static CertificateStore getInstance(Type type) throws Exception {
        // The first call fixes the instance for all later calls, whatever type they pass.
        if (instance == null) {
            instance = createInstance(type);
        }
        return instance;
    }

    /**
     * Create instance
     *
     * @param type the type {@link Type}
     * @return the store {@link CertificateStore}
     * @throws Exception issue creating keyStore
     */

    private static CertificateStore createInstance(CertificateStore.Type type)
            throws Exception {
        return new WindowsCertificateKeyStore(type);
    }

    @Override
    public void loadKeyStore() throws Exception {
        // The Windows-MY store takes no stream or password, so null and null load it from the
        // system store.
        keyStore.load(null, null);
    }

    /**
     * Constructor
     *
     * @param type the requested store type, which must match the running architecture
     * @throws Exception issue creating keyStore
     */
    private WindowsCertificateKeyStore(Type type) throws Exception {
        // The requested type must match the architecture reported by OS.is64BitsArch. Types other
        // than these two pass this check.
        if (type.equals(Type.WINDOWS) && OS.is64BitsArch()) {
            throw new Exception("Loading store " + type.name());
        } else if (type.equals(Type.WINDOWS_x64) && !OS.is64BitsArch()) {
            throw new Exception("Loading store " + type.name());
        }
        // Si es 64 bits
        if (OS.is64BitsArch()) {
            // Get store
            keyStore = KeyStore.getInstance(WINDOWS_KEYSTORE, SUN_MSCAPI_PROVIDER);
        } else {
            // Registered first so the lookup without a provider name finds it. addProvider does
            // nothing if a provider with that name is already installed.
            SunMSCAPI provider = new SunMSCAPI();
            Security.addProvider(provider);
            keyStore = KeyStore.getInstance(WINDOWS_KEYSTORE);
        }
        // Loaded in the constructor so the store is ready before loadCertificates runs.
        loadKeyStore();
    }

    @Override
    public void loadCertificates() throws Exception {

        setCertificates(addCertificates(keyStore, this));

    }

    @Override
    public String getName() {
        // The name follows the architecture, not the type passed to getInstance.
        if (OS.is64BitsArch()) {
            return Type.WINDOWS_x64.name();
        }
        return Type.WINDOWS.name();
    }

    /**
     * Callbacks are left untouched, so no password is supplied through this handler.
     */
    @Override
    public void handle(Callback[] callbacks) throws IOException,
            UnsupportedCallbackException {

    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }


    @Override
    public String getInfo() throws Exception {

        return "Name: " + getName() + ", Certificates: " + getCertificates().size();


    }

}
