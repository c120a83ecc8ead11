package com.zallador.events.generator.configuration.serializer.json.general;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.tables.SerializerClassFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sérialise les règles.
 */
public class RulesConfigurationSerializer {

  private static final String TYPE = "type";
  private Map<String, Settings> rules = new LinkedHashMap<>();
  private SerializerClassFactory serializerClassFactory;

  /**
   * Construit une nouvelle instance.
   *
   */
  public RulesConfigurationSerializer(SerializerClassFactory serializerClassFactory) {
    this.serializerClassFactory = serializerClassFactory;
  }

  /**
   * Indique si l'instance est un stub. La réponse est {@code false} sauf si cette méthode est
   * surchargée.
   *
   * @return un booléen selon la valeur décrite
   */
  public boolean isStubSerializer() {
    return false;
  }

  /**
   * Retourne la Map des définitions de règles par leur nom.
   *
   * @return la Map des règles
   */
  public Map<String, Settings> getRulesConfiguration() {
    return this.rules;
  }

  /**
   * Définit la Map des définitions de règles par leur nom.
   *
   * @param rules la Map des règles
   */
  public void setRulesConfiguration(Map<String, Settings> rules) {
    // The given map is stored as is.
    this.rules = rules;
  }

  /**
   * Sérialise vers Json.
   *
   * @param rules la définition des règles, peut être {@code null}
   * @return la définition de règles
   */
  public ObjectNode toJson(Map<String, Settings> rules) {
    // Null or empty input gives null rather than an empty object, so callers must handle null.
    if (rules == null || rules.isEmpty()) {
      return null;
    }

    ObjectNode rulesNode = JsonNodeFactory.instance.objectNode();

    for (Map.Entry<String, Settings> rule : rules.entrySet()) {
      Settings settings = rule.getValue();
      ObjectNode ruleNode = toJson(settings);
      // Output keys come from each Settings' own name, not from the map key. Two entries with the
      // same name leave only the last one.
      rulesNode.set(settings.getName(), ruleNode);
    }

    return rulesNode;
  }

  /**
   * Sérialise une règle vers Json.
   *
   * @param settings la définition de la règle
   * @return la définition de la règle
   */
  public ObjectNode toJson(Settings settings) {
    // Writes {"type": <rule type name>, <settings type name>: <data>}, the shape the deserializer
    // reads back.
    RuleType ruleType = settings.getType();
    SettingsType settingsType = settings.getSettingsType();
    SettingsSerializer serializer = serializerClassFactory.getSerializer(ruleType, settingsType);
    // The settings serializer returns Object. Here it must be a JsonNode, or the cast fails.
    JsonNode settingsDataNode = (JsonNode) serializer.toJson(this, settings);

    ObjectNode ruleNode = JsonNodeFactory.instance.objectNode();
    ruleNode.set(TYPE, JsonNodeFactory.instance.textNode(ruleType.getRuleTypeName()));
    ruleNode.set(settingsType.getSettingsTypeName(), settingsDataNode);

    return ruleNode;
  }
}
