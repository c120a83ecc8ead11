/*
 * Turns a batch of changed service files in a watched folder into ServiceStatus entries and passes
 * them to each registered ServiceChangeListener. It also forwards the folder's initial scan as
 * onInit calls. Listeners live in a synchronized list. Every iteration over it here holds the
 * list's lock, as traversing such a list requires, and listeners are called while that lock is
 * held.
 */
package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.ServiceAction;
import com.zallador.events.routing.configuration.ServiceChangeListener;
import com.zallador.events.routing.configuration.ServiceStatus;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener to react for deployment or undeployment of services.
 */
public class ServicesWatchdogListener implements FolderWatchdogListener {

    private static final Logger log = LoggerFactory.getLogger(ServicesWatchdogListener.class);
    private static final String SERVICE_PREFIX = "service-";

    /**
     * Registration calls and watchdog callbacks all lock on this list's monitor when they change
     * or iterate it.
     */
    private List<ServiceChangeListener> serviceChangePreparationListeners = Collections.synchronizedList(new ArrayList<>());

    public void registerListener(ServiceChangeListener serviceChangeListeners) {
        synchronized (serviceChangePreparationListeners) {
            serviceChangePreparationListeners.add(serviceChangeListeners);
        }
    }

    public void unregisterListener(ServiceChangeListener serviceChangeListeners) {
        synchronized (serviceChangePreparationListeners) {
            serviceChangePreparationListeners.remove(serviceChangeListeners);
        }
    }

    public void unregisterListeners() {
        synchronized (serviceChangePreparationListeners) {
            serviceChangePreparationListeners.clear();
        }
    }

    /**
     * Returns the live list, not a copy, so a caller iterating it has to synchronize on it the way
     * the methods here do.
     */
    public List<ServiceChangeListener> getListeners() {
        return serviceChangePreparationListeners;
    }

    public void clearListeners() {
        synchronized (serviceChangePreparationListeners) {
            serviceChangePreparationListeners.clear();
        }
    }

    @Override
    public void onFolderInit() {

        if (log.isDebugEnabled()) {
            log.debug("Folder init for  {}", serviceChangePreparationListeners.size());
        }
        if (serviceChangePreparationListeners != null) {
            synchronized (serviceChangePreparationListeners) {
                for (ServiceChangeListener serviceChangeListener : serviceChangePreparationListeners) {
                    if (serviceChangeListener != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Call service change listener of {}", serviceChangeListener.getClass().getSimpleName());
                        }
                        serviceChangeListener.onInit();
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Service change listener could not be called because it's invalid (null)");
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onFolderChange(Map<Path, ServiceAction> files) {
        // Each key's file name becomes a service name by cutting at the first dot and then
        // dropping a leading "service-". For example, service-orders.v2.json gives orders, and
        // billing.json gives billing. The list is built once and the same list goes to every
        // listener, while null listeners are skipped without logging.
        List<ServiceStatus> serviceStatusList = new ArrayList<>();
        if (log.isDebugEnabled()) {
            log.debug("Files detected: \n{}", files);
        }
        for (Map.Entry<Path, ServiceAction> fileEntry : files.entrySet()) {
            String serviceName = removeExtension(fileEntry.getKey().getFileName().toString());
            serviceName = removePrefix(serviceName, SERVICE_PREFIX);
            serviceStatusList.add(new ServiceStatus(serviceName, fileEntry.getValue()));
            if (log.isDebugEnabled()) {
                log.debug("Service change detected {}", serviceName);
            }
        }
        synchronized (serviceChangePreparationListeners) {
            for (ServiceChangeListener serviceChangeListener : serviceChangePreparationListeners) {
                if (serviceChangeListener != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Call service change listener of {}", serviceChangeListener.getClass().getSimpleName());
                    }
                    serviceChangeListener.onServiceChanged(serviceStatusList);
                }
            }
        }
    }

    /**
     * Only a prefix at position 0 is removed. my-service-x stays unchanged because the prefix is
     * found at index 3.
     */
    private String removePrefix(String serviceName, String prefix) {
        int indexOf = serviceName.indexOf(prefix);
        if (indexOf == 0) {
            return serviceName.substring(prefix.length());
        }
        return serviceName;
    }

    /**
     * Cuts at the first dot, not the last, so everything after it is dropped. A name starting with
     * a dot, such as .hidden, becomes an empty string.
     */
    private String removeExtension(String filename) {
        int indexOf = filename.indexOf('.');
        if (indexOf > -1) {
            return filename.substring(0, indexOf);
        }
        return filename;
    }
}
