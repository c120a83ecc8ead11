package com.zallador.events.routing.nonosgi;

import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.configuration.ConfigurationHelper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Class which initializes the shared event routing configuration for a Spring bean registry,
 * once a configuration directory is available.
 *
 * Based on the definitions provided in the registry an EventRouting bean is retrieved and provided to clients.
 */
public final class EventRoutingProvider {
  public static final String CONFIGURATION_DIRECTORY = "com.zallador.events.routing.configuration.directory";
  private static final Logger log = LoggerFactory.getLogger(EventRoutingProvider.class);
  /**
   * The single context shared by all callers. It is null until the first getEventRouting and again
   * after closeEventRouting.
   */
  private static GenericXmlApplicationContext context;

  private EventRoutingProvider(){
  }

  /**
   * Closes the context, thus allowing new configuration to be loaded.
   */
  public static synchronized void closeEventRouting() {
    if(log.isDebugEnabled()) {
      log.debug("[start] closeEventRouting");
    }
    // Closing twice does nothing. Once the field is cleared, the next getEventRouting builds a
    // fresh context from the current configuration.
    if(context != null) {
      context.close();
      context = null;
    } else {
      if(log.isDebugEnabled()) {
        log.debug("The context is not initialized and will not be destroyed");
      }
    }
    if(log.isDebugEnabled()) {
      log.debug("[end] closeEventRouting");
    }
  }

  /**
   * Returns an EventRouting instance based on the definitions provided by the configuration directory and the
   * configuration defined in OSGI-INF/blueprint/der-spring.xml and META-INF/configuration/der-non-osgi.xml
   * 
   * @return EventRouting instance
   * @throws Exception if the context cannot be initialized
   */
  public static synchronized EventRouting getEventRouting() throws Exception {
    // The context is built lazily under the class lock, so concurrent first callers share one
    // context.
    if(context == null){
      initializeEventRouting();
    }
    return context.getBean(EventRouting.class);
  }

  /**
   * Initializes the configuration for Spring bean registry.
   *
   * @throws IllegalStateException if no configuration directory is set
   * @throws Exception             if the Spring XML files cannot be loaded
   */
  private static synchronized void initializeEventRouting() throws Exception{
    if(log.isDebugEnabled()) {
      log.debug("[start] initializeEventRouting");
    }
    // Closes any context already held before a new one replaces it.
    closeEventRouting();
    File configDirectory = ConfigurationHelper.getConfigurationDirectory();
    // Without a configuration directory, setup fails here and the field stays null, so the next
    // call tries again.
    if(configDirectory == null) {
      throw new IllegalStateException();
    }
    loadSpringXmlFiles();
  
    if(log.isDebugEnabled()) {
      log.debug("[end] initializeEventRouting");
    }
  }

  /**
   * Loads the Spring XML config files listed for the context.
   *
   */
  private static synchronized void loadSpringXmlFiles() throws Exception {
    if(log.isDebugEnabled()) {
      log.debug("[start] loadSpringXmlFiles");
    }
    context = new GenericXmlApplicationContext();
    // Both files are classpath resources read in this order, independent of the configuration
    // directory.
    context.load("/OSGI-INF/blueprint/der-spring.xml",
                 "/META-INF/configuration/der-non-osgi.xml");
    context.refresh();

    if(log.isDebugEnabled()) {
      log.debug("[end] loadSpringXmlFiles");
    }
  }
  
}
