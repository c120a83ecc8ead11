package com.zallador.events.routing.monitoring;

import com.zallador.events.messages.internal.Messages;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic base class for routing MBeans that provide information about event types.
 * Implements some of the functionality required by the {@link DynamicMBean} interface.
 *
 */
public abstract class AbstractMBean implements DynamicMBean {

    private static final Logger log = LoggerFactory.getLogger(AbstractMBean.class);

    /**
     * The base MBean domain name.
     */
    public static final String DES_MBEANS_ROOT = "com.zallador.events.routing";

    /**
     * A class that defines invocation of the registered callbacks when the MBean is registered in
     * the platform server and when it is unregistered.
     */
    public static class LifecycleCallback {
    	
    	/**
    	 * This method is invoked after the MBean is registered in the platform server.
    	 */
    	public void onRegister() {
    		
    	}
    	
    	/**
    	 * This method is invoked after the MBean is unregistered from the platform server.
    	 */
    	public void onUnregister() {
    		
    	}
    }

    /**
     * Counts register() calls, including failed ones. The bean is registered in the platform
     * server only when the count goes from 0 to 1, and unregistered only when it drops back to 0.
     */
    private AtomicInteger registerInvocations = new AtomicInteger();

    /**
     * Callbacks run in insertion order. ArrayList has no synchronization, so callbacks should be
     * added before register() or unregister() can run on another thread.
     */
    private List<LifecycleCallback> callbacks = new ArrayList<>();

    private String eventTypeName;
    /**
     * Assigned on the first registration attempt and reused by unregisterMBean(), so unregistering
     * always targets the name that was actually registered.
     */
    private ObjectName beanObjectName;

    public String getEventTypeName() {
        return eventTypeName;
    }

    public void setEventTypeName(String eventTypeName) {
        this.eventTypeName = eventTypeName;
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        // Names that throw or resolve to null are logged or skipped, not propagated. The result
        // can therefore be shorter than the requested array.
        AttributeList attributesList = new AttributeList();
        for (String attribute : attributes) {
            try {
                Object value = getAttribute(attribute);
                if (value != null) {
                    attributesList.add(new Attribute(attribute, value));
                }
            } catch (JMException e) {
                log.error(Messages.getMessage("DEVDERE0034"), e);
            }
        }
        return attributesList;
    }

    protected abstract List<MBeanAttributeInfo> getAttributes();

    @Override
    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> attributes = getAttributes();
        // Built fresh on each call from getAttributes(). It declares no constructors, operations
        // or notifications.
        return new MBeanInfo(getClass().getName(), getMBeanDescription(),
                attributes.toArray(new MBeanAttributeInfo[attributes.size()]), null, null, null);
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) {
        // These MBeans are read-only: no operations and no writable attributes.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAttribute(Attribute attribute) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        throw new UnsupportedOperationException();
    }

    /**
     * Registers this MBean in the platform MBean server on the first invocation and returns an indication whether
     * the registration succeeded. Every invocation increments the registration count, also when the registration fails.
     * <p>
     * Callbacks for this operation (registered via {@link #addLifecycleCallback(LifecycleCallback)}) will be run in the
     * same order in which they are added only if this is the first invocation and the registration succeeded.
     *
     * @return {@code false} if registering the MBean failed, {@code true} otherwise.
     */
    public boolean register() {
        boolean debugEnabled = log.isDebugEnabled();
        if (debugEnabled) {
            log.debug("[start] GenericMBean.register()");
        }
        if (registerInvocations.incrementAndGet() == 1) {
            try {
                registerMBean(getMBeanName());
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERE0131", "GenericMBean.register()"), e);
                if (debugEnabled) {
                    log.debug("Registration invocations for {}: {}", this, registerInvocations.get());
                }
                // The count stays incremented after a failure, so callers still balance this call
                // with unregister().
                return false;
            }

            if (debugEnabled) {
                log.debug("Invoking all lifecycle callbacks for MBean {}", getMBeanName());
            }
            // Register callbacks run only after the first call, and only if the server
            // registration did not throw.
            callbacks.forEach((callback) -> callback.onRegister());
        } else {
            if (debugEnabled) {
                log.debug("MBean {} is already registered", getMBeanName());
            }
        }
        if (debugEnabled) {
            log.debug("Registration invocations for {}: {}", this, registerInvocations.get());
            log.debug("[end] GenericMBean.register()");
        }
        return true;
    }

    /**
     * Decrements the registration count and unregisters the MBean from the platform server once the count
     * drops to zero.
     * <p>
     * Callbacks for this operation registered via {@link #addLifecycleCallback(LifecycleCallback)} will be
     * run in the order in which they are added when the count drops to zero, also if unregistering the MBean failed.
     */
    public void unregister() {
        boolean debugEnabled = log.isDebugEnabled();
        if (debugEnabled) {
            log.debug("[start] GenericMBean.unregister()");
        }

        // Do not unregister the MBean from the platform MBean server while other registrations still use it.
        if (registerInvocations.decrementAndGet() == 0) {
            try {
                unregisterMBean();
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERE0134", "GenericMBean.unregister()"), e);
                if (debugEnabled) {
                    log.debug("Registration invocations for {}: {}", this, registerInvocations.get());
                }
            }

            if (debugEnabled) {
                log.debug("Invoking all lifecycle callbacks for MBean {}", getMBeanName());
            }
            // Unregister callbacks run even when unregisterMBean() threw, so they must cope with
            // the bean possibly still being registered.
            callbacks.forEach((callback) -> callback.onUnregister());
        } else {
            if (debugEnabled) {
                log.debug("MBean {} is still in use and will not be unregistered now", getMBeanName());
            }
        }
        if (debugEnabled) {
            log.debug("Registration invocations for {}: {}", this, registerInvocations.get());
            log.debug("[end] GenericMBean.unregister()");
        }
    }

    /**
     * Adds the provided callback for execution when this MBean is
     * registered or unregistered (according to it's current implementation in {@link LifecycleCallback}.
     *
     * @param callback The lifecycle callback to add.
     */
    public void addLifecycleCallback(LifecycleCallback callback) {
        callbacks.add(callback);
    }

    /**
     * -1 marks an unset value. It is reported as null, which getAttributes(String[]) then leaves
     * out.
     */
    protected Object getIntegerAttributeValue(AtomicInteger attributeValue) {
        return (attributeValue.get() != -1) ? attributeValue.get() : null;
    }

    /**
     * Same -1 convention as getIntegerAttributeValue.
     */
    protected Object getLongAttributeValue(AtomicLong attributeValue) {
        return (attributeValue.get() != -1) ? attributeValue.get() : null;
    }

    protected Object getBooleanAttributeValue(AtomicBoolean attributeValue) {
        // A missing AtomicBoolean is reported as null and is therefore omitted from attribute
        // lists.
        return (attributeValue != null) ? attributeValue.get() : null;
    }

    /**
     * Method executed after the MBean has been successfully registered.
     * If there is need for additional post registration logic this method could be overridden in the
     * sub-classes (a call the parent implementation should be made in order to produce at least a debug message).
     */
    protected void onMBeanRegistered() {
        if (log.isDebugEnabled()) {
            log.debug("MBean with name {} was registered successfully", beanObjectName);
        }
    }

    /**
     * Method executed after the MBean has been successfully unregistered.
     * If there is need for additional post unregistration logic this method could be overridden in the
     * sub-classes (a call the parent implementation should be made in order to produce at least a debug message).
     */
    protected void onMBeanUnregistered() {
        if (log.isDebugEnabled()) {
            log.debug("MBean with name {} was unregistered successfully", beanObjectName);
        }
    }

    protected abstract String getMBeanName();

    protected abstract String getMBeanDescription();

    private void registerMBean(String beanName) throws JMException {
        if (log.isDebugEnabled()) {
            log.debug("Registering MBean with name {}", beanName);
        }
        // Stored before registering so a later getMBeanName() result, for example after the event
        // type name changes, cannot redirect unregistration.
        beanObjectName = new ObjectName(beanName);
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, beanObjectName);
        // Skipped when the server rejects the registration, because the exception leaves this
        // method first.
        onMBeanRegistered();
    }

    private void unregisterMBean() throws JMException {
        if (log.isDebugEnabled()) {
            log.debug("Unregistering MBean with name {}", beanObjectName);
        }
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(beanObjectName);
        // Skipped when unregistration throws.
        onMBeanUnregistered();
    }

}
