/*
 * Lists the ways a rule can produce its values, each with the name used in configuration. A name
 * is resolved back to its constant through a table built when the enum loads, and names that match
 * nothing throw.
 */
package com.zallador.events.generator.definition;

import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.messages.Messages;

import java.util.HashMap;
import java.util.Map;

public enum SettingsType {
    //@formatter:off
    UNKNOWN,
    FIXED("fixed"),
    /**
     * LIST is spelled "sequencelist" in configuration, and lookups are case-sensitive, so
     * "eventCreationTime" must keep its capitals.
     */
    LIST("sequencelist"),
    RANDOM("random"),
    VARIATION("variation"), //on specific data
    INCREMENT("increment"), //on specific data
    SIMPLE("simple"),
    COMPLEX("complex"),
    EVCR_TIME("eventCreationTime"),
    TREND("trend"); //on specific data
    //@formatter:on

    private String settingsTypeName;

    SettingsType(String settingsTypeName) {
        this.settingsTypeName = settingsTypeName;
    }

    SettingsType() {
    }

    public String getSettingsTypeName() {
        return settingsTypeName;
    }
    //------------------------------------------------------------------------
    static private Map<String, SettingsType> settingsTypeNameMap;

    static {
        // HashMap accepts the null name of UNKNOWN as a key, so get(null) returns UNKNOWN instead
        // of throwing.
        settingsTypeNameMap = new HashMap<>();
        for (SettingsType elem : SettingsType.values())
            settingsTypeNameMap.put(elem.getSettingsTypeName(), elem);
    }

    static public SettingsType get(String settingsTypeName) {
        SettingsType settingsType = settingsTypeNameMap.get(settingsTypeName);
        if (settingsType == null)
            throw new EventsGeneratorRuntimeException(Messages.getMessage("DEVDEGE0036", settingsTypeName));
        return settingsType;
    }
    //------------------------------------------------------------------------

}
