/*
 * Stores strings in a password manager under prefixed handles and returns a marker of the form
 * HANDLE(prefix.handle) in their place. decrypt turns such a marker back into the stored text and
 * returns any other input unchanged. encrypt and delete both add the prefix through
 * createUniqueHandle. decrypt uses the name inside the marker as it is, because that name already
 * carries the prefix.
 */
package com.zallador.events.encryption.impl;

import com.zallador.events.encryption.DesTextEncryptor;
import com.zallador.events.encryption.EncryptionException;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.webmethods.sc.security.passman.PasswordManagerFactory;

import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PassmanTextEncryptor implements DesTextEncryptor
{

  private static final Logger log = LoggerFactory.getLogger(PassmanTextEncryptor.class);

  private static final String HANDLE_PREFIX = "HANDLE(";
  private static final String HANDLE_SUFFIX = ")";

  private PasswordManager passwordManager;
  private String uniqueHandlePrefix;

  public PassmanTextEncryptor(Path configPath, String uniqueHandlePrefix)
  {
    Properties passmanProps = PassmanProperties.get(configPath);

    this.uniqueHandlePrefix = uniqueHandlePrefix;
    String desName = "DesTextEncryptor";
    // The remove call under the same fixed name comes before creation, so every instance uses one
    // registration name.
    PasswordManagerFactory.removePasswordManager(desName);
    this.passwordManager = PasswordManagerFactory.createPasswordManager(desName, passmanProps);
  }

  @Override
  public String encrypt(String handle, String stringToEncrypt)
      throws EncryptionException
  {
    if (stringToEncrypt == null)
    {
      return null;
    }
    // Already a handle, nothing to encrypt
    if (stringToEncrypt.startsWith(HANDLE_PREFIX) && stringToEncrypt.endsWith(HANDLE_SUFFIX))
    {
      // Returning a marker unchanged means encrypting HANDLE(app.db) again stores nothing.
      return stringToEncrypt;
    }

    handle = createUniqueHandle(handle);
    boolean success = passwordManager.storePassword(handle, new WmSecureString(stringToEncrypt));
    if (!success)
    {
      throw new EncryptionException(Messages.getMessage(Messages.DEV_DEE_E_0000, handle));
    }
    // For example, prefix app and handle db store the text under app.db and return HANDLE(app.db).
    return HANDLE_PREFIX + handle + HANDLE_SUFFIX;
  }

  protected String createUniqueHandle(String handle)
  {
    handle = uniqueHandlePrefix + "." + handle;
    return handle;
  }

  @Override
  public String decrypt(String stringToDecrypt)
      throws EncryptionException
  {
    if (stringToDecrypt != null && stringToDecrypt.startsWith(HANDLE_PREFIX) && stringToDecrypt.endsWith(HANDLE_SUFFIX))
    {
      // HANDLE( is seven characters and the closing bracket is one, so HANDLE(app.db) yields
      // app.db.
      String handle = stringToDecrypt.substring(HANDLE_PREFIX.length(), stringToDecrypt.length() - 1);
      WmSecureString retrievedPassword = passwordManager.retrievePassword(handle);
      if (retrievedPassword != null)
      {
        return retrievedPassword.toString();
      }
      else
      {
        throw new EncryptionException(Messages.getMessage(Messages.DEV_DEE_E_0001, handle));
      }
    }
    return stringToDecrypt;
  }

  @Override
  public void delete(String handle)
  {
    // A failed removal only logs a warning, and the caller is not told.
    if (!passwordManager.removePassword(createUniqueHandle(handle)))
    {
      log.warn(Messages.getMessage(Messages.DEV_DEE_W_0004));
    }

  }

}
