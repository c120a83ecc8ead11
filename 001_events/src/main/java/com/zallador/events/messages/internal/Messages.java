package com.zallador.events.messages.internal;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides strings for error messages or logging.
 */
public final class Messages {

	/** Common prefix of all message keys. */
	public static final String DEV_DER = "DEVDER"; 
	
	/** Keys starting with this indicator are formatted without the "[key] " prefix. */
	private static final String MESSAGE_INDICATOR = DEV_DER+'M';

	// Message keys; the message texts are kept in the resource bundle.

	public static final String DEV_DER_E_0000 = "DEVDERE0000"; //$NON-NLS-1$

	/**
	 * Every key below starts with DEVDERE, DEVDERW or DEVDERI and none starts with the message
	 * indicator DEVDERM, so getMessage puts "[key] " in front of each of their texts.
	 */
	public static final String DEV_DER_E_0001 = "DEVDERE0001"; //$NON-NLS-1$

	public static final String DEV_DER_E_0002 = "DEVDERE0002"; //$NON-NLS-1$

	public static final String DEV_DER_E_0003 = "DEVDERE0003"; //$NON-NLS-1$

	public static final String DEV_DER_E_0004 = "DEVDERE0004"; //$NON-NLS-1$

	public static final String DEV_DER_E_0005 = "DEVDERE0005"; //$NON-NLS-1$

	public static final String DEV_DER_W_0006 = "DEVDERW0006"; //$NON-NLS-1$

	public static final String DEV_DER_E_0007 = "DEVDERE0007"; //$NON-NLS-1$

	public static final String DEV_DER_E_0008 = "DEVDERE0008"; //$NON-NLS-1$

	public static final String DEV_DER_E_0009 = "DEVDERE0009"; //$NON-NLS-1$

	public static final String DEV_DER_E_0010 = "DEVDERE0010"; //$NON-NLS-1$

	public static final String DEV_DER_E_0011 = "DEVDERE0011"; //$NON-NLS-1$

	public static final String DEV_DER_E_0012 = "DEVDERE0012"; //$NON-NLS-1$

	public static final String DEV_DER_E_0013 = "DEVDERE0013"; //$NON-NLS-1$

	public static final String DEV_DER_E_0014 = "DEVDERE0014"; //$NON-NLS-1$

	public static final String DEV_DER_E_0015 = "DEVDERE0015"; //$NON-NLS-1$

	public static final String DEV_DER_E_0016 = "DEVDERE0016"; //$NON-NLS-1$

	public static final String DEV_DER_E_0017 = "DEVDERE0017"; //$NON-NLS-1$

	public static final String DEV_DER_E_0018 = "DEVDERE0018"; //$NON-NLS-1$

	public static final String DEV_DER_E_0019 = "DEVDERE0019"; //$NON-NLS-1$

	public static final String DEV_DER_E_0020 = "DEVDERE0020"; //$NON-NLS-1$

	public static final String DEV_DER_E_0021 = "DEVDERE0021"; //$NON-NLS-1$

	public static final String DEV_DER_E_0022 = "DEVDERE0022"; //$NON-NLS-1$

	public static final String DEV_DER_E_0023 = "DEVDERE0023"; //$NON-NLS-1$

	public static final String DEV_DER_E_0024 = "DEVDERE0024"; //$NON-NLS-1$

	public static final String DEV_DER_E_0025 = "DEVDERE0025"; //$NON-NLS-1$

	public static final String DEV_DER_E_0026 = "DEVDERE0026"; //$NON-NLS-1$

	public static final String DEV_DER_E_0027 = "DEVDERE0027"; //$NON-NLS-1$

	public static final String DEV_DER_E_0028 = "DEVDERE0028"; //$NON-NLS-1$

	public static final String DEV_DER_E_0029 = "DEVDERE0029"; //$NON-NLS-1$

	public static final String DEV_DER_E_0030 = "DEVDERE0030"; //$NON-NLS-1$

	public static final String DEV_DER_E_0031 = "DEVDERE0031"; //$NON-NLS-1$

	public static final String DEV_DER_E_0032 = "DEVDERE0032"; //$NON-NLS-1$

	public static final String DEV_DER_E_0033 = "DEVDERE0033"; //$NON-NLS-1$

	public static final String DEV_DER_E_0034 = "DEVDERE0034"; //$NON-NLS-1$

	public static final String DEV_DER_E_0035 = "DEVDERE0035"; //$NON-NLS-1$

	public static final String DEV_DER_E_0036 = "DEVDERE0036"; //$NON-NLS-1$

	public static final String DEV_DER_E_0037 = "DEVDERE0037"; //$NON-NLS-1$

	public static final String DEV_DER_E_0038 = "DEVDERE0038"; //$NON-NLS-1$

	public static final String DEV_DER_E_0039 = "DEVDERE0039"; //$NON-NLS-1$

	public static final String DEV_DER_E_0040 = "DEVDERE0040"; //$NON-NLS-1$

	public static final String DEV_DER_E_0041 = "DEVDERE0041"; //$NON-NLS-1$

	public static final String DEV_DER_E_0042 = "DEVDERE0042"; //$NON-NLS-1$

	public static final String DEV_DER_E_0043 = "DEVDERE0043"; //$NON-NLS-1$

	public static final String DEV_DER_E_0044 = "DEVDERE0044"; //$NON-NLS-1$

	public static final String DEV_DER_E_0045 = "DEVDERE0045"; //$NON-NLS-1$

	public static final String DEV_DER_E_0047 = "DEVDERE0047"; //$NON-NLS-1$

	public static final String DEV_DER_E_0048 = "DEVDERE0048"; //$NON-NLS-1$

	public static final String DEV_DER_E_0049 = "DEVDERE0049"; //$NON-NLS-1$

	public static final String DEV_DER_E_0050 = "DEVDERE0050"; //$NON-NLS-1$

	public static final String DEV_DER_E_0051 = "DEVDERE0051"; //$NON-NLS-1$

	public static final String DEV_DER_E_0052 = "DEVDERE0052"; //$NON-NLS-1$

	public static final String DEV_DER_E_0053 = "DEVDERE0053"; //$NON-NLS-1$

	public static final String DEV_DER_E_0054 = "DEVDERE0054"; //$NON-NLS-1$

	public static final String DEV_DER_E_0056 = "DEVDERE0056"; //$NON-NLS-1$

	public static final String DEV_DER_E_0057 = "DEVDERE0057"; //$NON-NLS-1$

	public static final String DEV_DER_E_0058 = "DEVDERE0058"; //$NON-NLS-1$

	/**
	 * This key is the default text of both NonQueuedException and QueueFullException. It sits out
	 * of numeric order, which has no effect on lookup.
	 */
	public static final String DEV_DER_E_0061 = "DEVDERE0061"; //$NON-NLS-1$

	public static final String DEV_DER_E_0059 = "DEVDERE0059"; //$NON-NLS-1$

	public static final String DEV_DER_E_0060 = "DEVDERE0060"; //$NON-NLS-1$

	public static final String DEV_DER_E_0062 = "DEVDERE0062"; //$NON-NLS-1$

	public static final String DEV_DER_E_0063 = "DEVDERE0063"; //$NON-NLS-1$

	public static final String DEV_DER_I_0064 = "DEVDERI0064"; //$NON-NLS-1$

	public static final String DEV_DER_I_0065 = "DEVDERI0065"; //$NON-NLS-1$

	public static final String DEV_DER_I_0066 = "DEVDERI0066"; //$NON-NLS-1$

	public static final String DEV_DER_I_0067 = "DEVDERI0067"; //$NON-NLS-1$

	public static final String DEV_DER_I_0068 = "DEVDERI0068"; //$NON-NLS-1$

	public static final String DEV_DER_I_0069 = "DEVDERI0069"; //$NON-NLS-1$

	public static final String DEV_DER_E_0070 = "DEVDERE0070"; //$NON-NLS-1$

	public static final String DEV_DER_E_0071 = "DEVDERE0071"; //$NON-NLS-1$

	public static final String DEV_DER_E_0072 = "DEVDERE0072"; //$NON-NLS-1$

	public static final String DEV_DER_E_0073 = "DEVDERE0073"; //$NON-NLS-1$

	public static final String DEV_DER_E_0074 = "DEVDERE0074"; //$NON-NLS-1$

	public static final String DEV_DER_E_0075 = "DEVDERE0075"; //$NON-NLS-1$

	public static final String DEV_DER_E_0076 = "DEVDERE0076"; //$NON-NLS-1$

	public static final String DEV_DER_E_0077 = "DEVDERE0077"; //$NON-NLS-1$

	public static final String DEV_DER_E_0078 = "DEVDERE0078"; //$NON-NLS-1$

	public static final String DEV_DER_E_0079 = "DEVDERE0079"; //$NON-NLS-1$

	public static final String DEV_DER_E_0080 = "DEVDERE0080"; //$NON-NLS-1$

	public static final String DEV_DER_E_0081 = "DEVDERE0081"; //$NON-NLS-1$

	public static final String DEV_DER_E_0082 = "DEVDERE0082"; //$NON-NLS-1$

	public static final String DEV_DER_E_0083 = "DEVDERE0083"; //$NON-NLS-1$

	public static final String DEV_DER_E_0084 = "DEVDERE0084"; //$NON-NLS-1$

	public static final String DEV_DER_E_0085 = "DEVDERE0085"; //$NON-NLS-1$

	public static final String DEV_DER_E_0086 = "DEVDERE0086"; //$NON-NLS-1$

	public static final String DEV_DER_E_0087 = "DEVDERE0087"; //$NON-NLS-1$

	public static final String DEV_DER_E_0088 = "DEVDERE0088"; //$NON-NLS-1$

	public static final String DEV_DER_E_0089 = "DEVDERE0089"; //$NON-NLS-1$

	public static final String DEV_DER_E_0090 = "DEVDERE0090"; //$NON-NLS-1$

	public static final String DEV_DER_E_0091 = "DEVDERE0091"; //$NON-NLS-1$

	public static final String DEV_DER_E_0092 = "DEVDERE0092"; //$NON-NLS-1$

	public static final String DEV_DER_E_0093 = "DEVDERE0093"; //$NON-NLS-1$

	public static final String DEV_DER_E_0094 = "DEVDERE0094"; //$NON-NLS-1$

	public static final String DEV_DER_I_0095 = "DEVDERI0095"; //$NON-NLS-1$

	public static final String DEV_DER_I_0096 = "DEVDERI0096"; //$NON-NLS-1$

	public static final String DEV_DER_I_0097 = "DEVDERI0097"; //$NON-NLS-1$

	public static final String DEV_DER_I_0098 = "DEVDERI0098"; //$NON-NLS-1$

	public static final String DEV_DER_I_0099 = "DEVDERI0099"; //$NON-NLS-1$

	public static final String DEV_DER_E_0100 = "DEVDERE0100"; //$NON-NLS-1$

	public static final String DEV_DER_E_0101 = "DEVDERE0101"; //$NON-NLS-1$

	public static final String DEV_DER_E_0102 = "DEVDERE0102"; //$NON-NLS-1$

	public static final String DEV_DER_E_0103 = "DEVDERE0103"; //$NON-NLS-1$

	public static final String DEV_DER_E_0104 = "DEVDERE0104"; //$NON-NLS-1$

	public static final String DEV_DER_E_0105 = "DEVDERE0105"; //$NON-NLS-1$

	public static final String DEV_DER_E_0106 = "DEVDERE0106"; //$NON-NLS-1$

	public static final String DEV_DER_E_0107 = "DEVDERE0107"; //$NON-NLS-1$

	public static final String DEV_DER_E_0108 = "DEVDERE0108"; //$NON-NLS-1$

	public static final String DEV_DER_E_0109 = "DEVDERE0109"; //$NON-NLS-1$

	public static final String DEV_DER_E_0110 = "DEVDERE0110"; //$NON-NLS-1$

	public static final String DEV_DER_E_0111 = "DEVDERE0111"; //$NON-NLS-1$

	public static final String DEV_DER_E_0112 = "DEVDERE0112"; //$NON-NLS-1$

	/** Key used when a stream id is rejected by {@code StreamId.from}. */
	public static final String DEV_DER_E_0113 = "DEVDERE0113"; //$NON-NLS-1$

	public static final String DEV_DER_E_0114 = "DEVDERE0114"; //$NON-NLS-1$

	public static final String DEV_DER_E_0115 = "DEVDERE0115"; //$NON-NLS-1$

	public static final String DEV_DER_E_0116 = "DEVDERE0116"; //$NON-NLS-1$

	public static final String DEV_DER_E_0117 = "DEVDERE0117"; //$NON-NLS-1$

	public static final String DEV_DER_E_0118 = "DEVDERE0118"; //$NON-NLS-1$

	public static final String DEV_DER_E_0119 = "DEVDERE0119"; //$NON-NLS-1$

	public static final String DEV_DER_E_0120 = "DEVDERE0120"; //$NON-NLS-1$

	public static final String DEV_DER_E_0121 = "DEVDERE0121"; //$NON-NLS-1$

	public static final String DEV_DER_E_0122 = "DEVDERE0122"; //$NON-NLS-1$

	public static final String DEV_DER_E_0123 = "DEVDERE0123"; //$NON-NLS-1$

	public static final String DEV_DER_E_0124 = "DEVDERE0124"; //$NON-NLS-1$

	public static final String DEV_DER_E_0125 = "DEVDERE0125"; //$NON-NLS-1$

	public static final String DEV_DER_E_0126 = "DEVDERE0126"; //$NON-NLS-1$

	public static final String DEV_DER_E_0127 = "DEVDERE0127"; //$NON-NLS-1$

	public static final String DEV_DER_E_0128 = "DEVDERE0128"; //$NON-NLS-1$

	public static final String DEV_DER_E_0129 = "DEVDERE0129"; //$NON-NLS-1$

	public static final String DEV_DER_E_0130 = "DEVDERE0130"; //$NON-NLS-1$

	public static final String DEV_DER_E_0131 = "DEVDERE0131"; //$NON-NLS-1$

	public static final String DEV_DER_E_0132 = "DEVDERE0132"; //$NON-NLS-1$

	public static final String DEV_DER_E_0133 = "DEVDERE0133"; //$NON-NLS-1$

	public static final String DEV_DER_E_0134 = "DEVDERE0134"; //$NON-NLS-1$

	public static final String DEV_DER_E_0135 = "DEVDERE0135"; //$NON-NLS-1$

	public static final String DEV_DER_E_0136 = "DEVDERE0136"; //$NON-NLS-1$

	public static final String DEV_DER_E_0137 = "DEVDERE0137"; //$NON-NLS-1$

	public static final String DEV_DER_E_0138 = "DEVDERE0138"; //$NON-NLS-1$

	public static final String DEV_DER_E_0139 = "DEVDERE0139"; //$NON-NLS-1$

	public static final String DEV_DER_E_0140 = "DEVDERE0140"; //$NON-NLS-1$

	public static final String DEV_DER_E_0142 = "DEVDERE0142"; //$NON-NLS-1$

	public static final String DEV_DER_W_0143 = "DEVDERW0143"; //$NON-NLS-1$

	/** messages / log bundle name */
	private static final String BUNDLE_NAME = "OSGI-INF.l10n.DERmessages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once, when the class initialises, using the default locale at that
	 * moment, so later locale changes are ignored. The dotted base name is looked up as
	 * OSGI-INF/l10n/DERmessages with locale suffixes. If no bundle is found, getBundle throws
	 * MissingResourceException, class initialisation fails, and every later use of Messages fails
	 * with NoClassDefFoundError.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Only static access is intended; the class holds no state beyond the bundle.
	 */
	private Messages() {
		// no instantiation
	}

	/**
	 * Fetches a string from the resources bundle.
	 * @param key Message key
	 * @return Message, or the key enclosed in '!' if the bundle has no such key
	 */
	public static String getString(final String key) {
		// A missing key gives the key wrapped in '!' instead of an exception, so DEVDERE0113
		// becomes "!DEVDERE0113!" and an absent text shows up in logs without breaking the caller.
		// A null key is not caught, because ResourceBundle.getString throws NullPointerException
		// for it.
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// This concatenation stays textual only because key is a String; two chars would add
			// as ints.
			return '!' + key + '!';
		}
	}

	/**
	 * Formats the message for the given key with the given parameters.
	 * Unless the key starts with the message indicator, the result is prefixed with "[key] ".
	 * @param key Message key
	 * @param parms Message parameters
	 * @return Formatted message
	 */
	public static String getMessage(final String key, final Object... parms) {
		// The text comes from getString, so a missing key still formats, as "!key!" with all
		// parameters dropped.
		String template = getString(key);
		// The template is a MessageFormat pattern: {0}, {1} are replaced by parms in order, a
		// single quote must be written as '' in the bundle, and an unbalanced brace throws
		// IllegalArgumentException here. Numbers and dates are formatted for the default locale. A
		// placeholder without a matching parameter stays literally in the output, e.g. "{1}", and
		// surplus parameters are ignored. A new MessageFormat is built per call because instances
		// are not safe to share between threads.
		final MessageFormat format = new MessageFormat(template);
		// With a template of "Bad stream id {0}" and the parameter "a-b", key DEVDERE0113 gives
		// "[DEVDERE0113] Bad stream id a-b".
		String prefix = key.startsWith(MESSAGE_INDICATOR) ? "" : "["+key+"] ";
		return prefix+format.format(parms);
	}
}
