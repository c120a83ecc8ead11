package com.zallador.events.routing.configuration;

import java.util.List;

/**
 * <p>
 * Used to listen on configuration changes related to services
 *
 */
public interface ServiceChangeListener {
	/**
	 * Start of initial notification.
	 */
	void onInit ();
	/**
	 * The given <i>services</i> have changed
	 */
	void onServiceChanged (List<ServiceStatus> services);
}
