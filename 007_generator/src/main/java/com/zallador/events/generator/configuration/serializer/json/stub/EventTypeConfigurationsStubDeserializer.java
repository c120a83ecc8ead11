/*
 * Reads the project file's JSON array of event type configurations into a list, passing each array
 * element to one EventTypeConfigurationStubDeserializer. The setters and init just forward to that
 * inner deserializer, so the loader can wire the shared rate and rule deserializers once and reach
 * them through this class. The stream variant parses UTF-8 text into a tree and hands it to the
 * array variant.
 */
package com.zallador.events.generator.configuration.serializer.json.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EventTypeConfigurationsStubDeserializer {

  private EventTypeConfigurationStubDeserializer eventTypeConfigurationSerializer;

  public EventTypeConfigurationsStubDeserializer() {
    eventTypeConfigurationSerializer = new EventTypeConfigurationStubDeserializer();
  }

  public List<EventTypeConfiguration> fromJson(InputStream is) {
    // A null stream, like a null array below, returns null rather than an empty list, so callers
    // must handle null.
    if (is == null) {
      return null;
    }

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

    // The top level must be a JSON array; an object root fails this cast.
    return this.fromJson((ArrayNode) root);
  }

  public List<EventTypeConfiguration> fromJson(ArrayNode eventTypeConfigurationsArrayNode) {

    if (eventTypeConfigurationsArrayNode == null) {
      return null;
    }

    final List<EventTypeConfiguration> eventTypeConfigurationsList = new ArrayList<>();

    final int size = eventTypeConfigurationsArrayNode.size();

    // Elements are processed by index, so the list keeps the file's order. Example: a two-element
    // array yields a two-item list in the same order, and [] yields an empty list.
    for (int i = 0; i < size; i++) {
      final JsonNode singleEventTypeConfigurationNode = eventTypeConfigurationsArrayNode.get(i);
      eventTypeConfigurationsList.add(eventTypeConfigurationSerializer.fromJson(singleEventTypeConfigurationNode));
    }

    return eventTypeConfigurationsList;
  }

  public void setRateDeserializer(EventRatesConfigurationStubDeserializer eventRatesConfigurationDeserializer) {
    eventTypeConfigurationSerializer.setRateDeserializer(eventRatesConfigurationDeserializer);
  }

  public void setRuleDeserializer(RulesConfigurationStubDeserializer rulesConfigurationDeserializer) {
    this.eventTypeConfigurationSerializer.setRuleDeserializer(rulesConfigurationDeserializer);
  }

  public void init() {
    this.eventTypeConfigurationSerializer.init();
  }

}
