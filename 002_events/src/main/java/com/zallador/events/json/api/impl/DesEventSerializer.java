/*
 * Writes an Event to a Jackson JsonGenerator as JSON that DesEventDeserializer reads back. The
 * Option fixed at construction picks the top-level shape: full type info writes an object with
 * type name, variant and fields, local-name mode writes only the simple type name and fields, and
 * no-type mode writes just the fields object. Each defined field that has a value goes through a
 * per-kind switch that recurses for nested events, arrays, maps and any-typed values. The caller
 * owns the generator; nothing here flushes or closes it.
 */
package com.zallador.events.json.api.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.zallador.events.Event;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.api.impl.ObjectTypeAnalyzer;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.MapDescriptor;
import com.zallador.events.type.TypeDescriptor;

import java.util.Date;
import java.util.Map;

/**
 * 
 * Used for internal serialization of an event
 * 
 * 
 */
public final class DesEventSerializer {

  /**
   * ANY_TYPE and EVENT_TYPE_NAME share the text "type" but are written into different objects, the
   * any wrapper and the event root, so they never collide.
   */
  public static final String   ANY_TYPE       = "type";
  public static final String   ANY_VALUE      = "value";
  public static final String   EVENT_FIELDS   = "fields";
  public static final String   VARIANT_KEY    = "variant";
  public static final String   EVENT_TYPE_NAME = "type";

  public static enum Option {
    NOTYPE_INFO, LOCAL_NAME_ONLY, FULL_TYPE_INFO
  }

  private JsonGenerator generator;
  /**
   * FULL_TYPE_INFO is the only mode whose output deserialize(ObjectNode) accepts, since that
   * method requires both the type name and the variant members.
   */
  private Option        option = Option.FULL_TYPE_INFO;

  public DesEventSerializer(JsonGenerator generator) {
    super();
    this.generator = generator;
  }

  public DesEventSerializer(JsonGenerator generator, Option option) {
    this(generator);
    this.option = option;
  }

  public void serialize(Event event) throws Exception {
    serialize(event, false);
  }

  /**
   * Writes only the fields object, without a wrapper or type header; the reader takes the type of
   * such a value from the field's descriptor.
   */
  public void serializeNested(Event event) throws Exception {
    serialize(event, true);
  }

  /**
   * With NOTYPE_INFO no wrapper object is opened, so the fields object itself becomes the
   * top-level value, and serializeFields must then skip writing the fields name.
   */
  private void serialize(Event event, boolean nested) throws Exception {
    if (!nested) {
      if (option != Option.NOTYPE_INFO) {
        generator.writeStartObject();
      }
      if (option == Option.FULL_TYPE_INFO) {
        serializeTypeName(event);
        serializeVariantKey(event);
      } else if (option == Option.LOCAL_NAME_ONLY) {
        serializeLocalName(event);
      }
    }

    serializeFields(event, nested);
    if (!nested && option != Option.NOTYPE_INFO) {
      generator.writeEndObject();
    }
  }

  private void serializeTypeName(Event event) throws Exception {
    generator.writeFieldName(DesEventSerializer.EVENT_TYPE_NAME);
    generator.writeString(event.getTypeDefinition().getFullyQualifiedName());
  }

  private void serializeVariantKey(Event event) throws Exception {
    generator.writeFieldName(DesEventSerializer.VARIANT_KEY);
    generator.writeString(event.getTypeDefinition().getVariantKey());
  }

  private void serializeLocalName(Event event) throws Exception {
    generator.writeFieldName(DesEventSerializer.EVENT_TYPE_NAME);
    String fullyQualifiedName = event.getTypeDefinition().getFullyQualifiedName();
    // lastIndexOf gives -1 for a name without a dot, so the substring starts at 0 and the whole
    // name is kept; "a.b.Order" yields "Order".
    String localName = fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1, fullyQualifiedName.length());
    generator.writeString(localName);
  }

  private void serializeFields(Event event, boolean nested) throws Exception {
    if (!nested && option != Option.NOTYPE_INFO) {
      generator.writeFieldName(DesEventSerializer.EVENT_FIELDS);
    }
    generator.writeStartObject();
    for (FieldDefinition fd : event.getTypeDefinition().getFields()) {
      // Fields whose kind is UNKNOWN are left out, as are fields the event has no value for.
      if (fd.getType().kind() != TypeDescriptor.Kind.UNKNOWN && event.hasValue(fd.getName())) {
        generator.writeFieldName(fd.getName());
        serializeFieldValue(fd.getType(), event.getValue(fd.getName()));
      }
    }
    generator.writeEndObject();
  }

  private void serializeFieldValue(TypeDescriptor typeDescriptor, Object value) throws Exception {
    if (value == null) {
      generator.writeNull();
      return;
    }
    // Each cast assumes the value's Java class matches the kind, such as Integer for INT32 or
    // Object[] for ARRAY; a mismatched value throws ClassCastException.
    switch (typeDescriptor.kind()) {
    case STRING:
      generator.writeString((String) value);
      break;
    case INT32:
      generator.writeNumber(((Integer) value).intValue());
      break;
    case INT64:
      generator.writeNumber(((Long) value).longValue());
      break;
    case FLOAT32:
      generator.writeNumber(((Float) value).floatValue());
      break;
    case FLOAT64:
      generator.writeNumber(((Double) value).doubleValue());
      break;
    case BOOLEAN:
      generator.writeBoolean(((Boolean) value).booleanValue());
      break;
    case BYTES:
      serializeBytesValue((byte[]) value);
      break;
    case EVENTTYPE:
      serialize((Event) value, true);
      break;
    case ARRAY:
      ArrayDescriptor ad = (ArrayDescriptor) typeDescriptor;
      serializeArray(ad.getElementType(), ad.getDimensions(), (Object[]) value);
      break;
    case ANY:
      serializeAnyValue(value);
      break;
    case MAP:
      serializeMap((MapDescriptor) typeDescriptor, (Map) value);
      break;
    case TIME:
      Date date = (Date) value;
      generator.writeString(DateConverter.toXMLFormat(date));
      break;
    default:
      break;
    }
  }

  /**
   * Written as an array of two-element [key, value] arrays in the map's own iteration order, so
   * keys of any kind, not only strings, fit in JSON.
   */
  private void serializeMap(MapDescriptor mapDescriptor, Map<?, ?> value) throws Exception {
    TypeDescriptor valueType = mapDescriptor.getValueType();
    TypeDescriptor keyType = mapDescriptor.getKeyType();

    generator.writeStartArray();
    for (Map.Entry<?, ?> entry : value.entrySet()) {
      generator.writeStartArray();
      serializeFieldValue(keyType, entry.getKey());
      serializeFieldValue(valueType, entry.getValue());
      generator.writeEndArray();
    }
    generator.writeEndArray();
  }

  private void serializeAnyValue(Object value) throws Exception {
    // The type is taken from the runtime object rather than the field's descriptor, and its
    // serialized name is written so the reader's FieldTypeParser can rebuild the same descriptor.
    TypeDescriptor td = ObjectTypeAnalyzer.evalTypeDescriptor(value);
    InternalTypeDescriptor itd = (InternalTypeDescriptor) td;
    String valueType = itd.getSerializedTypeName();
    generator.writeStartObject();
    generator.writeStringField(DesEventSerializer.ANY_TYPE, valueType);
    generator.writeFieldName(ANY_VALUE);
    serializeFieldValue(td, value);
    generator.writeEndObject();
  }

  private void serializeBytesValue(byte[] value) throws Exception {
    generator.writeStartArray();
    for (byte b : value) {
      // The cast to short writes each byte as a signed number from -128 to 127, which the reader
      // casts back to byte.
      generator.writeNumber((short) b);
    }
    generator.writeEndArray();
  }

  /**
   * A null element is written as JSON null at any depth before the dimension is checked; otherwise
   * dimension 1 writes elements by kind and higher dimensions recurse on the nested Object[].
   */
  private void serializeArray(TypeDescriptor elementType, int dimensions, Object[] values) throws Exception {
    generator.writeStartArray();
    for (Object value : values) {
      if (value == null) {
        generator.writeNull();
      } else if (dimensions == 1) {
        serializeFieldValue(elementType, value);
      } else {
        serializeArray(elementType, dimensions - 1, (Object[]) value);
      }
    }
    generator.writeEndArray();
  }

}
