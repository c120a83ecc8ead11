package com.zallador.events.common;

import java.util.regex.Pattern;

public final class Utilities {

	/**
	 * A qualified type name: identifiers separated by dots. An identifier starts with a letter or
	 * underscore, followed by letters, decimal digits or underscores.
	 */
	public static final Pattern TYPE_NAME_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*)*");

	private Utilities() {
		// Hide me
	}
}
