/*
 * Converts between a JSON array of integers and a byte array, mapping JSON null to Java null both
 * ways. Reading walks the array twice, once to size the result and once to fill it.
 */
package com.zallador.events.generator.configuration.serializer.json.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.generator.messages.Messages;

import java.util.Iterator;

public class BytesSerializer implements ValueSerializer {

    @Override
    public Object fromJson(JsonNode dataNode) throws EventsGeneratorRuntimeException {
        if (dataNode.isNull()) {
            return null;
        }
        if (!dataNode.isArray()) {
            throw new EventsGeneratorRuntimeException(
                Messages.getMessage("DEVDEGE0015", dataNode));
        }

        ArrayNode bytesArrayNode = (ArrayNode) dataNode;

        // Counting first lets the array be allocated at its exact length; an empty JSON array
        // yields a zero-length array.
        int countElems = 0;
        Iterator<JsonNode> iterator = bytesArrayNode.iterator();
        while (iterator.hasNext()) {
            countElems++;
            iterator.next();
        }
        byte[] data = new byte[countElems];

        countElems = 0;
        iterator = bytesArrayNode.iterator();
        while (iterator.hasNext()) {
            JsonNode element = iterator.next();
            // A non-integral element such as 1.5 or "a" aborts the whole read.
            if (!element.isIntegralNumber()) {
                throw new EventsGeneratorRuntimeException(
                    Messages.getMessage("DEVDEGE0017", element));
            }

            // The cast keeps only the low eight bits, so 200 becomes -56 and 256 becomes 0.
            data[countElems] = (byte) element.intValue();
            countElems++;
        }

        return data;
    }

    @Override
    public JsonNode toJson(Object data) {
        if (data == null) {
            return JsonNodeFactory.instance.nullNode();
        }

        byte[] bytesArray = (byte[]) data;
        ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
        for (byte element : bytesArray) {
            // Bytes are signed, so a byte read from 255 is written back as -1.
            arrayNode.add(IntNode.valueOf(element));
        }
        return arrayNode;
    }

}
