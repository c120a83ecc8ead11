package com.zallador.events.type.annotation.impl;

import com.zallador.events.type.annotation.AnnotationBuilder;
import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable %AnnotationType.
 *
 * Objects of this class are immutable:
 * String is immutable, as are all primitive fields, as well as fields holding
 * AnnotationFieldDefinition objects which are also immutable. However, the Map
 * referred to by AbstractAnnotationTypeLike.annotationFieldDefinitionMap is mutable,
 * so that must be treated carefully. This is why we create a copy in the constructor.
 *
 */
public class AnnotationTypeImpl extends AbstractAnnotationTypeLike implements AnnotationType {

    /**
     * Full constructor restricted to internal use. The map annotationFieldDefinitions
     * will be copied and stored in this newly created AnnotationTypeImpl, so it does
     * not have to be immutable, but that does not hurt. The AnnotationFieldDefinitions
     * contained in the map must be immutable and are not copied, though.
     * @param name
     * @param annotationFieldDefinitions
     * @param eventApplicable
     * @param fieldApplicable
     * @param repeatable
     */
    public AnnotationTypeImpl(String name,
        Map<String, AnnotationFieldDefinition> annotationFieldDefinitions,
        boolean eventApplicable,
        boolean fieldApplicable,
        boolean repeatable) {
        this.name = name;
        // The LinkedHashMap copy keeps the builder's definition order, which getFieldNames relies
        // on.
        annotationFieldDefinitionMap = new LinkedHashMap<String, AnnotationFieldDefinition>(
            annotationFieldDefinitions);
        this.eventApplicable = eventApplicable;
        this.fieldApplicable = fieldApplicable;
        this.repeatable = repeatable;
    }

    @Override
    public AnnotationBuilder createAnnotationBuilder() {
        // The builder starts with no values, so every field reads as its default until it is set.
        return new AnnotationBuilderImpl(new HashMap<String, Object>(), this);
    }

    @Override
    public String toString() {
        // The flags appear only when true, followed by the field definitions in definition order.
        return "[@" + name + ": "
            + (eventApplicable ? " <event applicable>" : "")
            + (fieldApplicable ? " <field applicable>" : "")
            + (repeatable ? " <repeatable>" : "")
            + annotationFieldDefinitionMap
            + "]";
    }
}
