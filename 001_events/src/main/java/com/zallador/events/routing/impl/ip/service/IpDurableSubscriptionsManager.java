/*
 * Manages durable subscriptions for one stream's event type by working through the receiving
 * infrastructure that the event routing keeps under the inherited streamIdEventTypeName. For each
 * subscription id, creation adds a storage reader and then records the id with its subscriber type
 * in a JSON file. Removal does the reverse: it drops the reader and then deletes the id's JSON
 * entry.
 */
package com.zallador.events.routing.impl.ip.service;

import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.impl.EventRoutingInternal;
import com.zallador.events.routing.impl.EventTypeInfrastructure;
import com.zallador.events.routing.impl.ReceivingInfrastructure;
import com.zallador.events.routing.service.AbstractDurableSubscriptionManager;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.type.repository.TypeRepository;

import java.util.Collection;

public class IpDurableSubscriptionsManager extends AbstractDurableSubscriptionManager {

	private EventRoutingInternal eventRouting;

	public IpDurableSubscriptionsManager(EventRoutingInternal eventRouting, Object configuration, Service service,
			TypeRepository typeRepository, String eventTypeName, StreamId streamId) {
		super(configuration, service, typeRepository, eventTypeName, streamId);
		this.eventRouting = eventRouting;
	}

	@Override
	public void removeSubscriptions(Collection<String> subscriptionIds) throws Exception {
		// The infrastructure is looked up again on every call. The cast assumes an
		// EventTypeInfrastructure is registered under streamIdEventTypeName.
		ReceivingInfrastructure receivingInfrastructure = ((EventTypeInfrastructure) eventRouting
				.getEventTypeInfrastructures().get(streamIdEventTypeName)).getReceivingInfrastructure();
		for (String subscriberId : subscriptionIds) {
			// For each id the reader is removed before the persisted entry. An exception stops the
			// loop, so ids later in the collection are left untouched.
			receivingInfrastructure.removeIpStorageReader(subscriberId, true);
			receivingInfrastructure.removeDurableIpSubscriptionFromJsonFile(streamIdEventTypeName, subscriberId);
		}
	}

	@Override
	public void createSubscriptions(Collection<String> subscriptionIds, SubscriberInfo.SubscriberType subscriberType)
			throws Exception {
		ReceivingInfrastructure receivingInfrastructure = ((EventTypeInfrastructure) eventRouting
				.getEventTypeInfrastructures().get(streamIdEventTypeName)).getReceivingInfrastructure();
		for (String subscriberId : subscriptionIds) {
			// The reader is added first and the id is persisted second. If the add throws, that id
			// is never written to the JSON file.
			receivingInfrastructure.addIpStorageReader(subscriberId);
			receivingInfrastructure.addDurableIpSubscriptionIdToJsonFile(subscriberId, subscriberType);
		}
	}

}
