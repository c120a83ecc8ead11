package com.zallador.events.routing.configuration;

/**
 * <p>
 * Listener interface for watching changes on the RuntimeConfiguration object. You can register the implementation to
 * the PersistedConfiguration with the registerRuntimeConfigurationListener() method.
 *</p>
 *  <p>
 * <em>Important</em>: RuntimeConfigurationListener will be notified on any change, even if there was no change at all. 
 * Compare the configurations in both parameters to decide if the change is relevant to your implementation or not.
 *</p>
 *
 * @see PersistedConfiguration#registerRuntimeConfigurationListener(RuntimeConfigurationListener)
 *
 */
public interface RuntimeConfigurationListener {

	/**
	 * This method will be called if a new runtime configuration was saved.
	 * Caution, this method is called for every change. So even if the new and the old configuration has the same
	 * values it will be called.
	 * @param oldRuntimeConfiguration the configuration before the change
	 * @param newRuntimeConfiguration the configuration after the change
	 */
	public void onConfigurationChanged(RuntimeConfiguration oldRuntimeConfiguration, RuntimeConfiguration newRuntimeConfiguration);
}
