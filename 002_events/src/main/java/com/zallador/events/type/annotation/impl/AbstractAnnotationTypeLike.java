package com.zallador.events.type.annotation.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationFieldType;
import com.zallador.events.type.annotation.AnnotationTypeLike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for a (mutable) %AnnotationTypeBuilder, and an (immutable) %AnnotationType.
 */
public abstract class AbstractAnnotationTypeLike implements AnnotationTypeLike {

    /**
     * The fully qualified name of this type.
     */
    protected String name;

    /**
     * A map of field names to field definitions. This map, together with the flag fields, defines the structure of the %AnnotationType.
     */
    protected Map<String, AnnotationFieldDefinition> annotationFieldDefinitionMap = new LinkedHashMap<>();

    /**
     * This flag indicates whether Annotations of this type are allowed to be applied to Events.
     */
    protected boolean eventApplicable;

    /**
     * This flag indicates whether Annotations of this type are allowed to be applied to Fields.
     */
    protected boolean fieldApplicable;

    /**
     * This flag indicates whether Annotations of this type are allowed to be repeated on their eventual targets.
     * If true, multiple (instances of) Annotations of this type may be applied to (parts of) an %EventType.
     * Otherwise only a single instance is allowed.
     */
    protected boolean repeatable;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getFieldNames() {
        // Returns a read-only snapshot in definition order. Later changes to the map do not show
        // up in the returned list.
        return Collections.unmodifiableList(new ArrayList<String>(annotationFieldDefinitionMap.keySet()));
    }

    @Override
    public boolean hasFieldName(String name) {
        return annotationFieldDefinitionMap.containsKey(name);
    }

    @Override
    public AnnotationFieldDefinition getFieldDefinition(String name) {
        return annotationFieldDefinitionMap.get(name);
    }

    @Override
    public boolean isEventApplicable() {
        return eventApplicable;
    }

    @Override
    public boolean isFieldApplicable() {
        return fieldApplicable;
    }

    @Override
    public boolean isRepeatable() {
        return repeatable;
    }

    /**
     * Check that value is of the correct type for the given field.
     * @param name    name of the field.
     * @param value   value to check.
     * @throws EventException if value is of the wrong type.
     */
    public <T> void checkFieldType(String name, T value) throws EventException {
        // Get the field's type.
        AnnotationFieldType type = annotationFieldDefinitionMap.get(name).getType();
        // Values are never converted. INT64 accepts both Integer and Long, and FLOAT64 accepts
        // both Float and Double. A null value fails every case and is rejected.
        switch (type) {
        case INT64:
            if (!(value instanceof Integer) && !(value instanceof Long)) {
                throw new EventException(Messages.getMessage("DEVDTE0008", name, value, AnnotationFieldType.INT64));
            }
            break;
        case FLOAT64:
            if (!(value instanceof Float) && !(value instanceof Double)) {
                throw new EventException(Messages.getMessage("DEVDTE0008", name, value, AnnotationFieldType.FLOAT64));
            }
            break;
        case BOOLEAN:
            if (!(value instanceof Boolean)) {
                throw new EventException(Messages.getMessage("DEVDTE0008", name, value, AnnotationFieldType.BOOLEAN));
            }
            break;
        case STRING:
            if (!(value instanceof String)) {
                throw new EventException(Messages.getMessage("DEVDTE0008", name, value, AnnotationFieldType.STRING));
            }
            break;
        // Any field type without a case here rejects every value.
        default:
            throw new EventException(Messages.getMessage("DEVDTE0009", name, value));
        }
    }
}
