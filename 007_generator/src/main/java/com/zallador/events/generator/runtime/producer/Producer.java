/*
 * Common contract for producers: two flags say which lifecycle notifications a producer wants, and
 * nextValue returns its result.
 */
package com.zallador.events.generator.runtime.producer;

import com.zallador.events.generator.configuration.model.Settings;

public interface Producer
{

    boolean isStartOfSequenceRelevant();

    boolean isStartOfEventCreationRelevant();

    Settings getSettings();

    void setSettings(Settings settings, boolean startOfSequenceRelevant, boolean startOfEventCreationRelevant);

    <T> T nextValue();

}
