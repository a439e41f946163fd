// Replacement for the maker's crypto library, which cannot be had: only what DecryptionSupport uses.
package com.syratec.crypto;

/**
 * Thrown when a value cannot be decrypted.
 */
public class DecryptionException extends Exception {
  /**
   * @param message The reason.
   * @param cause   The original failure.
   */
  public DecryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
