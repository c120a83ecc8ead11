/*
 * Snapshot of one service's connection state, as built by ServiceStatusObserverNotifier and handed
 * to observers; it has no setters, so each getter returns the value given to the constructor.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.routing.ServiceStatus;

import java.time.Instant;

public class ServiceStatusImpl implements ServiceStatus {

    private boolean isConnected;
    private String id;
    private Exception exception;
    private Instant disconnectTime;
    private Instant connectTime;


    /**
     * Either time may be null when the service has not yet reached that state, and the exception
     * may be null.
     */
    public ServiceStatusImpl(boolean isConnected, String id, Exception exception, Instant disconnectTime, Instant connectTime) {
        this.isConnected=isConnected;
        this.id=id;
        this.exception=exception;
        this.disconnectTime= disconnectTime;
        this.connectTime= connectTime;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public boolean isConnected() {
        return this.isConnected;
    }
    @Override
    public Instant getConnectTime() {return this.connectTime;}

    @Override
    public Instant getDisconnectTime() {
        return this.disconnectTime;
    }

    @Override
    public Exception getException() {
        return this.exception;
    }
}
