/*
 * Assembles a field definition from a name and a type. setName validates at once, so an invalid
 * name is rejected and the previous name is kept. setType accepts any value, including null. build
 * requires both to be set and creates an AnnotationFieldDefinitionImpl. reset empties the builder
 * for reuse.
 */
package com.zallador.events.type.annotation.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationFieldType;
import com.zallador.events.type.annotation.api.impl.AnnotationFieldDefinitionBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnnotationFieldDefinitionBuilderImpl extends AbstractAnnotationFieldDefinitionLike implements AnnotationFieldDefinitionBuilder {

    /**
     * Regular expression pattern for an AnnotationField name. It must start with a letter or underscore, followed by
     * zero or more letters, decimal digits or underscores.
     */
    private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    @Override
    public AnnotationFieldDefinitionBuilder setName(String name) throws EventException {
        checkName(name);
        this.name = name;
        return this;
    }

    @Override
    public AnnotationFieldDefinitionBuilder setType(AnnotationFieldType type) {
        // Null is not rejected here; build reports the missing type later.
        this.type = type;
        return this;
    }

    @Override
    public AnnotationFieldDefinitionBuilder reset() {
        name = null;
        type = null;
        return this;
    }

    @Override
    public AnnotationFieldDefinition build() throws EventException {
        // The name is checked before the type, so a builder with neither set reports the missing
        // name.
        checkNameExists();
        checkTypeExists();
        return new AnnotationFieldDefinitionImpl(name, type);
    }

    private void checkName(String fieldName) throws EventException {
        // Null is handled first because the matcher would throw on it; the message then shows the
        // text null.
        if (fieldName == null) {
            throw new EventException(Messages.getMessage("DEVDTI0015", "null"));
        }
        Matcher m = FIELD_NAME_PATTERN.matcher(fieldName);
        // matches() requires the whole name to fit the pattern: "_id2" passes, while "2id", "a-b"
        // and the empty string fail.
        if (!m.matches()) {
            throw new EventException(Messages.getMessage("DEVDTI0015", fieldName));
        }
    }

    private void checkNameExists() throws EventException {
        if (name == null) {
            throw new EventException(Messages.getString("DEVDTE0001"));
        }
    }

    private void checkTypeExists() throws EventException {
        if (type == null) {
            throw new EventException(Messages.getString("DEVDTE0002"));
        }
    }
}
