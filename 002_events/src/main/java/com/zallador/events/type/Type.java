package com.zallador.events.type;

/**
 * A parsed and resolved EventType.
 * <p>This differs from EventType in that it values all name references with fully-qualified name.
 */
public interface Type extends TypeLike {

	/**
	 * A checksum/hash code that is unique for the content of this type and any of its sub-types.
	 * <p>Essentially this is a hash code that is uniquely generated for each distinct collection of types within an {@link EventType} hierarchy.
	 * @return The checksum.
	 */
	String getVariantKey();

	/**
	 * A 'extended' checksum/hash code that is unique for the content of this type and any of its sub-types,
	 * including any resolved annotation types.
	 * @see #getVariantKey()
	 * @return The extended checksum.
	 */
	String getExtendedKey();

}
