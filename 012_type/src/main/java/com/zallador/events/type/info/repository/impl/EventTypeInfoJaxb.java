/*
 * Jackson-mapped form of an event type's info, with JSON keys eventtype, unique, publishable and
 * deliverymode. The delivery mode is held as its display string. It is turned into a QoS only when
 * getDeliveryQoS is called, through DeliveryMode. The class-level NON_EMPTY rule leaves an empty
 * qualified name out of the written JSON.
 */
package com.zallador.events.type.info.repository.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.events.common.EventException;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoLike;
import com.zallador.events.type.repository.RepositoryException;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EventTypeInfoJaxb {
	
	private String qualifiedName = "";
	private boolean unique = true;
	private boolean publishable = true;
	/**
	 * The no-argument constructor keeps these defaults for fields absent from the input: both
	 * flags true, mode "Persistent".
	 */
	private String deliveryMode=DeliveryMode.PERSISTENT.getOutputString();
	
	public EventTypeInfoJaxb ()  {}	

	/**
	 * DeliveryMode.convert throws InternalError, not RepositoryException, if the info's QoS has no
	 * matching mode.
	 */
	public EventTypeInfoJaxb (EventTypeInfo eventTypeInfo) throws RepositoryException  {
		deliveryMode = DeliveryMode.convert(eventTypeInfo.getDeliveryQoS()).getOutputString();
		qualifiedName = eventTypeInfo.getFullyQualifiedName();
		unique = eventTypeInfo.isUnique();
		publishable = eventTypeInfo.isPublishable();
	}

	@JsonGetter("eventtype")
	public String getQualifiedName() {
		return qualifiedName;
	}

	@JsonSetter("eventtype")
	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	@JsonGetter("unique")
	public boolean isUnique() {
		return unique;
	}

	@JsonSetter("unique")
	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	@JsonGetter("publishable")
	public boolean isPublishable() {
		return publishable;
	}

	@JsonSetter("publishable")
	public void isPublishable(boolean publishable) {
		this.publishable = publishable;
	}
	
	@JsonGetter("deliverymode")
	public String getDeliveryModeString() throws EventException {
		return deliveryMode;
	}
	
	@JsonSetter("deliverymode")
	public void setDeliveryModeString(String deliveryMode) throws EventException {
		this.deliveryMode = deliveryMode; 
	}
	
	@JsonIgnore
	public EventTypeInfoLike.DeliveryQoS getDeliveryQoS() throws EventException {
		return DeliveryMode.convert(deliveryMode).getDeliveryQoS();
	}
}
