/*
 * Builds a jdbc-pool data source from a JNDI reference whose password arrives encrypted. It works
 * on a copy of the reference, reads four required string attributes, decrypts the password through
 * DecryptionSupport, adds it as "password", drops every "encryptedPassword" entry and then hands
 * the copy to the inherited factory. The three extra attributes are stored in fields that each
 * call overwrites, so the getters return null until getObjectInstance has run.
 */
package com.syratec.scc.security;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;

/**
 * jdbc-pool data source factory decrypting the "encryptedPassword" attribute and passing it on as the password.
 * The attributes "encryptedPassword", "serverTimezone", "useUnicode" and "characterEncoding" are required.
 */
public class SecureDataSourceFactory extends DataSourceFactory {
  private static final String PROP_PASSWORD = "password";
  private static final String PROP_ENCRYPTED_PASSWORD = "encryptedPassword";
  private static final String PROP_SERVERTIMEZONE = "serverTimezone";
  private static final String PROP_USEUNICODE = "useUnicode";
  private static final String PROP_CHARACTERENCODING = "characterEncoding";
  private String serverTimezone;
  private String useUnicode;
  private String characterEncoding;

  @Override
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
    // Changes are made to a clone, so the caller's reference keeps its original addresses.
    Reference ref = (Reference) ((Reference) obj).clone();

    String encryptedPassword = getRequiredPropertyValue(ref, PROP_ENCRYPTED_PASSWORD);
    this.serverTimezone = getRequiredPropertyValue(ref, PROP_SERVERTIMEZONE);
    this.useUnicode = getRequiredPropertyValue(ref, PROP_USEUNICODE);
    this.characterEncoding = getRequiredPropertyValue(ref, PROP_CHARACTERENCODING);

    // Throws IllegalArgumentException when the private key property is unset or decryption fails;
    // an empty encrypted value comes back empty and becomes an empty password.
    String password = DecryptionSupport.decrypt(encryptedPassword);

    // Append the decoded password to reference.
    ref.add(new StringRefAddr(PROP_PASSWORD, password));

    // Remove all entries with attribute "encryptedPassword" from the reference.
    List<RefAddr> refAddrList = Collections.list(ref.getAll());

    // Walks backwards so removing index i never shifts entries still to be checked; with matches
    // at 1 and 3, 3 goes first and 1 stays valid.
    for (int i = refAddrList.size() - 1; i >= 0; i--) {
      if (PROP_ENCRYPTED_PASSWORD.equals(refAddrList.get(i).getType())) {
        ref.remove(i);
      }
    }

    return super.getObjectInstance(ref, name, nameCtx, environment);
  }

  private String getRequiredPropertyValue(Reference reference, String propertyName) {
    String value = null;
    RefAddr refAddr = reference.get(propertyName);

    if (refAddr != null) {
      value = (String) refAddr.getContent();
    }

    // Only a missing attribute or null content fails here; an empty string is accepted.
    if (value == null) {
      throw new IllegalArgumentException(MessageFormat.format("Property {0} is not set", propertyName));
    }

    return value;
  }

  /**
   * Get the server timezone.
   *
   * @return The server timezone.
   */
  public String getServerTimezone() {
    return this.serverTimezone;
  }

  public String getUseUnicode() {
    return useUnicode;
  }

  public String getCharacterEncoding() {
    return characterEncoding;
  }
}
