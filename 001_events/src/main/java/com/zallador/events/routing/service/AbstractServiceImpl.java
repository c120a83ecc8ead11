package com.zallador.events.routing.service;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.ServiceStatusObserver;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.impl.ServiceStatusObserverNotifier;
import com.zallador.events.routing.monitoring.AbstractMBean;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.type.repository.TypeRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base for services. It keeps one ServiceMBean per event type name. initialize must
 * run before addObserver, removeObserver, sendNotificatiton or sendServiceUpdate, because the
 * notifier is only created there.
 */
public abstract class AbstractServiceImpl implements Service {
  private static final Logger log = LoggerFactory.getLogger(AbstractServiceImpl.class);

  private String name;
  private TypeRepository typeRepository;
  /**
   * The map is keyed by event type name. An entry is removed when its MBean unregisters, so the
   * next getMBean for that name builds a fresh MBean.
   */
  private Map<String, ServiceMBean> beans = new ConcurrentHashMap<>();
  private ServiceStatusObserverNotifier notifier;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public TypeRepository getTypeRepository() {
    return typeRepository;
  }

  @Override
  public void setTypeRepository(TypeRepository typeRepository) {
    this.typeRepository = typeRepository;
  }

  @Override
  public ServiceMBean createMBean() {
    // The MBean takes the service name at creation time, so setName must be called before MBeans
    // are created.
    return new ServiceMBean(name);
  }

  /**
   * Returns the service bean that measures this service.
   * Still needs to be set on the service (using <em>setServiceMBean</em>).
   */
  @Override
  public ServiceMBean getMBean(final String eventTypeName) {
    // An existing MBean for the event type is returned as is. A new MBean is created only when
    // none is cached.
    if (beans.containsKey(eventTypeName)) {
      return beans.get(eventTypeName);
    }

    ServiceMBean bean = createMBean();
    bean.setEventTypeName(eventTypeName);
    // The callback removes this exact entry on unregister, so a stopped sender's MBean is not
    // handed out again.
    bean.addLifecycleCallback(new AbstractMBean.LifecycleCallback() {
      @Override
      public void onUnregister() {
        beans.remove(eventTypeName);
      }
    });
    beans.put(eventTypeName, bean);

    // This hook runs only for newly created MBeans, after they are already in the map.
    onServiceMBeanAdded(eventTypeName);

    return bean;
  }

  public void initialize() throws Exception {
    // The notifier is created before onInitialize, so subclasses may send notifications from
    // within it.
    notifier = new ServiceStatusObserverNotifier(getName());

    onInitialize();
  }

  /**
   * @see #initialize
   */
  public abstract void onInitialize() throws Exception;

  public void destroy() {
    onDestroy();
  }

  /**
   * @see #destroy
   */
  public abstract void onDestroy();

  @Override
  public void addObserver(ServiceStatusObserver observer) throws Exception {
    notifier.addObserver(observer);
    if (log.isDebugEnabled()) {
      log.debug("Registered observer '{}' for service '{}'.", observer, getName());
    }
  }

  @Override
  public void removeObserver(ServiceStatusObserver observer) {
    notifier.removeObserver(observer);
  }

  /**
   * Called to initialize the connection to the server; this base implementation only logs.
   */
  public void initializeConnection() throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("Initializing connection");
    }
  }

  @Override
  public Receiver createReceiver(SubscriberInfo subscriberInfo) throws Exception {
    // By default receivers are rejected. Services that support subscribing override this method.
    throw new EventRoutingException(Messages.getMessage("DEVDERE0119", name));
  }

  /**
   * Create a durable subscriptions manager for the specified event type / stream-ID pair.
   * @param eventTypeName the event type for which we manage the durables
   * @param streamId the stream-ID for which we manage the durables
   * @return a durable subscriber manager
   */

  @Override
  public DurableSubscriptionsManager createDurableSubscriptionsManager(String eventTypeName, StreamId streamId)
      throws Exception {
    throw new EventRoutingException(Messages.getMessage("DEVDERE0127", name));
  }

  /**
   * This method is called from the <em>getMBean</em> method of the
   * service implementation class after the MBean
   * has been successfully created.
   * <p>
   * The MBean is only created if it did not already exist.
   * <p>
   * The default of this implementation only logs.
   * Override if you want to perform some kind of post-MBean-creation service.
   */
  protected void onServiceMBeanAdded(String eventTypeName) {
    if (log.isDebugEnabled()) {
      log.debug("Service MBean for event type {} was added to service {}.", eventTypeName, getName());
    }
  }

  public void sendNotificatiton(String eventTypeName, boolean isConnected, Exception exception) {
    notifier.sendNotification(eventTypeName, isConnected, exception);
  }

  public void sendServiceUpdate(boolean isConnected) {
    sendServiceUpdate(isConnected, null);
  }

  public void sendServiceUpdate(boolean isConnected, Exception exception) {
    // notify observers
    notifier.sendNotification(null, isConnected, exception);

    // The service-wide notification above has no event type. The connected flag is then applied to
    // every MBean currently cached, across all event types.
    for (ServiceMBean serviceMBean : beans.values()) {
      serviceMBean.setConnected(isConnected);
    }
  }
}
