package com.zallador.events.routing.configuration;

/**
 * Used to indicate which reliability is effective for an individual event type.
 * 
 * In case a reliability setting in EventTypeSettings is set to "followPreference", this enum indicates which value is
 * actually used for message delivery by combining the value of EventTypeSetting a la 'reliability' (or FollowPreference)
 * and the onDiskCapacity setting: If onDiskCapacity is set to zero, In-Process storage is used for local replay and
 * therefore reliability must be set to "Reliable" to support FollowPreference and all other settings for
 * EventTypeSettings::reliability will be ignored. 
 *
 */
public enum EffectiveEventTypeReliability {
	/**
	 * Holds only resolved outcomes; unlike EventTypeReliability there is no FollowPreference value
	 * here.
	 */
	Persistent,
	NonPersistent
}
