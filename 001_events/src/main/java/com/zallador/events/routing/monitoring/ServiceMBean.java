/*
 * Keeps the monitoring state of one service of an event type and exposes it as read-only MBean
 * attributes: name, usage, connection state and times, durable subscriber identifiers grouped by
 * kind and activity, and event counters, status and timestamps. Callers set the usage first, which
 * creates or discards the source-side subscriber lists and counters and prepares or clears the
 * destination-side counters. After that, callers report connections, subscriber changes and send
 * results through the mutator methods. getAttributes describes the attributes and getAttribute
 * answers reads keyed by the same name constants, with counters held at -1 while they do not apply
 * to the current usage.
 */
package com.zallador.events.routing.monitoring;

import com.zallador.events.messages.internal.Messages;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;

/**
 * State is shared between the mutators and getAttribute; counters and the connected flag are
 * atomics, while subscriber lists, times, usage and status are plain fields.
 */
public class ServiceMBean extends AbstractMBean
{
	// keywords
	public static final String FEATURE_SERVICE_NAME    	  	  = "serviceName";
	public static final String CATEGORY_SERVICES  	 		  = "Services";

	/**
	 * Stored as the status details whenever the status is GREEN, replacing whatever details the
	 * caller passed.
	 */
	public static final String DESCR_LAST_SENDING_STATUS_GREEN =
			"The service is operating correctly";

	// constants
	public static final String ATTR_NAME                          = "name";
	public static final String ATTR_USAGE                         = "usage";
	public static final String ATTR_CONNECTED                  	 = "connected";
	public static final String ATTR_CONNECT_TIME                  = "connectTime";
	public static final String ATTR_DISCONNECT_TIME               = "disconnectTime";
	public static final String ATTR_ACTIVE_EXCLUSIVE_DURABLE_SUB_COUNT     = "activeExclusiveDurableSubscribersCount";
	public static final String ATTR_ACTIVE_EXCLUSIVE_DURABLE_SUB_IDS       = "activeExclusiveDurableSubscribersIds";
	public static final String ATTR_INACTIVE_EXCLUSIVE_DURABLE_SUB_COUNT   = "inactiveExclusiveDurableSubscribersCount";
	public static final String ATTR_INACTIVE_EXCLUSIVE_DURABLE_SUB_IDS 	   = "inactiveExclusiveDurableSubscribersIds";
	public static final String ATTR_ACTIVE_SHARED_DURABLE_SUB_COUNT   	   = "activeSharedDurableSubscribersCount";
	public static final String ATTR_ACTIVE_SHARED_DURABLE_SUB_IDS     	   = "activeSharedDurableSubscribersIds";
	public static final String ATTR_INACTIVE_SHARED_DURABLE_SUB_COUNT 	   = "inactiveSharedDurableSubscribersCount";
	public static final String ATTR_INACTIVE_SHARED_DURABLE_SUB_IDS   	   = "inactiveSharedDurableSubscribersIds";
	public static final String ATTR_ACTIVE_SERIAL_DURABLE_SUB_COUNT        = "activeSerialDurableSubscribersCount";
	public static final String ATTR_ACTIVE_SERIAL_DURABLE_SUB_IDS          = "activeSerialDurableSubscribersIds";
	public static final String ATTR_INACTIVE_SERIAL_DURABLE_SUB_COUNT      = "inactiveSerialDurableSubscribersCount";
	public static final String ATTR_INACTIVE_SERIAL_DURABLE_SUB_IDS 	   = "inactiveSerialDurableSubscribersIds";
	public static final String ATTR_NONDURABLE_SUB_COUNT                   = "nonDurableSubscribersCount";
	public static final String ATTR_RECEIVED_EVENTS               = "receivedEvents";
	public static final String ATTR_LAST_SENDING_STATUS           = "lastSendingStatus";
	public static final String ATTR_LAST_SENDING_STATUS_DETAILS   = "lastSendingStatusDetails";
	public static final String ATTR_SENT_EVENTS                   = "sentEvents";
	public static final String ATTR_ACKED_SENT_EVENTS             = "acknowledgedSentEvents";
	public static final String ATTR_LAST_SEDING_TIME              = "lastSendingTime";
	public static final String ATTR_LAST_COMPLETED_ACK_TIME       = "lastCompletedAcknowledgementTime";
	public static final String ATTR_REGULAR_DELIVERY_INTERR_COUNT = "regularDeliveryInterruptionsCount";
	public static final String ATTR_USE_LOCAL_STORE_AND_FORWARD_QUEUE = "useLocalStoreAndForwardQueue";


	// enums
	public static enum SendingStatus
	{
		/**
		 * The display name, not the constant name, is what getAttribute reports for the last
		 * sending status.
		 */
		GREEN	("Green"),
		RED		("Red");

		private String statusName;

		SendingStatus(String statusName)
		{
			this.statusName = statusName;
		}

		/**
		 * Returns the display text, so the attribute shows "Green" or "Red" rather than GREEN or
		 * RED.
		 */
		@Override
		public String toString()
		{
			return statusName;
		}
	}

	public static enum ServiceUsage
	{
		/**
		 * Each usage decides in setUsage which of the source and destination field groups are set
		 * up.
		 */
		SOURCE_ONLY			("Source only"),
		DESTINATION_ONLY	("Destination only"),
		SOURCE_AND_DESTINATION	("Source and Destination");

		private String usageAsString;

		ServiceUsage(String usageAsString)
		{
			this.usageAsString = usageAsString;
		}

		@Override
		public String toString()
		{
			return usageAsString;
		}
	}


	/**
	 * toString values are what the useLocalStoreAndForwardQueue attribute reports.
	 */
	public static enum UseLocalStoreAndForwardQueue
	{
		YES	("Yes"),
		NO	("No");

		private String statusName;

		UseLocalStoreAndForwardQueue(String statusName)
		{
			this.statusName = statusName;
		}

		@Override
		public String toString()
		{
			return statusName;
		}
	}


	/**
	 * Set once by the constructor and used both as the name attribute and as the last part of the
	 * object name.
	 */
	private String name;
	private ServiceUsage usage;
	/**
	 * Starts false, so the first setConnected(false) is not a transition and records no
	 * disconnection time.
	 */
	private AtomicBoolean connected      = new AtomicBoolean();
	/**
	 * Stays null until the first false-to-true transition in setConnected.
	 */
	private Instant connectionTime;
	private Instant disconnectionTime;
	/**
	 * The six identifier lists are null until setUsage selects a source usage and are nulled again
	 * by a destination-only usage.
	 */
	private List<String> activeExclusiveDurableSubscribersIds;
	private List<String> inactiveExclusiveDurableSubscribersIds;
	private List<String> activeSharedDurableSubscribersIds;
	private List<String> inactiveSharedDurableSubscribersIds;
	private List<String> activeSerialDurableSubscribersIds;
	private List<String> inactiveSerialDurableSubscribersIds;
	/**
	 * -1 marks a counter that does not apply to the current usage; setUsage moves it to 0 or back
	 * to -1.
	 */
	private AtomicInteger nonDurableSubscribersCount=new AtomicInteger(-1);
	private AtomicLong receivedEvents=new AtomicLong(-1);
	private SendingStatus lastSendingStatus;
	private String lastSendingStatusDetails;
	private AtomicLong sentEvents=new AtomicLong(-1);
	private AtomicLong acknowledgedSentEvents=new AtomicLong(-1);
	private Instant lastSendingTime;
	private Instant lastCompletedAcknowledgementTime;
	private AtomicInteger regularDeliveryInterruptionsCount = new AtomicInteger(-1);
	/**
	 * Defaults to YES until setUseLocalStoreAndForwardQueue is called.
	 */
	private UseLocalStoreAndForwardQueue useLocalStoreAndForwardQueue = UseLocalStoreAndForwardQueue.YES;

	/**
	 * Builds the name by plain concatenation with no quoting; for event type "Orders" and name
	 * "svc1" it returns
	 * "com.zallador.events.routing:type=EventTypes,eventType=Orders,category=Services,serviceName=svc1".
	 */
	public static String generateMBeanObjectName(String eventTypeName, String name)
	{
		return "com.zallador.events.routing:type=EventTypes" +
				",eventType=" + eventTypeName + ",category=" + CATEGORY_SERVICES +
				"," + FEATURE_SERVICE_NAME + "=" + name;
	}

	/**
	 * Usage stays null here, so the subscriber lists are null and the counters are -1 until
	 * setUsage is called.
	 */
	public ServiceMBean(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * A null usage is stored but matches no branch, leaving the field groups as they were. Moving
	 * from SOURCE_ONLY to DESTINATION_ONLY discards the subscriber lists and sets receivedEvents
	 * back to -1, while keeping a usage that was already set up leaves existing counts in place.
	 */
	public void setUsage(ServiceUsage usage)
	{
		this.usage = usage;
		if (usage == ServiceUsage.SOURCE_AND_DESTINATION)
		{
			setupSourceService();
			setupDestinationService();
		}
		else if (usage == ServiceUsage.SOURCE_ONLY)
		{
			setupSourceService();
			setupNoDestinationService();
		}
		else if (usage == ServiceUsage.DESTINATION_ONLY)
		{
			setupNoSourceService();
			setupDestinationService();
		}
	}

	public void setUseLocalStoreAndForwardQueue(UseLocalStoreAndForwardQueue useLocalStoreAndForwardQueue)
	{
		this.useLocalStoreAndForwardQueue = useLocalStoreAndForwardQueue;
	}

	/**
	 * The compare-and-set succeeds only when the state actually flips, so repeated calls with the
	 * same value keep the earlier timestamp; for example, with connected false, setConnected(true)
	 * records the connection time and a second setConnected(true) changes nothing.
	 */
	public void setConnected(boolean serviceConnected)
	{
		if (connected.compareAndSet(!serviceConnected, serviceConnected))
		{
			connected.set(serviceConnected);
			if (serviceConnected)
			{
				connectionTime = Instant.now();
			}
			else
			{
				disconnectionTime = Instant.now();
			}
		}
	}

	/**
	 * Needs a source usage set first, otherwise the lists are null and this throws
	 * NullPointerException. Adding also takes the identifier out of the inactive list, so a
	 * reopened subscriber moves from inactive to active; ArrayList allows duplicates and remove
	 * drops only the first occurrence.
	 */
	public void addExclusiveDurableSubscriber(String subscriberId)
	{
		activeExclusiveDurableSubscribersIds.add(subscriberId);
		inactiveExclusiveDurableSubscribersIds.remove(subscriberId);
	}

	/**
	 * Moves the identifier from the active to the inactive list, where it stays until reopened or
	 * cleared by clearInactiveSubscribers.
	 */
	public void closeExclusiveDurableSubscriber(String subscriberId)
	{
		inactiveExclusiveDurableSubscribersIds.add(subscriberId);
		activeExclusiveDurableSubscribersIds.remove(subscriberId);
	}

	/**
	 * Only the active list is touched, so an identifier already in the inactive list stays there.
	 */
	public void closeAndUnsubscribeExclusiveDurableSubscriber(String subscriberId)
	{
		activeExclusiveDurableSubscribersIds.remove(subscriberId);
	}

	public void addSharedDurableSubscriber(String subscriberId)
	{
		activeSharedDurableSubscribersIds.add(subscriberId);
		inactiveSharedDurableSubscribersIds.remove(subscriberId);
	}

	public void closeSharedDurableSubscriber(String subscriberId)
	{
		inactiveSharedDurableSubscribersIds.add(subscriberId);
		activeSharedDurableSubscribersIds.remove(subscriberId);
	}

	public void closeAndUnsubscribeSharedDurableSubscriber(String subscriberId)
	{
		activeSharedDurableSubscribersIds.remove(subscriberId);
	}

	public void addSerialDurableSubscriber(String subscriberId)
	{
		activeSerialDurableSubscribersIds.add(subscriberId);
		inactiveSerialDurableSubscribersIds.remove(subscriberId);
	}

	public void closeSerialDurableSubscriber(String subscriberId)
	{
		inactiveSerialDurableSubscribersIds.add(subscriberId);
		activeSerialDurableSubscribersIds.remove(subscriberId);
	}

	public void closeAndUnsubscribeSerialDurableSubscriber(String subscriberId)
	{
		activeSerialDurableSubscribersIds.remove(subscriberId);
	}

	/**
	 * Increments from whatever the counter holds, so without a source usage it moves from -1 to 0.
	 */
	public void increaseNonDurableSubscribersCount()
	{
		nonDurableSubscribersCount.incrementAndGet();
	}

	public void decreaseNonDurableSubscribersCount()
	{
		nonDurableSubscribersCount.decrementAndGet();
	}


	/**
	 * Same as the subscriber count: no step from -1 to 0 first, unlike the sent-event counters.
	 */
	public void increaseReceivedEventsCount()
	{
		receivedEvents.incrementAndGet();
	}

	/**
	 * The details argument is ignored for GREEN; for RED or a null status it is stored as given.
	 */
	public void setLastSendingStatus(SendingStatus lastSendingStatus, String lastSendingStatusDetails)
	{
		this.lastSendingStatus = lastSendingStatus;
		if (lastSendingStatus == SendingStatus.GREEN)
		{
			this.lastSendingStatusDetails = DESCR_LAST_SENDING_STATUS_GREEN;
		}
		else
		{
			this.lastSendingStatusDetails = lastSendingStatusDetails;
		}
	}

	/**
	 * Each -1 counter is lifted to 0 before use, so sending works even if no destination usage was
	 * set up; from -1, sentEvents ends at 1 and the acknowledgement and interruption counters at
	 * 0.
	 */
	public void increaseSentEventsCount()
	{
		sentEvents.compareAndSet(-1, 0);
		sentEvents.incrementAndGet();
		acknowledgedSentEvents.compareAndSet(-1, 0);
		regularDeliveryInterruptionsCount.compareAndSet(-1, 0);
	}

	/**
	 * Also lifts a -1 counter to 0 first, then increments and records the time of this
	 * acknowledgement.
	 */
	public void increaseAcknowledgedSentEventsCount()
	{
		acknowledgedSentEvents.compareAndSet(-1, 0);
		acknowledgedSentEvents.incrementAndGet();
		lastCompletedAcknowledgementTime = Instant.now();
	}

	/**
	 * Called separately from increaseSentEventsCount, so the sending time changes only when a
	 * caller invokes this.
	 */
	public void saveLastSendingTime()
	{
		lastSendingTime = Instant.now();
	}

	/**
	 * No -1 to 0 step here; increaseSentEventsCount or setupDestinationService normally sets the
	 * counter to 0 first, otherwise the first call yields 0.
	 */
	public void increaseRegularDeliveryInterruptionsCount()
	{
		regularDeliveryInterruptionsCount.incrementAndGet();
	}

	/**
	 * Each list is checked for null because they exist only while a source usage is set.
	 */
	public void clearInactiveSubscribers()
	{
		if (inactiveExclusiveDurableSubscribersIds != null)
		{
			inactiveExclusiveDurableSubscribersIds.clear();
		}
		if (inactiveSerialDurableSubscribersIds != null)
		{
			inactiveSerialDurableSubscribersIds.clear();
		}
		if (inactiveSharedDurableSubscribersIds != null)
		{
			inactiveSharedDurableSubscribersIds.clear();
		}
	}

	@Override
	protected String getMBeanName()
	{
		// Combines the event type name from the superclass with this service's name.
		return generateMBeanObjectName(getEventTypeName(), name);
	}

	@Override
	protected String getMBeanDescription()
	{
		return "Service Information";
	}

	@Override
	protected List<MBeanAttributeInfo> getAttributes()
	{
		// The list grows past its initial capacity as the attributes are added.
		List<MBeanAttributeInfo> attributes = new ArrayList<>(18);

		String stringClassName = String.class.getName();
		String listClassName   = List.class.getName();
		String instantClassName = Instant.class.getName();

		// Every attribute is readable, not writable and not an "is" getter; each type name here
		// must match the value type getAttribute returns under the same name.
		attributes.add(new MBeanAttributeInfo(ATTR_NAME, stringClassName,
				"The name of the service", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_USAGE, stringClassName,
				"The usage of the service: \"Source only\", \"Destination only\" or \"Source and Destination\".",
				true, false, false));
		// Primitive type names such as "boolean", "int" and "long" describe values that
		// getAttribute returns boxed.
		attributes.add(new MBeanAttributeInfo(ATTR_CONNECTED, "boolean", "Indicates whether the service is " +
				"connected to the configured messaging server, database, or the type of endpoint it represents.",
				true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_CONNECT_TIME, instantClassName, "The time when the service " +
				"connected to the messaging server, database, or the type of endpoint it represents or " +
				"reconnected to it after a disconnection.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_DISCONNECT_TIME,	instantClassName,
				"The time when the service disconnected from the messaging server, database, " +
						"or the type of endpoint it represents.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_ACTIVE_EXCLUSIVE_DURABLE_SUB_COUNT, "int",
				"The number of active exclusive durable subscribers to this service.", true,
				false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_ACTIVE_EXCLUSIVE_DURABLE_SUB_IDS, listClassName,
				"The identifiers of the active exclusive durable subscribers to this service.", true,
				false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_INACTIVE_EXCLUSIVE_DURABLE_SUB_COUNT, "int",
				"The number of inactive (closed, but not unsubscribed) exclusive durable " +
				"subscribers to this service.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_INACTIVE_EXCLUSIVE_DURABLE_SUB_IDS, listClassName,
				"The identifiers of the inactive (closed, but not unsubscribed) exclusive durable subscribers to this" +
				"service.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_ACTIVE_SHARED_DURABLE_SUB_COUNT, "int",
				"The number of active shared durable subscribers to this service.",
				true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_ACTIVE_SHARED_DURABLE_SUB_IDS, listClassName,
				"The identifiers of the active shared durable subscribers to this service.",
				true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_INACTIVE_SHARED_DURABLE_SUB_COUNT, "int",
				"The number of inactive (closed, but not unsubscribed) shared durable subscribers to this service.",
				true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_INACTIVE_SHARED_DURABLE_SUB_IDS, listClassName,
				"The identifiers of the inactive (closed, but not unsubscribed) shared durable subscribers " +
				"to this service.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_ACTIVE_SERIAL_DURABLE_SUB_COUNT, "int",
				"The number of active serial durable subscribers to this service.",
				true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_ACTIVE_SERIAL_DURABLE_SUB_IDS, listClassName,
				"The identifiers of the active serial durable subscribers to this service.",
				true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_INACTIVE_SERIAL_DURABLE_SUB_COUNT, "int",
				"The number of inactive (closed, but not unsubscribed) serial durable subscribers to this service.",
				true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_INACTIVE_SERIAL_DURABLE_SUB_IDS, listClassName,
				"The identifiers of the inactive (closed, but not unsubscribed) serial durable subscribers " +
				"to this" + "service.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_NONDURABLE_SUB_COUNT, "int",
				"The number of non-durable subscribers to this service.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_RECEIVED_EVENTS, "long",
				"The number of events received by all subscribers to this service since its activation.",
				true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_LAST_SENDING_STATUS, String.class.getName(),
				"The status of the service after an event was sent through it to the destination server " +
				"or another type of endpoint: green or red.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_LAST_SENDING_STATUS_DETAILS,
				String.class.getName(), "An explanation of the current status.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_SENT_EVENTS, "long",
				"The number of events sent to this service.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_ACKED_SENT_EVENTS, "long",
				"The number of events sent to this service and successfully acknowledged by the messaging server, " +
				"database, or the type of endpoint it represents.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_LAST_SEDING_TIME, instantClassName,
				"The time of sending the last event to the messaging server, database, " +
				"or the type of endpoint the service represents.", true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_LAST_COMPLETED_ACK_TIME, instantClassName,
				"The last time when an event sent to this service was acknowledged with success by the destination server.",
				true, false, false));
		attributes.add(new MBeanAttributeInfo(ATTR_REGULAR_DELIVERY_INTERR_COUNT, "int",
				"The number of times the service has switched to redelivery mode because of a failure " +
				"to deliver an event to the destination server or another type of endpoint.", true, false, false));
		// Adding an attribute needs both an entry here and a case in getAttribute, keyed by the
		// same constant.
		attributes.add(new MBeanAttributeInfo(ATTR_USE_LOCAL_STORE_AND_FORWARD_QUEUE, stringClassName,
				"Use local Store&Forward queue to send events: \"Yes\" or \"NO\".", true, false, false));

		return attributes;
	}

	/**
	 * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
	 */
	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException
	{
		// A null attribute name makes the String switch throw NullPointerException; an unknown
		// name falls through to the AttributeNotFoundException below.
		switch (attribute)
		{
			case ATTR_NAME:
				return name;
			case ATTR_USAGE:
				// Enum values are returned as their display text, and null while no usage is set.
				return usage != null ? usage.toString() : null;
			case ATTR_CONNECTED:
				// The superclass helper decides how the atomic value is turned into the returned
				// object.
				return getBooleanAttributeValue(connected);
			case ATTR_CONNECT_TIME:
				return connectionTime;
			case ATTR_DISCONNECT_TIME:
				return disconnectionTime;
			case ATTR_ACTIVE_EXCLUSIVE_DURABLE_SUB_COUNT:
				// Counts are null rather than 0 while no source usage is set, so a client can tell
				// "not applicable" from "none".
				return activeExclusiveDurableSubscribersIds != null ?
						activeExclusiveDurableSubscribersIds.size() : null;
			case ATTR_ACTIVE_EXCLUSIVE_DURABLE_SUB_IDS:
				// The returned view is read-only but backed by the live list, so later subscriber
				// changes show through it.
				return getUnmodifiableList(activeExclusiveDurableSubscribersIds);
			case ATTR_INACTIVE_EXCLUSIVE_DURABLE_SUB_COUNT:
				return inactiveExclusiveDurableSubscribersIds != null ?
						inactiveExclusiveDurableSubscribersIds.size() : null;
			case ATTR_INACTIVE_EXCLUSIVE_DURABLE_SUB_IDS:
				return getUnmodifiableList(inactiveExclusiveDurableSubscribersIds);
			case ATTR_ACTIVE_SHARED_DURABLE_SUB_COUNT:
				return activeSharedDurableSubscribersIds != null ?
						activeSharedDurableSubscribersIds.size() : null;
			case ATTR_ACTIVE_SHARED_DURABLE_SUB_IDS:
				return getUnmodifiableList(activeSharedDurableSubscribersIds);
			case ATTR_INACTIVE_SHARED_DURABLE_SUB_COUNT:
				return inactiveSharedDurableSubscribersIds != null ?
						inactiveSharedDurableSubscribersIds.size() : null;
			case ATTR_INACTIVE_SHARED_DURABLE_SUB_IDS:
				return getUnmodifiableList(inactiveSharedDurableSubscribersIds);
			case ATTR_ACTIVE_SERIAL_DURABLE_SUB_COUNT:
				return activeSerialDurableSubscribersIds != null ?
						activeSerialDurableSubscribersIds.size() : null;
			case ATTR_ACTIVE_SERIAL_DURABLE_SUB_IDS:
				return getUnmodifiableList(activeSerialDurableSubscribersIds);
			case ATTR_INACTIVE_SERIAL_DURABLE_SUB_COUNT:
				return inactiveSerialDurableSubscribersIds != null ?
						inactiveSerialDurableSubscribersIds.size() : null;
			case ATTR_INACTIVE_SERIAL_DURABLE_SUB_IDS:
				return getUnmodifiableList(inactiveSerialDurableSubscribersIds);
			case ATTR_NONDURABLE_SUB_COUNT:
				return getIntegerAttributeValue(nonDurableSubscribersCount);
			case ATTR_RECEIVED_EVENTS:
				return getLongAttributeValue(receivedEvents);
			case ATTR_LAST_SENDING_STATUS:
				return lastSendingStatus != null ? lastSendingStatus.toString() : null;
			case ATTR_LAST_SENDING_STATUS_DETAILS:
				return lastSendingStatusDetails;
			case ATTR_SENT_EVENTS:
				return getLongAttributeValue(sentEvents);
			case ATTR_ACKED_SENT_EVENTS:
				return getLongAttributeValue(acknowledgedSentEvents);
			case ATTR_LAST_SEDING_TIME:
				return lastSendingTime;
			case ATTR_LAST_COMPLETED_ACK_TIME:
				return lastCompletedAcknowledgementTime;
			case ATTR_REGULAR_DELIVERY_INTERR_COUNT:
				return getIntegerAttributeValue(regularDeliveryInterruptionsCount);
			case ATTR_USE_LOCAL_STORE_AND_FORWARD_QUEUE:
				// Uses the field's default YES unless the setter changed it.
				return useLocalStoreAndForwardQueue.toString();
		}
		// The message text comes from the message catalogue with the requested name as its
		// argument.
		throw new AttributeNotFoundException(Messages.getMessage("DEVDERE0073", attribute));
	}

	/**
	 * Runs its setup only while the lists are still null, so calling setUsage again with a source
	 * usage keeps existing identifiers and counts.
	 */
	private void setupSourceService()
	{
		if (activeExclusiveDurableSubscribersIds == null)
		{
			receivedEvents.set(0);
			activeExclusiveDurableSubscribersIds = new ArrayList<>();
			inactiveExclusiveDurableSubscribersIds = new ArrayList<>();
			activeSharedDurableSubscribersIds = new ArrayList<>();
			inactiveSharedDurableSubscribersIds = new ArrayList<>();
			activeSerialDurableSubscribersIds = new ArrayList<>();
			inactiveSerialDurableSubscribersIds = new ArrayList<>();
			nonDurableSubscribersCount.set(0);
		}
	}

	/**
	 * Returns the source side to its unused state, discarding any recorded identifiers and counts.
	 */
	private void setupNoSourceService()
	{
		receivedEvents.set(-1);
		activeExclusiveDurableSubscribersIds = null;
		inactiveExclusiveDurableSubscribersIds = null;
		activeSharedDurableSubscribersIds = null;
		inactiveSharedDurableSubscribersIds = null;
		activeSerialDurableSubscribersIds = null;
		inactiveSerialDurableSubscribersIds = null;
		nonDurableSubscribersCount.set(-1);
	}

	/**
	 * The compare-and-set lets the reset run only when sentEvents is still -1, so a repeated
	 * destination setup keeps existing counts and times.
	 */
	private void setupDestinationService()
	{
		if (sentEvents.compareAndSet(-1, 0))
		{
			acknowledgedSentEvents.set(0);
			regularDeliveryInterruptionsCount.set(0);
			lastSendingTime = null;
			lastCompletedAcknowledgementTime = null;
		}
	}

	/**
	 * Puts every destination counter back to -1 and forgets the send and acknowledgement times.
	 */
	private void setupNoDestinationService()
	{
		sentEvents.set(-1);
		acknowledgedSentEvents.set(-1);
		regularDeliveryInterruptionsCount.set(-1);
		lastSendingTime = null;
		lastCompletedAcknowledgementTime = null;
	}

	private List<String> getUnmodifiableList(List<String> originalList)
	{
		// Keeps null as null so getAttribute can report an unused list as null.
		return originalList != null ? Collections.unmodifiableList(originalList) : null;
	}
}
