/*
 * Describes a field whose value is an event of another event type. Names come from the referenced
 * type's fully qualified name plus, where relevant, its variant key. The protobuf name needs a
 * concrete EventTypeImpl, so a reference is first resolved through its event type provider and
 * then replaces the stored type. Checksums use the serialized name, keys use the type's pure key,
 * and equality and hashing rest on the kind and the event type.
 */
package com.zallador.events.type.descriptor.impl;

import com.zallador.events.Event;
import com.zallador.events.api.impl.Crc64;
import com.zallador.events.api.impl.EventTypeReferenceImpl;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.descriptor.deserializer.impl.AbstractEventDeSerializer;
import com.zallador.events.type.descriptor.schemahelper.impl.AbstractSchemaHelper;
import com.zallador.events.type.descriptor.serializer.impl.AbstractEventSerializer;
import com.zallador.events.type.impl.EventTypeImpl;

import java.util.ArrayList;
import java.util.List;

public class EventTypeDescriptorImpl extends AbstractTypeDescriptor implements EventTypeDescriptor {

    private EventType eventType;

    public EventTypeDescriptorImpl(EventType eventType) {
        super(Kind.EVENTTYPE, AbstractSchemaHelper.getEventTypeHelper(), AbstractEventSerializer.getEventTypeEventSerializer(), AbstractEventDeSerializer.getEventTypeEventDeSerializer());
        this.eventType = eventType;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String getInternalTypeName() {
        String variantKey = null;
        // For name "a.B" and variant "v1" the result is "(a.B_v1)". Any RuntimeException from
        // getVariantKey gives "(a.B_<novariantkey>)".
        try {
            variantKey = eventType.getVariantKey();
        } catch (RuntimeException e) {
            // variant key not available
            variantKey = "<novariantkey>";
        }
        return "(" + eventType.getFullyQualifiedName() + "_" + variantKey  + ")";
    }

    @Override
    public String getInternalTypeNameForProtobuf() throws EventException {
        // Only references are resolved here; any other type is cast to EventTypeImpl directly
        // below.
        if (eventType instanceof EventTypeReferenceImpl) {
            // resolve the reference to the original event type
            EventTypeProvider provider;
            try {
                provider = eventType.getEventTypeProvider();
            } catch (UnsupportedOperationException uoe) {
                // no usable provider behind the reference
                throw new EventException(Messages.getMessage("DEVDTE0052", eventType.getFullyQualifiedName()));
            }
            String variantKey;
            try {
                variantKey = eventType.getVariantKey();
            } catch (UnsupportedOperationException e) {
                // A type without a variant key is looked up by name with a null variant.
                variantKey = null;
            }
            EventType eventTypeToCheck = provider.getEventTypeByName(eventType.getFullyQualifiedName(), variantKey);
            if (!(eventTypeToCheck instanceof EventTypeImpl)) {
                throw new EventException(Messages.getMessage("DEVDTE0053", eventType.getFullyQualifiedName()));
            }
            // From here on the descriptor holds the resolved type, so later calls skip this lookup
            // and every other method works on the resolved type.
            eventType = eventTypeToCheck;
        }
        // Dots become underscores, e.g. "a.b.C" gives "a_b_C".
        return ((EventTypeImpl) eventType).getUnambiguousName().replaceAll("\\.", "_");
    }

    @Override
    public <T> T getDefaultValue() {
        return null;
    }

    @Override
    public Class<?> getJavaType() {
        return Event.class;
    }

    @Override
    public String toString() {
        return "eventType(" + getSerializedTypeName() + ")";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + eventType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // super.equals checks identity, null, exact class and kind before the event types are
        // compared.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        EventTypeDescriptorImpl other = (EventTypeDescriptorImpl) obj;
        return eventType.equals(other.eventType);
    }

    @Override
    public String getSerializedTypeName() {
        // Only a non-unique event type shows its variant key. A unique type stays plain as "a.B";
        // otherwise the name becomes a.B("v1").
        return getSerializedType("%s", "%s(\"%s\")", !eventType.getEventTypeInfo().isUnique());
    }

    private String getSerializedType(String novariantFormat, String variantFormat, boolean considerVariantKey) {
        String variantKey = null;
        String qualifiedName = null;
        qualifiedName = eventType.getFullyQualifiedName();
        // An UnsupportedOperationException leaves variantKey null, so the plain format is used.
        if (considerVariantKey) {
            try {
                variantKey = eventType.getVariantKey();
            } catch (UnsupportedOperationException e) {
                // no variant key
            }
        }
        if (variantKey == null) {
            return String.format(novariantFormat, qualifiedName);
        } else {
            return String.format(variantFormat, qualifiedName, variantKey);
        }

    }

    @Override
    public void addItemToCheckSum(Crc64 crc) {
        // Follows the same rule as the serialized name but without quotes or parentheses, e.g.
        // "a.Bv1", with whitespace stripped.
        crc.addItemToChecksum(getSerializedType("%s", "%s%s", !eventType.getEventTypeInfo().isUnique()).replaceAll("\\s", ""));
    }

    @Override
    public List<EventType> getChildEventTypes() {
        // Builds a new list on each call, holding only the referenced event type.
        List<EventType> result = new ArrayList<>();
        result.add(getEventType());
        return result;
    }

    @Override
    public void addCrcForKey(Crc64 crc) throws EventException {
        // Keys use the pure key of the referenced type instead of its name.
        crc.addItemToChecksum(eventType.getPureKey());
    }

}
