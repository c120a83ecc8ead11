package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.configuration.model.Settings;

/**
 * Mutable holder for one rate; rateModel stays null until assigned.
 */
public class RateDefinitionData {

	/** The name for the current rate. Initialised to the empty string. */
	public String rateName = ""; //$NON-NLS-1$

	/** The rate behaviour to use for the current rate. */
	public Settings rateModel;
}
