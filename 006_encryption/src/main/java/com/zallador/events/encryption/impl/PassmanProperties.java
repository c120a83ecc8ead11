/*
 * Builds the Properties that configure the password manager for one folder: the store file
 * desPassStore.dat and the master password file mpw.dat inside that folder, plus fixed class names
 * and encryption codes.
 */
package com.zallador.events.encryption.impl;

import java.nio.file.Path;
import java.util.Properties;

public final class PassmanProperties
{

  private PassmanProperties()
  {
  }

  public static Properties get(Path folderPath)
  {

    Path desPassStore = folderPath.resolve("desPassStore.dat");
    Path mpw = folderPath.resolve("mpw.dat");
    // Absolute paths keep these settings independent of the process working directory when the
    // folder is relative.
    String passStoreFile = desPassStore.toFile().getAbsoluteFile().toString();
    String mpwFile = mpw.toFile().getAbsoluteFile().toString();

    Properties result = new Properties();
    result.put("com.webmethods.sc.security.passman.mpw.className", "com.webmethods.sc.security.passman.impl.masterpw.JceMasterPassword");
    result.put("com.webmethods.sc.security.passman.ds.field.fileName", passStoreFile);
    result.put("com.webmethods.sc.security.passman.enc.1.className", "com.webmethods.sc.security.passman.impl.encryption.JceEncryptor");
    result.put("com.webmethods.sc.security.passman.ds.className", "com.webmethods.sc.security.passman.impl.datastore.DefaultDataStore");
    result.put("com.webmethods.sc.security.passman.enc.defaultCode", "PbeSha1Etc");
    result.put("com.webmethods.sc.security.passman.enc.sanityCode", "PbeSha1Etc");
    result.put("com.webmethods.sc.security.passman.mpw.field.fileName", mpwFile);
    return result;
  }
}
