package com.zallador.events.type;

/**
 * A descriptor for a map type.
 * <br/>
 * A map hold key->value, where the type of the key and the value are described by sub-type descriptors.
 */
public interface MapDescriptor extends TypeDescriptor {

	/**
	 * The type used for a key in the map.
	 * @return The type of the key for this map.
	 */
	TypeDescriptor getKeyType();

	/**
	 * The type used for a value in the map.
	 * @return The type of the value for this map.
	 */
	TypeDescriptor getValueType();

}
