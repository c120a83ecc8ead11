/*
 * Checks LicenseManager's answer to the license location system property when it is unset, names a
 * missing file, names a folder, or names an existing file. Every case expects a LicenseException,
 * and the message id tells the cases apart. After each test the property is cleared and the shared
 * instance reset, so no case sees another case's state.
 */
package com.zallador.events.lic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest
{
  @TempDir
  Path folder;

  @AfterEach
  void clearLocation()
  {
    System.clearProperty(LicenseManager.PROP_LICENSE_LOCATION);
    // instance() is shared across tests, so its state is reset along with the property.
    LicenseManager.instance().reset();
  }

  @Test
  void refusesAnExistingLicenceFile() throws Exception
  {
    Path license = Files.writeString(folder.resolve("license.xml"), "<license/>");
    System.setProperty(LicenseManager.PROP_LICENSE_LOCATION, license.toString());

    LicenseException e = assertThrows(LicenseException.class, () -> LicenseManager.instance().checkLicense());
    // The exception for an existing file has no message id, unlike the location errors below.
    assertNull(e.getMessageId());
    // Passing the same path directly is refused as well.
    assertThrows(LicenseException.class, () -> LicenseManager.instance().checkLicense(license));
  }

  @Test
  void reportsAMissingOrFolderLicence()
  {
    System.setProperty(LicenseManager.PROP_LICENSE_LOCATION, folder.resolve("missing.xml").toString());
    // A path to a file that does not exist gives DEVDELIE0001.
    assertEquals("DEVDELIE0001", assertThrows(LicenseException.class, () -> LicenseManager.instance().checkLicense()).getMessageId());

    System.setProperty(LicenseManager.PROP_LICENSE_LOCATION, folder.toString());
    // A path to a folder gives DEVDELIE0005.
    assertEquals("DEVDELIE0005", assertThrows(LicenseException.class, () -> LicenseManager.instance().checkLicense()).getMessageId());
  }

  @Test
  void needsALocation()
  {
    // With the property cleared, the check fails with DEVDELIE0000.
    assertEquals("DEVDELIE0000", assertThrows(LicenseException.class, () -> LicenseManager.instance().checkLicense()).getMessageId());
  }
}
