/*
 * Entry point supplying the builders for event types, field definitions and type info, plus
 * descriptors.
 */
package com.zallador.events.type;

import com.zallador.events.type.info.EventTypeInfoBuilder;

public interface TypeFactory {

	EventTypeBuilder getEventTypeBuilder();

	FieldDefinitionBuilder getFieldDefinitionBuilder();
	
	EventTypeInfoBuilder getEventTypeInfoBuilder();

	TypeDescriptorFactory getTypeDescriptorFactory();

}
