package com.zallador.events.type.annotation.impl;

import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationBuilder;
import com.zallador.events.type.annotation.AnnotationType;

import java.util.Map;
import java.util.Set;

/**
 * Immutable %Annotation.
 *
 * Objects belonging to this class are immutable:
 * String is immutable, as are all primitive fields, as well as fields holding the other immutable AbstractAnnotationTypeLike
 * and %Annotation objects. However, the Map referred to by AbstractAnnotationLike.fields is mutable, so that must
 * be treated carefully. This is why we create a copy in the constructor of AbstractAnnotationLike.
 *
 */
public final class AnnotationImpl extends AbstractAnnotationLike implements Annotation {

    /**
     * Basic constructor restricted to internal use. The Map "fields" gets copied here.
     * If the fields' values should be immutable, those values must already be
     * immutable when put into the map.
     * @param annotationType
     * @param fields
     */
    public AnnotationImpl(AnnotationType annotationType, Map<String, Object> fields) {
        super(fields, annotationType);
    }

    @Override
    public AnnotationBuilder toBuilder() {
        // The builder gets its own copy of the values, so edits to it never affect this
        // annotation.
        return new AnnotationBuilderImpl(fields, annotationType);
    }

    @Override
    public String toString() {
        // The counter adds a separator after every entry except the last, e.g. "@a.B(x = 1, y =
        // true)". Unset fields are not listed, and the order follows the HashMap.
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, Object>> entrySet = fields.entrySet();
        int counter = entrySet.size();
        for (Map.Entry<String, Object> entry : entrySet) {
            sb.append(entry.getKey());
            sb.append(" = ");
            sb.append(entry.getValue());
            if (--counter > 0) {
                sb.append(", ");
            }
        }
        // With no stored values the parentheses are omitted, giving just "@a.B".
        return "@" + annotationType.getName() + (entrySet.isEmpty() ? "" : ("(" + sb.toString() + ")"));
    }
}
