/*
 * Service reference stored as JSON under the two property names below. The usage field itself is
 * ignored by Jackson and goes through its string form instead, so getUsageAsString and
 * setUsageAsString are the only JSON path for it. NON_EMPTY leaves null or empty values out of the
 * output.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceUsage;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ServiceEntryImpl implements ServiceEntry {

	/**
	 * JSON property names shared by the matching getters and setters, so reading and writing use
	 * the same keys.
	 */
	public final static String SERVICE_NAME = "service-name";
	public final static String SERVICE_USAGE = "service-usage";

	private String serviceName;
	private ServiceUsage usage;

	public ServiceEntryImpl() {
		super();
	}

	@Override
	@JsonSetter(SERVICE_NAME)
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	@JsonGetter(SERVICE_NAME)
	public String getServiceName() {
		return this.serviceName;
	}

	@Override
	@JsonIgnore
	public boolean isInProcess() {
		// Compares with the constant on the left, so a null name gives false instead of throwing.
		// The value is derived and is never written to JSON.
		return PersistedConfiguration.IP_SERVICE_NAME.equals(this.serviceName);
	}

	@Override
	@JsonIgnore
	public void setUsage(ServiceUsage usage) {
		this.usage = usage;
	}

	@Override
	@JsonIgnore
	public ServiceUsage getUsage() {
		return this.usage;
	}

	@JsonGetter(SERVICE_USAGE)
	public String getUsageAsString() {
		// A null usage gives null, which NON_EMPTY then leaves out of the JSON.
		return this.usage == null ? null : this.usage.getValue();
	}

	@JsonSetter(SERVICE_USAGE)
	public void setUsageAsString(String usage) {
		this.usage = ServiceUsage.convert(usage);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServiceEntryImpl)) {
			return false;
		}
		ServiceEntryImpl other = (ServiceEntryImpl) obj;
		// The name is compared null-safely and the usage by reference with ==. hashCode uses the
		// same two fields, so equal entries hash alike.
		return Objects.equals(this.serviceName, other.serviceName) && this.usage == other.usage;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.serviceName, this.usage);
	}

	@Override
	public String toString() {
		// For example, name "a" with no usage prints "a, null".
		return this.serviceName + ", " + getUsageAsString();
	}
}
