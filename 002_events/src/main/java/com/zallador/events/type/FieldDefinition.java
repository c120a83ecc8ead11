package com.zallador.events.type;

/**
 * A definition entry in an {@link EventType}, describing a named field of a specific type
 * and optionally decorated with annotations.
 */
public interface FieldDefinition extends FieldDefinitionLike {

	/**
     * Creates a builder populated with the contents of this {@code FieldDefinition}.
     * @return FieldDefinitionBuilder with populated with this FieldDefinition's contents.
     */
	FieldDefinitionBuilder toBuilder();

}
