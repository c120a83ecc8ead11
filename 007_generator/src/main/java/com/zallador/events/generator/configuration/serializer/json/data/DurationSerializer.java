/*
 * Converts between JSON text in ISO-8601 duration form and java.time.Duration, mapping JSON null
 * to Java null both ways.
 */
package com.zallador.events.generator.configuration.serializer.json.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.definition.ValueSerializer;
import com.zallador.events.generator.messages.Messages;

import java.time.Duration;

public class DurationSerializer implements ValueSerializer {

    @Override
    public Object fromJson(JsonNode durationNode)
        throws EventsGeneratorRuntimeException {
        if (durationNode.isNull()) {
            return null;
        }
        // Numbers are rejected; only strings reach the parser.
        if (!durationNode.isTextual()) {
            throw new EventsGeneratorRuntimeException(
                Messages.getMessage("DEVDEGE0020", durationNode));
        }

        // Duration.parse accepts text such as "PT1H30M"; malformed text throws
        // DateTimeParseException, which is not wrapped in EventsGeneratorRuntimeException.
        return Duration.parse(durationNode.asText());
    }

    @Override
    public JsonNode toJson(Object data) {
        if (data == null) {
            return JsonNodeFactory.instance.nullNode();
        }
        Duration duration = (Duration) data;
        // Duration.toString normalises the output, so "PT90M" read in is written back as
        // "PT1H30M".
        return TextNode.valueOf(duration.toString());
    }

}
