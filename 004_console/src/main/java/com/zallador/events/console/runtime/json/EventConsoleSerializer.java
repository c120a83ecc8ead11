package com.zallador.events.console.runtime.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.zallador.events.Event;
import com.zallador.events.json.api.impl.DesEventSerializer;

import java.io.StringWriter;
import java.io.Writer;

/**
 * This serializer class is a wrapper for the concrete serializing engine used.
 * <p>
 * The methods' signatures don't expose any class specific to Jackson.
 * </p>
 *
 */
public final class EventConsoleSerializer {
  private boolean enablePrettyPrint;

  /**
   * Empty constructor
   */
  public EventConsoleSerializer() {
    this.enablePrettyPrint = false;
  }

  /**
   * Non-empty constructor
   *
   * @param enablePrettyPrint can boolean for pretty printing option
   */
  public EventConsoleSerializer(boolean enablePrettyPrint) {
    this.enablePrettyPrint = enablePrettyPrint;
  }

  /**
   * Serializes an Event.
   *
   * @param event  The event
   * @param option The option
   * @return The output JSON string
   * @throws Exception if error happens during the serialization, such
   *                   as a wrong type to encode in JSON
   */
  public String serialize(Event event, DesEventSerializer.Option option)
      throws Exception, IllegalArgumentException {
    JsonFactory jsFactory = new JsonFactory();
    Writer result = new StringWriter();

    JsonGenerator generator = jsFactory.createGenerator(result);
    // Pretty printing has to be set on the generator before the event is written to it.
    if (enablePrettyPrint) {
      generator.useDefaultPrettyPrinter();
    }
    // The option is passed through unchanged. The one-argument overload always uses
    // FULL_TYPE_INFO.
    DesEventSerializer jsSerializer = new DesEventSerializer(generator,
        option);
    jsSerializer.serialize(event);
    // Closing flushes the generator's buffered output into the StringWriter. Reading the result
    // before this can give partial or empty JSON.
    generator.close();

    return result.toString();
  }

  /**
   * @param event The event
   * @return The serialized data (JSON)
   * @throws Exception if error happens during the serialization, such
   *                   as a wrong type to encode in JSON
   */
  public String serialize(Event event) throws Exception, IllegalArgumentException {
    return serialize(event, DesEventSerializer.Option.FULL_TYPE_INFO);
  }
}
