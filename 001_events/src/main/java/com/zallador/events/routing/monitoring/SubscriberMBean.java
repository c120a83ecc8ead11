/*
 * Exposes monitoring data for one event subscriber as a read-only JMX bean: its identifier,
 * subscriber type, source service, status text and three event counters, each paired with the time
 * of its latest increment. Callers change the bean through setStatus, setSourceService and the
 * increase and reset methods, and JMX reads go through getAttribute. The ATTR_ names are both the
 * keys getAttribute switches on and the names getAttributes publishes, so the two lists must stay
 * in step. The object name joins the event type name from the base class with a subscriber name
 * generated for each instance.
 */
package com.zallador.events.routing.monitoring;

import com.zallador.events.messages.internal.Messages;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;

public class SubscriberMBean extends AbstractMBean {
    /**
     * These two constants become the category and subscriber keys of the object name built by
     * generateMBeanObjectName.
     */
    public static final String CATEGORY_SUBSCRIBERS = "Subscribers";
    public static final String FEATURE_SUBSCRIBER_ID = "subscriber";
    /**
     * Attribute keys that getAttribute matches exactly and getAttributes advertises; renaming one
     * changes what JMX clients must ask for.
     */
    public static final String ATTR_SUBSCRIBER_ID = "subscriberId";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_SOURCE_SERVICE = "sourceService";
    public static final String ATTR_STATUS = "status";
    public static final String ATTR_STATUS_DETAILS = "statusDetails";
    public static final String ATTR_RECEIVED_EVENTS = "receivedEvents";
    public static final String ATTR_LAST_RECEIVED_EVENT_TIME = "lastReceivedEventTime";
    public static final String ATTR_RECEIVED_REDELIVERED_EVENTS = "receivedRedeliveredEvents";
    public static final String ATTR_LAST_RECEIVED_REDELIVERED_EVENT_TIME = "lastReceivedRedeliveredEventTime";
    public static final String ATTR_ACKED_EVENTS = "acknowledgedEvents";
    public static final String ATTR_LAST_ACK_TIME = "lastAcknowledgementTime";

    /**
     * Explanations that setStatus copies into statusDetails, one for each SubscriberStatus
     * constant.
     */
    public static final String STATUS_DETAILS_ACTIVE = "The subscriber is listening for events.";
    public static final String STATUS_DETAILS_INACTIVE = "The durable subscriber has been closed, but not unsubscribed.";
    public static final String STATUS_DETAILS_NOT_CONFIGURED_NO_SOURCE =
            "No source service has been configured for this event type. The subscriber will become active once a source service is configured.";
    public static final String STATUS_DETAILS_NOT_CONFIGURED_UNSUPPORTED_SUBSCRIBER =
            "In-Process source service has been configured for this event type and it does not support the subsriber type. The subscriber will become active once a UM source service is configured.";

    /**
     * The toString label, not the constant name, is what the type attribute reports, for example
     * "Exclusive durable" for EXCLUSIVE_DURABLE.
     */
    public enum SubscriberMBeanType {
        EXCLUSIVE_DURABLE ("Exclusive durable"),
        SHARED_DURABLE ("Shared durable"),
        SERIAL_DURABLE ("Serial durable"),
        NON_DURABLE ("Exclusive non-durable");

        private String subscriberType;

        SubscriberMBeanType(String subscriberType) {
            this.subscriberType = subscriberType;
        }

        @Override
        public String toString() {
            return subscriberType;
        }
    }

    public enum SubscriberStatus {
        ACTIVE ("Active"),
        INACTIVE ("Inactive"),
        NOT_CONFIGURED_NO_SOURCE ("Not configured"),
        /**
         * Both NOT_CONFIGURED constants share the label "Not configured", so only statusDetails
         * tells the two cases apart.
         */
        NOT_CONFIGURED_UNSUPPORTED_SUBSCRIBER ("Not configured");

        private String statusName;

        SubscriberStatus(String statusName) {
            this.statusName = statusName;
        }

        @Override
        public String toString() {
           return statusName;
        }
    }

    private String name;
    private String subscriberId;
    private SubscriberMBeanType type;
    /**
     * Holds the status label rather than the enum, so getAttribute can return it unchanged.
     */
    private String status;
    private String statusDetails;
    private String sourceService;
    /**
     * incrementAndGet is atomic, so concurrent increments are not lost; the Instant beside each
     * counter is a plain field written in a separate step.
     */
    private AtomicLong receivedEventsCount = new AtomicLong();
    private Instant lastReceivedEventTime;
    private AtomicLong redeliveredEventsCount = new AtomicLong();
    private Instant lastReceivedRedeliveredEventTime;
    private AtomicLong acknowledgedEventsCount = new AtomicLong();
    private Instant lastAcknowledgementTime;

    /**
     * Shared by every instance and starting at 0, so the first bean built gets index 1.
     */
    private static int subscriberIndex = 0;

    public SubscriberMBean() {
        // Defaults to a non-durable subscriber with a null identifier, which getAttribute reports
        // as null.
        this(SubscriberMBeanType.NON_DURABLE, null);
    }

    public SubscriberMBean(SubscriberMBeanType type, String subscriberId) {
        this.type = type;
        this.subscriberId = subscriberId;
        // Every constructor call uses up one index, and the name stays fixed for the life of the
        // bean.
        name = generateSubscriberName();
    }

    /**
     * Pads the index to at least four digits: 7 gives "Subscriber0007", and 12345 gives
     * "Subscriber12345" because %04d sets a minimum width and never truncates.
     */
    public static String generateSubscriberName(int index) {
        return String.format("Subscriber%04d", index);
    }

    public static String generateMBeanObjectName(String eventTypeName, String subscriberName) {
        // With event type "Orders" and name "Subscriber0001" the result is
        // com.zallador.events.routing:type=EventTypes,eventType=Orders,category=Subscribers,subscriber=Subscriber0001.
        return "com.zallador.events.routing:type=EventTypes,eventType=" + eventTypeName +
                ",category=" + CATEGORY_SUBSCRIBERS +
                ","+ FEATURE_SUBSCRIBER_ID + "=" + subscriberName;
    }

    private static String generateSubscriberName() {
        // Increments before formatting, so indexes start at 1 and the result matches
        // generateSubscriberName(subscriberIndex).
        subscriberIndex++;
        return String.format("Subscriber%04d", subscriberIndex);
    }

    public void setSourceService(String sourceService) {
        this.sourceService = sourceService;
    }

    public void setStatus(SubscriberStatus subscriberStatus) {
        // A null status clears both the label and its details instead of leaving stale text
        // behind.
        status = (subscriberStatus == null) ? null : subscriberStatus.toString();
        if (subscriberStatus == null) {
            statusDetails = null;
        } else {
            // Each of the four constants has a case, so any non-null status sets statusDetails.
            switch (subscriberStatus) {
                case ACTIVE: statusDetails = STATUS_DETAILS_ACTIVE; break;
                case INACTIVE: statusDetails = STATUS_DETAILS_INACTIVE; break;
                case NOT_CONFIGURED_NO_SOURCE: statusDetails = STATUS_DETAILS_NOT_CONFIGURED_NO_SOURCE; break;
                case NOT_CONFIGURED_UNSUPPORTED_SUBSCRIBER: statusDetails = STATUS_DETAILS_NOT_CONFIGURED_UNSUPPORTED_SUBSCRIBER; break;
            }
        }
    }

    public void increaseReceivedEventsCount() {
        receivedEventsCount.incrementAndGet();
        // The time is taken after the increment, so a reader may briefly see the new count with
        // the previous time.
        lastReceivedEventTime = Instant.now();
    }

    public void increaseReceivedRedeliveredEventsCount() {
        redeliveredEventsCount.incrementAndGet();
        lastReceivedRedeliveredEventTime = Instant.now();
    }

    public void increaseAcknowledgedEventsCount() {
        acknowledgedEventsCount.incrementAndGet();
        lastAcknowledgementTime = Instant.now();
    }

    /**
     * Zeroes all three counters and sets the three times to null, which getAttribute then returns
     * for the time attributes.
     */
    public void resetReceivedEventsAttributes() {
        receivedEventsCount.set(0);
        redeliveredEventsCount.set(0);
        acknowledgedEventsCount.set(0);
        lastReceivedEventTime = null;
        lastReceivedRedeliveredEventTime = null;
        lastAcknowledgementTime = null;
    }

    @Override
    protected String getMBeanName() {
        // Depends on getEventTypeName from the base class, so the object name is only as complete
        // as the event type known to it.
        return generateMBeanObjectName(getEventTypeName(), name);
    }

    @Override
    protected String getMBeanDescription() {
        return "Subscriber Information";
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        // Switching on a null String throws NullPointerException before any case is tried.
        switch (attribute)
        {
            case ATTR_SUBSCRIBER_ID: return subscriberId;
            // Returns the enum's display label, or null when the bean was built with a null type.
            case ATTR_TYPE: return (type != null) ? type.toString() : null;
            case ATTR_SOURCE_SERVICE: return sourceService;
            case ATTR_STATUS: return status;
            case ATTR_STATUS_DETAILS: return statusDetails;
            // Counters go through getLongAttributeValue rather than being returned as AtomicLong.
            case ATTR_RECEIVED_EVENTS: return getLongAttributeValue(receivedEventsCount);
            case ATTR_LAST_RECEIVED_EVENT_TIME: return lastReceivedEventTime;
            case ATTR_RECEIVED_REDELIVERED_EVENTS: return getLongAttributeValue(redeliveredEventsCount);
            case ATTR_LAST_RECEIVED_REDELIVERED_EVENT_TIME: return lastReceivedRedeliveredEventTime;
            case ATTR_ACKED_EVENTS: return getLongAttributeValue(acknowledgedEventsCount);
            case ATTR_LAST_ACK_TIME: return lastAcknowledgementTime;
            default: {
                // Any name not listed above ends up here, including a correct name in the wrong
                // case.
                throw new AttributeNotFoundException(Messages.getMessage("DEVDERE0074", attribute));
            }
        }
    }

    @Override
    protected List<MBeanAttributeInfo> getAttributes() {
        List<MBeanAttributeInfo> attributes = new LinkedList<>();
        // Counters are declared as the primitive type "long", while the times use the Instant
        // class name.
        String longClassName = long.class.getName();

        // Every attribute is readable, not writable, and not an "is" getter, matching the absence
        // of setAttribute handling here.
        attributes.add(new MBeanAttributeInfo(ATTR_SUBSCRIBER_ID, String.class.getName(), "The subscriber identifier.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_TYPE, String.class.getName(), "The subscriber type: exclusive durable, shared durable, serial durable or non-durable.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_SOURCE_SERVICE, String.class.getName(), "The name of the source service which the subscriber receives events from.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_STATUS, String.class.getName(), "The status of the subscriber: active, inactive or not configured.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_STATUS_DETAILS, String.class.getName(), "An explanation of the current status.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_RECEIVED_EVENTS, longClassName, "The number of events received by the subscriber since its creation.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_LAST_RECEIVED_EVENT_TIME, Instant.class.getName(), "The time when the last event was received.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_RECEIVED_REDELIVERED_EVENTS, longClassName, "The number of redelivered events received by the subscriber since its creation.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_LAST_RECEIVED_REDELIVERED_EVENT_TIME, Instant.class.getName(), "The time when the last redelivered event was received.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_ACKED_EVENTS, longClassName, "The number of events received by this subscriber and successfully acknowledged by the client.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_LAST_ACK_TIME, Instant.class.getName(), "The last time when an event received by this subscriber was acknowledged with success by the client.", true, false, false));

        // The eleven entries match the eleven named cases in getAttribute one for one.
        return attributes;
    }
}
