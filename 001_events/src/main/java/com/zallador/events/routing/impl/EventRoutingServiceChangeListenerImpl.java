/*
 * Rebuilds or drops the routes that depend on a service when its configuration changes. A batch of
 * status updates is first collapsed to one action per service name. Create and modify both cause a
 * reload: every event type infrastructure using the service is locked and its routes for that
 * service are stopped. The cached service is then removed, each sending observer resets it, the
 * routes are started again and the locks are released. Delete only removes the cached service. A
 * failure for one service is logged, and the remaining services are still handled.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.configuration.ServiceAction;
import com.zallador.events.routing.configuration.ServiceChangeListener;
import com.zallador.events.routing.configuration.ServiceStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventRoutingServiceChangeListenerImpl implements ServiceChangeListener {

    private static final Logger log = LoggerFactory.getLogger(EventRoutingServiceChangeListenerImpl.class);

    private EventRoutingInternal eventRouting = null;

    public EventRoutingServiceChangeListenerImpl(EventRoutingInternal eventRouting) {
        if (log.isDebugEnabled()) {
            log.debug("[start] EventRoutingServiceChangeListenerImpl constructor");
        }
        this.eventRouting = eventRouting;
        if (log.isDebugEnabled()) {
            log.debug("[end] EventRoutingServiceChangeListenerImpl constructor");
        }
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onServiceChanged(List<ServiceStatus> serviceStatusList) {
        if (log.isDebugEnabled()) {
            log.debug("[start] onServiceChanged: {}", serviceStatusList);
        }
        // For example, the list [A CREATE, A DELETE, B MODIFY] reduces to A DELETE and B MODIFY,
        // so A is removed rather than reloaded.
        Map<String, ServiceAction> serviceActions = reduceStatusListToSingleEvent(serviceStatusList);
        Iterator<Map.Entry<String, ServiceAction>> it = serviceActions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ServiceAction> entry = it.next();
            ServiceAction serviceAction             = entry.getValue();
            String        serviceName               = entry.getKey();
            try {
                switch (serviceAction) {
                    case CREATE:
                    case MODIFY:
                        //reload service instance
                        handleServiceChangeInUse(serviceName);
                        break;
                    case DELETE:
                        handleServiceDeletion(serviceName);
                        break;
                    // Any other action is ignored.
                    default:
                        break;
                }
            } catch (Exception ex) {
                log.error(Messages.getMessage("DEVDERE0011", serviceName), ex);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("[end] onServiceChanged");
        }
    }

    private void handleServiceDeletion(String serviceName) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("[start] handleServiceDeletion: {}", serviceName);
        }
        //Remove instance from cache
        this.eventRouting.removeService(serviceName);
        if (log.isDebugEnabled()) {
            log.debug("[end] handleServiceDeletion: {}", serviceName);
        }
    }

    private void handleServiceChangeInUse(String serviceName) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("[start] handleServiceChangeInUse: {}", serviceName);
        }
        //Lock every event type infrastructure that uses the changed service
        List<EventTypeInfrastructure> lockedEtis = getLockedEtusUsingService(serviceName);
        try {
            //Stop the routes using the service
            stopRoutes(lockedEtis, serviceName);
            //clean up services that have been changed
            eventRouting.removeService(serviceName);
            // Each observer is told to reset this service name after the cached instance is
            // removed and before the routes restart.
            Set<SendingObserverWrapper> sendingObservers = eventRouting.getObservers();
            for (SendingObserverWrapper observer : sendingObservers) {
                observer.resetService(serviceName);
            }
            //Restart the routes, with the new service
            startRoutes(lockedEtis, serviceName);
        } finally {
            // Every infrastructure locked for this change is unlocked here, even if stopping,
            // removing or restarting throws.
            for (EventTypeInfrastructure eti : lockedEtis) {
                eti.unlock();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("[end] handleServiceChangeInUse: {}", serviceName);
        }
    }

    /**
     * Returns the infrastructures that use the service, each already locked by this thread; the
     * caller owns these locks and must release them. If no infrastructure uses the service, the
     * list is empty and nothing is stopped or started.
     */
    private List<EventTypeInfrastructure> getLockedEtusUsingService(String serviceName) {
        ConcurrentMap<String, EventTypeInfrastructure> usedEventTypes = this.eventRouting.getEventTypeInfrastructures();

        List<EventTypeInfrastructure> lockedEtis = new ArrayList<>();
        for (EventTypeInfrastructure eti: usedEventTypes.values()) {
            if (eti.usesService(serviceName)) {
                eti.lock();
                lockedEtis.add(eti);
            }
        }
        return lockedEtis;
    }

    private void stopRoutes(List<EventTypeInfrastructure> streams, String serviceName) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("[start] stopRoutes ");
        }
        for (EventTypeInfrastructure eti : streams) {
            eti.stopSendingRouteForService(serviceName);
            // The sending route is stopped for every locked infrastructure, but subscriber routes
            // are stopped only when the service is also its source.
            if (eti.usesSourceService(serviceName)) {
                eti.stopSubscriberRoutesForService();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("[end] stopRoutes ");
        }
    }

    private void startRoutes(List<EventTypeInfrastructure> streams, String serviceName) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("[start] startRoutes ");
        }
        for (EventTypeInfrastructure eti : streams) {
            // Start Source, with new service destination
            if (eti.usesSourceService(serviceName)) {
                eti.startSubscriberRoutesForService();
            }
            // Restart Destination, with new services
            if (eti.usesDestinationService(serviceName)) {
                eti.startSendingRouteForService(serviceName);
            }
            // MBean subscriber attributes are refreshed for every locked infrastructure, whether
            // or not any route was started.
            eti.updateMBeanSubscriberAttributes();
        }
        if (log.isDebugEnabled()) {
            log.debug("[end] startRoutes ");
        }
    }

    /**
     * HashMap.put overwrites existing entries, so for a repeated name the later status wins. The
     * result's iteration order is unspecified, so services are not handled in list order.
     */
    private Map<String, ServiceAction> reduceStatusListToSingleEvent(List<ServiceStatus> serviceStatusList) {
        HashMap<String, ServiceAction> serviceActionMap = new HashMap<>();
        for (ServiceStatus serviceStatus : serviceStatusList) {
            String serviceName = serviceStatus.getServiceName();
            serviceActionMap.put(serviceName, serviceStatus.getServiceAction());
        }
        return serviceActionMap;
    }
}
