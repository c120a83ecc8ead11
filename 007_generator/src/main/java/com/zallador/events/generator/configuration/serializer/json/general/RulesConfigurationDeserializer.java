package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.definition.RuleDefinitions;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.tables.SerializerClassFactory;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.TypeFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/** Désérialise les règles telles que définies dans le PIPO de données. */
public class RulesConfigurationDeserializer {
  private static final String TYPE = "type";

  /**
   * Rules parsed through fromJson(String), keyed by rule name in first-parse order. Cleared by
   * init.
   */
  private Map<String, Settings> rules = new LinkedHashMap<>();
  /**
   * Event types keyed by fully qualified name. FixedEventSettingsSerializer looks here before
   * asking the provider. Cleared by init.
   */
  private Map<String, EventType> eventTypes = new LinkedHashMap<>();
  private EventTypeProvider eventTypeProvider;
  private TypeFactory tf;
  private RuleDefinitions ruleDefinitions;
  private JsonNode rulesNode;
  private SerializerClassFactory serializerClassFactory;

  /**
   * Construit une nouvelle instance.
   *
   * @param eventTypeProvider le fournisseur d'event types, doit être non {@code null}
   * @param tf la fabrique de types, doit être non {@code null}
   */
  public RulesConfigurationDeserializer(SerializerClassFactory serializerClassFactory,
          EventTypeProvider eventTypeProvider, TypeFactory tf) {
    this.eventTypeProvider = eventTypeProvider;
    this.tf = tf;
    // tf is dereferenced here, before the provider check below, so a null tf fails with a
    // NullPointerException instead of the generator exception.
    this.ruleDefinitions = new RuleDefinitions(tf.getTypeDescriptorFactory());
    this.serializerClassFactory = serializerClassFactory;
    // Only the provider is checked explicitly; serializerClassFactory is stored without a check.
    if (eventTypeProvider == null) {
      throw new EventsGeneratorRuntimeException("");
    }
  }

  /**
   * Indique si l'instance est un stub. La réponse est {@code false} sauf si cette méthode est
   * surchargée.
   *
   * @return un booléen selon la valeur décrite
   */
  public boolean isStubDeserializer() {
    return false;
  }

  /**
   * Lit le PIPO de définition des événements.
   *
   * @param ruleName le nom de la règle
   * @return la définition des événements
   */
  public Settings fromJson(String ruleName) {
    // setStartNode must be called before this method; this stops a lookup on a missing start node.
    if (rulesNode == null) {
      // sérialiseur de rules non initialisé
      throw new EventsGeneratorRuntimeException("");
    }

    // A value under ruleName that is not a JSON object fails this cast with a ClassCastException.
    // An absent name gives null and the message below.
    ObjectNode ruleNode = (ObjectNode) rulesNode.get(ruleName);
    if (ruleNode == null) {
      throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0030", ruleName));
    }
    Settings settings = fromJson(ruleNode, ruleName);
    // putIfAbsent keeps the first Settings stored under a name. A later call parses again and
    // returns a new instance, but the map keeps the earlier one.
    rules.putIfAbsent(ruleName, settings);
    return settings;
  }

  /**
   * Lit le PIPO de définition des événements.
   *
   * @param ruleNode le objectnode contenant la définition de la règle
   * @param ruleName le nom de la règle
   * @return la définition des événements
   */
  public Settings fromJson(ObjectNode ruleNode, String ruleName) {
    RuleType ruleType = null;
    SettingsType settingsType = null;
    JsonNode settingsContent = null;

    // The "type" field gives the rule type. The serializer is chosen from the pair of rule type
    // and settings type.
    ruleType = EventGeneratorHelper.getRuleType(ruleNode, TYPE);

    EventGeneratorHelper.ObjectData settingsData = EventGeneratorHelper.getData(ruleNode, TYPE);

    settingsType = SettingsType.get(settingsData.name);

    settingsContent = settingsData.node;
    SettingsSerializer serializer = serializerClassFactory.getSerializer(ruleType, settingsType);
    // This overload does not record the result in the rules map; only fromJson(String) does.
    Settings settings = serializer.fromJson(this, ruleName, ruleType, settingsType, settingsContent);

    // A serializer that sets no descriptor gets the default descriptor for its rule type.
    if (settings.getTypeDescriptor() == null) {
      settings.setTypeDescriptor(this.ruleDefinitions.getTypeDescriptor(ruleType));
    }

    return settings;
  }

  /**
   *
   * @return la définition des règles
   */
  public Map<String, Settings> getRulesConfiguration() {
    // Returns the live map, so callers see later additions, and init empties it.
    return rules;
  }

  /**
   *
   * @return the eventTypeProvider
   */
  public EventTypeProvider getEventTypeProvider() {
    return eventTypeProvider;
  }

  /**
   *
   * @return the typeDescriptorFactory
   */
  public TypeDescriptorFactory getTypeDescriptorFactory() {
    return tf.getTypeDescriptorFactory();
  }

  /**
   *
   * @return the typeFactory
   */
  public TypeFactory getTypeFactory() {
    return tf;
  }

  public TypeDescriptor getTypeDescriptor(RuleType ruleType) {
    return ruleDefinitions.getTypeDescriptor(ruleType);
  }

  public void setStartNode(JsonNode startNode) {
    this.rulesNode = startNode;

  }

  /**
   * Retourne la Map des définitions d'EventType par leur FQN.
   *
   * @return la Map des event types
   */
  public Map<String, EventType> getEventTypes() {
    return this.eventTypes;
  }

  /**
   * Empties both maps so one instance can read another document. The start node is kept.
   */
  public void init() {
    this.rules.clear();
    this.eventTypes.clear();

  }
}
