package com.zallador.events.encryption;

/**
 * Thrown when a text cannot be encrypted, decrypted or the encryption cannot be configured.
 */
public class EncryptionException extends Exception
{

  private static final long serialVersionUID = 1L;

  public EncryptionException(String message)
  {
    super(message);
  }

  public EncryptionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
