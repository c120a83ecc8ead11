package com.zallador.events.routing.configuration.spm;

import com.zallador.events.routing.configuration.EffectiveEventTypeReliability;
import com.zallador.events.routing.configuration.EventTypeSettings;

/**
 * Event type settings extended by two values that are set separately: the developer's preferred
 * reliability and the effective reliability.
 */
public interface EffectiveEventTypeSettings extends EventTypeSettings {
	/**
	 * @return the developerPreferredReliability
	 */
	public EventTypeReliabilityPreference getDeveloperPreferredReliability();

	/**
	 * @param developerPreferredReliability
	 *            the developerPreferredReliability to set
	 */
	public void setDeveloperPreferredReliability(final EventTypeReliabilityPreference developerPreferredReliability);

	/**
	 * @return the effectiveReliability
	 */
	public EffectiveEventTypeReliability getEffectiveReliability();

	/**
	 * @param effectiveReliability
	 *            the effectiveReliability to set
	 */
	public void setEffectiveReliability(final EffectiveEventTypeReliability effectiveReliability);
}
