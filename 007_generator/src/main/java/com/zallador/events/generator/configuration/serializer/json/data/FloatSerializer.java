/*
 * Converts between JSON numbers and Float values, mapping JSON null to Java null both ways.
 */
package com.zallador.events.generator.configuration.serializer.json.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.FloatNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.generator.messages.Messages;

public class FloatSerializer implements ValueSerializer {

    @Override
    public Object fromJson(JsonNode dataNode) throws EventsGeneratorRuntimeException {
        if (dataNode.isNull()) {
            return null;
        }
        if (!dataNode.isNumber()) {
            throw new EventsGeneratorRuntimeException(
                Messages.getMessage("DEVDEGE0021", dataNode));
        }
        // Any numeric node is narrowed to float, so 0.1 becomes the nearest float and a value
        // beyond float range, such as 1e40, becomes Infinity.
        return dataNode.floatValue();
    }

    @Override
    public JsonNode toJson(Object data) {
        if (data == null) {
            return JsonNodeFactory.instance.nullNode();
        }
        // Passing a Double instead of a Float fails here with a ClassCastException.
        float floatValue = (Float) data;
        return FloatNode.valueOf(floatValue);
    }

}
