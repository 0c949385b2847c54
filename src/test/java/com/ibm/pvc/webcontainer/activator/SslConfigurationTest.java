/*
 * Tests validateSSLConfiguration and the password encryption helpers. Each validation test starts
 * from a valid set of SSL settings around a PKCS12 store made once in target/, changes one thing,
 * and runs the private method by reflection on a customizer whose sslProperties field it sets
 * directly; the boolean result and the field's value afterwards are the outcome. The last test
 * checks the cipher's round trip, tamper detection and fresh IVs.
 */
package com.ibm.pvc.webcontainer.activator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.Test;

public class SslConfigurationTest {
	/**
	 * Written by valid() only when absent, so later tests and runs reuse the same store file.
	 */
	static final File STORE = new File("target/ssl-rules.p12").getAbsoluteFile();

	static Properties valid() throws Exception {
		if (!STORE.exists()) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			// load(null, null) starts an empty store, which store then writes under the test
			// password.
			store.load(null, null);
			try (FileOutputStream out = new FileOutputStream(STORE)) {
				store.store(out, "changeit".toCharArray());
			}
		}
		Properties p = new Properties();
		// Key store and trust store share one file, password and type; only the key names differ.
		for (String kind : new String[] { "keyStore", "trustStore" }) {
			p.setProperty("com.ibm.ssl." + kind, STORE.toString());
			p.setProperty("com.ibm.ssl." + kind + "Password", "changeit");
			p.setProperty("com.ibm.ssl." + kind + "Type", "PKCS12");
		}
		p.setProperty("com.ibm.ssl.protocol", "TLS");
		p.setProperty("com.ibm.ssl.contextProvider", "IBMJSSE2");
		p.setProperty("com.ibm.ssl.clientAuthentication", "false");
		return p;
	}

	/**
	 * Runs validateSSLConfiguration on the settings; answers its result and the settings after.
	 */
	static Object[] validate(Properties ssl) throws Exception {
		XMLParserTrackerCustomizer customizer = new XMLParserTrackerCustomizer(null);
		Field field = XMLParserTrackerCustomizer.class.getDeclaredField("sslProperties");
		field.setAccessible(true);
		// Injects the settings directly, since the field is private.
		field.set(customizer, ssl);
		Method method = XMLParserTrackerCustomizer.class.getDeclaredMethod("validateSSLConfiguration");
		method.setAccessible(true);
		// The field is read back after the call because validation can replace the settings, as
		// the first test shows by the store path turning into a file: URL and unknown keys
		// vanishing.
		return new Object[] { method.invoke(customizer), field.get(customizer) };
	}

	@Test
	public void aValidConfigurationKeepsOnlyValidatedKeysWithStoreURLs() throws Exception {
		Properties ssl = valid();
		// An unrecognised com.ibm.ssl key must be dropped rather than cause a refusal.
		ssl.setProperty("com.ibm.ssl.unknown", "x");
		Object[] result = validate(ssl);
		assertEquals(Boolean.TRUE, result[0]);
		Properties validated = (Properties) result[1];
		assertEquals("file:" + STORE, validated.getProperty("com.ibm.ssl.keyStore"));
		assertNull(validated.getProperty("com.ibm.ssl.unknown"));
	}

	@Test
	public void eachRuleRefusesItsValue() throws Exception {
		// Each pair is a key and a refused value, or null to remove the key; e.g.
		// clientAuthentication set to yes is refused just as a missing one is.
		String[][] refused = { { "com.ibm.ssl.contextProvider", "SunJSSE" }, { "com.ibm.ssl.protocol", "TLSv1.3" }, { "com.ibm.ssl.keyStoreType", "JCEKS" },
				{ "com.ibm.ssl.trustStoreType", "BKS" }, { "com.ibm.ssl.keyStore", null }, { "com.ibm.ssl.trustStore", "/no/such/store.p12" },
				{ "com.ibm.ssl.keyStorePassword", null }, { "com.ibm.ssl.clientAuthentication", null }, { "com.ibm.ssl.clientAuthentication", "yes" } };
		for (String[] rule : refused) {
			// A fresh valid set for each rule, so exactly one setting is wrong per check.
			Properties ssl = valid();
			if (rule[1] == null)
				ssl.remove(rule[0]);
			else
				ssl.setProperty(rule[0], rule[1]);
			// The message names the rule, so a failure shows which key was wrongly accepted.
			assertEquals(rule[0] + "=" + rule[1], Boolean.FALSE, validate(ssl)[0]);
		}
	}

	@Test(expected = IOException.class)
	public void aWrongPasswordThrows() throws Throwable {
		Properties ssl = valid();
		ssl.setProperty("com.ibm.ssl.trustStorePassword", "wrong");
		try {
			validate(ssl);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Test
	public void decryptAnswersWhatEncryptWasGivenAndNullForOtherText() {
		String sealed = WebContainerUtil.encrypt("changeit");
		assertFalse(sealed.contains("changeit"));
		assertEquals("changeit", WebContainerUtil.decrypt(sealed));
		char[] tampered = sealed.toCharArray();
		// Changing one Base64 character in the middle alters the sealed bytes, so the GCM tag
		// check fails and decrypt answers null.
		tampered[sealed.length() / 2] = tampered[sealed.length() / 2] == 'A' ? 'B' : 'A';
		assertNull(WebContainerUtil.decrypt(new String(tampered)));
		// Text that encrypt never produced also decrypts to null instead of throwing.
		assertNull(WebContainerUtil.decrypt("changeit"));
		// Two encryptions of the same text differ because each draws a fresh random IV.
		assertTrue(!sealed.equals(WebContainerUtil.encrypt("changeit")));
	}
}
