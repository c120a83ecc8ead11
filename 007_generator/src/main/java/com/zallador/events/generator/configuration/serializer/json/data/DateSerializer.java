/*
 * Converts between JSON text and Date values, mapping JSON null to Java null both ways; the text
 * format itself is left entirely to DateConverter in both directions.
 */
package com.zallador.events.generator.configuration.serializer.json.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.json.api.impl.DateConverter;

import java.util.Date;

public class DateSerializer implements ValueSerializer {

    @Override
    public Object fromJson(JsonNode dataNode) throws EventsGeneratorRuntimeException {
        if (dataNode.isNull()) {
            return null;
        }
        // Only a JSON string is accepted; a numeric timestamp is rejected here rather than
        // converted.
        if (!dataNode.isTextual()) {
            throw new EventsGeneratorRuntimeException(
                Messages.getMessage("DEVDEGE0018", dataNode));
        }
        return DateConverter.toDate(dataNode.asText());
    }

    @Override
    public JsonNode toJson(Object data) {
        if (data == null) {
            return JsonNodeFactory.instance.nullNode();
        }
        // Writing uses DateConverter.toXMLFormat while reading uses DateConverter.toDate, so a
        // format change belongs in that converter.
        return TextNode.valueOf(DateConverter.toXMLFormat((Date) data));
    }
}
