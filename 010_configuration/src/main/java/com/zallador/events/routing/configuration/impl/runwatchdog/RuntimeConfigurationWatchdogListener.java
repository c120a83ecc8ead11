/*
 * Turns the watched file's JSON bytes into RuntimeConfiguration objects on each content change and
 * passes the new and previous configuration to every registered listener. The listener list is a
 * synchronized list, and each method that mutates or walks it also locks on the list itself, so
 * registration and notification from different threads are serialized.
 */
package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.RuntimeConfigurationListener;
import com.zallador.events.routing.configuration.impl.JsonMarshalling;
import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.impl.RuntimeConfigurationImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeConfigurationWatchdogListener implements FileWatchdogListener {

    private static Logger log = LoggerFactory.getLogger(RuntimeConfigurationWatchdogListener.class);
	private List<RuntimeConfigurationListener> runtimeConfigurationListeners = Collections
			.synchronizedList(new ArrayList<>());
    /**
     * Kept across calls: it changes only when previous bytes are given and parse, so otherwise
     * listeners get the value from an earlier call, or null.
     */
    private RuntimeConfiguration previousConfiguration;
	
	
	public void addListener(RuntimeConfigurationListener runtimeConfigurationListeners) {
		synchronized(this.runtimeConfigurationListeners) {
			this.runtimeConfigurationListeners.add(runtimeConfigurationListeners);
		}
	}

	public void clearListeners() {
		synchronized (runtimeConfigurationListeners) {
			runtimeConfigurationListeners.clear();
		}
	}

	public void removeListener(RuntimeConfigurationListener runtimeConfigurationListeners) {
		synchronized(this.runtimeConfigurationListeners) {
			if (log.isDebugEnabled() && this.runtimeConfigurationListeners.isEmpty()) {
				log.debug(">>> No runtime configuration change listener available to be removed!");
			}
			this.runtimeConfigurationListeners.remove(runtimeConfigurationListeners);
		}
	}

	/**
	 * Returns the live shared list, so a caller that iterates over it must synchronize on it.
	 */
	public List<RuntimeConfigurationListener> getListeners() {
		return runtimeConfigurationListeners;
	}

	@Override
	public void onFileContentChange(byte[] previousContent, byte[] currentContent) {
		RuntimeConfiguration runtimeConfiguration = null;
		if (previousContent != null) {
			try {
				previousConfiguration = (RuntimeConfiguration) JsonMarshalling.unmarshallFromByteArray(previousContent,
						RuntimeConfigurationImpl.class);
			} catch (PersistedConfigurationException e) {
				log.error(Messages.getMessage("DEVDERCE0018"));
			}
		}

		try {
			runtimeConfiguration = (RuntimeConfiguration) JsonMarshalling.unmarshallFromByteArray(currentContent,
					RuntimeConfigurationImpl.class);
		} catch (PersistedConfigurationException e) {
			log.error(Messages.getMessage("DEVDERCE0019"));
		}

		// If the current bytes fail to parse, the error is only logged and no listener is
		// notified.
		if (runtimeConfiguration != null) {
			// Holding the list lock while callbacks run makes add and remove calls from other
			// threads wait until every listener has finished.
			synchronized (runtimeConfigurationListeners) {
				for (RuntimeConfigurationListener l : runtimeConfigurationListeners) {
					l.onConfigurationChanged(runtimeConfiguration, previousConfiguration);
				}
			}
		}
	}

	@Override
	public void onFileDelete(byte[] previousContent) {
			// A deletion only logs an error: listeners are not told and previousConfiguration
			// stays unchanged.
			log.error(Messages.getMessage("DEVDERCE0020"));
	}

}
