package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.configuration.model.Settings;

/**
 * RuleDefinitionData - a helper class mainly responsible for saving intermediate data values at the UI level.
 */
public class RuleDefinitionData {

    /**
     * Starts empty rather than null, so it can be read before a name is set.
     */
    public String ruleName = "";

    public Settings ruleModel;
}
