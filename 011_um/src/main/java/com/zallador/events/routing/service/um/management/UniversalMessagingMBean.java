package com.zallador.events.routing.service.um.management;

import com.zallador.events.routing.monitoring.ServiceMBean;

import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;

/**
 * An MBean representing a Universal Messaging service as used by the Event Router.
 * 
 * Note that this MBean type is extensible and can be used to define service- implementation-specific attributes and operations that are in addition to
 * the standard service functionality.
 */
public class UniversalMessagingMBean extends ServiceMBean {

	/**
	 * JMX attribute name. getAttributes and getAttribute must use the same string.
	 */
	private static final String ATTR_PROVIDER_URL = "providerUrl";

	private String providerUrl;

	public UniversalMessagingMBean(String serviceInstanceName, String providerUrl) {
		super(serviceInstanceName);
		this.providerUrl = providerUrl;
	}

	@Override
	protected List<MBeanAttributeInfo> getAttributes() {
		List<MBeanAttributeInfo> attributes = super.getAttributes();
		// Read-only: readable, not writable, and not an "is" getter.
		attributes.add(new MBeanAttributeInfo(ATTR_PROVIDER_URL, String.class.getName(), "The URL of the Universal Messaging server", true, false,
				false));
		return attributes;
	}

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException {
		if (ATTR_PROVIDER_URL.equals(attribute)) {
			return providerUrl;
		} else {
			// All other names go to ServiceMBean, which owns the standard attributes.
			return super.getAttribute(attribute);
		}
	}

}
