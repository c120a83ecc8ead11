/*
 * Chooses the transfer engine that handles the given source settings.
 */
package com.zallador.events.generator.definition;

import com.zallador.events.generator.configuration.model.Settings;

public interface TransferClassFactory {
    TransferEngine getTransferEngine(Settings srcSettings);
}
