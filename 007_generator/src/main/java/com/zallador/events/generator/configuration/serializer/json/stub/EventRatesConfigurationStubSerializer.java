/*
 * Writes a single event rate as a pretty-printed UTF-8 JSON document, wrapping the base
 * serializer's output under the rate's own name. The resulting shape, { name: {...} }, is the one
 * EventRatesConfigurationStubDeserializer expects, so a file written here can be read back by that
 * class.
 */
package com.zallador.events.generator.configuration.serializer.json.stub;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.serializer.json.general.EventRatesConfigurationSerializer;
import com.zallador.events.generator.definition.tables.stub.StubSerializerClassFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public final class EventRatesConfigurationStubSerializer extends EventRatesConfigurationSerializer {

  public EventRatesConfigurationStubSerializer() {
    super(StubSerializerClassFactory.create());
  }

  @Override
  public boolean isStubSerializer() {
    return true;
  }

  public void toJson(Settings settings, OutputStream os) {
    // Closing the writer at the end of this try also closes the caller's output stream.
    try (OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {

      final JsonNode serializedJson = this.rateToJson(settings);

      final ObjectMapper mapper = new ObjectMapper();
      final JsonFactory jsonFactory = new JsonFactory();

      try {
        JsonGenerator generator = jsonFactory.createGenerator(osw);
        // The generator and mapper are created on every call; any IOException while writing is
        // wrapped in EventsGeneratorRuntimeException.
        mapper.writerWithDefaultPrettyPrinter().writeValue(generator, serializedJson);
      } catch (IOException e) {
        throw new EventsGeneratorRuntimeException(e);
      }
    } catch (IOException ioe) {
      throw new EventsGeneratorRuntimeException(ioe);
    }
  }

  /**
   * Example: a rate named "slow" becomes {"slow": <base toJson output for the settings>}.
   */
  private JsonNode rateToJson(Settings settings) {
    final ObjectNode eventRatesNode = JsonNodeFactory.instance.objectNode();
    final ObjectNode eventRateNode = super.toJson(settings);
    eventRatesNode.set(settings.getName(), eventRateNode);
    return eventRatesNode;
  }
}
