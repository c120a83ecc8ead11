/*
 * Hands out new, empty builders for event types, field definitions and event type infos. It also
 * keeps one type descriptor factory for the whole life of the factory instance.
 */
package com.zallador.events.type.impl;

import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.FieldDefinitionBuilder;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.descriptor.impl.TypeDescriptorFactoryImpl;
import com.zallador.events.type.info.EventTypeInfoBuilder;
import com.zallador.events.type.info.impl.EventTypeInfoBuilderImpl;

/**
 * Default implementation of {@link TypeFactory}. All builders share one {@link TypeDescriptorFactory}, so
 * equal type descriptors are the same instance.
 */
public class TypeFactoryImpl implements TypeFactory {

	/**
	 * Created once per TypeFactoryImpl and returned by every getTypeDescriptorFactory call.
	 */
	private final TypeDescriptorFactory typeDescriptorFactory = new TypeDescriptorFactoryImpl();

	@Override
	public EventTypeBuilder getEventTypeBuilder() {
		// Each call returns a new, independent builder. Builders are never shared between callers.
		return new EventTypeBuilderImpl();
	}

	@Override
	public FieldDefinitionBuilder getFieldDefinitionBuilder() {
		return new FieldDefinitionBuilderImpl();
	}

	@Override
	public EventTypeInfoBuilder getEventTypeInfoBuilder() {
		return new EventTypeInfoBuilderImpl();
	}

	@Override
	public TypeDescriptorFactory getTypeDescriptorFactory() {
		return typeDescriptorFactory;
	}
}
