/*
 * Static helpers that turn generator JSON configuration into model objects and back, and that
 * format produced values as text. getRuleObject reads a one-field node tagged reference or
 * constant into a RuleOrConstant, resolving references through the deserializer's rules map, and
 * toJson writes the same one-field shape back. getProducer then builds a ValueProducer from that
 * object's settings. Type and event lookups rethrow EventException as
 * EventsGeneratorRuntimeException with a message code, keeping the cause.
 */
package com.zallador.events.generator;

import static com.zallador.events.generator.messages.Messages.getMessage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.api.impl.FieldTypeParser;
import com.zallador.events.common.EventException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.RuleOrConstant.RuleDataType;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.tables.ProducerClassFactory;
import com.zallador.events.generator.runtime.producer.ValueProducer;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds only static members and cannot be instantiated.
 */
public final class EventGeneratorHelper {

	private EventGeneratorHelper() {
	}

	/**
	 * Creates a new FieldTypeParser on each call; a parse failure is rethrown unchecked with
	 * message DEVDEGE0037 naming the type, and the original exception is kept as the cause.
	 */
	public static TypeDescriptor getTypeDescriptor(EventTypeProvider typeProvider, TypeFactory tf, String dataTypeName) {
		FieldTypeParser fieldTypeParser = new FieldTypeParser(typeProvider, tf);

		try {
			return fieldTypeParser.parse(dataTypeName);
		} catch (EventException e) {
			throw new EventsGeneratorRuntimeException(getMessage("DEVDEGE0037", dataTypeName), e);
		}
	}

	/**
	 * Looks the event type up by name and variant key; a failure becomes
	 * EventsGeneratorRuntimeException with DEVDEGE0032 and the original cause.
	 */
	public static EventType getEventType(EventTypeProvider typeProvider, String eventTypeName, String variantKey) {
		try {
			return typeProvider.getEventTypeByName(eventTypeName, variantKey);
		} catch (EventException e) {
			throw new EventsGeneratorRuntimeException(getMessage("DEVDEGE0032", eventTypeName), e);
		}
	}

	/**
	 * Expects exactly one field whose key is a RuleDataType tag, e.g. {"reference": "speed"} or
	 * {"constant": {...}}; any other field count fails with DEVDEGE0026, and a single unrecognised
	 * key returns null.
	 */
	public static RuleOrConstant getRuleObject(RulesConfigurationDeserializer rulesConfigurationSerializer,
			ObjectNode ruleOrConstantNode) {
		if (ruleOrConstantNode.size() != 1){
			throw new EventsGeneratorRuntimeException(
					getMessage("DEVDEGE0026", 1, ruleOrConstantNode.size(), ruleOrConstantNode));
		}

		Iterator<Map.Entry<String, JsonNode>> fields = ruleOrConstantNode.fields();
		Entry<String, JsonNode> data = fields.next();

		RuleOrConstant ruleDataObject = null;
		// A reference is resolved by name against the deserializer's rules map. When the name is
		// absent, a stub deserializer records a ReferenceSettingsStub placeholder; otherwise the
		// named rule is deserialized and the same map is looked up again.
		if (data.getKey().equals(RuleDataType.REFERENCE.getTag())) {
			JsonNode referenceNode = data.getValue();
			String ruleNameReference = referenceNode.asText();
			Map<String, Settings> rules = rulesConfigurationSerializer.getRulesConfiguration();
			Settings settings = rules.get(ruleNameReference);
			if (settings == null) {
				if (rulesConfigurationSerializer.isStubDeserializer()) {
					settings = new ReferenceSettingsStub(ruleNameReference);
				} else {
					rulesConfigurationSerializer.fromJson(ruleNameReference);
					settings = rules.get(ruleNameReference);
				}
			}
			ruleDataObject = new RuleOrConstant(RuleDataType.REFERENCE, settings);
		} else if (data.getKey().equals(RuleDataType.CONSTANT.getTag())) {
			// The constant's value is cast to an object node, so a scalar value throws
			// ClassCastException; it is deserialized under the placeholder name <constant>.
			Settings settings = rulesConfigurationSerializer.fromJson((ObjectNode) data.getValue(), "<constant>");
			ruleDataObject = new RuleOrConstant(RuleDataType.CONSTANT, settings);
			// A constant whose fixed value is null is renamed so that it reads as constant <null>
			// wherever the name is shown.
			if (isNullConstant(ruleDataObject)) {
				ruleDataObject.getSettings().setName("constant <null>");
			}
		}
		return ruleDataObject;
	}

	/**
	 * Picks the producer implementation from the rule type and the settings type, then gives it
	 * the settings together with the shared producers list.
	 */
	public static ValueProducer getProducer(RuleOrConstant ruleOrConstant, List<ValueProducer> producers) {
		Settings dataSettings = ruleOrConstant.getSettings();
		RuleType ruleType = dataSettings.getType();
		SettingsType settingsType = dataSettings.getSettingsType();
		ValueProducer producer = ProducerClassFactory.getProducer(ruleType, settingsType);
		producer.setSettings(dataSettings, producers);
		return producer;
	}

	/**
	 * Name and value of one JSON field, as returned by getData; both fields are public and
	 * mutable.
	 */
	public static class ObjectData {

		public String name;

		public JsonNode node;

		public ObjectData(String name, JsonNode jsonNode) {
			this.name = name;
			this.node = jsonNode;
		}

		@Override
		public String toString() {
			return this.name + " : " + this.node;
		}
	}

	/**
	 * findValue searches the node and all its descendants, so the first matching key at any depth
	 * supplies the rule type name; if the key is missing, the call fails with DEVDEGE0038.
	 */
	public static RuleType getRuleType(JsonNode node, String ruleTypeKeyName) {
		JsonNode ruleTypeNameNode = node.findValue(ruleTypeKeyName);
		if (ruleTypeNameNode == null) {
			throw new EventsGeneratorRuntimeException(getMessage("DEVDEGE0038", ruleTypeKeyName));
		}
		return RuleType.get(ruleTypeNameNode.asText());
	}

	/**
	 * Returns the first field, in the node's iteration order, whose name is not in
	 * namesNotToConsider. Returns null when every field is excluded or the node is empty. For
	 * example, {type: x, min: 1} with "type" excluded gives min : 1.
	 */
	public static EventGeneratorHelper.ObjectData getData(JsonNode ruleNode, String... namesNotToConsider) {
		Iterator<Entry<String, JsonNode>> fields = ruleNode.fields();
		while (fields.hasNext()) {
			Entry<String, JsonNode> next = fields.next();
			if (!isNameInArray(next.getKey(), namesNotToConsider)) {
				return new ObjectData(next.getKey(), next.getValue());
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive comparison; an empty names array or a null key yields false.
	 */
	public static boolean isNameInArray(String key, String[] names) {
		for (String name : names) {
			if (name.equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Formats a byte[] element by element, so {1, -2} becomes [1, -2]. Object arrays go through
	 * List.toString, which gives the same bracketed, comma-separated form. Any other input
	 * produces an empty string.
	 */
	public static <T> String buildArray(T array) {
		StringBuilder sb = new StringBuilder();
		if (array instanceof byte[]) {
			byte[] bytesArray = (byte[]) array;
			boolean firstElem = true;
			sb.append('[');
			for (byte elem : bytesArray) {
				if (!firstElem) {
					sb.append(", ");
				}
				sb.append(elem);
				firstElem = false;
			}
			sb.append(']');
		} else if (array instanceof Object[]) {
			Object[] objectArray = (Object[]) array;
			List<Object> list = Arrays.asList(objectArray);
			sb.append(list.toString());
		}

		return sb.toString();
	}
	
	/**
	 * Null becomes <null>, a String is wrapped in double quotes (abc becomes "abc"), arrays are
	 * passed to buildArray, and everything else uses toString.
	 */
	public static <T> String buildValue(T value) {
		if (value == null){
			return "<null>";
		}
		
		
		if (value.getClass().isArray()) {
			if (value.getClass().getComponentType().isAssignableFrom(Object.class)) {
				return buildArray(value);
			} else {
				return buildArray(value);
			}
		} else if (value instanceof String) {
			return "\"" + value.toString() + "\"";
		} else {
			return value.toString();
		}
	}

	/**
	 * Inverse of getRuleObject. A constant is written as its full serialized settings under the
	 * constant tag. A reference keeps only the referenced rule's name under the reference tag, so
	 * the rule body is not repeated.
	 */
	public static JsonNode toJson(RulesConfigurationSerializer rulesConfigurationSerializer,
			RuleOrConstant ruleOrConstant) {
		ObjectNode ruleOrConstantNode = JsonNodeFactory.instance.objectNode();
		RuleDataType ruleDataType = ruleOrConstant.getRuleDataType();
		if (ruleDataType == RuleDataType.CONSTANT) {
			Settings settings = ruleOrConstant.getSettings();
			ObjectNode ruleNode = rulesConfigurationSerializer.toJson(settings);
			ruleOrConstantNode.set(RuleDataType.CONSTANT.getTag(), ruleNode);
		} else if (ruleDataType == RuleDataType.REFERENCE) {
			ruleOrConstantNode.set(RuleDataType.REFERENCE.getTag(),
					JsonNodeFactory.instance.textNode(ruleOrConstant.getSettings().getName()));
		} else {
			// Reached only when the rule data type is null, because the enum has just the two
			// values handled above.
			throw new EventsGeneratorRuntimeException("");
		}
		return ruleOrConstantNode;
	}

	/**
	 * Copies the field names, in the node's iteration order, into a new mutable list.
	 */
	public static List<String> getFieldNames(ObjectNode rulesNode) {
		Iterator<String> fieldNames = rulesNode.fieldNames();
		List<String> fieldNamesList = new ArrayList<String>();
		while (fieldNames.hasNext()) {
			fieldNamesList.add(fieldNames.next());
		}
		return fieldNamesList;
	}

	/**
	 * True only for a constant whose settings are FixedSettings holding a null value; references
	 * and other settings types always give false.
	 */
	public static boolean isNullConstant(RuleOrConstant ruleOrConstant) {
		if (!ruleOrConstant.getRuleDataType().equals(RuleDataType.CONSTANT)) {
			return false;
		}

		if (!(ruleOrConstant.getSettings() instanceof FixedSettings)) {
			return false;
		}

		if (((FixedSettings) ruleOrConstant.getSettings()).getValue() != null) {
			return false;
		}
		return true;
	}
}
