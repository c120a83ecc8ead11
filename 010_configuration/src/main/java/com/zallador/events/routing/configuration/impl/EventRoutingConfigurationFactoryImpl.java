/*
 * Builds configuration objects for a directory, handing each new event routing configuration the
 * service type provider and repositories held at that moment. The provider and repositories arrive
 * through setters, so they should be set before the create methods are called; otherwise the new
 * configuration receives whatever value is current, null if never set.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.routing.configuration.CommonConfiguration;
import com.zallador.events.routing.configuration.ConfigurationHelper;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.EventRoutingConfigurationFactory;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.service.ServiceTypeProvider;
import com.zallador.events.type.repository.Repositories;

import java.nio.file.Path;

/**
 * Factory to create {@link EventRoutingConfiguration} and {@link CommonConfiguration} instances.
 *
 */
public class EventRoutingConfigurationFactoryImpl implements EventRoutingConfigurationFactory
{	
	private ServiceTypeProvider serviceTypeProvider;
	private Repositories repositories;
	
	public void setServiceTypeProvider(ServiceTypeProvider serviceTypeProvider)
	{
		this.serviceTypeProvider = serviceTypeProvider;
	}
	
	public void setRepositories(Repositories repositories)
	{
		this.repositories = repositories;
	}
	
	@Override
	public EventRoutingConfiguration createEventRoutingConfiguration() throws EventRoutingConfigurationException
	{		
		// Uses the directory reported by ConfigurationHelper, converted from a File to a Path.
		return createEventRoutingConfiguration(ConfigurationHelper.getConfigurationDirectory().toPath());
	}

	@Override
	public EventRoutingConfiguration createEventRoutingConfiguration(Path configDir) throws EventRoutingConfigurationException
	{
		try
		{		
			// The constructor can throw PersistedConfigurationException, which is wrapped below
			// with configDir named in the message and the original kept as cause.
			EventRoutingConfigurationImpl configuration = new ExtendedEventRoutingConfigurationImpl(configDir);
			configuration.setServiceTypeProvider(serviceTypeProvider);
			configuration.setRepositories(repositories);
			return configuration;
		}
		catch (PersistedConfigurationException e)
		{
			throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0097", configDir), e);
		}
	}
	
	@Override
	public CommonConfiguration createCommonConfiguration(Path configDir) throws EventRoutingConfigurationException
	{
		return new ExtendedCommonConfigurationImpl(configDir);
	}

}
