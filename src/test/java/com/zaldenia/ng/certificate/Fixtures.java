package com.zaldenia.ng.certificate;

import com.zaldenia.ng.certificate.app.Application;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

/**
 * What the tests share: running the tool, making PKCS#12 files with the JDK's keytool, the
 * SoftHSM2 token that stands in for the DNIe card, and a user who answers its PIN dialogs.
 */
public final class Fixtures {

	public static final String PASSWORD = "secret";

	public static final String ALIAS = "me";

	public static final String PIN = "1234";

	/** The module the DNIe stores open. */
	public static final String CARD_LIBRARY = "/usr/lib/opensc-pkcs11.so";

	/** What the user types into a PIN dialog; null presses Cancel. */
	public static volatile String pin = PIN;

	/**
	 * Guarded by the synchronized answerPinDialogs, so the JVM runs at most one answering thread.
	 */
	private static boolean answering = false;

	/** The dialogs showing at the user's last look; only the event thread reads it. */
	private static List<Window> seen = new ArrayList<Window>();

	public interface Action {
		void run() throws Exception;
	}

	/** Runs the action and returns what it printed on standard output. */
	public static String capture(Action action) throws Exception {
		// Kept so the real stream comes back even when the action throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/** Runs the tool as its users do and returns its standard output. */
	public static String run(String... arguments) throws Exception {
		return capture(() -> Application.main(arguments));
	}

	/** Runs a command and fails when it does. */
	public static void exec(String... command) throws Exception {
		// Merging standard error into the one pipe lets a single read take all the output. Reading
		// it before waitFor keeps a full pipe from stalling the process.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new Exception(String.join(" ", command) + ": " + output);
		}
	}

	/** Makes a PKCS#12 file holding one key entry under ALIAS, with PASSWORD. */
	public static File pkcs12(File directory, String name, String dname, String... options) throws Exception {
		File file = new File(directory, name + ".p12");
		List<String> command = new ArrayList<String>(Arrays.asList(keytool(), "-genkeypair", "-alias", ALIAS,
				"-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-storetype", "PKCS12", "-keystore",
				file.getPath(), "-storepass", PASSWORD, "-validity", "365"));
		// Extra options go after the defaults, e.g. "-startdate", "-2y" with the 365-day validity
		// makes a certificate that expired a year ago.
		command.addAll(Arrays.asList(options));
		exec(command.toArray(new String[0]));
		return file;
	}

	public static String keytool() {
		// Uses the keytool of the JDK running the tests, not whichever one is on PATH.
		return System.getProperty("java.home") + "/bin/keytool";
	}

	public static KeyStore load(File pkcs12) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(pkcs12)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		return keyStore;
	}

	/**
	 * Gives the SoftHSM2 token (the card) a key entry with its certificate, as a card issuer
	 * would, under the SOFTHSM2_CONF that the build sets. Made once per build folder.
	 */
	public static void cardToken() throws Exception {
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(conf.getParentFile(), "tokens");
		// A token folder that already holds files means the token was made earlier in this build
		// folder, so later test classes reuse it.
		if (tokens.isDirectory() && tokens.list().length > 0) {
			return;
		}
		tokens.mkdirs();
		// This overwrites the SOFTHSM2_CONF file, so the token directory is always the one made
		// just above.
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
		// The SO PIN is needed only to initialize the token; the stores use PIN.
		exec("softhsm2-util", "--init-token", "--free", "--label", "DNIe", "--pin", PIN, "--so-pin", "5678");
		KeyStore source = load(pkcs12(conf.getParentFile(), "dnie",
				"SERIALNUMBER=IDCES-99999999R, CN=\"ESPANOLA ESPANOLA, CARMEN (FIRMA)\", C=ES"));
		// A configure string that starts with "--" is read as the configuration text itself, not
		// as a file name.
		Provider card = Security.getProvider("SunPKCS11").configure("--name = Issuer\nlibrary = " + CARD_LIBRARY);
		KeyStore keyStore = KeyStore.getInstance("PKCS11", card);
		// Loading with the PIN logs in to the token, which writing the entry below needs.
		keyStore.load(null, PIN.toCharArray());
		Key key = source.getKey(ALIAS, PASSWORD.toCharArray());
		Certificate[] chain = source.getCertificateChain(ALIAS);
		// The key is stored under "dnie" with the PIN as its password; the logout that follows
		// leaves the stores under test to log in themselves.
		keyStore.setKeyEntry("dnie", key, PIN.toCharArray(), chain);
		((AuthProvider) card).logout();
	}

	/** Starts a user who answers every PIN dialog with the current pin. */
	public static synchronized void answerPinDialogs() {
		// A second call returns here, so several test classes can each ask for the answerer.
		if (answering) {
			return;
		}
		answering = true;
		Thread user = new Thread(() -> {
			try {
				while (true) {
					// Swing components are read and clicked only on the event thread, which is
					// also the only thread that touches seen.
					EventQueue.invokeAndWait(Fixtures::answerShownDialogs);
					// Looks come 200 ms apart, so a dialog is clicked on the look after the one
					// that first found it.
					Thread.sleep(200);
				}
			} catch (Exception e) {
				// Any exception, an interrupt included, ends the loop, and no dialog is answered
				// after that.
				e.printStackTrace();
			}
		});
		// As a daemon, the endless loop does not keep the JVM alive after the tests end.
		user.setDaemon(true);
		user.start();
	}

	/**
	 * Answers the dialogs already showing at the last look: JOptionPane clears its value when the
	 * dialog's shown event comes, so a click before that event would be lost.
	 */
	private static void answerShownDialogs() {
		List<Window> showing = new ArrayList<Window>();
		for (Window window : Window.getWindows()) {
			List<JPasswordField> fields = find(window, JPasswordField.class, new ArrayList<JPasswordField>());
			if (!window.isShowing() || fields.isEmpty()) {
				continue;
			}
			showing.add(window);
			// A dialog seen for the first time is only recorded; it is answered on the next look.
			if (!seen.contains(window)) {
				continue;
			}
			String button = "OptionPane.cancelButtonText";
			if (pin != null) {
				fields.get(0).setText(pin);
				button = "OptionPane.okButtonText";
			}
			// The label comes from UIManager in the window's locale, so it matches the button text
			// JOptionPane put on the dialog.
			String text = UIManager.getString(button, window.getLocale());
			for (JButton candidate : find(window, JButton.class, new ArrayList<JButton>())) {
				if (text.equals(candidate.getText())) {
					candidate.doClick();
				}
			}
		}
		// Windows that closed or lost their password field drop out here.
		seen = showing;
	}

	/**
	 * Searches depth-first and appends to the given list, which it also returns.
	 */
	private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				find((Container) component, type, found);
			}
		}
		return found;
	}
}
