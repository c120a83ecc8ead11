/*
 * Notified when a channel is initialized or is being destroyed, with the unsubscribe flag.
 */
package com.zallador.events.routing.impl.ip.channels;

public interface IpChannelLifeCycleListener {

    void onChannelInitialized(IpChannel channel) throws Exception;

    void onChannelDestroying(IpChannel channel, boolean unsubscribe) throws Exception;
}
