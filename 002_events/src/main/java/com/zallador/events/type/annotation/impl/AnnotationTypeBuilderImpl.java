/*
 * Accumulates a qualified name, field definitions and three flags, then produces an immutable
 * AnnotationType. The name is validated when set, and definitions are stored under their own names
 * in insertion order. build requires only a name. AnnotationTypeImpl copies the map, so changing
 * or resetting the builder afterwards leaves built types unchanged.
 */
package com.zallador.events.type.annotation.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.common.Utilities;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.annotation.api.impl.AnnotationTypeBuilder;

import java.util.regex.Matcher;

/**
 * Mutable %AnnotationType.
 */
public class AnnotationTypeBuilderImpl extends AbstractAnnotationTypeLike implements AnnotationTypeBuilder {

    @Override
    public AnnotationType build() throws EventException {
        // Only the name is mandatory; a type with no fields and all flags false still builds.
        if (name == null) {
            throw new EventException(Messages.getMessage("DEVDTE0012"));
        }
        return new AnnotationTypeImpl(name, annotationFieldDefinitionMap, eventApplicable, fieldApplicable, repeatable);
    }

    @Override
    public AnnotationTypeBuilder setQualifiedName(String name) throws EventException {
        checkName(name);
        this.name = name;
        return this;
    }

    @Override
    public AnnotationTypeBuilder addFieldDefinition(AnnotationFieldDefinition fieldDefinition) throws EventException {
        // A second definition with the same name replaces the first but keeps the first one's
        // position in the field order.
        annotationFieldDefinitionMap.put(fieldDefinition.getName(), fieldDefinition);
        return this;
    }

    @Override
    public AnnotationTypeBuilder setEventApplicable(boolean eventApplicable) {
        this.eventApplicable = eventApplicable;
        return this;
    }

    @Override
    public AnnotationTypeBuilder setFieldApplicable(boolean fieldApplicable) {
        this.fieldApplicable = fieldApplicable;
        return this;
    }

    @Override
    public AnnotationTypeBuilder setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
        return this;
    }

    @Override
    public AnnotationTypeBuilder reset() {
        // Restores the state of a newly created builder: no name, no fields, all flags false.
        name = null;
        annotationFieldDefinitionMap.clear();
        eventApplicable = false;
        fieldApplicable = false;
        repeatable = false;
        return this;
    }

    private void checkName(String typeName) throws EventException {
        // Null is rejected before matching, since the matcher would throw on it.
        if (typeName == null) {
            throw new EventException(Messages.getMessage("DEVDTI0016", "null"));
        }
        Matcher m = Utilities.TYPE_NAME_PATTERN.matcher(typeName);
        if (!m.matches()) {
            throw new EventException(Messages.getMessage("DEVDTI0016", typeName));
        }
    }

}
