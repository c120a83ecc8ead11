package com.zallador.events.encryption;

/**
 * This interface provides ecrypting and decrypting mechanism for text handling.
 */
public interface DesTextEncryptor
{

  /**
   * Encrypts a String.
   *
   * @param handle
   *          this handle linking to the String.
   *          The handle should be unique to avoid side effects.
   * @param stringToEncrypt
   *          String to encrypt
   * @return a handle referring to an encrypted string.
   * @throws EncryptionException
   *           the encryption failed.
   */
  public String encrypt(String handle, String stringToEncrypt)
      throws EncryptionException;


  /**
   * Returns a text that <b>may</b> be decrypted.
   *
   * @param stringToDecrypt
   *          String to decrypt.
   *          This parameter is usually a handle referring to the encrypted String.
   *          But it may also be plain text, which is returned unchanged.
   * @return the decrypted String.
   * @throws EncryptionException
   *           the decryption failed
   */
  public String decrypt(String stringToDecrypt)
      throws EncryptionException;

  /**
   * Removes the encrypted String stored for the given handle.
   *
   * @param handle
   *          the handle the String was encrypted with
   */
  public void delete(String handle);

}
