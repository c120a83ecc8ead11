package com.zallador.events.routing.configuration.impl;

/**
 * A property of a service type as shown in the web UI binding.
 */
public class PropertyDefinition {

	private final String name;
	private final String displayName;
	private final boolean required;
	private final boolean secured;

	public PropertyDefinition(String name, String displayName, boolean required, boolean secure) {
		this.name = name;
		this.displayName = displayName;
		this.required = required;
		this.secured = secure;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isSecured() {
		return secured;
	}
}
