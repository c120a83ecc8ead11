/*
 * Points the password store location at a temporary folder. One encryptor encrypts a value and a
 * second one for the same prefix decrypts it. The value is then deleted, and the test checks the
 * error codes for a missing entry and for a missing location.
 */
package com.zallador.events.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextEncryptorProviderTest
{
  @TempDir
  Path passmanFolder;

  @BeforeEach
  void setLocation()
  {
    System.setProperty(TextEncryptorProvider.PASSMAN_CONFIGURATION_LOCATION, passmanFolder.toString());
  }

  @AfterEach
  void clearLocation()
  {
    System.clearProperty(TextEncryptorProvider.PASSMAN_CONFIGURATION_LOCATION);
  }

  @Test
  void encryptsDecryptsAndDeletes() throws Exception
  {
    // The handle wraps the prefix and the key joined by a dot, and encrypting writes
    // desPassStore.dat into the configured folder.
    String handle = TextEncryptorProvider.getTextEncryptor("cfg").encrypt("des.umservice.UM1", "secret");
    assertEquals("HANDLE(cfg.des.umservice.UM1)", handle);
    assertTrue(passmanFolder.resolve("desPassStore.dat").toFile().isFile());

    // A second encryptor for the same prefix decrypts the handle, and text that is not a handle
    // comes back unchanged.
    DesTextEncryptor other = TextEncryptorProvider.getTextEncryptor("cfg");
    assertEquals("secret", other.decrypt(handle));
    assertEquals("plain", other.decrypt("plain"));

    other.delete("des.umservice.UM1");
    // After delete the handle no longer resolves, and decrypting it fails with DEVDEEE0001 instead
    // of returning any text.
    EncryptionException e = assertThrows(EncryptionException.class, () -> TextEncryptorProvider.getTextEncryptor("cfg").decrypt(handle));
    assertTrue(e.getMessage().startsWith("[DEVDEEE0001]"), e.getMessage());
  }

  @Test
  void refusesWithoutLocation()
  {
    // Cleared here although setLocation set it, so getTextEncryptor itself fails, with
    // DEVDEEE0002.
    System.clearProperty(TextEncryptorProvider.PASSMAN_CONFIGURATION_LOCATION);
    EncryptionException e = assertThrows(EncryptionException.class, () -> TextEncryptorProvider.getTextEncryptor("cfg"));
    assertTrue(e.getMessage().startsWith("[DEVDEEE0002]"), e.getMessage());
  }
}
