/*
 * Reads and writes a whole EventGeneratorConfiguration as a JSON file or stream. The path and
 * stream methods do the UTF-8 I/O and the Jackson tree parsing or pretty-printed writing, then
 * delegate to the JsonNode methods. Those methods build a new configuration serializer or
 * deserializer on each call. Because the deserializer caches parsed rate settings, a new one per
 * call keeps settings from one document out of the next. IOExceptions are rethrown as
 * EventsGeneratorRuntimeException.
 */
package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeFactory;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serialize and deserialize EventGeneratorConfiguration objects from JSON format.
 *
 */
public class ModelSerializer {

    // Method which lets deserialize EventGeneratorConfiguration object from JSON
    public EventGeneratorConfiguration deserialize(Path path, EventTypeProvider eventTypeProvider, TypeFactory tf) {
        try {
            JsonNode root = null;
            // The whole file is read into memory and decoded as UTF-8 before parsing. A root that
            // is not a JSON object later fails the ObjectNode cast.
            byte[] readAllBytes = Files.readAllBytes(path);
            try (InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(readAllBytes),
                    Charset.forName("UTF-8"))) {
            	
                ObjectMapper objectMapper = new ObjectMapper();
                root = objectMapper.readTree(inputStreamReader);
            }
            return deserialize(root, eventTypeProvider, tf);
        } catch (IOException e) {
            throw new EventsGeneratorRuntimeException(e);
        }
    }

    // Method which lets serialize EventGeneratorConfiguration object to JSON
    public void serialize(EventGeneratorConfiguration eventGeneratorConfiguration, Path path) {
        // FileOutputStream creates or truncates the file. An IOException here is reported with
        // message DEVDEGE0029 and the path.
        try (OutputStream os = new FileOutputStream(path.toFile())) {
            serialize(eventGeneratorConfiguration, os);
        } catch (IOException e) {
            throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0029", path));
        }
    }

    // Method which lets serialize EventGeneratorConfiguration object to JSON
    public void serialize(EventGeneratorConfiguration eventGeneratorConfiguration, OutputStream outputStream) {

        // Closing the writer at the end of this block also flushes and closes the caller's stream,
        // so that stream cannot be written to after this method returns.
        try (OutputStreamWriter osw = new OutputStreamWriter(outputStream, Charset.forName("UTF-8"))) {
            JsonNode serializedJson = serialize(eventGeneratorConfiguration);            
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory jsonFactory = new JsonFactory();
            // The generator writes through the UTF-8 writer, and the default pretty printer
            // indents the output.
            JsonGenerator generator = jsonFactory.createGenerator(osw);
            mapper.writerWithDefaultPrettyPrinter().writeValue(generator, serializedJson);
        } catch (IOException e) {
			throw new EventsGeneratorRuntimeException(e);
		}
    }

    public JsonNode serialize(EventGeneratorConfiguration eventGeneratorConfiguration) {
        EventGeneratorConfigurationSerializer eventGeneratorConfigurationSerializer = new EventGeneratorConfigurationSerializer();
        return eventGeneratorConfigurationSerializer.toJson(eventGeneratorConfiguration);
    }

    public EventGeneratorConfiguration deserialize(JsonNode root, EventTypeProvider eventTypeProvider, TypeFactory tf) {
        EventGeneratorConfigurationDeserializer eventGeneratorConfigurationSerializer = new EventGeneratorConfigurationDeserializer(eventTypeProvider, tf);
        return eventGeneratorConfigurationSerializer.fromJson((ObjectNode) root);
    }
}
