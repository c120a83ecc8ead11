/*
 * Gives code running outside OSGi access to event routing configuration through one lazily created
 * EventRoutingConfigurationFactory. On first use, that factory is taken from a Spring XML context
 * built from two classpath resources. Every public method is synchronized on the class, so only
 * one caller can build the shared static factory. The context is closed once the bean is
 * retrieved, but the factory reference is kept.
 */
package com.zallador.events.routing.configuration.nonosgi;

import com.zallador.events.routing.configuration.CommonConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.EventRoutingConfigurationFactory;
import com.zallador.events.routing.configuration.impl.Messages;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * This class is to be used when running in an environment outside the
 * OSGi.
 */
public final class EventRoutingConfigurationProvider {
	private static final String[] RESOURCE_LOCATIONS = { "/OSGI-INF/blueprint/derc-spring.xml",
			"/META-INF/configuration/derc-non-osgi.xml" };
	private static final Logger log = LoggerFactory.getLogger(EventRoutingConfigurationProvider.class);
	/**
	 * Stays null until a Spring lookup succeeds, so a failed attempt is retried on the next call.
	 */
	private static EventRoutingConfigurationFactory factory;

	private EventRoutingConfigurationProvider() {
	}

	public static synchronized EventRoutingConfiguration getEventRoutingConfiguration()
			throws EventRoutingConfigurationException {
		return getFactory().createEventRoutingConfiguration();
	}

	public static synchronized EventRoutingConfiguration getEventRoutingConfiguration(Path configurationDirectory)
			throws EventRoutingConfigurationException {
		return getFactory().createEventRoutingConfiguration(configurationDirectory);
	}

	public static synchronized CommonConfiguration getCommonConfiguration(Path configurationDirectory)
			throws EventRoutingConfigurationException {
		return getFactory().createCommonConfiguration(configurationDirectory);
	}

	public static synchronized EventRoutingConfigurationFactory getFactory() throws EventRoutingConfigurationException {
		if (factory == null) {
			// Context creation sits in the resource clause, so a BeansException raised while
			// loading or refreshing is also caught and reported as DEVDERCE0087.
			try (GenericXmlApplicationContext context = initializeSpringContext()) {
				factory = context.getBean(EventRoutingConfigurationFactory.class);
			} catch (BeansException be) {
				if (log.isDebugEnabled()) {
					log.debug("Failed to retrieve {} bean from Spring context.",
							EventRoutingConfigurationFactory.class.getSimpleName(), be);
				}

				throw new EventRoutingConfigurationException(Messages.getMessage("DEVDERCE0087",
						EventRoutingConfigurationFactory.class.getSimpleName()), be);
			}
		}

		return factory;
	}

	private static synchronized GenericXmlApplicationContext initializeSpringContext() {
		if (log.isDebugEnabled()) {
			log.debug("Initializing Spring context...");
		}

		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		// Bean definitions must be loaded before refresh, which instantiates the beans; getBean
		// cannot be used before refresh.
		context.load(RESOURCE_LOCATIONS);
		context.refresh();

		if (log.isDebugEnabled()) {
			log.debug("Spring context initialized.");
		}

		return context;
	}
}
