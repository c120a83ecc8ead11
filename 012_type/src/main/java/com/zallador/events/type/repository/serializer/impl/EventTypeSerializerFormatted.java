package com.zallador.events.type.repository.serializer.impl;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.type.EventType;
import com.zallador.events.type.FieldDefinition;

import java.util.Collection;

/**
 * Writes the event type across several lines, with field names and types aligned in columns and
 * each event annotation on its own line.
 */
public class EventTypeSerializerFormatted extends AbstractEventTypeSerializerUnformatted {

    /**
     * Constructor needs an event type.
     *
     * @param eventType Event type object
     */
    public EventTypeSerializerFormatted(EventType eventType) {
        super(eventType);
    }

    @Override
    public String serialize() {
        // A missing event type yields an empty string rather than an exception.
        if (eventType == null) {
            return "";
        }
        return serializeEventType(eventType);
    }

    /**
     * Returns a fully serialized event type.
     *
     * <p>
     * This implementation creates the event type string similar to the example below:
     * <pre><code>
     * sample.order.OrderPlaced : event
     *     &#064;Source(name = "shop")
     *     &#064;Location(url = "host.example")
     * {
     *     id     : string
     *     amount : float64
     * }
     * </code></pre>
     *
     * @param eventType Event type to be serialized
     * @return Event type serialized as String
     */
    @Override
    protected String serializeEventType(EventType eventType) {
        // Unlike the base form, event annotations are separated by a line break plus indentation
        // instead of a single space.
        return String.format("%s : event%s{%s}"
                , eventType.getFullyQualifiedName()
                , serializeAnnotations(System.lineSeparator() + getSpaces(INDENTATION_CHARS),
                        System.lineSeparator() + getSpaces(INDENTATION_CHARS)
                        , eventType.getAnnotations(), ANNOTATION_TAILSTRING)
                , serializeFieldDefs(System.lineSeparator() + getSpaces(INDENTATION_CHARS)
                        , System.lineSeparator() + getSpaces(INDENTATION_CHARS)
                        , eventType.getFields()
                        , FIELDDEF_TAILSTRING)
        );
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
    @Override
    protected String serializeFieldDefs(String startString, String separatorString
            , Collection<FieldDefinition> fields, String fielddefTailstring) {
        StringBuilder result = new StringBuilder();
        String indentationString = startString;
        boolean firstElem = true;
        if (fields.isEmpty()) {
            return "";
        }
        // Widths come from all fields, so every field line uses the same columns.
        int maxFieldNameLength = getMaxFieldNameLength(fields);
        int maxFieldTypeStringLength = getMaxFieldTypeStringLength(fields);
        for (FieldDefinition field : fields) {
            if (!firstElem) {
                indentationString = separatorString;
            }
            // Further annotations of a field start at the column of its first one: indentation
            // plus both column widths plus both separators. Example: name width 6 and type width 7
            // give 4 + 6 + 3 + 7 + 1 = 21 spaces.
            String annotationsString = serializeAnnotations("",
                    System.lineSeparator()
                            + getSpaces(INDENTATION_CHARS
                            + maxFieldNameLength
                            + maxFieldTypeStringLength
                            + FIELDNAME_FIELDTYPE_SEPARATOR.length()
                            + FIELDTYPE_FIELDANNOTATION_SEPARATOR.length())
                    , field.getAnnotations(), "");
            String formatString;
            if (annotationsString.isEmpty()) {
                // Without annotations the type is not padded, so the line has no trailing spaces.
                // The two extra format arguments are ignored.
                formatString = "%s%-" + maxFieldNameLength + "s%s%s"; // name type
            } else {
                formatString = "%s%-" + maxFieldNameLength + "s%s%-" + maxFieldTypeStringLength + "s%s%s"; // name type annotationstext
            }
            result.append(String.format(formatString
                    , indentationString
                    , field.getName()
                    , FIELDNAME_FIELDTYPE_SEPARATOR
                    , ((InternalTypeDescriptor)field.getType()).getSerializedTypeName()
                    , FIELDTYPE_FIELDANNOTATION_SEPARATOR
                    , annotationsString
            ));
            firstElem = false;
        }
        result.append(fielddefTailstring);
        return result.toString();
    }

}
