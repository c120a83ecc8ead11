/*
 * Builds a multi-line text form of one annotation type: its name, a flags line naming which of the
 * event-applicable, field-applicable and repeatable properties are set, then a braced block with
 * one "name : type;" line per field. The annotation type is fixed at construction and read again
 * on each serialize call, and each result is also logged at debug level.
 */
package com.zallador.events.type.repository.serializer.impl;

import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationFieldType;
import com.zallador.events.type.annotation.AnnotationType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to serialize an annotation type object to a string.
 */
public class AnnotationTypeSerializer {
  private static final Logger logger = LoggerFactory.getLogger(AnnotationTypeSerializer.class);
  private AnnotationType annotationType;

  public AnnotationTypeSerializer(AnnotationType annotationType) {
    this.annotationType = annotationType;
  }

  /**
   * Returns the annotation type as a string.
   *
   * <p>
   * ANNOTATIONNAME ":" "annotation" "flags" "(" FLAGS ")" "{" {ANNOTATIONFIELDNAME ":" FIELDTYPENAME";" } "}"
   * </p>
   *
   * @return Serialized annotation type
   */
  public String serialize() {
    StringBuilder result = new StringBuilder(30);
    result.append(annotationType.getName())
      .append(" : annotation")
      .append('\n')
      .append("flags (");
    // addComma records that a flag was already written, so ", " appears only between flags; with
    // field-applicable and repeatable set the line reads "flags (fieldApplicable, repeatable)",
    // and with none set it reads "flags ()".
    boolean addComma = false;
    if (annotationType.isEventApplicable()) {
      result.append("eventApplicable");
      addComma = true;
    }
    if (annotationType.isFieldApplicable()) {
      if (addComma) {
        result.append(", ");
      }
      result.append("fieldApplicable");
      addComma = true;
    }
    if (annotationType.isRepeatable()) {
      if (addComma) {
        result.append(", ");
      }
      result.append("repeatable");
    }
    result.append(")\n")
      .append("{\n");
    // Fields appear in getFieldNames iteration order, each indented two spaces.
    for (String fieldname : annotationType.getFieldNames()) {
      AnnotationFieldDefinition field = annotationType.getFieldDefinition(fieldname);
      result.append("  ")
        .append(fieldname)
        .append(" : ")
        .append(getTypeName(field.getType()))
        .append(";\n");
    }
    result.append('}');
    logger.debug("serialized annotation type: \n{}", result.toString());
    return result.toString();
  }

  private String getTypeName(AnnotationFieldType type) {
    switch(type) {
      case BOOLEAN:
        return "boolean";
      case FLOAT64:
        return "float64";
      case INT64:
        return "int64";
      case STRING:
        return "string";
    }
    // Reached only for a type outside the four cases; append then writes "null" as the type name.
    return null;
  }
}
