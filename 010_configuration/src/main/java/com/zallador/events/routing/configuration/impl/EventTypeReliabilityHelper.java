/*
 * Translates reliability settings into EffectiveEventTypeReliability values using lookup tables.
 * The tables are filled once in the static initializer and never changed afterwards. Each
 * convertFrom overload reads one EnumMap and rejects unmapped input with IllegalArgumentException.
 * calculateEffectiveEventTypeReliability instead looks up the pair of an event type's DeliveryQoS
 * and its configured EventTypeReliability in a HashMap keyed by EventTypeReliabilityCombination,
 * so that class's equals and hashCode decide every match.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.routing.configuration.EffectiveEventTypeReliability;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.type.info.EventTypeInfoLike;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class EventTypeReliabilityHelper {
	private static Map<EventTypeSettings.EventTypeReliability, EffectiveEventTypeReliability> effRelMap1;
	private static Map<EventTypeSettings.EventTypeReliabilityPreference, EffectiveEventTypeReliability> effRelMap2;
	private static Map<EventTypeInfoLike.DeliveryQoS, EffectiveEventTypeReliability> effRelMap3;
	private static Map<EventTypeReliabilityCombination, EffectiveEventTypeReliability> effRelMap;
	static {
		// EventTypeReliability.FollowPreference has no entry here, so convertFrom rejects it; only
		// the combined table below resolves it.
		effRelMap1 = new EnumMap<EventTypeSettings.EventTypeReliability, EffectiveEventTypeReliability>(EventTypeSettings.EventTypeReliability.class);
		effRelMap1.put(EventTypeSettings.EventTypeReliability.BestEffort, EffectiveEventTypeReliability.NonPersistent);
		effRelMap1.put(EventTypeSettings.EventTypeReliability.Reliable, EffectiveEventTypeReliability.Persistent);
		
		effRelMap2 = new EnumMap<EventTypeSettings.EventTypeReliabilityPreference, EffectiveEventTypeReliability>(EventTypeSettings.EventTypeReliabilityPreference.class);
		effRelMap2.put(EventTypeSettings.EventTypeReliabilityPreference.BestEffort, EffectiveEventTypeReliability.NonPersistent);
		effRelMap2.put(EventTypeSettings.EventTypeReliabilityPreference.Reliable, EffectiveEventTypeReliability.Persistent);
		
		effRelMap3 = new EnumMap<EventTypeInfoLike.DeliveryQoS, EffectiveEventTypeReliability>(EventTypeInfoLike.DeliveryQoS.class);
		effRelMap3.put(EventTypeInfoLike.DeliveryQoS.BEST_EFFORT, EffectiveEventTypeReliability.NonPersistent);
		effRelMap3.put(EventTypeInfoLike.DeliveryQoS.RELIABLE, EffectiveEventTypeReliability.Persistent);
		
		// Covers all six pairs. An explicit BestEffort or Reliable setting wins over the QoS,
		// while FollowPreference takes the QoS: RELIABLE with FollowPreference gives Persistent,
		// but RELIABLE with BestEffort gives NonPersistent.
		effRelMap = new HashMap<>();
		// BestEffort
		effRelMap.put(new EventTypeReliabilityCombination(EventTypeInfoLike.DeliveryQoS.BEST_EFFORT, EventTypeSettings.EventTypeReliability.BestEffort), EffectiveEventTypeReliability.NonPersistent);
		effRelMap.put(new EventTypeReliabilityCombination(EventTypeInfoLike.DeliveryQoS.BEST_EFFORT, EventTypeSettings.EventTypeReliability.Reliable), EffectiveEventTypeReliability.Persistent);
		effRelMap.put(new EventTypeReliabilityCombination(EventTypeInfoLike.DeliveryQoS.BEST_EFFORT, EventTypeSettings.EventTypeReliability.FollowPreference), EffectiveEventTypeReliability.NonPersistent);
		
		// Reliable
		effRelMap.put(new EventTypeReliabilityCombination(EventTypeInfoLike.DeliveryQoS.RELIABLE, EventTypeSettings.EventTypeReliability.BestEffort), EffectiveEventTypeReliability.NonPersistent);
		effRelMap.put(new EventTypeReliabilityCombination(EventTypeInfoLike.DeliveryQoS.RELIABLE, EventTypeSettings.EventTypeReliability.Reliable), EffectiveEventTypeReliability.Persistent);
		effRelMap.put(new EventTypeReliabilityCombination(EventTypeInfoLike.DeliveryQoS.RELIABLE, EventTypeSettings.EventTypeReliability.FollowPreference), EffectiveEventTypeReliability.Persistent);
	}
	/**
	 * Value key for effRelMap; two instances are equal when both enum fields hold the same
	 * constants, and null is allowed in either field.
	 */
	private static class EventTypeReliabilityCombination {
		private EventTypeInfoLike.DeliveryQoS deliveryQoS;
		private EventTypeSettings.EventTypeReliability eventTypeReliability;
		public EventTypeReliabilityCombination(EventTypeInfoLike.DeliveryQoS deliveryQoS, EventTypeSettings.EventTypeReliability eventTypeReliability) {
			this.deliveryQoS = deliveryQoS;
			this.eventTypeReliability = eventTypeReliability;
		}
		public EventTypeReliabilityCombination() {
		}
		/**
		 * Reassigns both fields and returns this for chaining; an instance already stored as a key
		 * in effRelMap must not be changed this way, since its hash bucket was chosen from the old
		 * values.
		 */
		public EventTypeReliabilityCombination setEventTypeReliabilityCombination(EventTypeInfoLike.DeliveryQoS deliveryQoS, EventTypeSettings.EventTypeReliability eventTypeReliability) {
			this.deliveryQoS = deliveryQoS;
			this.eventTypeReliability = eventTypeReliability;
			return this;
		}
		@Override
		public int hashCode() {
			// Combines both fields with the usual multiplier of 31, counting null as 0, which
			// stays consistent with equals.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((deliveryQoS == null) ? 0 : deliveryQoS.hashCode());
			result = prime * result + ((eventTypeReliability == null) ? 0 : eventTypeReliability.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EventTypeReliabilityCombination other = (EventTypeReliabilityCombination) obj;
			// Enum constants are singletons, so reference comparison is enough.
			if (deliveryQoS != other.deliveryQoS)
				return false;
			if (eventTypeReliability != other.eventTypeReliability)
				return false;
			return true;
		}
	}
	/**
	 * Package-private and empty; every member is static, so no instance is needed.
	 */
	EventTypeReliabilityHelper() {
	}
	/**
	 * EnumMap.get returns null for a null or unmapped key, so both a null argument and
	 * FollowPreference end in IllegalArgumentException.
	 */
	public static EffectiveEventTypeReliability convertFrom(EventTypeSettings.EventTypeReliability reliability) {
		EffectiveEventTypeReliability effRel = effRelMap1.get(reliability);
		if (effRel == null) {
			throw new IllegalArgumentException();
		}
		return effRel;
	}
	/**
	 * Same lookup-or-throw pattern as the overload above, over the preference table.
	 */
	public static EffectiveEventTypeReliability convertFrom(EventTypeSettings.EventTypeReliabilityPreference reliability) {
		EffectiveEventTypeReliability effRel = effRelMap2.get(reliability);
		if (effRel == null) {
			throw new IllegalArgumentException();
		}
		return effRel;
	}
	/**
	 * Maps the event type's declared QoS; a null QoS throws IllegalArgumentException.
	 */
	public static EffectiveEventTypeReliability convertFrom(EventTypeInfoLike.DeliveryQoS reliability) {
		EffectiveEventTypeReliability effRel = effRelMap3.get(reliability);
		if (effRel == null) {
			throw new IllegalArgumentException();
		}
		return effRel;
	}
	/**
	 * Builds a fresh key on each call and returns null rather than throwing when the pair is
	 * absent, for example when either argument is null.
	 */
	public static EffectiveEventTypeReliability calculateEffectiveEventTypeReliability(EventTypeInfoLike.DeliveryQoS deliveryQoS, EventTypeSettings.EventTypeReliability eventTypeReliability) {
		return effRelMap.get(new EventTypeReliabilityCombination(deliveryQoS, eventTypeReliability));
	}
}
