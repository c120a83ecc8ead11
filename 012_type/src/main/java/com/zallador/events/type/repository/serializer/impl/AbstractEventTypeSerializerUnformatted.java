package com.zallador.events.type.repository.serializer.impl;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationType;

import java.util.Collection;

/**
 * Base for event type serializers. It holds the event type and the shared building blocks that
 * subclasses combine into one text form. Output uses the platform line separator, so it differs
 * between operating systems.
 */
public abstract class AbstractEventTypeSerializerUnformatted {
    public static final String FIELDNAME_FIELDTYPE_SEPARATOR = " : ";
    public static final String EVENTNAME_EVENTANNOTATION_SEPARATOR = " ";
    public static final String FIELDTYPE_FIELDANNOTATION_SEPARATOR = " ";
    public static final String ANNOTATION_KEYVALUE_LIST_SEPARATOR_STRING = ", ";
    public static final String ANNOTATION_TAILSTRING = System.lineSeparator();
    public static final String FIELDDEF_TAILSTRING = System.lineSeparator();
    public static final int INDENTATION_CHARS = 4;

    /**
     * May be null; each subclass decides how a null type is handled.
     */
    protected EventType eventType;

    /**
     * Constructor needs an event type.
     *
     * @param eventType Event type object
     */
    protected AbstractEventTypeSerializerUnformatted(EventType eventType) {
        // setEventType is final, so calling it here never runs subclass code before the subclass
        // is initialised.
        setEventType(eventType);
    }

    /**
     * Setter for event type.
     *
     * @param eventType Event type object
     */
    public final void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Returns the serialized event type.
     *
     * @return Serialized event type as string
     */
    public abstract String serialize();


    /**
     * Returns a fully serialized event type.
     *
     * <p>
     * The event type is serialized to a string of the following form:
     * <pre>
     * eventName " : " "event" [annotations] "{" [ fieldDef { fieldDef } ] "}"
     * </pre>
     *
     * @param eventType Event type to be serialized
     * @return Event type serialized as String
     */
    protected String serializeEventType(EventType eventType) {
        // Event annotations open on a new indented line and are separated by one space. Each field
        // starts on its own new indented line.
        String indentationChars = getSpaces(INDENTATION_CHARS);
        String startString = System.lineSeparator() + indentationChars;
        StringBuilder result = new StringBuilder();
        // With no annotations the annotation part is still the line separator, so "{" always
        // starts its own line. With no fields the body is just "{}".
        result.append(String.format("%s : event%s{%s}"
                , eventType.getFullyQualifiedName()
                , serializeAnnotations(startString,
                        EVENTNAME_EVENTANNOTATION_SEPARATOR, eventType.getAnnotations(), ANNOTATION_TAILSTRING)
                , serializeFieldDefs(startString, startString, eventType.getFields(), FIELDDEF_TAILSTRING)
        ));
        return result.toString();
    }

    /**
     * Returns the serialized field definitions.
     *
     * <p>
     * Field definitions are serialized in the following form:
     * <pre>
     * [ fieldDef { fieldsSeparatorChars fieldDef }]
     * </pre>
     *
     * @param startString       String inserted before the first field definition
     * @param separatorString   String inserted before each further field definition
     * @param fields            Collection of field definitions
     * @param fielddefTailstring String to be appended to the final result
     * @return Serialized field definitions
     */
    protected String serializeFieldDefs(String startString, String separatorString
            , Collection<FieldDefinition> fields, String fielddefTailstring) {
        StringBuilder result = new StringBuilder();
        String indentationString = startString;
        boolean firstElem = true;
        // Unlike serializeAnnotations, an empty collection yields "" without the tail string.
        if (fields.isEmpty()) {
            return "";
        }
        for (FieldDefinition field : fields) {
            if (!firstElem) {
                indentationString = separatorString;
            }
            // Empty start and tail strings make this "" when the field has no annotations, which
            // selects the shorter format below.
            String annotationsString = serializeAnnotations("",
                    FIELDTYPE_FIELDANNOTATION_SEPARATOR, field.getAnnotations(), "");
            String formatString;
            // Both formats get six arguments, and String.format ignores the two extra ones. So a
            // field without annotations ends right after its type with no trailing separator.
            if (annotationsString.isEmpty()) {
                formatString = "%s%s%s%s";
            } else {
                formatString = "%s%s%s%s%s%s";
            }
            result.append(String.format(formatString
                    , indentationString
                    , field.getName()
                    , FIELDNAME_FIELDTYPE_SEPARATOR
                    , ((InternalTypeDescriptor) field.getType()).getSerializedTypeName()
                    , FIELDTYPE_FIELDANNOTATION_SEPARATOR
                    , annotationsString
            ));
            firstElem = false;
        }
        result.append(fielddefTailstring);
        return result.toString();
    }

    /**
     * Helper to determine the maximum serialized field type name length in
     * a collection of field definitions.
     *
     * @param fields Collection of field definitions
     * @return Maximum serialized field type name length
     */
    protected int getMaxFieldTypeStringLength(Collection<FieldDefinition> fields) {
        // Returns 0 for an empty collection.
        int maxFieldTypeStringLength = 0;
        for (FieldDefinition field : fields) {
            int fieldTypeLength = ((InternalTypeDescriptor) field.getType()).getSerializedTypeName().length();
            if (fieldTypeLength > maxFieldTypeStringLength) {
                maxFieldTypeStringLength = fieldTypeLength;
            }
        }
        return maxFieldTypeStringLength;
    }

    /**
     * Helper to determine the maximum field name length in a collection of field definitions.
     *
     * @param fields Collection of field definitions
     * @return Maximum field name length
     */
    protected int getMaxFieldNameLength(Collection<FieldDefinition> fields) {
        // Returns 0 for an empty collection.
        int maxFieldNameLength = 0;
        for (FieldDefinition field : fields) {
            int fieldNameLength = field.getName().length();
            if (fieldNameLength > maxFieldNameLength) {
                maxFieldNameLength = fieldNameLength;
            }
        }
        return maxFieldNameLength;
    }

    /**
     * Returns the serialized annotations.
     *
     * <p>
     * Annotations are serialized in the following form:
     * <pre>
     * [ "@" annotation ]
     * </pre>
     *
     * @param startString Start string before first annotation
     * @param elementSeparator Annotation separator
     * @param annotations Collection of annotations
     * @param annotationTailstring Tail string appended to result
     * @return Serialized annotations
     */
    protected String serializeAnnotations(String startString, String elementSeparator
            , Collection<Annotation> annotations, String annotationTailstring) {
        StringBuilder result = new StringBuilder();
        // The first annotation is preceded by startString, every later one by elementSeparator.
        String separatorString = startString;
        boolean firstElem = true;
        // The iteration will only be executed if annotations is not empty
        for (Annotation annotation : annotations) {
            if (!firstElem) {
                separatorString = elementSeparator;
            }
            AnnotationType annotationType = annotation.getAnnotationType();
            String name = annotationType.getName();
            result.append(String.format("%s@%s%s"
                    , separatorString
                    , name
                    , serializeAnnotationParameterList(annotation)
            ));
            firstElem = false;
        }
        // The tail is appended even when there are no annotations.
        result.append(annotationTailstring);
        return result.toString();
    }

    /**
     * Returns the serialized annotation parameter list.
     *
     * <p>
     * The annotation parameter list is serialized in the following form:
     * <pre>
     * "(" { keyValuePair { ",", keyValuePair} } ")"
     * </pre>
     *
     * @param annotation Annotation object
     * @return Serialized annotation parameter list
     */
    protected String serializeAnnotationParameterList(Annotation annotation) {
        StringBuilder result = new StringBuilder();
        boolean firstElem = true;
        String separator = "";
        AnnotationType annotationType = annotation.getAnnotationType();
        Collection<String> fieldNames = annotationType.getFieldNames();
        // An annotation type without fields is written as "@Name" with no parentheses.
        if (!fieldNames.isEmpty()) {
            result.append('(');
            for (String fieldName : fieldNames) {
                if (!firstElem) {
                    separator = ANNOTATION_KEYVALUE_LIST_SEPARATOR_STRING;
                }
                try {
                    // Every value is quoted, numbers and booleans included, e.g. limit = "10".
                    result.append(String.format("%s%s = \"%s\""
                            , separator
                            , fieldName
                            , serializeAnnotationFieldValue(annotationType.getFieldDefinition(fieldName)
                            , annotation.getValue(fieldName))
                    ));
                } catch (EventException x) {
                    // Fields whose value cannot be read are skipped
                }
                firstElem = false;
            }
            result.append(')');
        }
        return result.toString();
    }

    /**
     * Helper to serialize an annotation field value object found in an annotation value map.
     *
     * @param fieldDefinition Annotation field definition
     * @param value           Annotation value as Object
     * @return Serialized annotation field value
     */
    protected String serializeAnnotationFieldValue(AnnotationFieldDefinition fieldDefinition, Object value) {
        // The value must match the declared field type, or the cast throws ClassCastException. A
        // null value for the three primitive types throws NullPointerException on unboxing.
        switch (fieldDefinition.getType()) {
            case BOOLEAN:
                return Boolean.toString((boolean) value);
            case FLOAT64:
                return Double.toString((double) value);
            case INT64:
                return Long.toString((long) value);
            default:
                // Double quotes are escaped with a backslash, e.g. say "hi" becomes say \"hi\".
                // All other characters are written unchanged.
                return ((String) value).replaceAll("\"", "\\\\\"");
        }
    }

    /**
     * Zero or a negative count yields "".
     */
    protected String getSpaces(int indentationLevelChars) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < indentationLevelChars; index++) {
            result.append(' ');
        }
        return result.toString();
    }

}
