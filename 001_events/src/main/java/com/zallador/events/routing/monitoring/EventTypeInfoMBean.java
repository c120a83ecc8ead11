/*
 * Publishes the delivery mode of one event type as the only read-only JMX attribute, using the
 * registration and attribute-list handling inherited from AbstractMBean. The object name is built
 * from the event type name, so setEventTypeName has to be called before register. While no
 * delivery mode is set, getAttribute returns null, and the inherited bulk getAttributes then
 * leaves that attribute out of its result.
 */
package com.zallador.events.routing.monitoring;

import com.zallador.events.messages.internal.Messages;

import java.util.LinkedList;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;

/**
 * Implementation of a read-only MBean which holds information about
 * the event type like its name and delivery mode
 *
 */
public class EventTypeInfoMBean extends AbstractMBean {

    public static final String CATEGORY_EVENT_TYPE_INFORMATION = "Information";

    public static final String ATTR_DELIVERY_MODE = "deliveryMode";

    public enum EventTypeDelvieryMode {
        PERSISTENT("Persistent"),
        NON_PERSISTENT("Non-persistent");

        private String deliveryModeName;

        EventTypeDelvieryMode(String deliveryModeName) {
            this.deliveryModeName = deliveryModeName;
        }

        @Override
        public String toString() {
            return deliveryModeName;
        }
    }

    private EventTypeDelvieryMode deliveryMode;

    /**
     * For an event type named Orders this yields
     * com.zallador.events.routing:type=EventTypes,eventType=Orders,category=Information. The name
     * is appended as it is, so it must be a valid ObjectName value or registration fails.
     */
    public static String generateMBeanObjectName(String eventTypeName) {
        return new StringBuilder().append(DES_MBEANS_ROOT)
                .append(":type=")
                .append("EventTypes")
                .append(",eventType=").append(eventTypeName)
                .append(",category=").append(CATEGORY_EVENT_TYPE_INFORMATION)
                .toString();
    }

    public void setDeliveryMode(EventTypeDelvieryMode deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    @Override
    protected String getMBeanName() {
        return generateMBeanObjectName(getEventTypeName());
    }

    @Override
    protected String getMBeanDescription() {
        return "Event Type Information";
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        // Comparing from the constant makes a null name fall through to AttributeNotFoundException
        // instead of throwing NullPointerException.
        if (ATTR_DELIVERY_MODE.equals(attribute)) {
            // toString gives the display text, Persistent or Non-persistent, which matches the
            // String type declared for this attribute in getAttributes.
            return (deliveryMode != null) ? deliveryMode.toString() : null;
        }
        throw new AttributeNotFoundException(Messages.getMessage("DEVDERE0075", attribute));
    }

    @Override
    protected List<MBeanAttributeInfo> getAttributes() {
        List<MBeanAttributeInfo> attributes = new LinkedList<>();

        attributes.add(new MBeanAttributeInfo(ATTR_DELIVERY_MODE, String.class.getName(),
                "The delivery mode configured for this event type.", true, false, false));

        return attributes;
    }
}
