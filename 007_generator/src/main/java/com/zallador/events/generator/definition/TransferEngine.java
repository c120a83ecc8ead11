/*
 * Produces settings from source settings plus a string-keyed map of settings; a separate setter
 * takes a transfer class factory.
 */
package com.zallador.events.generator.definition;

import com.zallador.events.generator.configuration.model.Settings;

import java.util.Map;

public interface TransferEngine {
    Settings transfer(Settings srcSettings, Map<String, Settings> map);
    void setTransferEngine(TransferClassFactory transferClassFactory);
}
