/*
 * Looks up message texts by key in a resource bundle that is loaded once, when the class is
 * initialised, and formats them with positional arguments. Each key constant is the "DEVDERC"
 * prefix followed by a letter and four digits. getMessage fetches the template through getString
 * and fills it in with MessageFormat. Unless the key starts with the private indicator prefix,
 * getMessage also puts the key in brackets in front of the text. A key missing from the bundle
 * gives a marked-up version of the key rather than an exception, and the class holds only static
 * members and can't be instantiated.
 */
package com.zallador.events.routing.configuration.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {
	/**
	 * Common prefix of every key constant below; for example DEV_DERC + "E0005" gives
	 * "DEVDERCE0005".
	 */
	public final static String DEV_DERC = "DEVDERC";
	/**
	 * Keys beginning with this value come back from getMessage without the bracketed key in front.
	 * None of the constants declared here begins with it, because the character after "DEVDERC" is
	 * E or W in each of them, so every one of them gets the prefix.
	 */
	private final static String MESSAGE_INDICATOR = "DEVDERCM";
	/**
	 * Each constant must match an entry key in the bundle exactly; if it doesn't, getString falls
	 * back to the "!key!" form. The numbers are not contiguous, so a new key cannot be derived
	 * from its neighbours.
	 */
	public final static String DEV_DERC_E_0000 = DEV_DERC + "E0000";
	public final static String DEV_DERC_E_0001 = DEV_DERC + "E0001";
	public final static String DEV_DERC_E_0002 = DEV_DERC + "E0002";
	public final static String DEV_DERC_E_0003 = DEV_DERC + "E0003";
	public final static String DEV_DERC_W_0004 = DEV_DERC + "W0004";
	public final static String DEV_DERC_E_0005 = DEV_DERC + "E0005";
	public final static String DEV_DERC_E_0006 = DEV_DERC + "E0006";
	public final static String DEV_DERC_E_0007 = DEV_DERC + "E0007";
	public final static String DEV_DERC_E_0008 = DEV_DERC + "E0008";
	public final static String DEV_DERC_E_0009 = DEV_DERC + "E0009";
	public final static String DEV_DERC_E_0010 = DEV_DERC + "E0010";
	public final static String DEV_DERC_E_0011 = DEV_DERC + "E0011";
	public final static String DEV_DERC_E_0012 = DEV_DERC + "E0012";
	public final static String DEV_DERC_E_0013 = DEV_DERC + "E0013";
	public final static String DEV_DERC_E_0014 = DEV_DERC + "E0014";
	public final static String DEV_DERC_E_0015 = DEV_DERC + "E0015";
	public final static String DEV_DERC_E_0016 = DEV_DERC + "E0016";
	public final static String DEV_DERC_E_0017 = DEV_DERC + "E0017";
	public final static String DEV_DERC_E_0018 = DEV_DERC + "E0018";
	public final static String DEV_DERC_E_0019 = DEV_DERC + "E0019";
	public final static String DEV_DERC_E_0020 = DEV_DERC + "E0020";
	public final static String DEV_DERC_E_0021 = DEV_DERC + "E0021";
	public final static String DEV_DERC_E_0022 = DEV_DERC + "E0022";
	public final static String DEV_DERC_E_0023 = DEV_DERC + "E0023";
	public final static String DEV_DERC_E_0024 = DEV_DERC + "E0024";
	public final static String DEV_DERC_E_0025 = DEV_DERC + "E0025";
	public final static String DEV_DERC_E_0026 = DEV_DERC + "E0026";
	public final static String DEV_DERC_E_0027 = DEV_DERC + "E0027";
	public final static String DEV_DERC_E_0028 = DEV_DERC + "E0028";
	public final static String DEV_DERC_E_0029 = DEV_DERC + "E0029";
	public final static String DEV_DERC_E_0030 = DEV_DERC + "E0030";
	public final static String DEV_DERC_E_0031 = DEV_DERC + "E0031";
	public final static String DEV_DERC_E_0032 = DEV_DERC + "E0032";
	public final static String DEV_DERC_E_0033 = DEV_DERC + "E0033";
	public final static String DEV_DERC_E_0034 = DEV_DERC + "E0034";
	public final static String DEV_DERC_E_0035 = DEV_DERC + "E0035";
	public final static String DEV_DERC_E_0036 = DEV_DERC + "E0036";
	public final static String DEV_DERC_E_0037 = DEV_DERC + "E0037";
	public final static String DEV_DERC_E_0038 = DEV_DERC + "E0038";
	public final static String DEV_DERC_E_0039 = DEV_DERC + "E0039";
	public final static String DEV_DERC_E_0040 = DEV_DERC + "E0040";
	public final static String DEV_DERC_E_0041 = DEV_DERC + "E0041";
	public final static String DEV_DERC_E_0042 = DEV_DERC + "E0042";
	public final static String DEV_DERC_E_0043 = DEV_DERC + "E0043";
	public final static String DEV_DERC_E_0044 = DEV_DERC + "E0044";
	public final static String DEV_DERC_E_0045 = DEV_DERC + "E0045";
	public final static String DEV_DERC_E_0046 = DEV_DERC + "E0046";
	public final static String DEV_DERC_E_0047 = DEV_DERC + "E0047";
	public final static String DEV_DERC_E_0048 = DEV_DERC + "E0048";
	public final static String DEV_DERC_E_0049 = DEV_DERC + "E0049";
	public final static String DEV_DERC_E_0050 = DEV_DERC + "E0050";
	public final static String DEV_DERC_E_0051 = DEV_DERC + "E0051";
	public final static String DEV_DERC_E_0052 = DEV_DERC + "E0052";
	public final static String DEV_DERC_E_0053 = DEV_DERC + "E0053";
	public final static String DEV_DERC_E_0054 = DEV_DERC + "E0054";
	public final static String DEV_DERC_E_0057 = DEV_DERC + "E0057";
	public final static String DEV_DERC_E_0058 = DEV_DERC + "E0058";
	public final static String DEV_DERC_E_0059 = DEV_DERC + "E0059";
	public final static String DEV_DERC_E_0060 = DEV_DERC + "E0060";
	public final static String DEV_DERC_W_0061 = DEV_DERC + "W0061";
	public final static String DEV_DERC_E_0062 = DEV_DERC + "E0062";
	public final static String DEV_DERC_E_0063 = DEV_DERC + "E0063";
	public final static String DEV_DERC_E_0064 = DEV_DERC + "E0064";
	public final static String DEV_DERC_E_0067 = DEV_DERC + "E0067";
	public final static String DEV_DERC_E_0068 = DEV_DERC + "E0068";
	public final static String DEV_DERC_E_0069 = DEV_DERC + "E0069";
	public final static String DEV_DERC_E_0070 = DEV_DERC + "E0070";
	public final static String DEV_DERC_E_0078 = DEV_DERC + "E0078";
	public final static String DEV_DERC_E_0079 = DEV_DERC + "E0079";
	public final static String DEV_DERC_E_0080 = DEV_DERC + "E0080";
	public final static String DEV_DERC_E_0081 = DEV_DERC + "E0081";
	public final static String DEV_DERC_E_0082 = DEV_DERC + "E0082";
	public final static String DEV_DERC_E_0083 = DEV_DERC + "E0083";
	public final static String DEV_DERC_E_0084 = DEV_DERC + "E0084";
	public final static String DEV_DERC_E_0085 = DEV_DERC + "E0085";
	public final static String DEV_DERC_E_0086 = DEV_DERC + "E0086";
	public final static String DEV_DERC_E_0087 = DEV_DERC + "E0087";
	public final static String DEV_DERC_E_0088 = DEV_DERC + "E0088";
	public final static String DEV_DERC_E_0089 = DEV_DERC + "E0089";
	public final static String DEV_DERC_E_0090 = DEV_DERC + "E0090";
	public final static String DEV_DERC_E_0091 = DEV_DERC + "E0091";
	public final static String DEV_DERC_E_0092 = DEV_DERC + "E0092";
	public final static String DEV_DERC_E_0093 = DEV_DERC + "E0093";
	public final static String DEV_DERC_E_0094 = DEV_DERC + "E0094";
	public final static String DEV_DERC_E_0095 = DEV_DERC + "E0095";
	public final static String DEV_DERC_E_0096 = DEV_DERC + "E0096";
	public final static String DEV_DERC_E_0097 = DEV_DERC + "E0097";
	public final static String DEV_DERC_E_0098 = DEV_DERC + "E0098";
	public final static String DEV_DERC_E_0099 = DEV_DERC + "E0099";
	public final static String DEV_DERC_E_0100 = DEV_DERC + "E0100";
	public final static String DEV_DERC_E_0101 = DEV_DERC + "E0101";
	public final static String DEV_DERC_E_0102 = DEV_DERC + "E0102";
	public final static String DEV_DERC_E_0103 = DEV_DERC + "E0103";
	public final static String DEV_DERC_E_0104 = DEV_DERC + "E0104";
	public final static String DEV_DERC_E_0105 = DEV_DERC + "E0105";
	public final static String DEV_DERC_E_0106 = DEV_DERC + "E0106";
	public final static String DEV_DERC_E_0107 = DEV_DERC + "E0107";
	public final static String DEV_DERC_E_0108 = DEV_DERC + "E0108";
	public final static String DEV_DERC_E_0109 = DEV_DERC + "E0109";
	public final static String DEV_DERC_E_0110 = DEV_DERC + "E0110";
	public final static String DEV_DERC_E_0111 = DEV_DERC + "E0111";
	public final static String DEV_DERC_E_0112 = DEV_DERC + "E0112";
	public final static String DEV_DERC_E_0113 = DEV_DERC + "E0113";
	public final static String DEV_DERC_E_0114 = DEV_DERC + "E0114";
	public final static String DEV_DERC_E_0115 = DEV_DERC + "E0115";
	
	/**
	 * Base name for ResourceBundle.getBundle: the dots act as package separators, so property
	 * files are searched on the class path as OSGI-INF/l10n/DERCmessages plus an optional locale
	 * suffix.
	 */
	private static final String BUNDLE_NAME = "OSGI-INF.l10n.DERCmessages"; //$NON-NLS-1$

	/**
	 * Resolved once during class initialisation with the JVM default locale. If no bundle with
	 * this base name exists, getBundle throws MissingResourceException, class initialisation
	 * fails, and every later use of Messages fails with it.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Private so the class serves only as a holder of static members.
	 */
	private Messages() {
		// do not instantiate
	}

	/**
	 * Returns the unformatted template. A missing key does not throw; it comes back wrapped in
	 * exclamation marks, so a missing "DEVDERCE0099" shows up as "!DEVDERCE0099!" in the output.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Because key is a String, the '+' operator here concatenates, turning the chars into
			// text rather than adding them as numbers.
			return '!' + key + '!';
		}
	}
	
	/**
	 * Builds the final text. Placeholders such as {0} and {1} in the template take the parms in
	 * order, and the key is put in front unless it starts with MESSAGE_INDICATOR. For a template
	 * like "Cannot read {0}" under key DEVDERCE0001 with parms "a.json", the result is
	 * "[DEVDERCE0001] Cannot read a.json".
	 */
	public static String getMessage(String key, Object... parms) {
		String template = getString(key);
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in a bundle entry
		// must be written as two quotes. The "!key!" fallback contains no braces or quotes, so it
		// passes through formatting unchanged.
		MessageFormat format = new MessageFormat(template);
		// Keys without the indicator prefix get "[key] " in front (bracket, key, bracket, space),
		// so every such message names its key in the output.
		String prefix = key.startsWith(MESSAGE_INDICATOR) ? "" : "["+key+"] ";
		return prefix + format.format(parms);
	}
}
