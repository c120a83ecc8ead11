package com.zallador.events.generator.ui.util.log;

import com.zallador.events.generator.ui.Activator;

/**
 * Factory class that provides the shared plugin logger
 */
public final class LoggerFactory {

  private static Logger logger;

  private LoggerFactory() {
    // utility class
  }

  /**
   * Creates the logger lazily on first call; synchronized so concurrent first calls share one
   * instance.
   */
  public static synchronized Logger getInstance() {
    if (logger == null) {
      logger = new PluginLoggerImpl(Activator.getEventGeneratorPlugin().getLog());
    }
    return logger;
  }
}
