/*
 * Looks up ServiceProvider instances by name in the OSGi service registry, blocking up to a fixed
 * timeout for one to appear. Each lookup opens a fresh ServiceTracker on the bundle context and
 * closes it before returning.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.service.ServiceProvider;
import com.zallador.events.routing.service.ServiceProviderRegistry;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceProviderRegistryOSGi implements ServiceProviderRegistry {

    private static final Logger log = LoggerFactory.getLogger(ServiceProviderRegistryOSGi.class);
    /**
     * Look-up will either return a {@link ServiceProvider} within the given period of time
     * or return <code>null</code>.
     */
    private static final int WAIT_FOR_SERVICE_TIMEOUT = 30000;
    /**
     * The OSGi bundle context.
     */
    private BundleContext bundleContext;

    public ServiceProviderRegistryOSGi() {
        if (log.isDebugEnabled()) {
            log.debug("ServiceProviderRegistryOSGi constructor");
        }
    }

    /**
     * Must be called before getServiceProvider, which dereferences the context without a null
     * check.
     */
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public ServiceProvider getServiceProvider(String name) throws EventRoutingException {
        Object result = null;
        ServiceTracker<ServiceProvider, Object> tracker = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Waiting for look-up of OSGi service '{}' for up to {} ms...", name, WAIT_FOR_SERVICE_TIMEOUT);
            }
            tracker = new ServiceTracker<>(bundleContext, bundleContext
                    .createFilter("(&(objectClass=" + ServiceProvider.class.getName() + ")(name=" + name + "))"),
                    null);
            tracker.open();

            long waitingStartTime = System.currentTimeMillis();
            result = tracker.waitForService(WAIT_FOR_SERVICE_TIMEOUT);
            if (log.isDebugEnabled()) {
                log.debug("Waited {} ms and looked up '{}'.", System.currentTimeMillis() - waitingStartTime, result);
            }

        } catch (InterruptedException | InvalidSyntaxException e) {
            throw new EventRoutingException(Messages.getMessage("DEVDERE0049", name), e);
        } finally {
            if (tracker != null) {
                tracker.close();
            }
        }

        return (ServiceProvider) result;
    }

}
