/*
 * Reads a single event rate definition from a UTF-8 JSON stream, reusing the inherited rate
 * parsing with serializer classes from StubSerializerClassFactory. The public fromJson parses the
 * stream into a tree and checks that the top level has exactly one field. It then passes that
 * field's name and object value to the inherited fromJson(String, ObjectNode).
 */
package com.zallador.events.generator.configuration.serializer.json.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.serializer.json.general.EventRatesConfigurationDeserializer;
import com.zallador.events.generator.definition.tables.stub.StubSerializerClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public final class EventRatesConfigurationStubDeserializer extends EventRatesConfigurationDeserializer {

  public EventRatesConfigurationStubDeserializer(TypeFactory tf) {
    super(StubSerializerClassFactory.create(), tf);
  }

  @Override
  public boolean isStubDeserializer() {
    return true;
  }

  public Settings fromJson(InputStream is) {
    final JsonNode root;

    try (InputStreamReader inputStreamReader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
      final ObjectMapper objectMapper = new ObjectMapper();
      root = objectMapper.readTree(inputStreamReader);
      // A null tree is turned into an error so the cast below never receives null.
      if (root == null) {
        throw new EventsGeneratorRuntimeException("Invalid or even empty file; json parsing failed");
      }
    } catch (IOException ioe) {
      throw new EventsGeneratorRuntimeException(ioe);
    }
    // The top-level value must be a JSON object; an array or scalar root fails this cast.
    return this.fromJson((ObjectNode) root);
  }

  // the file holds exactly one named rate: { "<name>": { ... } }
  private Settings fromJson(ObjectNode eventRatesNode) {
    // Example: {"slow": {...}} passes, while {} or {"a": {...}, "b": {...}} fails with
    // DEVDEGE0026, reporting the expected count 1, the actual count and the node.
    if (eventRatesNode.size() != 1) {
      throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0026", "1", eventRatesNode.size(), eventRatesNode));
    }

    Iterator<Map.Entry<String, JsonNode>> fields = eventRatesNode.fields();
    if (fields.hasNext()) {
      Map.Entry<String, JsonNode> next = fields.next();
      // The field name becomes the settings name, which the configuration loader uses as its map
      // key; the field value must itself be an object.
      return fromJson(next.getKey(), (ObjectNode) next.getValue());
    }
    return null;
  }
}
