/*
 * Answers JAAS password callbacks by showing a modal Swing dialog that asks for a PIN, titled with
 * the module name and with an image from the classpath as its icon. handle passes each
 * PasswordCallback to getPin, which either returns the typed characters and keeps a String copy in
 * pass for getPass, or throws a RuntimeException when the dialog is not confirmed.
 */
package com.zaldenia.ng.certificate.store;

import java.awt.Component;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Password Callback handler
 * 
 */
public class PasswordCallbackHandler implements CallbackHandler {

	String moduleName;
	/**
	 * Null until a dialog is confirmed; each later confirmation replaces it.
	 */
	String pass;

	/**
	 * Constructor
	 * 
	 * @param moduleName
	 *            title of the dialog to show
	 */
	public PasswordCallbackHandler(String moduleName) {
		setModuleName(moduleName);
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

		// Each PasswordCallback opens its own dialog, so two in one array prompt twice; other
		// callback types are reported on standard output and left unanswered rather than raising
		// UnsupportedCallbackException.
		for (int i = 0; i < callbacks.length; i++) {
			Callback callback = callbacks[i];
			if (callback instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback) callback;
				pc.setPassword(getPin());
			} else {
				System.out.println("  Unknown Callback!!!");
			}
		}

	}

	/**
	 * Get DNIe PIN
	 * 
	 * @return DNIe pin
	 */
	private char[] getPin() {
		try {
			Box mainPanel = Box.createVerticalBox();

			Box passwordPanel = Box.createVerticalBox();
			JLabel promptLabel = new JLabel("Introduce el PIN:");
			Font boldFont = new Font("SansSerif", Font.BOLD, 16);
			promptLabel.setFont(boldFont);
			passwordPanel.add(promptLabel);
			JPasswordField passwordField = new JPasswordField(15);
			passwordPanel.add(passwordField);
			mainPanel.add(passwordPanel);

			// A null parent makes JOptionPane use its default frame, so the dialog is tied to no
			// window.
			Component parentComponent = null;

			// If this resource is absent the stream is null, getBytes then throws, and the catch
			// below prints the error before the cancel exception is thrown.
			InputStream dnieIcon = PasswordCallbackHandler.class.getClassLoader().getResourceAsStream("com/zaldenia/applet/logo_dnie.jpg");
			Icon icon = new ImageIcon(getBytes(dnieIcon));
			int result = JOptionPane.showOptionDialog(parentComponent, mainPanel, getModuleName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon, null, null);

			// Cancel, closing the window or any exception all fall through to the RuntimeException
			// below, so callers never receive a null PIN.
			if (result == JOptionPane.OK_OPTION) {
				char[] pin = passwordField.getPassword();
				setPass(new String(pin));
				return pin;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		throw new RuntimeException("operation canceled.");
	}

	/**
	 * Copies the stream in 512-byte chunks until read reports end of stream, then closes the
	 * stream it was given.
	 */
	public byte[] getBytes(InputStream is) throws IOException {
		byte[] contenidoBytes = new byte[512];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int numbytes = 0;
		while ((numbytes = is.read(contenidoBytes)) > 0) {
			baos.write(contenidoBytes, 0, numbytes);
		}
		is.close();
		baos.flush();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * @return the moduleName
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * @param moduleName
	 *            the moduleName to set
	 */
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * @return the pass
	 */
	public String getPass() {
		return pass;
	}

	/**
	 * @param pass
	 *            the pass to set
	 */
	public void setPass(String pass) {
		this.pass = pass;
	}

}
