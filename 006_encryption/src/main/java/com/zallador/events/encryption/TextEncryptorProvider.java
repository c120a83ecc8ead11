/*
 * Builds a DesTextEncryptor backed by a password store whose folder comes from an explicit system
 * property or, failing that, is derived from the OSGi install area. getTextEncryptor asks
 * getPassmanConfigPath for the folder and passes it, with the handle prefix, to
 * PassmanTextEncryptor. The fallback may turn a file URL into a path and then climbs two directory
 * levels. Both lookup failures surface as EncryptionException with a message from Messages.
 */
package com.zallador.events.encryption;

import com.zallador.events.encryption.impl.Messages;
import com.zallador.events.encryption.impl.PassmanTextEncryptor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@link DesTextEncryptor} instances backed by the passman configuration.
 */
public final class TextEncryptorProvider
{

  // ----------------------------------------------------------------------------
  // -- CONSTANTS -------------------------------------------------------------
  // ----------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( TextEncryptorProvider.class );


  // ----------------------------------------------------------------------------
  // -- CLASS METHODS ---------------------------------------------------------
  // ----------------------------------------------------------------------------

  private TextEncryptorProvider()
  {
    // Does nothing.
  }


  // ----------------------------------------------------------------------------
  // -- PUBLIC METHODS --------------------------------------------------------
  // ----------------------------------------------------------------------------

  /**
   * Creates a text encryptor using the passman configuration location.
   *
   * @param uniqueHandlePrefix
   *          the prefix prepended to every handle
   * @return the text encryptor
   * @throws EncryptionException
   *           the passman configuration location could not be determined
   */
  public static DesTextEncryptor getTextEncryptor(String uniqueHandlePrefix)
      throws EncryptionException
  {

    // Both system properties are read on every call, so a changed value takes effect for the next
    // encryptor created.
    Path passmanConfigLocation = getPassmanConfigPath();

    return new PassmanTextEncryptor(passmanConfigLocation, uniqueHandlePrefix);
  }

  // ----------------------------------------------------------------------------
  // -- PRIVATE METHODS -------------------------------------------------------
  // ----------------------------------------------------------------------------
  /**
   * The location of the passman configuration.
   */
  public final static String PASSMAN_CONFIGURATION_LOCATION = "com.zallador.events.encryption.configuration.location";
  /**
   * Read only when PASSMAN_CONFIGURATION_LOCATION is unset; its value may be a file URL or a plain
   * path.
   */
  private static final String OSGI_INSTALL_DIR = "osgi.install.area";


  /**
   * Uses the configured location if set, otherwise derives it from the OSGi install area.
   */
  private static Path getPassmanConfigPath()
      throws EncryptionException
  {
    String passmanConfigLocation = System.getProperty(PASSMAN_CONFIGURATION_LOCATION);
    // An explicit setting is used as the store folder itself, without the two-level climb or the
    // fixed subfolders applied to the fallback.
    if (passmanConfigLocation != null)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Property \"{}\" has value \"{}\"", PASSMAN_CONFIGURATION_LOCATION, passmanConfigLocation);
      }
      return Paths.get(passmanConfigLocation);
    }

    passmanConfigLocation = System.getProperty(OSGI_INSTALL_DIR);
    if (log.isDebugEnabled())
    {
      log.debug("Trying to calculate passman location from system property '{}' with value '{}'.", OSGI_INSTALL_DIR, passmanConfigLocation);
    }
    // With neither property set, the error message is built with the name of the explicit
    // property.
    if (passmanConfigLocation == null)
    {
      throw new EncryptionException(Messages.getMessage(Messages.DEV_DEE_E_0002, PASSMAN_CONFIGURATION_LOCATION));
    }
    try
    {
      Path profileConfigDir = convertUrlToPath(passmanConfigLocation);
      // For example, an install area of file:/a/b/c gives /a/b/c, whose second parent /a yields
      // /a/common/DigitalEventServices/security/passman.
      return getSecondParent(profileConfigDir).resolve("common").resolve("DigitalEventServices").resolve("security").resolve("passman");
    }
    catch (MalformedURLException | URISyntaxException e)
    {
      // Either parse failure is wrapped, with the property value in the message and the cause
      // kept.
      throw new EncryptionException(Messages.getMessage(Messages.DEV_DEE_E_0003, passmanConfigLocation), e);
    }
  }

  private static Path convertUrlToPath(String url)
      throws MalformedURLException, URISyntaxException
  {
    // Values starting with "file" go through URL and URI to drop the URL syntax, and other values
    // are taken as plain paths. Blanks are escaped first because toURI rejects a literal space
    // with URISyntaxException, so file:/a/my dir becomes file:/a/my%20dir and then the path /a/my
    // dir.
    if (url.startsWith("file"))
    {
      String urlWithoutBlanks = url.replace(" ", "%20");
      return new File(new URL(urlWithoutBlanks).toURI()).toPath();
    }
    else
    {
      return new File(url).toPath();
    }
  }

  private static Path getSecondParent(Path directory)
  {
    return directory.getParent().getParent();
  }
}
