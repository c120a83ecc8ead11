package com.zallador.events.routing.configuration.impl;

import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.type.repository.Repositories;

import java.util.Map;

/**
 * Provides references to configuration properties which are not known at the moment of class loading,
 * but which are available at a later point in time.
 *
 */
public interface ConfigurationPropertiesProvider
{
	/**
	 * These values exist only after class loading, so fetch them through this provider when they
	 * are used rather than caching them early.
	 */
	PersistedConfiguration getPersistedConfiguration();
	EventRoutingConfiguration getEventRoutingConfiguration();
	Map<String, ServiceType> getServiceTypeMap();
	Repositories getRepositories();

}
