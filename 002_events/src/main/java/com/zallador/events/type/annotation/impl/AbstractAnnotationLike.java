package com.zallador.events.type.annotation.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationFieldType;
import com.zallador.events.type.annotation.AnnotationLike;
import com.zallador.events.type.annotation.AnnotationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for a (mutable) %AnnotationBuilder, and an (immutable) %Annotation.
 */
public abstract class AbstractAnnotationLike implements AnnotationLike {

    /**
     * The %AnnotationType to which this AbstractAnnotationLike conforms.
     */
    protected AnnotationType annotationType;

    /**
     * A map of field names to field values. If no value is set explicitly for
     * a field in this map, that field's value will be the default value for its
     * data type.
     */
    protected Map<String, Object> fields;

    /**
     * Basic constructor restricted to internal use. If fields contains
     * any Object values that should be immutable in the resulting
     * Annotation, those Objects must be created as immutable
     * (unmodifiable) objects.
     * @param fields
     * @param annotationType
     */
    public AbstractAnnotationLike(Map<String, Object> fields, AnnotationType annotationType) {
        // Copying means later changes to the caller's map do not reach this object, but the values
        // themselves are shared, not copied.
        this.fields = new HashMap<>(fields);
        this.annotationType = annotationType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue(String fieldName) throws EventException {
        // A field the type does not define is rejected even if the map happens to hold a value
        // under that name.
        AnnotationFieldDefinition fieldDefinition = annotationType.getFieldDefinition(fieldName);
        if (fieldDefinition == null) {
            throw new EventException(Messages.getMessage("DEVDTE0007", fieldName, annotationType.getName()));
        }
        Object fieldValue = fields.get(fieldName);
        AnnotationFieldType type = fieldDefinition.getType();
        // An unset field reads as its type's default value, so callers never have to tell "unset"
        // apart from "default".
        if (fieldValue == null) {
            fieldValue = type.getDefaultValue();
        }
        // TODO make sure cast to T is ok.
        return (T) fieldValue;
    }

    @Override
    public AnnotationType getAnnotationType() {
        return annotationType;
    }

    @Override
    public int hashCode() {
        // Uses the same inputs as equals: the type name plus the non-null values of the type's own
        // fields. Map keys the type does not define are ignored.
        final int prime = 31;
        int result = 1;
        result = prime * result + annotationType.getName().hashCode();
        for (String fieldName : annotationType.getFieldNames()) {
            Object thisValue = fields.get(fieldName);
            if (thisValue != null) {
                result = prime * result + thisValue.hashCode();
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a builder never equals a built annotation holding the
        // same values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractAnnotationLike other = (AbstractAnnotationLike) obj;
        if (!annotationType.getName().equals(other.annotationType.getName())) {
            return false;
        }
        // Compares stored values, not getValue results, so an unset field and one explicitly set
        // to its default value make the objects unequal.
        for (String fieldName : annotationType.getFieldNames()) {
            Object thisValue = fields.get(fieldName);
            Object otherValue = other.fields.get(fieldName);
            if (thisValue == null) {
                if (otherValue != null) {
                    return false;
                }
            } else {
                if (!thisValue.equals(otherValue)) {
                    return false;
                }
            }
        }
        return true;
    }
}
