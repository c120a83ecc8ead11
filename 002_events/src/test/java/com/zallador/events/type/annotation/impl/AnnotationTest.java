/*
 * Tests that build a two-field annotation type through the factory's builders and create
 * annotations from it, checking defaults, equality and how an int value is stored in an INT64
 * field. It then checks the error keys for a malformed qualified name, a field name that starts
 * with a digit, a field with no type and values that do not fit the type's fields.
 */
package com.zallador.events.type.annotation.impl;

import static com.zallador.events.TestTypes.assertMessageKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.common.EventException;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationFieldType;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.annotation.api.impl.AnnotationFieldDefinitionBuilder;
import com.zallador.events.type.annotation.api.impl.AnnotationTypeBuilder;
import com.zallador.events.type.annotation.api.impl.AnnotationTypeFactory;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AnnotationTest {

	@Test
	void buildsAnnotationTypeAndAnnotation() throws Exception {
		AnnotationFieldDefinitionBuilder fieldBuilder = AnnotationTypeFactory.getAnnotationFieldDefinitionBuilder();
		// A single field builder serves both definitions, and reset() clears the first field's
		// name and type before the second is defined.
		AnnotationType unit = AnnotationTypeFactory.getAnnotationTypeBuilder().setQualifiedName("sample.Unit")
				.addFieldDefinition(fieldBuilder.setName("name").setType(AnnotationFieldType.STRING).build())
				.addFieldDefinition(fieldBuilder.reset().setName("scale").setType(AnnotationFieldType.INT64).build())
				.setFieldApplicable(true).build();

		Annotation annotation = unit.createAnnotationBuilder().setValue("name", "EUR").build();

		assertEquals(Arrays.asList("name", "scale"), unit.getFieldNames());
		assertEquals(AnnotationFieldType.INT64, unit.getFieldDefinition("scale").getType());
		// Only field applicability was set; event applicability and repeatability stay false.
		assertTrue(unit.isFieldApplicable() && !unit.isEventApplicable() && !unit.isRepeatable());
		assertEquals("EUR", annotation.getValue("name"));
		// A field that was never set reads back as 0L for INT64.
		assertEquals(0L, (long) annotation.getValue("scale"));
		assertEquals(annotation, annotation.toBuilder().build());
		// An int value for an INT64 field is stored as a long, so it equals an annotation built
		// with 2L.
		Annotation scaled = unit.createAnnotationBuilder().setValue("scale", 2).build();
		assertEquals(2L, (long) scaled.getValue("scale"));
		assertEquals(unit.createAnnotationBuilder().setValue("scale", 2L).build(), scaled);
	}

	@Test
	void refusesInvalidAnnotations() throws Exception {
		AnnotationTypeBuilder typeBuilder = AnnotationTypeFactory.getAnnotationTypeBuilder();
		AnnotationFieldDefinitionBuilder fieldBuilder = AnnotationTypeFactory.getAnnotationFieldDefinitionBuilder();
		// An empty segment between the dots is refused, so the type builder keeps no name and
		// building it fails.
		assertMessageKey("DEVDTI0016", () -> typeBuilder.setQualifiedName("sample..Unit"));
		assertMessageKey("DEVDTE0012", typeBuilder::build);
		assertMessageKey("DEVDTI0015", () -> fieldBuilder.setName("1name"));
		// A field with a name but no type cannot be built.
		assertThrows(EventException.class, () -> fieldBuilder.setName("name").build());

		// The field builder still holds the name "name" from the failed build above, so only the
		// type needs adding.
		AnnotationType unit = typeBuilder.setQualifiedName("sample.Unit")
				.addFieldDefinition(fieldBuilder.setType(AnnotationFieldType.STRING).build()).build();
		// An int for the STRING field is refused, and so is "scale", which this type does not
		// define.
		assertMessageKey("DEVDTE0008", () -> unit.createAnnotationBuilder().setValue("name", 1));
		assertMessageKey("DEVDTE0007", () -> unit.createAnnotationBuilder().setValue("scale", 1L));
	}
}
