package com.zallador.events.type.annotation.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationBuilder;
import com.zallador.events.type.annotation.AnnotationType;

import java.util.Map;

/**
 * Mutable %Annotation.
 */
public class AnnotationBuilderImpl extends AbstractAnnotationLike implements AnnotationBuilder {

    /**
     * Basic constructor restricted to internal use.
     * @param fields
     * @param annotationType
     */
    public AnnotationBuilderImpl(Map<String, Object> fields, AnnotationType annotationType) {
        super(fields, annotationType);
    }

    @Override
    public <T> AnnotationBuilder setValue(String fieldName, T value) throws EventException {
        if (annotationType.getFieldNames().contains(fieldName)) {
            // Check that value is of the correct type.
            ((AnnotationTypeImpl) annotationType).checkFieldType(fieldName, value);
            // An int64 field holds a Long and a float64 field a Double, also when set from an Integer or a Float.
            Object fieldValue = value instanceof Integer ? Long.valueOf((Integer) value)
                    : value instanceof Float ? Double.valueOf((Float) value) : value;
            this.fields.put(fieldName, fieldValue);
        } else {
            throw new EventException(Messages.getMessage("DEVDTE0007", fieldName, annotationType.getName()));
        }
        return this;
    }

    @Override
    public AnnotationBuilder reset() {
        fields.clear();
        return this;
    }

    @Override
    public Annotation build() throws EventException {
        return new AnnotationImpl(annotationType, fields);
    }
}
