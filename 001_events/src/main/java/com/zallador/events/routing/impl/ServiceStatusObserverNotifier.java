/*
 * Tracks a named service's connection state across notifications and fans each one out to
 * registered observers as a ServiceStatus snapshot. Connect and disconnect times are stamped only
 * on state changes, so repeated notifications keep the original times.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.routing.ServiceStatus;
import com.zallador.events.routing.ServiceStatusObserver;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceStatusObserverNotifier {
    private static final Logger log = LoggerFactory.getLogger(ServiceStatusObserverNotifier.class);
    private String name;
    /**
     * Copy-on-write lets observers be added or removed while a notification is iterating.
     */
    private List<ServiceStatusObserver> observers = new CopyOnWriteArrayList<ServiceStatusObserver>();
    private Instant connectTime;
    private Instant disconnectTime ;
    /**
     * Null until the first notification, which is therefore treated as a change in either
     * direction.
     */
    private Boolean wasConnected;
    private Exception previousException;

    public ServiceStatusObserverNotifier(String name) {
        this.name=name;

    }

    public void addObserver(ServiceStatusObserver observer) {
        observers.add(observer);

    }

    public void removeObserver(ServiceStatusObserver observer) {
        observers.remove(observer);
    }

    public void sendNotification(String eventTypeName, boolean isConnected, Exception exception) {
        if (isConnected) {
            if (wasConnected == null || !wasConnected ) {
                connectTime= Instant.now();
            }
        } else {
            if (wasConnected == null || wasConnected ) {
                disconnectTime = Instant.now();
            }
            // While staying disconnected, a change of failure kind restarts the outage time. An
            // IOException followed by a TimeoutException stamps disconnectTime again, while two
            // IOExceptions in a row do not, and neither does a null exception on either side.
            if (exception!=null && previousException!=null && !previousException.getClass().equals(exception.getClass())) {
                disconnectTime = Instant.now();
            }

        }
        if (log.isDebugEnabled()) {
            log.debug("Received a 'isConnected = {}' notification from service '{}', previous state - isConnected = '{}'.",
                    isConnected, name, wasConnected);
        }
        wasConnected=isConnected;
        previousException=exception;
        ServiceStatus status = new ServiceStatusImpl(isConnected, name, exception, disconnectTime, connectTime);
        for (ServiceStatusObserver observer: observers) {
            // A null event type selects the observer's type-less notify overload.
            if (eventTypeName!=null) {
                observer.notify( eventTypeName, status);
            } else {
                observer.notify(status);
            }

        }
    }
}
