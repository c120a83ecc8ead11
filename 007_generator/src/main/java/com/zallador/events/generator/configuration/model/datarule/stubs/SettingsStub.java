package com.zallador.events.generator.configuration.model.datarule.stubs;

import com.zallador.events.generator.configuration.model.DataRule;

/**
 * A settings stub is used by JSON glue parser to replace one or more settings in a
 * configuration for some purpose.
 */
public interface SettingsStub extends DataRule {

}
