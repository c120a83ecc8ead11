/*
 * Identifies a keystore or truststore that a service references, by type and id.
 */
package com.zallador.events.routing.configuration.service;

/**
 * Configuration objects.
 */
public interface ConfigObject {
	enum Type {
		KEYSTORE, TRUSTSTORE
	}

	String getId();

	Type getConfigType();

	/**
	 * The returned object keeps the given values and has no value-based equality, so compare it
	 * through getConfigType and getId.
	 */
	static ConfigObject from(Type type, String id) {
		return new ConfigObject() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public Type getConfigType() {
				return type;
			}
		};
	}
}
