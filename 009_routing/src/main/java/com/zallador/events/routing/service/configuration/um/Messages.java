/*
 * Looks up localized text by key in a resource bundle loaded once when the class initializes, then
 * formats it with MessageFormat. A missing key is returned as the key wrapped in '!', so a lookup
 * never throws for a missing entry.
 */
package com.zallador.events.routing.service.configuration.um;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	public static final String DEV_SCUM = "DEVSCUM";
	private static final String MESSAGE_INDICATOR = "DEVSCUMM";

	public static final String DEV_ERSCUM_E_0000 = DEV_SCUM + "E" + "0000";
	public static final String DEV_ERSCUM_E_0001 = DEV_SCUM + "E" + "0001";
	public static final String DEV_ERSCUM_E_0002 = DEV_SCUM + "E" + "0002";
	
	
	private static final String BUNDLE_NAME = "OSGI-INF.l10n.DERSCUMmessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String getMessage(String key, Object... parms) {
		String value = getString(key);

		MessageFormat format = new MessageFormat(value);

		// The error keys above, such as DEVSCUME0001, do not start with DEVSCUMM, so their result
		// gets a leading "[DEVSCUME0001] " before the formatted text.
		String indicator = key.startsWith(MESSAGE_INDICATOR) ? "" : "[" + key + "] ";

		return indicator + format.format(parms);
	}
	
}
