/*
 * Accepts only null in both directions. Reading requires a JSON null node and returns Java null,
 * and writing requires a Java null and returns a JSON null node.
 */
package com.zallador.events.generator.configuration.serializer.json.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.generator.messages.Messages;

public class NullValueSerializer implements ValueSerializer {

    @Override
    public Object fromJson(JsonNode dataNode) throws EventsGeneratorRuntimeException {
        // Any other node, including false, 0 or an empty string, is rejected rather than ignored.
        if (!dataNode.isNull()) {
            throw new EventsGeneratorRuntimeException(
                Messages.getMessage("DEVDEGE0089", dataNode));
        }
        return null;
    }

    @Override
    public JsonNode toJson(Object data) {
        // Every non-null value fails, whatever its type.
        if (data != null) {
            throw new EventsGeneratorRuntimeException(
                Messages.getMessage("DEVDEGE0090"));
        }
        return JsonNodeFactory.instance.nullNode();
    }

}
