package com.zallador.events.generator.definition.tables;

import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;

/**
 * Declares a lookup that returns the SettingsSerializer for a given pair of rule type and settings
 * type.
 */
public interface SerializerClassFactory {
        
    SettingsSerializer getSerializer(RuleType ruleType, SettingsType settingsType);
    
}
