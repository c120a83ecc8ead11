/*
 * Describes an array of a given element descriptor and dimension count. Names, checksums and keys
 * are built by wrapping the element descriptor's own results with the dimension. The base
 * constructor registers the array helpers first; the fields are set afterwards and the helpers are
 * then initialized, because they need both values. Child event types and the any flag come
 * straight from the element type.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.api.impl.Crc64;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.EventType;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.descriptor.api.impl.SchemaHelper;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;

import java.lang.reflect.Array;
import java.util.List;

public class ArrayDescriptorImpl extends AbstractTypeDescriptor implements ArrayDescriptor {

    private InternalTypeDescriptor elementType;

    private int dimension;

    public ArrayDescriptorImpl(TypeDescriptor elementType, int dimension) {
        super(Kind.ARRAY, AbstractSchemaHelper.getArrayHelper(), AbstractEventSerializer.getArrayEventSerializer(), AbstractEventDeSerializer.getArrayEventDeSerializer());
        // The element must implement InternalTypeDescriptor; any other TypeDescriptor fails this
        // cast.
        this.elementType = (InternalTypeDescriptor) elementType;
        this.dimension = dimension;
        // init all SchemaHelpers now that element type and dimension are set
        for (SchemaHelper schemaHelper : schemaHelpers.values()) {
            ((AbstractSchemaHelper) schemaHelper).init();
        }

    }

    @Override
    public TypeDescriptor getElementType() {
        return elementType;
    }

    @Override
    public int getDimensions() {
        return dimension;
    }

    @Override
    public String getInternalTypeNameForProtobuf() throws EventException {
        // For an Int32 element and dimension 2 this yields "Int32_array2".
        return elementType.getInternalTypeNameForProtobuf() + "_array" + dimension;
    }

    @Override
    public String getInternalTypeName() {
        // For an Int32 element and dimension 2 this yields "[Int32](2)".
        return "[" + elementType.getInternalTypeName() + "](" + dimension + ")";
    }

    public String getSerializedTypeName() {
        // For an int32 element and dimension 2 this yields "int32[][]".
        return elementType.getSerializedTypeName() + serializeArrayDimensionQualifiers();
    }

    private String serializeArrayDimensionQualifiers() {
        StringBuilder result = new StringBuilder();
        int dimensions = getDimensions();
        for (int index = 0; index < dimensions; index++) {
            result.append("[]");
        }
        return result.toString();
    }

    @Override
    public void addItemToCheckSum(Crc64 crc) {
        // A scalar element adds its own checksum item between "[" and "](n)". A nested array
        // element instead adds its whitespace-free serialized name followed by this array's "[]"
        // pairs, e.g. "int32[]" then "[][]" for dimension 2.
        if (elementType.isScalar()) {
            crc.addItemToChecksum("[");
            elementType.addItemToCheckSum(crc);
            crc.addItemToChecksum("](" + dimension + ")");
        } else {
            crc.addItemToChecksum(elementType.getSerializedTypeName().replaceAll("\\s", ""));
            crc.addItemToChecksum(serializeArrayDimensionQualifiers());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getDefaultValue() {
        // The element class for the full dimension sits one level below the result. For example,
        // it is Integer[] for dimension 2, so this returns an empty Integer[][].
        Class<?> clazz = elementType.getArrayElementClass(dimension);
        return (T) Array.newInstance(clazz, 0);
    }

    @Override
    public Class<?> getJavaType() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + dimension;
        // Combines the kind hash with dimension and element type, matching the fields compared in
        // equals.
        result = prime * result + ((elementType == null) ? 0 : elementType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ArrayDescriptorImpl other = (ArrayDescriptorImpl) obj;
        return (dimension == other.dimension) && elementType.equals(other.elementType);
    }

    @Override
    public boolean isScalar() {
        return false;
    }

    @Override
    public boolean isAnyDefined() {
        return elementType.isAnyDefined();
    }

    @Override
    public List<EventType> getChildEventTypes() {
        InternalTypeDescriptor elementType = (InternalTypeDescriptor) getElementType();
        return elementType.getChildEventTypes();
    }

    @Override
    public void addCrcForKey(Crc64 crc) throws EventException {
        // Unlike addItemToCheckSum, the brackets are always added, and the element contributes its
        // key rather than its checksum item.
        crc.addItemToChecksum("[");
        elementType.addCrcForKey(crc);
        crc.addItemToChecksum("](" + dimension + ")");
    }

}
