package com.zallador.events.encryption.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalization of messages
 *
 * Messages are looked up by key in the resource bundle. Unless the key starts with MESSAGE_INDICATOR,
 * the formatted message is prefixed with the key in brackets.
 */
public final class Messages
{
  // Common prefix of all message keys.
  public static final String DEV_DEE = "DEVDEE";

  // Keys starting with this value are formatted by getMessage() without the key prefix.
  private static final String MESSAGE_INDICATOR = DEV_DEE + "M";

  // Use the following format for error messages: DEVDEE E 0001
  public static final String DEV_DEE_E_0000 = DEV_DEE + "E0000"; // Could not store the entry
  public static final String DEV_DEE_E_0001 = DEV_DEE + "E0001"; // Could not retrieve the entry
  public static final String DEV_DEE_E_0002 = DEV_DEE + "E0002"; // Passman configuration location not set
  public static final String DEV_DEE_E_0003 = DEV_DEE + "E0003"; // Passman configuration location invalid

  // Use the following format for warning messages: DEVDEE W 0001
  public static final String DEV_DEE_W_0004 = DEV_DEE + "W0004"; // Could not delete the entry

  /**
   * The bundle is loaded once when the class is initialized. If it is missing, getBundle throws
   * and every later use of Messages fails.
   */
  private static final String BUNDLE_NAME = "OSGI-INF.l10n.DEEmessages"; // NOSONAR
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages()
  {
    // do nothing
  }

  /**
   * Returns the resource string for the given key. If the key cannot be found the key enclosed in exclamation marks is returned.
   *
   * @param key
   *          the key whose message should be retrieved from the resource bundle
   * @return the message for the given key from the resource bundle of the messages class. If the key is not found the key enclosed in exclamation marks is
   *         returned
   */
  public static String getString(String key)
  {
    try
    {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e)
    {
      // An unknown key yields "!key!" instead of an exception, so building an error message never
      // fails itself.
      return '!' + key + '!';
    }
  }

  /**
   * Looks up the externalized message for the supplied key in the messages file and formats it with the supplied parameters. For identifying purposes the
   * key itself is returned as a prefix in []. This prefix is omitted if message is for private use only, which is indicated by the message key because
   * starting with MESSAGE_INDICATOR (see above).
   *
   * @param key
   *          the key in the messages file for the externalized message
   * @param parms
   *          an array of objects to be used as the parameters for the externalized message which are used in the order given for the message
   * @return the message for the given key from the resource bundle of the messages class. If the key is not found the key enclosed in exclamation marks is
   *         used as the message
   */
  public static String getMessage(String key, Object... parms)
  {
    String textTemplate = getString(key);
    // The template is parsed as a MessageFormat, so single quotes and braces in bundle texts are
    // syntax. The "!key!" fallback has no placeholders, so the parameters are dropped.
    MessageFormat format = new MessageFormat(textTemplate);
    // Example: "DEVDEEE0002" gives "[DEVDEEE0002] text". Keys starting with "DEVDEEM" get no
    // prefix.
    String preKey = (key.startsWith(MESSAGE_INDICATOR)) ? "" : "[" + key + "] ";
    return preKey + format.format(parms);
  }
}
