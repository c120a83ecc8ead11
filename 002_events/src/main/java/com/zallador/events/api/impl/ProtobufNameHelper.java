/*
 * Builds and splits protobuf message names of the form typeName_variantKey_formatLevel. The
 * four-part constructor joins the parts, and the one-string constructor parses a full name back
 * into them, so both directions use the same layout. Parsing splits on the last two underscores,
 * so a type name may itself contain underscores.
 */
package com.zallador.events.api.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class helps to parse protobuf message names. e.g.
 * HAWK_ABCDEFFF_J10
 */
public class ProtobufNameHelper {

	private static final Pattern formatLevelPattern = Pattern.compile("(\\p{Alpha}+)(\\p{Digit}+)");

	private String typeName;
	private String variantKey;
	private String format;
	private String typeLevel;
	private String fullName;

	public ProtobufNameHelper(String typeName, String variantKey, String format, String typeLevel) {
		this.typeName = typeName;
		this.variantKey = variantKey;
		this.format = format;
		this.typeLevel = typeLevel;
		// No separator is placed between format and level, so format "J" with level "10" gives a
		// final part of "J10".
		this.fullName = typeName + "_" + variantKey + "_" + format + typeLevel;
	}

	/**
	 * For "HAWK_ABCDEFFF_J10" the final part "J10" is split off first, then "HAWK_ABCDEFFF" gives
	 * type "HAWK" and variant "ABCDEFFF". A name with fewer than two underscores makes substring
	 * throw StringIndexOutOfBoundsException.
	 */
	public ProtobufNameHelper(String fullName) {
		this.fullName = fullName;

		int last = fullName.lastIndexOf('_');
		String formatLevel = fullName.substring(last + 1);
		String typeVariant = fullName.substring(0, last);

		last = typeVariant.lastIndexOf('_');
		this.typeName = typeVariant.substring(0, last);
		this.variantKey = typeVariant.substring(last + 1);

		// A two-character final part is split by position, one format letter plus one level
		// character. Longer parts must match letters followed by digits, so "J10" gives "J" and
		// "10"; otherwise format and typeLevel stay null.
		if (formatLevel.length() == 2) {
			this.format = formatLevel.substring(0, 1);
			this.typeLevel = formatLevel.substring(1);
		} else {
			Matcher matcher = formatLevelPattern.matcher(formatLevel);
			if (matcher.matches()) {
				this.format = matcher.group(1);
				this.typeLevel = matcher.group(2);
			}
		}

	}

	public String getFullName() {
		return fullName;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getVariantKey() {
		return variantKey;
	}

	public String getFormat() {
		return format;
	}

	public String getTypeLevel() {
		return typeLevel;
	}

}
