/*
 * Reflects inactive durable subscriptions in a ServiceMBean for monitoring, when JMX is enabled.
 * The entry-level method walks the four durable subscription kinds of an inactive event type entry
 * and passes each id collection to the typed method. The typed method records closed subscribers
 * for each id through ReceivingInfrastructureUtils.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.impl.subscriber.InactiveSubscriptionsEventTypeEntry;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.service.SubscriberInfo;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceMBeanUtills {


    private static final Logger log = LoggerFactory.getLogger(ServiceMBeanUtills.class);

    private ServiceMBeanUtills() {
    }

    /**
     * Adds inactive subscribers in {@link ServiceMBean} for monitoring purpose.
     *
     * @param infactiveEntry
     *            Inactive Event type entry
     * @param serviceMBean
     *            {@link ServiceMBean}
     */
    public static void addInactiveSubscribersInServiceMBean(InactiveSubscriptionsEventTypeEntry infactiveEntry, ServiceMBean serviceMBean) {
        // Any exception from the four passes is logged rather than thrown, so a failure in one
        // kind skips the kinds after it but does not reach the caller.
        if (EventRoutingInternal.isJmxEnabled()) {
            try {
                ServiceMBeanUtills.addInactiveSubscribersInServiceMBean(serviceMBean, infactiveEntry.getExclusiveInOrderDurableSubscriptionIds(), SubscriberInfo.SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK, infactiveEntry);
                ServiceMBeanUtills.addInactiveSubscribersInServiceMBean(serviceMBean, infactiveEntry.getExclusiveAnyOrderDurableSubscriptionIds(), SubscriberInfo.SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK,
                        infactiveEntry);
                ServiceMBeanUtills.addInactiveSubscribersInServiceMBean(serviceMBean, infactiveEntry.getSharedDurableSubscriptionIds(), SubscriberInfo.SubscriberType.SHARED_DURABLE, infactiveEntry);
                ServiceMBeanUtills.addInactiveSubscribersInServiceMBean(serviceMBean, infactiveEntry.getSerialDurableSubscriptionIds(), SubscriberInfo.SubscriberType.SERIAL_DURABLE, infactiveEntry);
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERE0126", infactiveEntry.getName(), serviceMBean.getName()), e);
            }
        }
    }

    /**
     * Exclusive kinds count one subscriber per id; shared and serial kinds ask the entry how many
     * inactive subscribers each id has. For example, a shared id with three inactive subscribers
     * causes three close calls, and a count of zero causes none. A null MBean makes this a no-op.
     */
    public static void addInactiveSubscribersInServiceMBean(ServiceMBean serviceMBean, Collection<String> subscriberIds, SubscriberInfo.SubscriberType type, InactiveSubscriptionsEventTypeEntry infactiveEntry) {
        if (EventRoutingInternal.isJmxEnabled()) {
            if (serviceMBean != null) {
                int count = 1;
                for (String id : subscriberIds) {
                    if (SubscriberInfo.SubscriberType.SHARED_DURABLE.equals(type)) {
                        count = infactiveEntry.getInactiveSharedSubscriberCount(id);
                    } else if (SubscriberInfo.SubscriberType.SERIAL_DURABLE.equals(type)) {
                        count = infactiveEntry.getInactiveSerialSubscriberCount(id);
                    }
                    for (int i = 0; i < count; i ++) {
                        ReceivingInfrastructureUtils.closeSubscriberInServiceMBean(id, serviceMBean, false, type);
                    }
                    // Reset so the next id of an exclusive kind again closes exactly one
                    // subscriber.
                    count = 1;
                }
            }
        }
    }

}
