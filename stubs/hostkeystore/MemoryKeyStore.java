/*
 * Stand-in for the certificate stores that an operating system keeps for its user (the Windows
 * system stores behind SunMSCAPI, the macOS keychain behind the Apple provider). Each store is an
 * in-memory key store whose entries live for the life of the process, as the system keeps them:
 * load(null, null) opens it, and what one KeyStore object sets the next one opened on the same
 * store sees.
 */
package hostkeystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemoryKeyStore extends KeyStoreSpi {

	private static final Map<String, Map<String, Entry>> STORES = new ConcurrentHashMap<String, Map<String, Entry>>();

	/**
	 * A key entry holds its key, password and chain; a trusted certificate entry only its
	 * certificate.
	 */
	private static final class Entry {
		final Key key;
		final char[] password;
		final Certificate[] chain;
		final Date created = new Date();

		Entry(Key key, char[] password, Certificate[] chain) {
			this.key = key;
			this.password = password;
			this.chain = chain;
		}
	}

	private final Map<String, Entry> entries;

	private MemoryKeyStore(String store) {
		entries = STORES.computeIfAbsent(store, name -> new ConcurrentHashMap<String, Entry>());
	}

	/**
	 * The KeyStore service of the given provider for one system store.
	 */
	public static Provider.Service service(Provider provider, String store) {
		return new Provider.Service(provider, "KeyStore", store, MemoryKeyStore.class.getName(), null, null) {
			@Override
			public Object newInstance(Object constructorParameter) {
				return new MemoryKeyStore(store);
			}
		};
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
		Entry entry = entries.get(alias);
		if (entry == null || entry.key == null) {
			return null;
		}
		// This stub compares the given password with the stored one; SunMSCAPI instead accepts
		// only a null password.
		if (!Arrays.equals(entry.password, password)) {
			throw new UnrecoverableKeyException("Wrong password for " + alias);
		}
		return entry.key;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Entry entry = entries.get(alias);
		return entry == null || entry.key == null ? null : entry.chain.clone();
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		Entry entry = entries.get(alias);
		return entry == null ? null : entry.chain[0];
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		Entry entry = entries.get(alias);
		return entry == null ? null : entry.created;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		entries.put(alias, new Entry(key, password == null ? null : password.clone(), chain.clone()));
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Protected keys are not supported");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		entries.put(alias, new Entry(null, null, new Certificate[] { cert }));
	}

	@Override
	public void engineDeleteEntry(String alias) {
		entries.remove(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(new ArrayList<String>(entries.keySet()));
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		Entry entry = entries.get(alias);
		return entry != null && entry.key != null;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		Entry entry = entries.get(alias);
		return entry != null && entry.key == null;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		for (Map.Entry<String, Entry> entry : entries.entrySet()) {
			if (entry.getValue().chain[0].equals(cert)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * The system saves its own stores.
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		// This stub throws even for a null stream, unlike SunMSCAPI, where storing with a null
		// stream succeeds.
		throw new IOException("The system store is not saved to a stream");
	}

	/**
	 * The system store opens with no stream and no password.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		if (stream != null) {
			throw new IOException("The system store is not loaded from a stream");
		}
	}
}
