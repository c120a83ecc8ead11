/*
 * Reads one event type configuration object with the keys eventTypeName, eventRule and eventRate.
 * The rule and rate are not parsed here. Only their names are kept, wrapped in
 * FixedEventRuleSettingsStub and ReferenceSettingsStub. The rate and rule deserializers are
 * injected through setters and are used only by init, so both setters must run before init.
 */
package com.zallador.events.generator.configuration.serializer.json.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.FixedEventRuleSettingsStub;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;

public final class EventTypeConfigurationStubDeserializer {

  private static final String EVENT_RATE = "eventRate";
  private static final String EVENT_RULE = "eventRule";
  private static final String EVENT_TYPE_NAME = "eventTypeName";

  public static final int FIXED_DEFAULT_EVENT_RATE = 1000;


  private RulesConfigurationStubDeserializer rulesConfigurationDeserializer;
  private EventRatesConfigurationStubDeserializer eventRatesConfigurationDeserializer;

  public EventTypeConfiguration fromJson(JsonNode singleEventTypeConfigurationNode) {

    final JsonNode eventTypeNameJsonNode = singleEventTypeConfigurationNode.get(EVENT_TYPE_NAME);
    final JsonNode eventRuleJsonNode = singleEventTypeConfigurationNode.get(EVENT_RULE);
    final JsonNode eventRateJsonNode = singleEventTypeConfigurationNode.get(EVENT_RATE);

    String eventTypeName = null;
    // A missing eventTypeName leaves the name null; asText turns a non-text value, such as a
    // number, into its text form.
    if (eventTypeNameJsonNode != null) {
      eventTypeName = eventTypeNameJsonNode.asText();
    }

    // A missing eventRule produces a stub with an empty name rather than null, so every
    // configuration built here carries a rule stub.
    String eventRuleName = "";
    final FixedEventSettings eventRuleSettings;
    if (eventRuleJsonNode != null) {
      eventRuleName = eventRuleJsonNode.asText();
    }
    // rules and rates are kept as name references only
    eventRuleSettings = new FixedEventRuleSettingsStub(eventRuleName);

    // The rate is handled the same way: an absent eventRate gives a ReferenceSettingsStub with an
    // empty name. Example: {"eventTypeName":"click","eventRule":"r1"} yields name click, rule stub
    // r1 and a rate stub with an empty name.
    String eventRateName = "";
    final Settings eventRateSettings;
    if (eventRateJsonNode != null) {
      eventRateName = eventRateJsonNode.asText();
    }
    eventRateSettings = new ReferenceSettingsStub(eventRateName);

    return new EventTypeConfiguration(eventTypeName,
        eventRuleSettings, eventRateSettings);
  }

  public void setRuleDeserializer(RulesConfigurationStubDeserializer rulesConfigurationDeserializer) {
    this.rulesConfigurationDeserializer = rulesConfigurationDeserializer;
  }

  public void setRateDeserializer(EventRatesConfigurationStubDeserializer eventRatesConfigurationDeserializer) {
    this.eventRatesConfigurationDeserializer = eventRatesConfigurationDeserializer;
  }

  /**
   * Calls init on the rate deserializer first, then on the rules deserializer; both setters must
   * have been called beforehand.
   */
  public void init() {
    this.eventRatesConfigurationDeserializer.init();
    this.rulesConfigurationDeserializer.init();
  }
}
