/*
 * Stand-in for the webMethods password manager (passman), written for this project. Passwords are kept
 * AES/GCM-encrypted (JCE) in the data store file; the key is kept in the master password file. Both file
 * names come from the passman properties.
 */
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordManager
{
  private static final String STORE_FILE = "com.webmethods.sc.security.passman.ds.field.fileName";
  private static final String MASTER_FILE = "com.webmethods.sc.security.passman.mpw.field.fileName";
  private static final int IV_LENGTH = 12;

  private final Path storeFile;
  private final Path masterFile;

  PasswordManager(Properties properties)
  {
    storeFile = Paths.get(properties.getProperty(STORE_FILE));
    masterFile = Paths.get(properties.getProperty(MASTER_FILE));
  }

  public synchronized boolean storePassword(String handle, WmSecureString password)
  {
    try
    {
      byte[] iv = new byte[IV_LENGTH];
      new SecureRandom().nextBytes(iv);
      byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(password.toString().getBytes(StandardCharsets.UTF_8));
      Properties store = load();
      store.setProperty(handle, Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array()));
      save(store);
      return true;
    }
    catch (IOException | GeneralSecurityException e)
    {
      return false;
    }
  }

  public synchronized WmSecureString retrievePassword(String handle)
  {
    try
    {
      String entry = load().getProperty(handle);
      if (entry == null)
      {
        return null;
      }
      byte[] data = Base64.getDecoder().decode(entry);
      byte[] iv = Arrays.copyOf(data, IV_LENGTH);
      byte[] clear = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
      return new WmSecureString(new String(clear, StandardCharsets.UTF_8));
    }
    catch (IOException | GeneralSecurityException | IllegalArgumentException e)
    {
      return null;
    }
  }

  public synchronized boolean removePassword(String handle)
  {
    try
    {
      Properties store = load();
      if (store.remove(handle) == null)
      {
        return false;
      }
      save(store);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  private Cipher cipher(int mode, byte[] iv) throws IOException, GeneralSecurityException
  {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, masterKey(), new GCMParameterSpec(128, iv));
    return cipher;
  }

  private SecretKey masterKey() throws IOException, GeneralSecurityException
  {
    if (Files.exists(masterFile))
    {
      return new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(masterFile)), "AES");
    }
    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(256);
    SecretKey key = generator.generateKey();
    Files.createDirectories(masterFile.toAbsolutePath().getParent());
    Files.write(masterFile, Base64.getEncoder().encode(key.getEncoded()));
    return key;
  }

  private Properties load() throws IOException
  {
    Properties store = new Properties();
    if (Files.exists(storeFile))
    {
      try (InputStream in = Files.newInputStream(storeFile))
      {
        store.load(in);
      }
    }
    return store;
  }

  private void save(Properties store) throws IOException
  {
    Files.createDirectories(storeFile.toAbsolutePath().getParent());
    try (OutputStream out = Files.newOutputStream(storeFile))
    {
      store.store(out, null);
    }
  }
}
