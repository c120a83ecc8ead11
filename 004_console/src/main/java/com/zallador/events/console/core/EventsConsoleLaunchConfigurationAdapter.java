/*
 * Converts console launch settings into EventsConsoleInternalLaunchConfiguration objects by two
 * routes. One takes the launch-configuration wrapper, turns its boolean display flags into an
 * ordered list of MessageFormatSetting values, and resolves where the routing configuration lives,
 * creating and filling a temporary folder when no external one is chosen. The other rebuilds the
 * same object from the comma-separated strings that toInternalJvmArguments writes, so both sides
 * must keep one format: type names, and enum constant names joined by commas.
 */
package com.zallador.events.console.core;

import com.zallador.events.console.Activator;
import com.zallador.events.console.messages.Messages;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationFactory;
import com.zallador.events.routing.configuration.messagingsettings.MessagingSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class manages the transformation of the
 * {@link EventsConsoleLaunchConfiguration} into the
 * {@link EventsConsoleInternalLaunchConfiguration}.
 *
 */
public final class EventsConsoleLaunchConfigurationAdapter {
  private EventsConsoleLaunchConfigurationAdapter() {
    // Do nothing. Utility class
  }

  /**
   * Creates a {@link EventsConsoleInternalLaunchConfiguration} from the given
   * {@link EventsConsoleLaunchConfiguration}.
   * 
   * @param eclipseConfig
   *          Eclipse configuration
   * @return {@link EventsConsoleInternalLaunchConfiguration}
   * @throws Exception
   *           if the configuration location cannot be prepared
   */
  public static EventsConsoleInternalLaunchConfiguration toInternalLaunchConfiguration(
      final EventsConsoleLaunchConfiguration eclipseConfig) throws Exception {
    // Arguments are evaluated left to right, so the routing configuration folder is prepared, and
    // may throw, before the format list is built. The external flag is passed on unchanged, and
    // the internal object reports a temp folder exactly when it is false.
    return new EventsConsoleInternalLaunchConfiguration(
        eclipseConfig.getEventTypes(), computeConfigurationLocation(eclipseConfig),
        collectFormatSettings(eclipseConfig), eclipseConfig.isUseExternalConfig());
  }

  /**
   * Creates a {@link EventsConsoleInternalLaunchConfiguration} from the given
   * internal JVM arguments.
   * 
   * @param commaSeparatedTypes
   *          comma separated types
   * @param configurationLocation
   *          configuration location
   * @param commaSeparatedFormatSettings
   *          comma separated format settings
   * @param isExternalConfig
   *          <code>true</code> if the configuration location is external,
   *          otherwise <code>false</code>
   * @return {@link EventsConsoleInternalLaunchConfiguration}
   */
  public static EventsConsoleInternalLaunchConfiguration toInternalLaunchConfiguration(
      final String commaSeparatedTypes, final String configurationLocation,
      final String commaSeparatedFormatSettings, final boolean isExternalConfig) {
    // The external flag is not among the three strings produced by toInternalJvmArguments, so the
    // caller supplies it separately.
    return new EventsConsoleInternalLaunchConfiguration(
        Arrays.asList(commaSeparatedTypes.split(",")), //$NON-NLS-1$
        Paths.get(configurationLocation), constructFormatSettings(commaSeparatedFormatSettings),
        isExternalConfig);
  }

  private static List<MessageFormatSetting> constructFormatSettings(
      final String commaSeparatedFormatSettings) {
    final List<MessageFormatSetting> formatSettings = new ArrayList<>();
    for (final String formatSetting : commaSeparatedFormatSettings.split(",")) { //$NON-NLS-1$
      // Each entry must be the exact name of an enum constant, as the enum's default toString
      // writes it; any other text, including surrounding spaces, makes valueOf throw
      // IllegalArgumentException.
      formatSettings.add(MessageFormatSetting.valueOf(formatSetting));
    }

    return formatSettings;
  }

  private static List<MessageFormatSetting> collectFormatSettings(
      final EventsConsoleLaunchConfiguration eclipseConfig) {
    // Settings are added in a fixed order, which also fixes the order of the JVM argument and of
    // the text from showMessageFormats. Example: the default flags plus pretty printing give
    // [SHOW_NO_TYPE, SHOW_EVENT_PRETTY], written as SHOW_NO_TYPE,SHOW_EVENT_PRETTY. Local and full
    // name can both be added; the internal configuration then lets full name win.
    final List<MessageFormatSetting> formatSettings = new ArrayList<>();
    if (eclipseConfig.isShowNoType()) {
      formatSettings.add(MessageFormatSetting.SHOW_NO_TYPE);
    }
    if (eclipseConfig.isShowTypeName()) {
      formatSettings.add(MessageFormatSetting.SHOW_LOCAL_NAME);
    }
    if (eclipseConfig.isShowFullTypeName()) {
      formatSettings.add(MessageFormatSetting.SHOW_FULL_NAME);
    }
    if (eclipseConfig.isShowEveryHundredthEvent()) {
      formatSettings.add(MessageFormatSetting.SHOW_HUNDREDTH_EVENT_ONLY);
    }
    if (eclipseConfig.isShowEventPretty()) {
      formatSettings.add(MessageFormatSetting.SHOW_EVENT_PRETTY);
    }

    return formatSettings;
  }

  private static Path computeConfigurationLocation(
      final EventsConsoleLaunchConfiguration eclipseConfig) throws Exception {
    Path configurationLocation = null;
    if (eclipseConfig.isUseExternalConfig()) {
      configurationLocation = Paths.get(eclipseConfig.getConfigLocation());
    } else {
      // Without an external folder, each call creates a fresh temporary directory and has the
      // factory service generate a routing configuration into it.
      configurationLocation = Files.createTempDirectory("DESconfiguration");  //$NON-NLS-1$
      final EventRoutingConfigurationFactory configurationFactory =
          Activator.getService(EventRoutingConfigurationFactory.class);
      final EventRoutingConfiguration eventRoutingConfiguration =
          configurationFactory.createEventRoutingConfiguration(configurationLocation);
      if (!EventsConsoleLaunchConfiguration.UM_PROVIDER_DEFAULT_VALUE.equals(eclipseConfig
          .getUmProviderUrl())) {

        final MessagingSettings umService =
            (MessagingSettings) eventRoutingConfiguration.listServices().get("UniversalMessaging"); //$NON-NLS-1$
        if (umService == null) {
          throw new IllegalStateException(Messages.getMessage("DEVDECOM0052")); //$NON-NLS-1$
        }
        
        final MessagingSettings.Messaging.Provider umProvider = umService.getMessaging().getProvider();
        umProvider.setURL(eclipseConfig.getUmProviderUrl());
        umService.getMessaging().setProvider(umProvider);
        eventRoutingConfiguration.saveService(umService);
      }
    }

    return configurationLocation;
  }
}
