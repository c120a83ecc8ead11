package com.zallador.events.console.core;

import com.zallador.events.console.messages.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper wrapper for the Launch Configuration.
 */
public class EventsConsoleLaunchConfiguration {
  private static final Logger log = LoggerFactory.getLogger(EventsConsoleLaunchConfiguration.class);
  
  /**
   * Attribute for using an external streaming routing configuration.
   */
  public static final String ATTR_CONFIG_USE_EXTERNAL = "com.zallador.events.console.configuration.useExternalConfig"; //$NON-NLS-1$

  /**
   * Attribute for the folder of the streaming routing configuration.
   */
  public static final String ATTR_CONFIG_LOCATION = "com.zallador.events.console.configuration.location"; //$NON-NLS-1$

  /**
   * Attribute for Universal messaging Provider URL.
   */
  public static final String ATTR_CONFIG_UM_PROVIDER = "com.zallador.events.console.configuration.umProviderUrl"; //$NON-NLS-1$

  /**
   * The default value for the Universal Messaging provider URL to connect to the local server.
   */
  public static final String UM_PROVIDER_DEFAULT_VALUE = "nsp://localhost:9000";  //$NON-NLS-1$

  /**
   * Attribute for the event types to be subscribed for.
   */
  public static final String ATTR_EVENT_TYPES = "com.zallador.events.console.eventTypes"; //$NON-NLS-1$

  /**
   * Attribute if the messages without type are supposed to be shown.
   */
  public static final String ATTR_FORMAT_SHOW_NO_TYPE = "com.zallador.events.console.format.showNoType"; //$NON-NLS-1$

  /**
   * Attribute if the messages with the local type name are supposed to be shown.
   */
  public static final String ATTR_FORMAT_SHOW_TYPE_NAME = "com.zallador.events.console.format.showTypeName"; //$NON-NLS-1$

  /**
   * Attribute if the messages with the full type name are supposed to be shown.
   */
  public static final String ATTR_FORMAT_SHOW_FULL_TYPE_NAME = "com.zallador.events.console.format.showFullTypeName"; //$NON-NLS-1$

  /**
   * Attribute if only every hundredth message is shown.
   */
  public static final String ATTR_FORMAT_SHOW_EVERY_HUNDREDTH_EVENT = "com.zallador.events.console.format.showEveryHundredth"; //$NON-NLS-1$

  /**
   * Attribute of the event pretty print event flag.
   */
  public static final String ATTR_FORMAT_SHOW_EVENT_PRETTY = "com.zallador.events.console.format.showEventPretty"; //$NON-NLS-1$

  /**
   * Attribute if the console should be shown.
   */
  public static final String ATTR_CONSOLE_OUTPUT_ON = "org.eclipse.debug.ui.ATTR_CONSOLE_OUTPUT_ON"; //$NON-NLS-1$

  /**
   * Attribute for the output file.
   */
  public static final String ATTR_CAPTURE_IN_FILE = "org.eclipse.debug.ui.ATTR_CAPTURE_IN_FILE"; //$NON-NLS-1$

  /**
   * Attribute if it should be appended to the output file (true) instead of overwriting (false).
   */
  public static final String ATTR_APPEND_TO_FILE = "org.eclipse.debug.ui.ATTR_APPEND_TO_FILE"; //$NON-NLS-1$

  /**
   * Attribute for the encoding of the console and file output.
   */
  public static final String ATTR_CONSOLE_ENCODING = "org.eclipse.debug.ui.ATTR_CONSOLE_ENCODING"; //$NON-NLS-1$

  private String name;
  private boolean useExternalConfig;
  private String configLocation;
  private String umProviderUrl;
  private List<String> eventTypes;
  private boolean showNoType;
  private boolean showTypeName;
  private boolean showFullTypeName;
  private boolean showEveryHundrethEvent;
  private boolean showEventPretty;
  private String outputFile;
  private boolean consoleOutput;
  private boolean appendToFile;
  private String encoding;

  /**
   * Create a new instance of {@link EventsConsoleLaunchConfiguration}.
   *
   * @param configuration
   *          LaunchConfiguration Worker.
   */
  public EventsConsoleLaunchConfiguration(final ILaunchConfiguration configuration) {

    try {
      name = configuration.getName();
      useExternalConfig = configuration.getAttribute(ATTR_CONFIG_USE_EXTERNAL, false);
      configLocation = configuration.getAttribute(ATTR_CONFIG_LOCATION, ""); //$NON-NLS-1$
      // The adapter compares against this exact default to decide whether the routing
      // configuration gets a new provider URL.
      umProviderUrl = configuration.getAttribute(ATTR_CONFIG_UM_PROVIDER, UM_PROVIDER_DEFAULT_VALUE);
      eventTypes = configuration.getAttribute(ATTR_EVENT_TYPES, new ArrayList<String>());
      // Defaults to true, so a fresh configuration produces SHOW_NO_TYPE.
      showNoType = configuration.getAttribute(ATTR_FORMAT_SHOW_NO_TYPE, true);
      showTypeName = configuration.getAttribute(ATTR_FORMAT_SHOW_TYPE_NAME, false);
      showFullTypeName = configuration.getAttribute(ATTR_FORMAT_SHOW_FULL_TYPE_NAME, false);
      showEveryHundrethEvent = configuration.getAttribute(ATTR_FORMAT_SHOW_EVERY_HUNDREDTH_EVENT, false);
      showEventPretty = configuration.getAttribute(ATTR_FORMAT_SHOW_EVENT_PRETTY, false);
      // null means no capture file. The cast selects the String overload of getAttribute.
      outputFile = configuration.getAttribute(ATTR_CAPTURE_IN_FILE, (String) null);
      // These console and file attributes use keys in the Eclipse debug UI namespace, not this
      // plugin's own prefix.
      consoleOutput = configuration.getAttribute(ATTR_CONSOLE_OUTPUT_ON, true);
      appendToFile = configuration.getAttribute(ATTR_APPEND_TO_FILE, false);
      // null means no encoding was set.
      encoding = configuration.getAttribute(ATTR_CONSOLE_ENCODING, (String) null);
    } catch (final CoreException e) {
      // The failure is only logged, and the object is still created. Fields read before the
      // failure keep their values. The rest stay null or false, not the defaults given above, so
      // eventTypes can be null.
      log.error(Messages.getMessage("DEVDECOE0015"), e);
    }
  }

  /**
   * @return the name of the launch configuration.
   */
  public String getName() {
    return name;
  }

  /**
   * @return if an external configuration should be used.
   */
  public boolean isUseExternalConfig() {
    return useExternalConfig;
  }

  /**
   * @return the location of the configuration to be used, if an external
   *         configuration should be used.
   */
  public String getConfigLocation() {
    return configLocation;
  }

  /**
   * @return the provider URL for Universal Messaging.
   */
  public String getUmProviderUrl() {
    return umProviderUrl;
  }

  /**
   * @return the event types which are to be subscribed.
   */
  public List<String> getEventTypes() {
    // Returns the stored list itself, not a copy.
    return eventTypes;
  }

  /**
   * @return if messages without type should be shown.
   */
  public boolean isShowNoType() {
    return showNoType;
  }

  /**
   * Sets the show no type property.
   *
   * @param showNoType Flag to show no type.
   */
  public void setShowNoType(final boolean showNoType) {
    // showNoType is the only flag that can change after construction.
    this.showNoType = showNoType;
  }

  /**
   * @return if only the local type name of messages should be shown.
   */
  public boolean isShowTypeName() {
    return showTypeName;
  }

  /**
   * @return if the full type name of messages should be shown.
   */
  public boolean isShowFullTypeName() {
    return showFullTypeName;
  }

  /**
   * @return if only every hundredth event is shown.
   */
  public boolean isShowEveryHundredthEvent() {
    return showEveryHundrethEvent;
  }

  /**
   * @return if an event is pretty printed.
   */
  public boolean isShowEventPretty() {
    return showEventPretty;
  }

  /**
   * @return the file for additional output or <code>null</code> if no file
   *         should be used.
   */
  public String getOutputFile() {
    return outputFile;
  }

  /**
   * @return if the console output should be shown.
   */
  public boolean isConsoleOutput() {
    return consoleOutput;
  }

  /**
   * @return if the output to a file should be appended or overwritten.
   */
  public boolean isAppendToFile() {
    return appendToFile;
  }

  /**
   * @return the encoding for file and/or console output.
   */
  public String getEncoding() {
    return encoding;
  }
}
