/*
 * Reads one stub rule or rate Settings from JSON, either from a UTF-8 stream or from an already
 * parsed object node. The stream variant parses the whole tree and hands the root to the node
 * variant. The node variant expects exactly one field, whose key is the rule name and whose value
 * is passed with that name to the superclass's fromJson(ObjectNode, String). The constructor gives
 * the superclass the stub serializer class table, and isStubDeserializer reports true.
 */
package com.zallador.events.generator.configuration.serializer.json.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.definition.tables.stub.StubSerializerClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Rules Configuration Stub Deserializer. It will allow to read/import a RulesConfiguration from a JSON format.
 */
public class RulesConfigurationStubDeserializer extends RulesConfigurationDeserializer {

	public RulesConfigurationStubDeserializer(EventTypeProvider eventTypeProvider, TypeFactory tf) {
		super(StubSerializerClassFactory.create(), eventTypeProvider, tf);
	}

	@Override
	public boolean isStubDeserializer() {
		return true;
	}

	public Settings fromJson(InputStream is) {
		JsonNode root = null;
		try (InputStreamReader inputStreamReader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			ObjectMapper objectMapper = new ObjectMapper();
			root = objectMapper.readTree(inputStreamReader);
			// An absent root becomes a generator error here, so the node variant never receives
			// null.
			if (root == null) {
				throw new EventsGeneratorRuntimeException("Invalid or even empty file; json parsing failed");
			}
		} catch (IOException e) {
			throw new EventsGeneratorRuntimeException(e);
		}

		// A root that is not a JSON object, such as an array, fails this cast with a
		// ClassCastException rather than an EventsGeneratorRuntimeException.
		return fromJson((ObjectNode) root);
	}

	public Settings fromJson(ObjectNode root) {
		int fieldsNum = root.size();
		// For example, {"myRule": {...}} passes, while {} or an object with two keys fails, and
		// the message gets expected 1, the actual count and the node.
		if (fieldsNum != 1) {
			throw new EventsGeneratorRuntimeException(
					Messages.getMessage("DEVDEGE0026", 1, fieldsNum, root));
		}
		Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
		Map.Entry<String, JsonNode> next = null;
		if (fields.hasNext()) {
			next = fields.next();
			String ruleName = next.getKey();
			// The rule body must itself be an object, or this cast throws.
			ObjectNode ruleData = (ObjectNode) next.getValue();
			return fromJson(ruleData, ruleName);
		}
		return null;
	}

}
