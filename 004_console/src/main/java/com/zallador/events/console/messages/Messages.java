/*
 * Turns message keys into localized text from a resource bundle loaded once when the class
 * initializes. getString looks a key up and returns the key wrapped in exclamation marks when it
 * is missing, so a lookup never throws for an absent key. getMessage builds on getString: it fills
 * the placeholders with MessageFormat and, unless the key starts with MESSAGE_INDICATOR, puts the
 * key in brackets in front so error and warning texts carry their key.
 */
package com.zallador.events.console.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Internationalized messages are received from this class.
 * 
 */
// CSOFF: JavadocVariable,LineLength
public final class Messages {
  public static final String DEV_DECO = "DEVDECO";
  /**
   * Only keys starting with this prefix, the DEV_DECO_M_ group below, are shown without the
   * bracketed key in front.
   */
  private static final String MESSAGE_INDICATOR = "DEVDECOM";

  /**
   * The E and W keys do not start with MESSAGE_INDICATOR, so getMessage shows them with their key
   * in front.
   */
  public static final String DEV_DECO_E_0015 = "DEVDECOE0015";
  public static final String DEV_DECO_E_0031 = "DEVDECOE0031";
  public static final String DEV_DECO_E_0032 = "DEVDECOE0032";
  public static final String DEV_DECO_E_0033 = "DEVDECOE0033";
  public static final String DEV_DECO_E_0034 = "DEVDECOE0034";
  public static final String DEV_DECO_E_0035 = "DEVDECOE0035";
  public static final String DEV_DECO_W_0036 = "DEVDECOW0036";
  public static final String DEV_DECO_W_0037 = "DEVDECOW0037";
  public static final String DEV_DECO_E_0038 = "DEVDECOE0038";
  public static final String DEV_DECO_E_0040 = "DEVDECOE0040";
  public static final String DEV_DECO_E_0041 = "DEVDECOE0041";
  public static final String DEV_DECO_E_0042 = "DEVDECOE0042";
  public static final String DEV_DECO_E_0043 = "DEVDECOE0043";
  public static final String DEV_DECO_E_0044 = "DEVDECOE0044";
  public static final String DEV_DECO_E_0048 = "DEVDECOE0048";

  public static final String DEV_DECO_M_0000 = "DEVDECOM0000";
  public static final String DEV_DECO_M_0001 = "DEVDECOM0001";
  public static final String DEV_DECO_M_0002 = "DEVDECOM0002";
  public static final String DEV_DECO_M_0003 = "DEVDECOM0003";
  public static final String DEV_DECO_M_0004 = "DEVDECOM0004";
  public static final String DEV_DECO_M_0005 = "DEVDECOM0005";
  public static final String DEV_DECO_M_0006 = "DEVDECOM0006";
  public static final String DEV_DECO_M_0007 = "DEVDECOM0007";
  public static final String DEV_DECO_M_0008 = "DEVDECOM0008";
  public static final String DEV_DECO_M_0009 = "DEVDECOM0009";
  public static final String DEV_DECO_M_0010 = "DEVDECOM0010";
  public static final String DEV_DECO_M_0011 = "DEVDECOM0011";
  public static final String DEV_DECO_M_0012 = "DEVDECOM0012";
  public static final String DEV_DECO_M_0013 = "DEVDECOM0013";
  public static final String DEV_DECO_M_0014 = "DEVDECOM0014";
  public static final String DEV_DECO_M_0016 = "DEVDECOM0016";
  public static final String DEV_DECO_M_0017 = "DEVDECOM0017";
  public static final String DEV_DECO_M_0018 = "DEVDECOM0018";
  public static final String DEV_DECO_M_0019 = "DEVDECOM0019";
  public static final String DEV_DECO_M_0020 = "DEVDECOM0020";
  public static final String DEV_DECO_M_0021 = "DEVDECOM0021";
  public static final String DEV_DECO_M_0022 = "DEVDECOM0022";
  public static final String DEV_DECO_M_0023 = "DEVDECOM0023";
  public static final String DEV_DECO_M_0024 = "DEVDECOM0024";
  public static final String DEV_DECO_M_0025 = "DEVDECOM0025";
  public static final String DEV_DECO_M_0026 = "DEVDECOM0026";
  public static final String DEV_DECO_M_0027 = "DEVDECOM0027";
  public static final String DEV_DECO_M_0028 = "DEVDECOM0028";
  public static final String DEV_DECO_M_0029 = "DEVDECOM0029";
  public static final String DEV_DECO_M_0030 = "DEVDECOM0030";
  public static final String DEV_DECO_M_0045 = "DEVDECOM0045";
  public static final String DEV_DECO_M_0046 = "DEVDECOM0046";
  public static final String DEV_DECO_M_0047 = "DEVDECOM0047";
  public static final String DEV_DECO_M_0049 = "DEVDECOM0049";
  public static final String DEV_DECO_M_0050 = "DEVDECOM0050";
  public static final String DEV_DECO_M_0051 = "DEVDECOM0051";
  public static final String DEV_DECO_M_0052 = "DEVDECOM0052";
  public static final String DEV_DECO_M_0053 = "DEVDECOM0053";
  public static final String DEV_DECO_M_0054 = "DEVDECOM0054";
  public static final String DEV_DECO_M_0055 = "DEVDECOM0055";
  public static final String DEV_DECO_M_0056 = "DEVDECOM0056";
  public static final String DEV_DECO_M_0057 = "DEVDECOM0057";

  /**
   * ResourceBundle reads the dots as path separators when it looks for a properties file with this
   * base name.
   */
  private static final String BUNDLE_NAME = "OSGI-INF.l10n.DECOmessages"; //$NON-NLS-1$

  /**
   * Looked up with the default locale during class initialization; if no bundle is found,
   * getBundle throws and the class fails to initialize.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  /**
   * Returns the message with the given key
   * 
   * @param key The key of the message
   * @return The internationalized message
   */
  public static String getString(final String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // For example, a missing key DEVDECOM0050 yields "!DEVDECOM0050!". getMessage then uses that
      // as a pattern with no placeholders.
      return '!' + key + '!';
    }
  }

  /**
   * Returns the message with the given key
   * 
   * @param key The key of the message
   * @param parms array of parameters that are filled in instead of parameter place holders in the key-specified message
   * @return The localized message
   */
  public static String getMessage(final String key, final Object... parms) {
    // The template follows MessageFormat syntax: {0}, {1} are replaced by parms, and a single
    // quote starts quoted text, so a literal apostrophe must be written twice in the bundle.
    String template = getString(key);
    MessageFormat format = new MessageFormat(template);
    // For example, key DEVDECOE0048 with parms "Foo" gives "[DEVDECOE0048] " followed by the
    // template with {0} replaced by Foo, while DEVDECOM0047 gives only the formatted text.
    String prefix = key.startsWith(MESSAGE_INDICATOR) ? "" : "[" + key + "] ";
    // Parms that the template does not refer to are ignored, and placeholders with no matching
    // parm stay in the output as written.
    return prefix + format.format(parms);
  }
}
