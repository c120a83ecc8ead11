package com.zallador.events.routing.service.um;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nDurable;
import com.pcbsys.nirvana.client.nDurableAttributes;
import com.pcbsys.nirvana.client.nDurableAttributes.nDurableType;
import com.pcbsys.nirvana.client.nDurableManager;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nRequestTimedOutException;
import com.pcbsys.nirvana.client.nSession;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.service.AbstractDurableSubscriptionManager;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.service.um.util.UmUtils;
import com.zallador.events.routing.subscriber.NamedSubscriberParams;
import com.zallador.events.type.repository.TypeRepository;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a service for creating and removing durables
 *
 */
public class UmDurableSubscriptionsManager extends AbstractDurableSubscriptionManager {

	private static final Logger log = LoggerFactory.getLogger(UmDurableSubscriptionsManager.class);
	private static final int CHANNEL_TYPE = 3;

	/**
	 * System property for configuring the sleep time between consecutive durable subscribers creation attempts.
	 * 
	 * If not set, a default value will be used.
	 */
	public static final String PARAM_SLEEP_BETWEEN_DURABLE_CREATION_ATTEMPTS = "com.zallador.events.routing.internal.testing.sleep.between.durable.creation.attempts";

	/**
	 * System property for configuring the sleep time between consecutive durable subscribers deletion attempts.
	 * 
	 * If not set, a default value will be used.
	 */
	public static final String PARAM_SLEEP_BETWEEN_DURABLE_DELETION_ATTEMPTS = "com.zallador.events.routing.internal.testing.sleep.between.durable.deletion.attempts";

	/**
	 * Default value used for configuring the sleep time between consecutive durable subscribers creation attempts.
	 */
	public static final int SLEEP_BETWEEN_DURABLE_CREATION_ATTEMPTS = 1500;

	/**
	 * Default value used for configuring the sleep time between consecutive durable subscribers deletion attempts.
	 */
	public static final int SLEEP_BETWEEN_DURABLE_DELETION_ATTEMPTS = 1500;

	/**
	 * The maximum number of durable subscribers deletion attempts.
	 */
	public static final int MAX_DURABLE_DELETION_ATTEMPTS = 3;

	/**
	 * The maximum number of durable subscribers creation attempts.
	 */
	public static final int MAX_DURABLE_CREATION_ATTEMPTS = 3;

	/**
	 * Read once in the constructor from system properties; later property changes have no effect
	 * on this instance.
	 */
	private int sleepBetweenDurableCreationAttempts;
	private int sleepBetweenDurableDeletionAttempts;

	/**
	 * Constructs a durable subscriptions manager for a given event type and stream.
	 * 
	 * @param configuration
	 *            the configuration of the service
	 * @param service
	 *            the event routing service instance
	 * @param typeRepository
	 *            the type repository
	 * @param eventTypeName
	 *            the name of the event type
	 * @param streamId
	 *            the stream id
	 */
	public UmDurableSubscriptionsManager(Object configuration, Service service, TypeRepository typeRepository, String eventTypeName,
			StreamId streamId) {

		super(configuration, service, typeRepository, eventTypeName, streamId);
		configureSleepTimeBetweenDurableCreationAttempts();
		configureSleepTimeBetweenDurableDeletionAttempts();
	}

	@Override
	public void removeSubscriptions(Collection<String> subscriptionIds) throws Exception {
		// Each attempt opens a new session and channel and deletes the whole list again. Names
		// removed by an earlier attempt are reported as not found, which tryDeleteDurable treats
		// as success, so repeating the list is harmless.
		for (int loops = 1; loops <= MAX_DURABLE_DELETION_ATTEMPTS; ++loops) {
			nSession tempSession = null;
			nChannel tempChannel = null;
			try {
				tempSession = UmUtils.createSession(UmConfiguration.class.cast(getConfiguration()));
				tempChannel = createChannel(tempSession);
				for (String subscriptionName : subscriptionIds) {
					deleteDurable(subscriptionName, tempChannel);
				}
				return;
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("nDurable was not deleted, because the UM server is down. ");
				}
				// This sleep also follows the last failed attempt, after which the method returns
				// normally without rethrowing. With the 1500 ms default, three failures take at
				// least 4500 ms.
				Thread.sleep(sleepBetweenDurableDeletionAttempts);
			} finally {
				if (tempSession != null) {
					// Runs after every attempt, successful or not, so no session stays open into
					// the next attempt.
					tempSession.close();
				}
				tempChannel = null;
			}
		}
	}

	@Override
	public void createSubscriptions(Collection<String> subscriptionIds, SubscriberInfo.SubscriberType subscriberType) throws Exception {
		nSession tempSession = null;
		nChannel tempChannel = null;
		// The whole list can be repeated because createDurable reuses an existing suitable durable
		// with the same id.
		for (int loops = 1; loops <= MAX_DURABLE_CREATION_ATTEMPTS; ++loops) {
			try {
				tempSession = UmUtils.createSession(UmConfiguration.class.cast(getConfiguration()));
				tempChannel = createChannel(tempSession);
				for (String subscriberId : subscriptionIds) {
					createDurable(tempChannel, subscriberType, subscriberId);
				}
				break;
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Unable to create nDurable, because the UM server is down.");
				}
				Thread.sleep(sleepBetweenDurableCreationAttempts);
				// Only the final failure is rethrown, and only after its sleep. With defaults,
				// three failures wait 3 × 1500 = 4500 ms before the exception reaches the caller.
				if (loops == MAX_DURABLE_CREATION_ATTEMPTS) {
					throw e;
				}
			} finally {
				if (tempSession != null) {
					tempSession.close();
				}
				tempChannel = null;
			}
		}
	}

	private nChannel createChannel(nSession session) throws nBaseClientException {
		String umChannelName = UmUtils.channelNameFromEventTypeName(getEventTypeName(), getStreamId());
		return UmUtils.getUmChannel(session, umChannelName, CHANNEL_TYPE, true);
	}

	private boolean isFoundDurableUnsuitableForExclusive(nDurable durable, nDurableType durableType) {
		// A Named durable is reusable only when it is neither shared nor serial.
		return (durableType == nDurableType.Named && (durable.isShared() || durable.isSerial()));
	}

	private boolean isFoundDurableUnsuitableForShared(nDurable durable, nDurableType durableType) {
		return (durableType == nDurableType.Shared && !durable.isShared());
	}

	private boolean isFoundDurableUnsuitableForSerial(nDurable durable, nDurableType durableType) {
		return (durableType == nDurableType.Serial && !durable.isSerial());
	}

	/**
	 * Deletes durable from the channel.
	 * 
	 * @param durableSubscriptionName the name of the subscriber
	 * @param umChannel the UM channel to delete the durable from
	 * 
	 * @throws Exception
	 *             if the durable could not be deleted
	 */
	public void deleteDurable(String durableSubscriptionName, nChannel umChannel) throws Exception {

		// Only a timeout before the last try is retried. Any other exception, or a timeout on the
		// last try, is wrapped at once in an EventRoutingException with DEV_DERU_E_0044. The pause
		// here uses the constant default, not the configured sleepBetweenDurableDeletionAttempts.
		for (int tries = 1; tries <= MAX_DURABLE_DELETION_ATTEMPTS; ++tries) {

			try {
				if (!tryDeleteDurable(durableSubscriptionName, umChannel, tries == MAX_DURABLE_DELETION_ATTEMPTS)) {
					// need to retry again
					Thread.sleep(SLEEP_BETWEEN_DURABLE_DELETION_ATTEMPTS);
				} else {
					break;
				}
			} catch (Exception e) {
				String message = Messages.getMessage(Messages.DEV_DERU_E_0044, durableSubscriptionName,
						StreamIdHelper.concat(getEventTypeName(), getStreamId()));
				throw new EventRoutingException(message, e);
			}
		}
	}

	/**
	 * Tries to delete a durable from a given channel
	 * @param durableSubscriptionName the name of the subscriber to delete
	 * @param umChannel the UM channel to delete the durable from
	 * @param isLastAttempt true, if the current attempt is the last attempt, false otherwise
	 * @return true, if the delete operation completed successfully, false, if it needs to be retried
	 * 
	 * @throws Exception if something bad happened during subscriber deletion
	 */
	public boolean tryDeleteDurable(String durableSubscriptionName, nChannel umChannel, boolean isLastAttempt) throws Exception {
		try {
			nDurableManager durableManager = umChannel.getDurableManager();
			// When the name is absent, get throws nNameDoesNotExistException, which counts as a
			// completed deletion.
			durableManager.delete(durableManager.get(durableSubscriptionName));
			if (log.isDebugEnabled()) {
				log.debug("Subscriber {}\" was deleted from the UM server.", durableSubscriptionName);
			}
		} catch (nNameDoesNotExistException e) {
			if (log.isDebugEnabled()) {
				log.debug("Subscriber \"{}\" was not deleted, because it was not found on the UM server.", durableSubscriptionName);
			}
		} catch (nChannelNotFoundException e) {
			if (log.isDebugEnabled()) {
				log.debug("Subscriber \"{}\" was not deleted, because the UM channel is missing.", durableSubscriptionName);
			}
		} catch (nIllegalArgumentException niae) {
			if (log.isDebugEnabled()) {
				log.debug("Subscriber \"{}\" was not deleted, because the UM channel is already deleted: " + niae,
						durableSubscriptionName);
			}
		} catch (nRequestTimedOutException e) {
			// A timeout is the only failure that asks the caller to retry.
			if (isLastAttempt) {
				throw e;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates a new durable subscriber on a UM channel, or reuses a suitable durable with the
	 * given name.
	 * 
	 * @param umChannel the channel to for which a durable is created
	 * @param subscriberInfo subscriber information
	 * 
	 * @return an instance of the UM durable, either the existing suitable one or a newly created one
	 * @throws nBaseClientException if a UM operation fails
	 */
	public nDurable createDurable(nChannel umChannel, SubscriberInfo subscriberInfo) throws nBaseClientException {
		// The subscriber params must be NamedSubscriberParams; any other type makes the cast throw
		// ClassCastException.
		String subscriberId = NamedSubscriberParams.class.cast(subscriberInfo.getSubscriberParams()).getSubscriberId();
		SubscriberInfo.SubscriberType subscriberType = subscriberInfo.getSubscriberType();
		return createDurable(umChannel, subscriberType, subscriberId);
	}

	private nDurable createDurable(nChannel umChannel, SubscriberInfo.SubscriberType subscriberType, String subscriberId)
			throws nBaseClientException {
		nDurable durable = null;

		nDurableType durableType = getDurableType(subscriberType);

		nDurableManager durableManager = umChannel.getDurableManager();
		try {
			durable = durableManager.get(subscriberId);
			// A found durable of the wrong kind is dropped, and a new one is added under the same
			// id.
			if (isFoundDurableUnsuitableForExclusive(durable, durableType) ||
					isFoundDurableUnsuitableForShared(durable, durableType) ||
					isFoundDurableUnsuitableForSerial(durable, durableType)) {
				durable = null;
			}
		} catch (nNameDoesNotExistException e) {
			if (log.isDebugEnabled()) {
				log.debug("No durable with name \"{}\" was found on the channel. A new one will be created.", subscriberId);
			}
		}
		if (durable == null) {
			nDurableAttributes durableAttributes = nDurableAttributes.create(durableType, subscriberId);
			durableAttributes.setPersistent(true);
			// The durable is clustered exactly when its channel is cluster-wide.
			durableAttributes.setClustered(umChannel.getChannelAttributes().isClusterWide());
			durable = durableManager.add(durableAttributes);
		}
		return durable;
	}

	private nDurableAttributes.nDurableType getDurableType(SubscriberInfo.SubscriberType subscriberType) {
		// Both the any-order exclusive type and the shared type map to Shared; only in-order
		// exclusive maps to Named.
		switch (subscriberType) {

		case EXCLUSIVE_DURABLE_ANY_ORDER_ACK:
		case SHARED_DURABLE:
			return nDurableType.Shared;

		case EXCLUSIVE_DURABLE_IN_ORDER_ACK:
			return nDurableType.Named;

		case SERIAL_DURABLE:
			return nDurableType.Serial;
		}

		// Any other subscriber type gives null. None of the suitability checks then reject a found
		// durable, so any existing durable with that id is reused.
		return null;
	}

	private void configureSleepTimeBetweenDurableDeletionAttempts() {
		sleepBetweenDurableDeletionAttempts = UmUtils
				.getIntValueFromSystemProperty(PARAM_SLEEP_BETWEEN_DURABLE_DELETION_ATTEMPTS, SLEEP_BETWEEN_DURABLE_DELETION_ATTEMPTS);
		if (log.isDebugEnabled()) {
			log.debug("{} has been configured with sleep between durable subscribers deletion attempts with {} ms.", this,
					sleepBetweenDurableDeletionAttempts);
		}

	}

	private void configureSleepTimeBetweenDurableCreationAttempts() {
		sleepBetweenDurableCreationAttempts = UmUtils
				.getIntValueFromSystemProperty(PARAM_SLEEP_BETWEEN_DURABLE_CREATION_ATTEMPTS, SLEEP_BETWEEN_DURABLE_CREATION_ATTEMPTS);
		if (log.isDebugEnabled()) {
			log.debug("{} has been configured with sleep between durable subscribers creation attempts with {} ms.", this,
					sleepBetweenDurableCreationAttempts);
		}
	}

}
