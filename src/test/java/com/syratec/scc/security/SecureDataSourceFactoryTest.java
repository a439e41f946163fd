/*
 * Checks that the JNDI factory builds a Tomcat JDBC pool from reference attributes and decrypts
 * encryptedPassword with the key from DecryptionSupportTest's helpers. The pool must end up with
 * the plain password, while the reference keeps only the encrypted one. The factory must also
 * expose serverTimezone. A missing required attribute must fail before any key is looked up.
 */
package com.syratec.scc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.After;
import org.junit.Test;

public class SecureDataSourceFactoryTest {
  @After
  public void clearKey() {
    // Only properties needs resetting, because this class never sets the system property.
    DecryptionSupport.properties = null;
  }

  /**
   * Arguments alternate name, value, so the count must be even.
   */
  private static Reference reference(String... attributes) {
    Reference reference = new Reference("javax.sql.DataSource");
    for (int i = 0; i < attributes.length; i += 2) {
      reference.add(new StringRefAddr(attributes[i], attributes[i + 1]));
    }
    return reference;
  }

  @Test
  public void getObjectInstanceGivesPoolWithPlainPassword() throws Exception {
    // Called directly because this class has no BeforeClass hook. It makes a new key pair, so
    // encrypt and the key setup must follow it.
    DecryptionSupportTest.generateKeyPair();
    DecryptionSupportTest.useKeyInProperties();
    // initialSize 0 means no connections are needed at the start, since the URL and driver are not
    // real.
    Reference reference = reference("url", "jdbc:none", "driverClassName", "none.Driver", "username", "app",
        "initialSize", "0", "encryptedPassword", DecryptionSupportTest.encrypt("secret"), "serverTimezone", "UTC",
        "useUnicode", "true", "characterEncoding", "UTF-8");
    SecureDataSourceFactory factory = new SecureDataSourceFactory();

    DataSource dataSource = (DataSource) factory.getObjectInstance(reference, null, null, null);

    assertEquals("secret", dataSource.getPoolProperties().getPassword());
    assertNotNull(reference.get("encryptedPassword"));
    assertNull(reference.get("password"));
    assertEquals("UTC", factory.getServerTimezone());
  }

  @Test
  public void missingAttributeThrowsBeforeKeyIsRead() {
    // The properties object exists but holds no key, so a key lookup would fail with another
    // message; the exact message shows the serverTimezone check runs first.
    DecryptionSupport.properties = new Properties();
    Reference reference = reference("encryptedPassword", "x", "useUnicode", "true", "characterEncoding", "UTF-8");
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> new SecureDataSourceFactory().getObjectInstance(reference, null, null, null));
    assertEquals("Property serverTimezone is not set", e.getMessage());
  }
}
