/*
 * Represents an event type known only by its type info, an optional variant key and an optional
 * provider, without any field data. Fields, annotations, builders and event creation throw
 * UnsupportedOperationException. Names, keys, type info and toString are answered from the stored
 * values, and both keys are Crc64 checksums.
 */
package com.zallador.events.api.impl;

import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.impl.EventTypeInfoImpl;

import java.util.Collections;
import java.util.List;

public class EventTypeReferenceImpl implements EventType {

	private String variantKey;
	private EventTypeInfo typeInfo;
	/**
	 * Set only by the three-argument constructor; while null, getEventTypeProvider throws and
	 * getPureKey hashes the literal "null" instead.
	 */
	private EventTypeProvider eventTypeProvider = null;
	
	public EventTypeReferenceImpl(EventTypeInfo typeInfo, String variantKey){
		this.typeInfo   = typeInfo;
		this.variantKey = variantKey;
	}
	
	public EventTypeReferenceImpl(EventTypeInfo typeInfo, String variantKey, EventTypeProvider eventTypeProvider){
		this(typeInfo, variantKey);
		this.eventTypeProvider = eventTypeProvider;
	}
	
	@Override
	public List<Annotation> getAnnotations() {
		throw new UnsupportedOperationException(Messages.getMessage("DEVDTE0039")); //$NON-NLS-1$
	}

	@Override
	public List<FieldDefinition> getFields() {
		throw new UnsupportedOperationException(Messages.getMessage("DEVDTE0039")); //$NON-NLS-1$
	}

	@Override
	public FieldDefinition getField(String fieldName) {
		throw new UnsupportedOperationException(Messages.getMessage("DEVDTE0039")); //$NON-NLS-1$
	}

	@Override
	public String getFullyQualifiedName() {
		return typeInfo.getFullyQualifiedName();
	}

	@Override
	public String getVariantKey() {
		// A missing variant key is an error here, yet both key methods accept it because Crc64
		// skips null items.
		if (this.variantKey == null){
			throw new UnsupportedOperationException(Messages.getMessage("DEVDTE0040")); //$NON-NLS-1$
		}
		return this.variantKey;
	}

	@Override
	public String getExtendedKey() {
		Crc64 crc = new Crc64();
		// Casts the type info to EventTypeInfoImpl, so any other EventTypeInfo implementation
		// fails with ClassCastException; the fixed literal added last makes this checksum differ
		// from one over the first two items alone.
		crc.addItemToChecksum(((EventTypeInfoImpl)typeInfo).getPureKey());
		crc.addItemToChecksum(this.variantKey);
		crc.addItemToChecksum("differFromEventTypeImpl"); //$NON-NLS-1$
		String checksum = crc.getChecksum();
		return checksum;
	}

	@Override
	public String getPureKey() {
		Crc64 crc = new Crc64();
		crc.addItemToChecksum(this.getFullyQualifiedName());
		crc.addItemToChecksum(this.variantKey);
		// The provider's toString becomes part of the key, so two references with the same name
		// and variant but different providers yield different keys.
		crc.addItemToChecksum(eventTypeProvider == null ? "null" : this.eventTypeProvider.toString()); //$NON-NLS-1$
		String checksum = crc.getChecksum();
		return checksum;
	}

	@Override
	public EventTypeBuilder toBuilder() {
		throw new UnsupportedOperationException(Messages.getMessage("DEVDTE0039")); //$NON-NLS-1$
	}

	@Override
	public EventBuilder createEventBuilder() throws EventException {
		throw new UnsupportedOperationException(Messages.getMessage("DEVDTE0039")); //$NON-NLS-1$
	}

	@Override
	public EventTypeInfo getEventTypeInfo() {
		return this.typeInfo;
	}

	@Override
	public EventTypeProvider getEventTypeProvider() {
		if (this.eventTypeProvider == null){
			throw new UnsupportedOperationException(Messages.getMessage("DEVDTE0039")); //$NON-NLS-1$
		}
		return this.eventTypeProvider;
	}

	@Override
	public Event createEvent(byte[] eventAsBytes, ByteFormat byteFormat) throws EventException {
		throw new UnsupportedOperationException(Messages.getMessage("DEVDTE0039")); //$NON-NLS-1$
	}
	
	@Override
	public String toString(){
		// Example: name a.B with variant v gives "a.B("v")": { <no event type data available> };
		// without a variant the parentheses are left out.
		String variantKey = this.variantKey != null ? "(\""+ this.variantKey +"\")" : ""; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		return "\"" + this.typeInfo.getFullyQualifiedName() + variantKey + "\": { <no event type data available> }" ; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
	}

	@Override
	public List<EventType> getChildEventTypes() {
		// A reference carries no children, so the list is always empty and read-only.
		return Collections.unmodifiableList(Collections.emptyList());
	}
}
