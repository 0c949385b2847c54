package com.ibm.pvc.webcontainer.activator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the web container shell: where its bundle lies, and the reversible encryption of the
 * passwords it stores.
 */
public class WebContainerUtil {
	/**
	 * GCM nonce length in bytes; every encrypted value starts with this many IV bytes.
	 */
	private static final int IV_LENGTH = 12;

	/**
	 * @return the shell bundle's folder (for a jar, the folder holding it), ending with a separator;
	 *         a relative location is read against the framework's install area, as Equinox does
	 */
	public static String getPluginLocation(WebContainerActivator activator) {
		String location = activator.context.getBundle().getLocation();
		// Everything up to "file:" is dropped: "initial@reference:file:classes/" becomes
		// "classes/".
		if (location.indexOf("file:") != -1)
			location = location.substring(location.indexOf("file:") + "file:".length());
		File folder = new File(location);
		String installArea = activator.context.getProperty("osgi.install.area");
		// A relative location such as "classes/" under an install area of "file:/fw/" becomes
		// "/fw/classes/".
		if (!folder.isAbsolute() && installArea != null)
			folder = new File(installArea.substring(installArea.indexOf("file:") + "file:".length()), location);
		folder = folder.getAbsoluteFile();
		// A jar location names a file, so its parent folder is taken.
		if (!folder.isDirectory())
			folder = folder.getParentFile();
		return folder.getPath() + File.separator;
	}

	/**
	 * @return the text encrypted with AES-GCM under a fresh IV, in Base64
	 */
	public static String encrypt(String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			// Layout: IV, then ciphertext with its 16-byte tag. "changeit" gives 12 + 8 + 16 = 36
			// bytes, 48 Base64 characters.
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the text that encrypt was given, or null for text encrypt did not make (tampered)
	 */
	public static String decrypt(String text) {
		try {
			byte[] in = Base64.getDecoder().decode(text);
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(in, 0, iv, 0, IV_LENGTH);
			return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Bad Base64, input shorter than the IV and a failed tag check all end here.
			return null;
		}
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		// The key is the first 16 bytes of a SHA-256 digest of a fixed string, so AES-128 and the
		// same key on every run; values stored on one run decrypt on the next.
		byte[] key = MessageDigest.getInstance("SHA-256").digest("com.ibm.pvc.webcontainer".getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
