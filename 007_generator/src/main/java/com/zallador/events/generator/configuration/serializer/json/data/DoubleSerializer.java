/*
 * Converts between JSON numbers and Double values, mapping JSON null to Java null both ways.
 */
package com.zallador.events.generator.configuration.serializer.json.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.generator.messages.Messages;

public class DoubleSerializer implements ValueSerializer {

    @Override
    public Object fromJson(JsonNode dataNode) throws EventsGeneratorRuntimeException {
        if (dataNode.isNull()) {
            return null;
        }
        // Any numeric node passes, integers included, so 3 reads back as the Double 3.0.
        if (!dataNode.isNumber()) {
            throw new EventsGeneratorRuntimeException(
                Messages.getMessage("DEVDEGE0019", dataNode));
        }
        return dataNode.doubleValue();
    }

    @Override
    public JsonNode toJson(Object data) {
        if (data == null) {
            return JsonNodeFactory.instance.nullNode();
        }
        // Unboxing a non-Double such as an Integer fails with a ClassCastException, so callers
        // must pass a Double even for whole values.
        double doubleValue = (Double) data;
        return DoubleNode.valueOf(doubleValue);
    }

}
