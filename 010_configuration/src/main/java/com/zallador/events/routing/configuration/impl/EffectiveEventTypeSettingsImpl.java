/*
 * Extends event type settings with a developer-preferred reliability and an effective reliability,
 * both held only in memory: their accessors are marked to be ignored by Jackson, so they are
 * neither written to nor read from JSON. Equality, hashing and the string form each build on the
 * parent's version and add these two values.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.events.routing.configuration.EffectiveEventTypeReliability;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.spm.EffectiveEventTypeSettings;

/**
 * Adds the properties needed for UI-relation to a EventTypeSettingsImpl
 *
 */
public class EffectiveEventTypeSettingsImpl extends EventTypeSettingsImpl implements EffectiveEventTypeSettings
{
	private EventTypeSettings.EventTypeReliabilityPreference developerPreferredReliability;
	private EffectiveEventTypeReliability effectiveReliability;
	
	
	@Override
	@JsonIgnore
	public EventTypeSettings.EventTypeReliabilityPreference getDeveloperPreferredReliability()
	{
		return developerPreferredReliability;
	}

	@Override
	@JsonIgnore
	public void setDeveloperPreferredReliability(EventTypeSettings.EventTypeReliabilityPreference eventTypeReliability)
	{
		developerPreferredReliability = eventTypeReliability;
	}

	@Override
	@JsonIgnore
	public EffectiveEventTypeReliability getEffectiveReliability()
	{
		return effectiveReliability;
	}

	@Override
	@JsonIgnore
	public void setEffectiveReliability(EffectiveEventTypeReliability effectiveReliability)
	{
		this.effectiveReliability = effectiveReliability;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Exact class comparison means a plain EventTypeSettingsImpl never equals an instance of
		// this class, even with matching parent fields.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		EffectiveEventTypeSettingsImpl other = (EffectiveEventTypeSettingsImpl) obj;
		// The two added values are compared by reference with ==.
		return super.equals(other) && developerPreferredReliability == other.getDeveloperPreferredReliability()
				&& effectiveReliability == other.getEffectiveReliability();
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// Each hash is widened to long and folded back to int; a hash of 5 stays 5, while -1
		// widens to all ones, its upper half xors it to 0xFFFFFFFF00000000, and the cast gives 0.
		long developerPreferredReliabilityHash = (developerPreferredReliability != null) ? developerPreferredReliability.hashCode() : 0;
		long effectiveReliabilityHash = (effectiveReliability != null) ? effectiveReliability.hashCode() : 0;
		result = prime * result + ((int) (developerPreferredReliabilityHash ^ (developerPreferredReliabilityHash >>> 32)));
		result = prime * result + ((int) (effectiveReliabilityHash ^ (effectiveReliabilityHash >>> 32)));
		return result;
	}

	@Override
	public String toString() 
	{
		return super.toString() + ", developerPreferredReliability=" + developerPreferredReliability
				+ ", effectiveReliability=" + effectiveReliability;
	}
}
