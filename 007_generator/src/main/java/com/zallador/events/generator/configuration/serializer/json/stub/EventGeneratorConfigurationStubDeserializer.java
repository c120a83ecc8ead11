/*
 * Builds a complete EventGeneratorConfiguration from separate JSON files supplied by a
 * ResourceProvider: one file per rate, one file per rule, and a project file listing the event
 * type configurations. The constructor creates one rates deserializer and one rules deserializer
 * and hands those same instances to the event type configurations deserializer. fromJson first
 * calls init through that chain, then reads the rate files, the rule files and finally the project
 * file, and stores the three results in a new configuration. Any read or parse failure stops the
 * whole load with a message naming the file.
 */
package com.zallador.events.generator.configuration.serializer.json.stub;

import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventGeneratorConfigurationStubDeserializer {
  private EventRatesConfigurationStubDeserializer eventRatesConfigurationDeserializer;
  private EventTypeConfigurationsStubDeserializer eventTypeConfigurationsDeserializer;
  private RulesConfigurationStubDeserializer rulesConfigurationDeserializer;

  /**
   * Because the rate and rule deserializer instances are shared, the init call in fromJson reaches
   * the same objects that later read the rate and rule files.
   */
  public EventGeneratorConfigurationStubDeserializer(EventTypeProvider eventTypeProvider, TypeFactory tf) {
    eventRatesConfigurationDeserializer = new EventRatesConfigurationStubDeserializer(tf);
    rulesConfigurationDeserializer = new RulesConfigurationStubDeserializer(eventTypeProvider, tf);
    eventTypeConfigurationsDeserializer = new EventTypeConfigurationsStubDeserializer();
    eventTypeConfigurationsDeserializer.setRateDeserializer(eventRatesConfigurationDeserializer);
    eventTypeConfigurationsDeserializer.setRuleDeserializer(rulesConfigurationDeserializer);
  }


  public EventGeneratorConfiguration fromJson(ResourceProvider resourceProvider) {
    // Must run before any file is read; it forwards to init on the shared rate and rule
    // deserializers.
    eventTypeConfigurationsDeserializer.init();

    // deserialize event rates configuration
    final Map<String, Settings> rates = new HashMap<>();
    final List<File> rateFiles = resourceProvider.getRateResources();
    for (File rateFile : rateFiles) {
      try (FileInputStream fis = new FileInputStream(rateFile)) {
        Settings settings = eventRatesConfigurationDeserializer.fromJson(fis);
        // Entries are keyed by the name stored inside the file, not by the file name, so a later
        // file with the same name replaces the earlier entry.
        rates.put(settings.getName(), settings);
      } catch (IOException ioe) {
        // An IOException from opening, reading or closing gets message DEVDEGE0094, and a parse
        // failure arriving as EventsGeneratorRuntimeException gets DEVDEGE0095; both keep the
        // original exception as the cause.
        throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0094", rateFile.toString()), ioe);
      } catch (EventsGeneratorRuntimeException e) {
        throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0095", rateFile.toString()), e);
      }
    }

    // deserialize rules configuration
    final Map<String, Settings> rules = new HashMap<>();
    final List<File> ruleFiles = resourceProvider.getRuleResources();

    for (File ruleFile : ruleFiles) {
      try (FileInputStream fis = new FileInputStream(ruleFile)) {
        Settings settings = rulesConfigurationDeserializer.fromJson(fis);
        // The same keying rule as for rates applies: the last rule file with a given name wins.
        rules.put(settings.getName(), settings);
      } catch (IOException ioe) {
        throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0094", ruleFile.toString()), ioe);
      } catch (EventsGeneratorRuntimeException e) {
        throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0095", ruleFile.toString()), e);
      }
    }

    // deserialize event type configurations
    final File eventGeneratorFile = resourceProvider.getProjectResource();
    List<EventTypeConfiguration> eventTypeConfigurations = null;
    try (FileInputStream fis = new FileInputStream(eventGeneratorFile)) {
      eventTypeConfigurations = eventTypeConfigurationsDeserializer.fromJson(fis);
    } catch (IOException ioe) {
      throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0094", eventGeneratorFile.toString()), ioe);
    } catch (EventsGeneratorRuntimeException e) {
      throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0095", eventGeneratorFile.toString()), e);
    }

    // The event type configurations carry only name stubs for their rule and rate; the two maps
    // stored next to them hold the full settings under those names.
    final EventGeneratorConfiguration eventGeneratorConfiguration = new EventGeneratorConfiguration();

    eventGeneratorConfiguration.setEventTypeConfiguration(eventTypeConfigurations);
    eventGeneratorConfiguration.setRulesConfiguration(rules);
    eventGeneratorConfiguration.setEventRatesConfiguration(rates);
    return eventGeneratorConfiguration;
  }


  /**
   * Returns the same instance used during fromJson, so callers see whatever state it holds after
   * loading.
   */
  public RulesConfigurationStubDeserializer getRulesConfigurationDeserializer() {
    return rulesConfigurationDeserializer;
  }

  public EventRatesConfigurationStubDeserializer getRatesConfigurationDeserializer() {
    return eventRatesConfigurationDeserializer;
  }

}
