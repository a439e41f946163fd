// Replacement for the maker's crypto library, which cannot be had: only what DecryptionSupport uses.
package com.syratec.crypto.util;

import com.syratec.crypto.DecryptionException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA decryption with the JDK.
 */
public final class AsymmetricCryptor {
  private AsymmetricCryptor() {
  }

  /**
   * Decrypts an RSA (PKCS#1 v1.5 padding) encrypted value.
   *
   * @param encryptedValue Base64 of the ciphertext.
   * @param privateKey     Base64 of the PKCS#8 DER RSA private key.
   * @return The UTF-8 plain text.
   * @throws DecryptionException If the value or the key cannot be read, or the value does not decrypt with the key.
   */
  public static String decryptString(String encryptedValue, String privateKey) throws DecryptionException {
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
          .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
      return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValue)), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new DecryptionException(MessageFormat.format("Cannot decrypt value: {0}", e.getMessage()), e);
    }
  }
}
