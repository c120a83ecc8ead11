package com.zallador.events.console.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains the configuration information for launching the events console.
 *
 */
public class EventsConsoleInternalLaunchConfiguration {
  private List<String> eventTypes;
  private Path configurationLocation;
  private List<MessageFormatSetting> formatSettings;
  private boolean isExternalConfig;

  /**
   * Creates a {@link EventsConsoleInternalLaunchConfiguration}.
   * 
   * @param types event types which will be subscribed
   * @param configLocation path to the routing configuration
   * @param formats similar to {@link EventsConsoleLaunchConfiguration}
   * @param isExternalConfig flag (<code>true</code> or <code>false</code>) to
   *          mark the routing configuration as external or not.
   */
  public EventsConsoleInternalLaunchConfiguration(final List<String> types,
      final Path configLocation, final List<MessageFormatSetting> formats,
      final boolean isExternalConfig) {
    // The given lists are copied, so later changes by the caller do not reach this configuration.
    eventTypes = new ArrayList<>(types);
    configurationLocation = configLocation;
    formatSettings = new ArrayList<>(formats);
    this.isExternalConfig = isExternalConfig;
  }

  /**
   * Get the Event Types which should be subscribed.
   * 
   * @return the eventTypes to subscribe.
   */
  public List<String> getEventTypes() {
    return new ArrayList<>(eventTypes);
  }

  /**
   * @return if messages without type should be shown.
   */
  public boolean showNoType() {
    return formatSettings.contains(MessageFormatSetting.SHOW_NO_TYPE);
  }

  /**
   * @return if local names should be shown or not.
   */
  public boolean showLocalName() {
    // Full name wins: when both name settings are selected, only showFullName returns true.
    return formatSettings.contains(MessageFormatSetting.SHOW_LOCAL_NAME)
        && !showFullName();
  }

  /**
   * @return if full names should be shown.
   */
  public boolean showFullName() {
    return formatSettings.contains(MessageFormatSetting.SHOW_FULL_NAME);
  }

  /**
   * @return just every hundredth event
   */
  public boolean showEveryHundredthEvent() {
    return formatSettings.contains(MessageFormatSetting.SHOW_HUNDREDTH_EVENT_ONLY);
  }

  /**
   * @return if the events should be pretty printed.
   */
  public boolean showEventPretty() {
    return formatSettings
        .contains(MessageFormatSetting.SHOW_EVENT_PRETTY);
  }

  /**
   * @return the location of the streaming routing configuration to be used.
   */
  public String getConfigurationLocation() {
    // A relative location is resolved against the working directory of the running JVM.
    return configurationLocation.toAbsolutePath().toString();
  }

  /**
   * @return if the configuration is in a temporary folder.
   */
  public boolean isTempFolder() {
    return !isExternalConfig;
  }

  /**
   * Returns the internal launch configuration as JVM arguments.
   * 
   * @return String[] of JVM arguments.
   */
  public String[] toInternalJvmArguments() {
    // The order is types, location, format settings. The adapter's string-based
    // toInternalLaunchConfiguration takes them in the same order. The external flag is not among
    // these arguments and has to be passed separately.
    final String[] args = new String[3];
    args[0] = constructCommaSeparatedString(eventTypes);
    args[1] = getConfigurationLocation();
    // Enum toString gives the constant names, which the adapter reads back with valueOf.
    args[2] = constructCommaSeparatedString(formatSettings);

    return args;
  }

  private <T> String constructCommaSeparatedString(final List<T> collection) {
    final StringBuilder builder = new StringBuilder();
    
    collection.forEach(entry -> builder.append(entry.toString() + ","));

    // Drops the trailing comma, so [a, b] becomes "a,b"; an empty list becomes "".
    return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : ""; //$NON-NLS-1$
  }

  /**
   * @return a short description of the parameters of how the messages are
   *         displayed.
   */
  public String showMessageFormats() {
    final StringBuilder formatString = new StringBuilder();

    String commaPrefix = ""; //$NON-NLS-1$

    // Items are joined with ", " and keep the list order, e.g. "label1, label2".
    for (final MessageFormatSetting fs : formatSettings) {
      formatString.append(commaPrefix).append(fs.getMessageText());
      commaPrefix = ", "; //$NON-NLS-1$
    }

    if (formatString.length() == 0) {
      return "none"; //$NON-NLS-1$
    } else {
      return formatString.toString();
    }
  }

  /**
   * @return the selected message format settings.
   */
  public List<MessageFormatSetting> getFormatSettings() {
    return Collections.unmodifiableList(formatSettings);
  }
}
