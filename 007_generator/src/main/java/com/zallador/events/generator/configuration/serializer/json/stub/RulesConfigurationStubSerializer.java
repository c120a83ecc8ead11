package com.zallador.events.generator.configuration.serializer.json.stub;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.tables.stub.StubSerializerClassFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Rules Configuration Stub Serializer.
 * It will allow to write/export a RulesConfiguration in a JSON format.
 */
public class RulesConfigurationStubSerializer extends RulesConfigurationSerializer {

	public RulesConfigurationStubSerializer() {
		super(StubSerializerClassFactory.create());
	}

	@Override
	public boolean isStubSerializer() {
		return true;
	}

	/**
	 * Converts a Settings object to a JSON and write it to the given output stream.
	 * 
	 * @param settings
	 *            A settings as input.
	 * @param os
	 *            OutputStream where to write the converted rules configuration.
	 */
	public void toJson(Settings settings, OutputStream os) {
		// Closing this writer closes the caller's stream. Output is always UTF-8.
		try (OutputStreamWriter osw = new OutputStreamWriter(os, Charset.forName("UTF-8"))) {
			// Conversion runs inside the try, so a conversion failure leaves nothing written, and
			// the stream is still closed.
			JsonNode serializedJson = settingsToJson(settings);
			ObjectMapper mapper = new ObjectMapper();
			JsonFactory jsonFactory = new JsonFactory();
			try {
				JsonGenerator generator = jsonFactory.createGenerator(osw);
				mapper.writerWithDefaultPrettyPrinter().writeValue(generator, serializedJson);
			} catch (IOException e) {
				// Both write and close failures become EventsGeneratorRuntimeException.
				throw new EventsGeneratorRuntimeException(e);
			}
		} catch (IOException e) {
			throw new EventsGeneratorRuntimeException(e);
		}
	}

	/**
	 * Converts a Settings object to a JSON Object.
	 *
	 * @param settings
	 *            A Settings object as input.
	 * @return rule converted to a JSON object (actually a Jackson ObjectNode), keyed by the settings name.
	 */
	private JsonNode settingsToJson(Settings settings) {
		// Wraps the rule under its name, as in {"myRule": {...}}. This is the single-entry shape
		// RulesConfigurationStubDeserializer.fromJson(ObjectNode) requires.
		ObjectNode rulesNode = JsonNodeFactory.instance.objectNode();
		ObjectNode ruleNode = toJson(settings);
		rulesNode.set(settings.getName(), ruleNode);
		return rulesNode;
	}
}
