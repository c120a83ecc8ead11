package com.zallador.events.type.nonosgi;

import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.impl.TypeFactoryImpl;

/**
 * Provides the factories of the event API outside of OSGi.
 */
public final class FactoryProvider {

	private static final TypeFactory TYPE_FACTORY = new TypeFactoryImpl();

	private FactoryProvider() {
		// Hide me
	}

	/**
	 * @return the type factory, always the same instance
	 */
	public static TypeFactory getTypeFactory() {
		return TYPE_FACTORY;
	}
}
