/*
 * Converts between JSON nodes and Boolean values. JSON null maps to Java null in both directions,
 * and any other non-boolean node is rejected.
 */
package com.zallador.events.generator.configuration.serializer.json.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.routing.configuration.impl.Messages;

public class BooleanSerializer implements ValueSerializer {

    @Override
    public Object fromJson(JsonNode dataNode) throws EventsGeneratorRuntimeException {
        // A JSON null is accepted before the type check, so a missing value reads as null rather
        // than failing.
        if (dataNode.isNull()) {
            return null;
        }
        if (!dataNode.isBoolean()) {
            throw new EventsGeneratorRuntimeException(
                Messages.getMessage("DEVDEGE0016", new Object[]{dataNode}));
        }
        return dataNode.booleanValue();
    }

    @Override
    public JsonNode toJson(Object data) {
        if (data == null) {
            return JsonNodeFactory.instance.nullNode();
        }
        // Any non-Boolean argument fails here with a ClassCastException.
        return BooleanNode.valueOf((Boolean) data);
    }
}
