/*
 * Checks the decryption helper against values encrypted here with one RSA key pair shared by the
 * whole class. Each test puts the Base64 private key either in the helper's static properties or
 * in a system property, and the after-each hook clears both so no key carries into the next test.
 * The cases are a round trip with non-ASCII text, null and empty input, a missing key, a value
 * that fails to decrypt, and reading one named property.
 */
package com.syratec.scc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syratec.crypto.DecryptionException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DecryptionSupportTest {
  /**
   * Also used by the data source factory test, which calls generateKeyPair itself because this
   * class's BeforeClass hook does not run for it.
   */
  static KeyPair keyPair;

  @BeforeClass
  public static void generateKeyPair() throws Exception {
    keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
  }

  @After
  public void clearKey() {
    // A test may set the key in either place, and a leftover system property would stay for every
    // later test in the same JVM.
    DecryptionSupport.properties = null;
    System.clearProperty(DecryptionSupport.PRIVATE_KEY);
  }

  static String encrypt(String value) throws Exception {
    // Encrypts with the public half, so only the shared private key recovers the text; the result
    // is Base64, the form decrypt is given.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
    return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
  }

  static String privateKey() {
    // The private key's PKCS#8 DER encoding as Base64 text, which is how the key property is
    // stored.
    return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
  }

  static void useKeyInProperties() {
    DecryptionSupport.properties = new Properties();
    DecryptionSupport.properties.setProperty(DecryptionSupport.PRIVATE_KEY, privateKey());
  }

  @Test
  public void decryptGivesPlainTextAndEmptyValuesUnchanged() throws Exception {
    useKeyInProperties();
    // The accented character shows that UTF-8 is used on both sides.
    assertEquals("sécret", DecryptionSupport.decrypt(encrypt("sécret")));
    assertNull(DecryptionSupport.decrypt(null));
    assertEquals("", DecryptionSupport.decrypt(""));
  }

  @Test
  public void decryptWithoutKeyThrowsNamingTheProperty() throws Exception {
    // The properties object is empty but not null, so no key can be found; the message must name
    // the missing property.
    DecryptionSupport.properties = new Properties();
    String encrypted = encrypt("secret");
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> DecryptionSupport.decrypt(encrypted));
    assertTrue(e.getMessage().contains(DecryptionSupport.PRIVATE_KEY));
  }

  @Test
  public void decryptOfBadValueKeepsDecryptionExceptionAsCause() {
    useKeyInProperties();
    // The Base64 value was not made by encrypt, so decryption fails, and the checked failure must
    // stay as the cause.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> DecryptionSupport.decrypt("bm90IGVuY3J5cHRlZA=="));
    assertTrue(e.getCause() instanceof DecryptionException);
  }

  @Test
  public void decryptReadsSystemPropertyWhenPropertiesIsNull() throws Exception {
    // clearKey has left properties null, so the key can only come from the value set here.
    DecryptionSupport.setProperty(DecryptionSupport.PRIVATE_KEY, privateKey());
    assertEquals("secret", DecryptionSupport.decrypt(encrypt("secret")));
  }

  @Test
  public void decryptPropertyDecryptsSetPropertyAndGivesNullForUnset() throws Exception {
    useKeyInProperties();
    Properties source = new Properties();
    source.setProperty("db.password", encrypt("secret"));
    assertEquals("secret", DecryptionSupport.decryptProperty(source, "db.password"));
    // An attribute that is not set gives null, not an exception.
    assertNull(DecryptionSupport.decryptProperty(source, "db.user"));
  }
}
