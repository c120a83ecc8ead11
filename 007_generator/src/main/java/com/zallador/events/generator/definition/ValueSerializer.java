/*
 * Converts a single value to and from a Jackson JSON node.
 */
package com.zallador.events.generator.definition;

import com.fasterxml.jackson.databind.JsonNode;

public interface ValueSerializer {
    Object  fromJson(JsonNode node);
    JsonNode toJson(Object value);
}
