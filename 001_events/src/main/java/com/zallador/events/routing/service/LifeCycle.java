package com.zallador.events.routing.service;

import com.zallador.events.routing.monitoring.ServiceMBean;

/**
 * For services, senders and receivers that run and should be manipulated in the span of their existence.
 */
public interface LifeCycle {
  /**
   * The state of the service.
   */
  public enum State {
    /**
     * Initial. The service has been created and any constructor-specific initialization has been performed.
     */
    CREATED,

    /**
     * The service is in the process of starting.
     */
    STARTING,

    /**
     * Started. The service has started and is running, is ready for use and can produce events.
     */
    STARTED,

    /**
     * The service is in the process of stopping.
     */
    STOPPING,

    /**
     * Stopped. The service has been stopped.
     */
    STOPPED
  }

  /**
   * Starts the service.
   *
   * @throws Exception if the service fails to start cleanly
   */
  public void start() throws Exception;

  /**
   * Stops the service.
   *
   * @param stopOptions the options governing the stop behavior
   *
   * @throws Exception if the service fails to stop cleanly
   */
  public void stop(StopOption... stopOptions) throws Exception;

  /**
   * Returns the current state of the service.
   */
  public State getState();

  /**
   * Returns the service MBean that is associated with this service.
   * @see #setServiceMBean
   *
   * @return the service MBean, or <em>null</em> if there is none
   */
  public ServiceMBean getServiceMBean();

  /**
   * Sets the service MBean that is associated with this service.
   * Once the service is started it will register itself under the provided service MBean
   * (using <em>ServiceMBean.register</em>)
   * and once it is stopped it will unregister itself from the service MBean
   * (using <em>ServiceMBean.unregister</em>).
   *
   * @param serviceMBean the new service MBean, or <em>null</em> to remove any existing service MBean
   */
  public void setServiceMBean(ServiceMBean serviceMBean);
}
