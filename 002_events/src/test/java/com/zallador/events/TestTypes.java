/*
 * Shared fixtures for the tests: the type factory from the non-OSGi provider, a map-backed event
 * type provider, and short builders for fields, event types and a one-field annotation type. Tests
 * build types through typeBuilder and field, then register them in a MapProvider so that nested
 * event types can be looked up again by name and variant key. assertMessageKey ties a failure to
 * the bracketed message key inside the exception text.
 */
package com.zallador.events;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.FieldDefinitionBuilder;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationFieldType;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.annotation.api.impl.AnnotationTypeFactory;
import com.zallador.events.type.nonosgi.FactoryProvider;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.function.Executable;

/**
 * Types shared by the tests.
 */
public final class TestTypes {

	/**
	 * FactoryProvider always hands out the same instance, so every test shares this factory and
	 * the descriptor factory taken from it.
	 */
	public static final TypeFactory TF = FactoryProvider.getTypeFactory();

	public static final TypeDescriptorFactory TDF = TF.getTypeDescriptorFactory();

	/**
	 * Knows the event types put into it, the unique ones also by name alone.
	 */
	public static class MapProvider implements EventTypeProvider {
		/**
		 * Keys are either the qualified name plus "_" plus the variant key, or the bare qualified
		 * name for unique types.
		 */
		private final Map<String, EventType> types = new HashMap<>();

		public void put(EventType eventType) {
			types.put(eventType.getFullyQualifiedName() + "_" + eventType.getVariantKey(), eventType);
			// Unique types are also stored under the bare name, so a lookup with a null variant
			// key finds them; non-unique types are found only with their key. Example: unique
			// "a.U" with key k is stored as "a.U_k" and as "a.U".
			if (eventType.getEventTypeInfo().isUnique()) {
				types.put(eventType.getFullyQualifiedName(), eventType);
			}
		}

		@Override
		public EventType getEventTypeByName(String name, String variantKey) {
			// A null variant key means a lookup by bare name, which only succeeds for unique
			// types.
			return types.get(variantKey == null ? name : name + "_" + variantKey);
		}
	}

	private TestTypes() {
	}

	public static FieldDefinition field(String name, TypeDescriptor type, Annotation... annotations) throws EventException {
		// Annotations are added in the given order, and build is where the builder's checks run.
		FieldDefinitionBuilder builder = TF.getFieldDefinitionBuilder().setName(name).setType(type);
		for (Annotation annotation : annotations) {
			builder.addAnnotation(annotation);
		}
		return builder.build();
	}

	public static EventTypeBuilder typeBuilder(String name, boolean unique, FieldDefinition... fields) throws EventException {
		// The type and its info get the same qualified name; only uniqueness is set on the info,
		// so its other settings keep their defaults.
		EventTypeBuilder builder = TF.getEventTypeBuilder().setQualifiedName(name)
				.setEventTypeInfo(TF.getEventTypeInfoBuilder().setQualifiedName(name).setUnique(unique).build());
		for (FieldDefinition field : fields) {
			builder.addFieldDefinition(field);
		}
		// Returned unbuilt so that callers can still add annotations or an event type provider
		// before build.
		return builder;
	}

	/**
	 * An annotation type with one string field.
	 */
	public static AnnotationType annotationType(String name, String fieldName, boolean eventApplicable, boolean fieldApplicable)
			throws EventException {
		// The single field is always of type STRING; the two flags decide whether annotations of
		// this type may be put on event types, on fields, or both.
		return AnnotationTypeFactory.getAnnotationTypeBuilder().setQualifiedName(name)
				.addFieldDefinition(AnnotationTypeFactory.getAnnotationFieldDefinitionBuilder().setName(fieldName)
						.setType(AnnotationFieldType.STRING).build())
				.setEventApplicable(eventApplicable).setFieldApplicable(fieldApplicable).build();
	}

	public static Annotation eventId(String path) throws EventException {
		// Builds a fresh EventId annotation type on each call, applicable to event types only, and
		// sets its path to the given field name.
		return annotationType("EventId", "path", true, false).createAnnotationBuilder().setValue("path", path).build();
	}

	/**
	 * Asserts that the executable fails with an EventException whose message holds the given message key.
	 */
	public static void assertMessageKey(String key, Executable executable) {
		EventException e = assertThrows(EventException.class, executable);
		// The brackets keep a key from matching a longer one, for example "DEVDTE001" against
		// "[DEVDTE0019]"; the full message is shown when the check fails.
		assertTrue(e.getMessage().contains("[" + key + "]"), e.getMessage());
	}
}
