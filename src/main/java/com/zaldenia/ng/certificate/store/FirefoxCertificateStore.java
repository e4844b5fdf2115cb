/*
 * Exposes the certificate database of the current browser profile as a PKCS11 KeyStore backed by
 * NSS through a SunPKCS11 provider, kept as a lazily created singleton. Construction writes a
 * provider config file in the user's home directory and then registers the provider from that
 * file. On Linux the config names only the profile directory. Elsewhere the bundled native
 * libraries are first copied from classpath resources into a fresh temporary directory and loaded,
 * and the config points NSS at that directory. The key store exists only after loadKeyStore or
 * loadCertificates runs, and the instance itself answers the key store's password callbacks.
 */
package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.misc.Mozilla;
import com.zaldenia.ng.certificate.misc.OS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;

/**
 * Carga certificados en el KeyStore de Mozilla Firefox.
 *
 */
public class FirefoxCertificateStore extends BrowserCertificateStore implements CertificateStore, CallbackHandler, Serializable {

	private static final Logger logger = LoggerFactory.getLogger(FirefoxCertificateStore.class);

    private static final char[] KS_PASSWORD = "".toCharArray();

	private static final String PKCS11_KEYSTORE = "PKCS11";

    private static final String USER_HOME = System.getProperty("user.home");

    /**
     * Both configure methods truncate and rewrite this file, and createProvider reads it back, so
     * it must be written before the provider is created.
     */
    private static final String CONFIGURE_PATH = USER_HOME + File.separator + "firefox.cfg";

    static String[] windowsDLLs;

    static String[] linuxDLLs;

    static String dllPath;

    private SunPKCS11 provider;

    private static FirefoxCertificateStore instance = null;

    /**
     * Filled by the constructor and keyed by OS name; the copy and load steps both read the list
     * for the running system.
     */
    private static final Map<OS.Names, String[]> libraryNames = new HashMap<OS.Names, String[]>();

    /**
     * Names here are still copied to the temporary directory but are skipped by loadLibraries.
     */
    private static final Map<OS.Names, String[]> excludeLibraryNames = new HashMap<OS.Names, String[]>();

    private String temporaryDirectory;

    /**
     * Replaced with the normalized profile path once a configure method runs; getInfo reports
     * whichever value is current.
     */
    private String currentProfileDir = "C:\\Users\\exampleuser\\AppData\\Roaming\\Mozilla\\Firefox\\Profiles\\fq5kgxz9.default";

	private KeyStore keyStore;

	/**
	 * Propiedad que indica si se mostrará o no la información del keystore NSS.
	 * Útil para depurar.
	 */
	private boolean showNssInfo = false;

	private boolean keyStoreInitialized = false;

	public static FirefoxCertificateStore getInstance() throws Exception {
		return getInstance(false);
	}

	/**
	 * The flag only matters on the first call; later calls return the existing instance whatever
	 * they pass.
	 */
	public static FirefoxCertificateStore getInstance(boolean showNssInfo) throws Exception {
		if (instance == null) {
			instance = createInstance(showNssInfo);
		}
        return instance;
    }

    private static FirefoxCertificateStore createInstance(boolean showNssInfo) throws Exception {
        if (!showNssInfo)
        	return new FirefoxCertificateStore();
        else
        	return new FirefoxCertificateStore(showNssInfo);
    }

    /**
     * Order matters here: System.load reads the files that copyLibrariesToTemporaryDir wrote, and
     * createProvider reads the config written just before it. Example on 64-bit Windows: twelve
     * libraries are copied, three are excluded, and nine are loaded.
     */
    private FirefoxCertificateStore(boolean showNssInfo) throws Exception {
        if (!keyStoreInitialized) {
        	this.showNssInfo = showNssInfo;

        	// Libraries names
        	libraryNames.put(OS.Names.Linux_x86_32, new String[] {});
        	libraryNames.put(OS.Names.Linux_x86_64, new String[] { "libfreebl3.so", "libnspr4.so", "libnssutil3.so", "libnss3.so", "libnssckbi.so", "libsoftokn3.so", "libssl3.so" });
        	libraryNames.put(OS.Names.Win9x_x86_32, new String[] {});
        	libraryNames.put(OS.Names.Win9x_x86_64, new String[] { "nspr4.dll", "plc4.dll", "plds4.dll", "nssutil3.dll", "sqlite3.dll", "softokn3.dll", "freebl3.dll", "nss3.dll", "nssckbi.dll", "nssdbm3.dll", "smime3.dll", "ssl3.dll" });
        	excludeLibraryNames.put(OS.Names.Win9x_x86_64, new String[] { "nss3.dll", "smime3.dll", "ssl3.dll" });
        	// The Linux config carries no nssLibraryDirectory, so nothing is copied or loaded on
        	// that path.
        	if (OS.isLinux()) {
            	configureLinuxKeyStore();
        	} else {
                copyLibrariesToTemporaryDir();
                loadLibraries();
            	configureKeyStore();
        	}
            createProvider();
            keyStoreInitialized = true;
        }
    }

    private FirefoxCertificateStore() throws Exception {
    	this(false);
    }

    private void copyLibrariesToTemporaryDir() throws Exception {
    	if (OS.isMac())
    		return;

    	// The unique temp file name is reused as a directory by deleting the file and creating a
    	// directory in its place; if mkdir fails, construction stops with an exception.
    	File tmp = File.createTempFile("nss", null);
    	tmp.delete();
    	if (tmp.mkdir()) {
    		temporaryDirectory = tmp.getCanonicalPath();
        	logger.info("temporaryDirectory: " + temporaryDirectory);
    	} else {
    		throw new Exception("Cannot create temporary directory");
    	}

    	// 32-bit Windows uses the same name list as 64-bit but a different resource folder. On any
    	// other OS the method returns with the directory created but empty.
    	String[] names = null;
    	String sourceDirectory = null;
    	if (OS.isLinux()) {
    		names = libraryNames.get(OS.Names.Linux_x86_64);
        	sourceDirectory ="natives/linux/x86_64";
    	} else if (OS.isWindowsSystem() && OS.is64BitsArch()) {
    		names = libraryNames.get(OS.Names.Win9x_x86_64);
        	sourceDirectory = "natives/windows/x86_64";
    	} else if (OS.isWindowsSystem()) {
    		names = libraryNames.get(OS.Names.Win9x_x86_64);
        	sourceDirectory ="natives/windows/x86_32";
    	} else {
    		return;
    	}

        for (String libraryName : names) {
            // Forward slashes are also accepted as separators by Windows file APIs.
            String targetFilename = temporaryDirectory + "/" + libraryName;
            logger.info("Copying " + sourceDirectory + "/" + libraryName + " to " + targetFilename);
            copyResourceToFile(sourceDirectory + "/" + libraryName, targetFilename);
        }
    }

    /**
     * Copies a classpath resource to a file in 1 KB chunks. Any failure, including a resource that
     * cannot be found, is rethrown with the same "not found" message.
     */
    private void copyResourceToFile(String resourceName, String fileName) throws Exception {
		try (OutputStream outputStream = new FileOutputStream(fileName);
				InputStream is = FirefoxCertificateStore.class.getClassLoader().getResourceAsStream(resourceName)) {
			int offset = 0;
			int readBytes = 0;

			// write the inputStream to a FileOutputStream
			byte[] bytes = new byte[1024];
			// Each pass writes exactly the readBytes just read from the start of the buffer, so a
			// short final read such as 300 bytes writes only those 300 bytes.
			while ((readBytes = is.read(bytes)) != -1) {
				outputStream.write(bytes, offset, readBytes);
			}
			outputStream.flush();
			is.close();
		} catch (Exception e) {
			throw new Exception("File " + resourceName + " not found");
		}
	}

    /**
     * Loads the copied libraries in array order from temporaryDirectory, so
     * copyLibrariesToTemporaryDir must have run first.
     */
    private void loadLibraries() {
    	if (OS.isMac())
    		return;

    	String[] names = null;
    	if (OS.isLinux()) {
    		names = libraryNames.get(OS.Names.Linux_x86_64);
    	} else if (OS.isWindowsSystem()) {
    		names = libraryNames.get(OS.Names.Win9x_x86_64);
    	} else {
    		return;
    	}

        for (String libraryName : names) {
        	// This is a linear membership test against the exclude list. With the 64-bit Windows
        	// list it skips nss3.dll, smime3.dll and ssl3.dll.
        	if (OS.isWindowsSystem()) {
            	boolean exclude = false;
        		String [] excludedLibs = excludeLibraryNames.get(OS.Names.Win9x_x86_64);
        		for (String excludedLib : excludedLibs) {
        			if (excludedLib.equals(libraryName)) {
        				exclude = true;
        			}
        		}
        		if (exclude)
        			continue;
        	}
            String libraryFilename = temporaryDirectory + "/" + libraryName;
            logger.info("Loading library " + libraryName + "(" + System.getProperty("sun.arch.data.model") + ") from " + libraryFilename);
            System.load(libraryFilename);
        }
    }

    /**
     * Writes SunPKCS11 config lines for the current profile with the database opened read only. On
     * macOS the library directory is the installed application's folder; on other systems it is
     * the temporary directory. showInfo is written only in the Linux/macOS branch.
     */
    private void configureKeyStore() throws Exception {
    	try (PrintStream output = new PrintStream(new FileOutputStream(new File(CONFIGURE_PATH)))) {
            currentProfileDir = new Mozilla().getCurrentProfilePath();
            // The trailing separator is dropped before quoting, so "/home/a b/prof/" becomes
            // "/home/a b/prof" and then "\"/home/a b/prof\"".
            if (currentProfileDir.endsWith("/"))
            	// remove last '/'
            	currentProfileDir = currentProfileDir.substring(0, currentProfileDir.length() - 1);
            // Quoting lets the config parser read a path containing spaces as a single value.
            if (currentProfileDir.contains(" "))
            	currentProfileDir = "\"" + currentProfileDir + "\"";
        	if (OS.isLinux() || OS.isMac()) {
        		logger.info("currentProfileDir: " + currentProfileDir);
        		output.println("name = NSS");
        		output.println("nssSecmodDirectory = " + currentProfileDir);
        		if (OS.isMac()) {
        			output.println("nssLibraryDirectory = /Applications/Firefox.app/Contents/MacOS");
        		} else {
        			output.println("nssLibraryDirectory = " + temporaryDirectory);
        		}
        		output.println("nssDbMode = readOnly");
        		output.println("nssModule = keystore");
        		if (showNssInfo)
        			output.println("showInfo = true");
        	} else if (OS.isWindows()) {
    			output.println("name = NSS");
    			output.println("nssLibraryDirectory = " + temporaryDirectory);
    			// This runs after quoting. For example, C:\a\b becomes C:/a/b.
    			currentProfileDir = currentProfileDir.replace("\\", "/");
    			output.println("nssSecmodDirectory = " + currentProfileDir);
    			output.println("nssDbMode = readOnly");
    			output.println("nssModule = keystore");
    		}
    		output.flush();
    	} catch (Exception e) {
    		throw e;
    	}
	}

    /**
     * Linux variant of the config: it sets no library directory and does not quote paths that
     * contain spaces. On any other OS it returns without touching the file.
     */
    private void configureLinuxKeyStore() throws Exception {
    	if (!OS.isLinux())
    		return;

    	try (PrintStream output = new PrintStream(new FileOutputStream(new File(CONFIGURE_PATH)))) {
            currentProfileDir = new Mozilla().getCurrentProfilePath();
            if (currentProfileDir.endsWith("/"))
            	// remove last '/'
            	currentProfileDir = currentProfileDir.substring(0, currentProfileDir.length() - 1);
    		logger.info("currentProfileDir: " + currentProfileDir);
    		output.println("name = NSS");
    		output.println("nssSecmodDirectory = " + currentProfileDir);
    		output.println("nssDbMode = readOnly");
    		output.println("nssModule = keystore");
    		if (showNssInfo)
    			output.println("showInfo = true");

    		output.flush();
    	} catch (Exception e) {
    		throw e;
    	}
	}

    private void createProvider() throws Exception {
    	try {
			// configure returns a new provider built from the file. Inserting it at position 1
			// makes it preferred over all other registered providers for lookups that do not name
			// a provider. If a provider with the same name is already installed, insertProviderAt
			// adds nothing.
			provider = (SunPKCS11) new SunPKCS11().configure(CONFIGURE_PATH);
			Security.insertProviderAt(provider, 1);
            logger.info("Provider initialized");
		} catch (Exception e) {
            logger.error("Cannot initialize provider for loading Firefox keystore.", e);
            throw e;
		}
    }

    @Override
    public void loadKeyStore() throws Exception {
        // When the token asks for a PIN, the builder calls back into handle() on this instance.
        KeyStore.Builder builder = KeyStore.Builder.newInstance(PKCS11_KEYSTORE, provider,
                new KeyStore.CallbackHandlerProtection(this));
        keyStore = builder.getKeyStore();
        keyStore.load(null, KS_PASSWORD);
    }

    @Override
	public void loadCertificates() throws Exception {
        // Failures while opening the key store propagate to the caller. Failures while reading
        // certificates are only logged, and the previous certificate list is kept.
        loadKeyStore();
        try {
        	List<Certificate> certificates = addCertificates(keyStore, this);
        	setCertificates(certificates);
        } catch (Exception e) {
        	logger.error(e.getMessage());
        }
    }

    @Override
	public String getName() {
		return Type.FIREFOX.name();
	}

	@Override
	public boolean isValidPKPassword(String alias, String password) throws Exception {
		// Opens a second key store from the same provider object. Afterwards the provider is
		// removed from the Security list by name, but the field still holds it, so loadKeyStore
		// keeps passing it directly.
		KeyStore ks = KeyStore.getInstance(PKCS11_KEYSTORE, provider);
		ks.load(null, KS_PASSWORD);
		boolean result = validatePKPassword(ks, alias, password);
		Security.removeProvider(provider.getName());
		return result;
	}

	/**
	 * Creates only the last path component, and a false result from mkdir is ignored.
	 */
	public static void makeDirectory(String directoryName) {
		File directory = new File(directoryName);
		directory.mkdir();
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback c : callbacks) {
            if (c instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback)c;
                pc.setPassword("***********".toCharArray());
            }
        }
	}

	/**
	 * KeyStore de NSS.
	 */
	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}

	@Override
	public String getInfo() throws Exception {
		// profileDir shows the normalized value, quotes and forward slashes included.
		return "Name: " + this.getName() + ", Certificates: " + getCertificates().size() + ", profileDir: " + currentProfileDir;
	}

}
