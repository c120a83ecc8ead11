/*
 * Rebuilds an Event from a Jackson ObjectNode tree laid out the way DesEventSerializer writes it.
 * The public entry reads the type name and variant from the root, looks up the EventType through
 * the provider, then walks the fields object, looking up each field's TypeDescriptor and
 * converting its JSON value by the descriptor's kind. Nested events, arrays, maps and any-typed
 * values recurse back into the same per-kind conversion. Converted values are set on an
 * EventBuilder, which builds the result once every field has been read.
 */
package com.zallador.events.json.api.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.api.impl.FieldTypeParser;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.AnyDescriptor;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.MapDescriptor;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Used for internal deserialization of an event
 * 
 * 
 */
public class DesEventDeserializer {

  private EventTypeProvider typeProvider;
  private TypeFactory       tf;

  public DesEventDeserializer(EventTypeProvider typeProvider, TypeFactory tf) {
    this.typeProvider = typeProvider;
    this.tf = tf;
  }

  /**
   * Expects a root holding the type name, variant and fields members, which is the layout the
   * serializer writes in FULL_TYPE_INFO mode; passing null makes the type come from the root.
   */
  public Event deserialize(ObjectNode rootNode) throws Exception {
    return deserialize(rootNode, null);
  }

  /**
   * A given eventType means a nested event, whose node holds the fields directly with no type
   * header, matching serializeNested; otherwise the type comes from the root and the fields from
   * its fields member.
   */
  private Event deserialize(ObjectNode rootNode, EventType eventType) throws Exception {
    ObjectNode fieldsNode = rootNode;
    if (eventType == null) {
      eventType = retrieveEventType(rootNode);
      fieldsNode = (ObjectNode) rootNode.get(DesEventSerializer.EVENT_FIELDS);
    }

    return deserializeField(fieldsNode, eventType);
  }

  /**
   * Both the type name and variant members must be present, or DEVDTE0054 is thrown; a name and
   * variant pair the provider does not know throws DEVDTE0055.
   */
  private EventType retrieveEventType(ObjectNode rootNode) throws Exception {
    if (rootNode.has(DesEventSerializer.EVENT_TYPE_NAME) && rootNode.has(DesEventSerializer.VARIANT_KEY)) {
      String typeName = rootNode.get(DesEventSerializer.EVENT_TYPE_NAME).asText();
      String variantKey = rootNode.get(DesEventSerializer.VARIANT_KEY).asText();

      EventType eventType = typeProvider.getEventTypeByName(typeName, variantKey);
      if (eventType == null) {
        throw new Exception(Messages.getMessage("DEVDTE0055", typeName, variantKey));
      }

      return eventType;
    }
    throw new Exception(Messages.getMessage("DEVDTE0054", DesEventSerializer.EVENT_TYPE_NAME, DesEventSerializer.VARIANT_KEY));
  }

  /**
   * Only fields present in the JSON are set, in JSON order; a name the event type does not define
   * throws DEVDTE0019 instead of being skipped.
   */
  private Event deserializeField(ObjectNode fieldsNode, EventType eventType) throws Exception {
    EventBuilder builder = eventType.createEventBuilder();
    Iterator<String> iter = fieldsNode.fieldNames();
    while (iter.hasNext()) {
      String fieldName = iter.next();
      FieldDefinition field = eventType.getField(fieldName);
      if (field == null) {
        throw new Exception(Messages.getMessage("DEVDTE0019", fieldName, eventType.getFullyQualifiedName()));
      }
      TypeDescriptor fieldTypeDesc = field.getType();

      JsonNode nodeValue = fieldsNode.get(fieldName);

      builder.setValue(fieldName, deserializeFieldValue(fieldTypeDesc, nodeValue));
    }

    return builder.build();
  }

  @SuppressWarnings("rawtypes")
  private Object deserializeFieldValue(TypeDescriptor td, JsonNode nodeValue) throws Exception {
    // An explicit JSON null becomes null for every kind before the kind is checked, so a null
    // nested event or array is never cast to ObjectNode or ArrayNode.
    if (nodeValue instanceof NullNode) return null;
    TypeDescriptor.Kind fieldType = td.kind();
    switch (fieldType) {
      case BOOLEAN:
        return nodeValue.asBoolean();
      case INT32:
        return nodeValue.asInt();
      case INT64:
        return nodeValue.asLong();
      case FLOAT32:
        // FLOAT32 is read as a double and then narrowed, so 1.5 becomes 1.5f, and a value beyond
        // float range becomes infinity.
        return ((Double) (nodeValue.asDouble())).floatValue();
      case FLOAT64:
        return nodeValue.asDouble();
      case STRING:
        return nodeValue.asText();
      case TIME:
        // TIME text must be in the xs:dateTime form parsed by DateConverter; any other text throws
        // IllegalArgumentException.
        return DateConverter.toDate(nodeValue.asText());
      case BYTES:
        return deserializeBytesValue((ArrayNode) nodeValue);
      case ARRAY:
        ArrayDescriptor arrDesc = (ArrayDescriptor) td;
        TypeDescriptor elementType = arrDesc.getElementType();
        int dimension = arrDesc.getDimensions();
        return deserializeArray(elementType, dimension, (ArrayNode) nodeValue);
      case EVENTTYPE:
        // TODO check if the object is the expected event type
        EventType eventType = ((EventTypeDescriptor) td).getEventType();
        return deserialize((ObjectNode) nodeValue, eventType);
      case MAP:
        return deserializeMap((MapDescriptor) td, (ArrayNode) nodeValue);
      case ANY:
        return deserializeAny((AnyDescriptor) td, nodeValue);
      default:
        throw new Exception(Messages.getMessage("DEVDTE0056", fieldType.toString()));
    }
  }

  private byte[] deserializeBytesValue(ArrayNode arrayNode) {
    byte[] bytes = new byte[arrayNode.size()];
    int i = 0;
    Iterator<JsonNode> iter = arrayNode.iterator();
    while (iter.hasNext()) {
      JsonNode node = iter.next();
      // Each number is cast to byte, keeping its low 8 bits: -56 stays -56 and 200 also becomes
      // -56, so the signed values the serializer writes come back unchanged.
      bytes[i] = (byte) node.asInt();
      i++;
    }
    return bytes;
  }

  /**
   * Returns plain Object[] at every level, not typed arrays. At dimension 1 each element goes
   * through the per-kind conversion; higher dimensions recurse with dimension - 1 on each inner
   * array, so dimension 2 with [[1,2],null] gives an array holding Object[]{1,2} and null.
   */
  private Object deserializeArray(TypeDescriptor elementType, int dimension, ArrayNode values) throws Exception {
    int size = values.size();
    Object[] objects = new Object[size];

    int i = 0;
    Iterator<JsonNode> iter = values.iterator();
    while (iter.hasNext()) {
      JsonNode node = iter.next();
      if (dimension == 1) {
        objects[i] = deserializeFieldValue(elementType, node);
      } else {
        if (node.isNull()) {
          objects[i] = null;
        } else {
          objects[i] = deserializeArray(elementType, dimension - 1, (ArrayNode) node);
        }
      }
      i++;
    }
    return objects;
  }

  /**
   * A map arrives as an array of [key, value] pair arrays; the LinkedHashMap keeps their JSON
   * order, and a repeated key keeps the later value.
   */
  private Map<?, ?> deserializeMap(MapDescriptor mapDescriptor, ArrayNode value) throws Exception {
    Map<Object, Object> resultMap = new LinkedHashMap<Object, Object>();
    TypeDescriptor valueType = mapDescriptor.getValueType();
    TypeDescriptor keyType = mapDescriptor.getKeyType();
    Iterator<JsonNode> iter = value.iterator();
    while (iter.hasNext()) {
      ArrayNode innerArray = (ArrayNode) iter.next();
      JsonNode keyNode = innerArray.get(0);
      JsonNode valueNode = innerArray.get(1);
      Object key = deserializeFieldValue(keyType, keyNode);
      Object myValue = deserializeFieldValue(valueType, valueNode);
      resultMap.put(key, myValue);
    }

    return resultMap;
  }

  /**
   * An any value is an object whose type member names its serialized type and whose value member
   * holds the data; the type text is parsed afresh on each call and then drives the normal
   * per-kind conversion.
   */
  private Object deserializeAny(AnyDescriptor anyDescriptor, JsonNode node) throws Exception {
    JsonNode typeNode = node.get(DesEventSerializer.ANY_TYPE);
    JsonNode valueNode = node.get(DesEventSerializer.ANY_VALUE);
    TypeDescriptor td = null;
    FieldTypeParser ftp = new FieldTypeParser(typeProvider, tf);
    td = ftp.parse(typeNode.asText());
    return deserializeFieldValue(td, valueNode);
  }
}
