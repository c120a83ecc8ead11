/*
 * Feeds events built from the example type repository to the console listener and compares what it
 * prints with exact JSON text. Each listener writes into the test instance's own buffer. The
 * format settings passed to the helper decide four things: whether the type name is left out,
 * shortened, or given in full with the variant; whether the output is pretty-printed; and whether
 * only every hundredth event appears. The repository and a sample location event are built once
 * for all tests.
 */
package com.zallador.events.console.processor;

import static com.zallador.events.console.core.MessageFormatSetting.SHOW_EVENT_PRETTY;
import static com.zallador.events.console.core.MessageFormatSetting.SHOW_FULL_NAME;
import static com.zallador.events.console.core.MessageFormatSetting.SHOW_HUNDREDTH_EVENT_ONLY;
import static com.zallador.events.console.core.MessageFormatSetting.SHOW_LOCAL_NAME;
import static com.zallador.events.console.core.MessageFormatSetting.SHOW_NO_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.zallador.events.Event;
import com.zallador.events.console.core.EventsConsoleInternalLaunchConfiguration;
import com.zallador.events.console.core.MessageFormatSetting;
import com.zallador.events.json.api.impl.DateConverter;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class ConsoleAutoAckListenerTest {

  /**
   * The compact form of the sample location's fields, reused inside the expected output of several
   * tests.
   */
  private static final String LOCATION_FIELDS = "{\"lat\":1.5,\"lon\":2.25,\"name\":\"Lab\"}";

  /**
   * With the full name the listener also prints the type's variant; the expected string holds it
   * exactly as the repository gives it.
   */
  private static final String LOCATION_FULL = "{\"type\":\"com.acme.Location\",\"variant\":\"c40af13e6a437d93\",\"fields\":"
      + LOCATION_FIELDS + "}";

  private static TypeRepository types;

  private static Event location;

  /**
   * JUnit creates a new instance for each test method, so every test starts with an empty buffer.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  @BeforeAll
  static void buildLocation() throws Exception {
    // The path is relative to the working directory, one level above the module folder.
    types = RepositoriesFactory.getRepositories(Path.of("../example/TypeRepository")).getTypeRepository();
    location = types.getUniqueEventType("com.acme.Location").createEventBuilder()
        .setValue("lat", 1.5).setValue("lon", 2.25).setValue("name", "Lab").build();
  }

  private ConsoleAutoAckListener listener(MessageFormatSetting... settings) {
    // Autoflush lets an assertion read the buffer as soon as onEvent returns.
    return new ConsoleAutoAckListener(new PrintStream(out, true),
        new EventsConsoleInternalLaunchConfiguration(List.of("com.acme.Location"), Path.of("conf"), List.of(settings), true));
  }

  static Stream<Arguments> typeNameSettings() {
    // With no type setting only the fields object prints; the local name drops the package and
    // leaves out the variant.
    return Stream.of(
        arguments(List.of(SHOW_NO_TYPE), LOCATION_FIELDS),
        arguments(List.of(SHOW_LOCAL_NAME), "{\"type\":\"Location\",\"fields\":" + LOCATION_FIELDS + "}"),
        arguments(List.of(SHOW_FULL_NAME), LOCATION_FULL),
        // the full name wins over the local one
        arguments(List.of(SHOW_LOCAL_NAME, SHOW_FULL_NAME), LOCATION_FULL));
  }

  @ParameterizedTest
  @MethodSource("typeNameSettings")
  void printsEventOnOneLineWithTypeNameAsSet(List<MessageFormatSetting> settings, String json) {
    listener(settings.toArray(new MessageFormatSetting[0])).onEvent(location);

    // Exactly one line ending in the platform separator, with nothing else printed.
    assertEquals(json + System.lineSeparator(), out.toString());
  }

  @Test
  void printsFirstOfEveryHundredEvents() throws Exception {
    ConsoleAutoAckListener listener = listener(SHOW_HUNDREDTH_EVENT_ONLY);
    // 201 events numbered 0 to 200: only every hundredth is shown and the count starts with the
    // first, so e0, e100 and e200 print.
    for (int i = 0; i <= 200; i++) {
      listener.onEvent(types.getUniqueEventType("com.acme.Location").createEventBuilder().setValue("name", "e" + i).build());
    }

    // No type setting is given, so only the fields print, and the unset lat and lon do not appear.
    assertEquals(List.of("{\"name\":\"e0\"}", "{\"name\":\"e100\"}", "{\"name\":\"e200\"}"), out.toString().lines().toList());
  }

  @Test
  void printsFormattedEventOverSeveralLines() {
    listener(SHOW_FULL_NAME, SHOW_EVENT_PRETTY).onEvent(location);

    // Pretty output indents by two spaces, puts a space on both sides of each colon, and ends with
    // a separator after the closing brace, which the final empty string adds.
    assertEquals(String.join(System.lineSeparator(), "{",
        "  \"type\" : \"com.acme.Location\",",
        "  \"variant\" : \"c40af13e6a437d93\",",
        "  \"fields\" : {",
        "    \"lat\" : 1.5,",
        "    \"lon\" : 2.25,",
        "    \"name\" : \"Lab\"",
        "  }",
        "}", ""), out.toString());
  }

  @Test
  void printsEveryFieldKindAndLeavesUnsetFieldsOut() throws Exception {
    // Insertion order is kept, and the expected attrs pairs depend on it.
    Map<String, Object> attrs = new LinkedHashMap<>();
    attrs.put("unit", "C");
    attrs.put("count", 2);
    // The expected text builds this instant with the same converter, so the test does not
    // hard-code the date string.
    Date at = new Date(1000);
    Event temperature = types.getUniqueEventType("com.acme.Temperature").createEventBuilder()
        .setValue("id", "t1").setValue("celsius", 21.5).setValue("seq", 7L).setValue("level", 3).setValue("ratio", 0.5f)
        .setValue("ok", true).setValue("raw", new byte[] {1, -2}).setValue("at", at).setValue("location", location)
        .setValue("tags", new String[] {"a", null}).setValue("attrs", attrs).build();

    listener(SHOW_FULL_NAME).onEvent(temperature);

    // Shows how each kind prints: long and int as plain numbers, byte[] as signed numbers, a
    // nested event as its fields only, a null array entry as null, and the map as pairs of key and
    // typed value.
    assertEquals("{\"type\":\"com.acme.Temperature\",\"variant\":\"f151b1a6319f9cee\",\"fields\":{\"id\":\"t1\",\"celsius\":21.5,"
        + "\"seq\":7,\"level\":3,\"ratio\":0.5,\"ok\":true,\"raw\":[1,-2],\"at\":\"" + DateConverter.toXMLFormat(at) + "\","
        + "\"location\":" + LOCATION_FIELDS + ",\"tags\":[\"a\",null],"
        + "\"attrs\":[[\"unit\",{\"type\":\"string\",\"value\":\"C\"}],[\"count\",{\"type\":\"int32\",\"value\":2}]]}}"
        + System.lineSeparator(), out.toString());
  }
}
