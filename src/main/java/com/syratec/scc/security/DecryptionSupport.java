package com.syratec.scc.security;

import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.util.AsymmetricCryptor;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * Class providing decryption of properties
 *
 */
public class DecryptionSupport {
  static final String PRIVATE_KEY = "app.security.encryption.private_key";

  private DecryptionSupport() {
  }

  /**
   * When set, this is the only source getProperty reads; a key missing here returns null without
   * falling back to the environment.
   */
  static Properties properties;

  // Looks up the key in the configured properties if set, otherwise in the environment, then in system properties
  static String getProperty(String key) {
    if (properties != null) {
      return properties.getProperty(key);
    }
    final String environmentValue = System.getenv(key);
    // An empty environment variable counts as unset, so the system property is used instead.
    return environmentValue != null && environmentValue.length() > 0 ? environmentValue : System.getProperty(key);
  }

  /**
   * Writes a system property, which getProperty sees only while properties is null and no
   * non-empty environment variable has the same key.
   */
  static void setProperty(String key, String value) {
    System.setProperty(key, value);
  }

  /**
   * Decrypts the passed value with the private key property (see {@link #PRIVATE_KEY}). A null or empty value is returned unchanged.
   *
   * @param encryptedValue The encrypted value.
   * @return The decrypted value, or the passed value if it is null or empty.
   * @throws IllegalArgumentException If the private key is not set or the decryption fails.
   */
  public static String decrypt(String encryptedValue) {
    if (encryptedValue == null || encryptedValue.isEmpty()) {
      return encryptedValue;
    }

    String privateKey = getProperty(PRIVATE_KEY);

    if (privateKey == null || privateKey.isEmpty()) {
      throw new IllegalArgumentException(MessageFormat.format("Property {0} not set, cannot decrypt", PRIVATE_KEY));
    }

    try {
      return AsymmetricCryptor.decryptString(encryptedValue, privateKey);
    } catch (DecryptionException e) {
      // The cause is kept, so the original decryption failure stays in the stack trace.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * Get property from passed source {@link Properties} by passed *name* and decrypt the value (see {@link #decrypt(String)}). If value is not set or empty, return it unchanged.
   *
   * @param source The source of property.
   * @param name   The name of the property.
   * @return The decrypted value of existing property or null if property is not set.
   */
  public static String decryptProperty(Properties source, String name) {
    return decrypt(source.getProperty(name));
  }
}
