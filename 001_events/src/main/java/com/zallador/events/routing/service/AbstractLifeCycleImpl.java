package com.zallador.events.routing.service;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.monitoring.ServiceMBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for classes that comply with the <em>LifeCycle</em> interface.
 */
public abstract class AbstractLifeCycleImpl implements LifeCycle {
  private static final Logger log = LoggerFactory.getLogger(AbstractLifeCycleImpl.class);

  /**
   * The current state of the service.
   *
   * @see LifeCycle
   */
  private LifeCycle.State state = LifeCycle.State.CREATED;

  /**
   * The service MBean that is associated with this service.
   */
  private ServiceMBean serviceMBean;

  /**
   * Starts the service.
   * Calls the <em>onStart</em> method of subclasses in order to initialize specific information.
   *
   * @throws Exception if an error prevents the service from starting
   */
  @Override
  public void start() throws Exception {
    // Calling start while already starting or started does nothing. Calling it from CREATED or
    // STOPPED runs the full start sequence again.
    if (state == State.STARTING || state == State.STARTED) {
      return;
    }

    try {
      // The state becomes STARTING before any work is done. This makes a re-entrant start return
      // early, and lets the stop call in the failure path get past its CREATED check so onStop
      // runs.
      state = State.STARTING;
      // The MBean is registered before onStart so subclasses can use getServiceMBean during
      // startup. If register returns false, the MBean is dropped and getServiceMBean returns null.
      registerServiceMBean();
      onStart();
      state = State.STARTED;
    } catch (Exception e) {
      log.error(Messages.getMessage("DEVDERE0057", this), e);
      try {
        // On a failed start, stop releases whatever onStart acquired and unregisters the MBean.
        // The original start exception is rethrown afterwards.
        stop();
      } catch (Exception ex) {
        // When stop fails, its failure path has set the state to STARTED. The state is forced to
        // STOPPED here so a failed start is never reported as running. The stop exception is only
        // logged at debug level.
        state = State.STOPPED;
        if (log.isDebugEnabled()) {
          log.debug("Failed to stop " + this + " after unsuccessful start.", ex);
        }
      }
      throw e;
    }
  }

  /**
   * Stops the service if needed.
   * Calls the <em>onStop</em> method of subclasses in order to release specific resources.
   *
   * @throws Exception if the service fails to stop cleanly
   */
  @Override
  public void stop(StopOption... stopOptions) throws Exception {
    // Stopping from CREATED, STOPPING or STOPPED does nothing. STARTING is allowed through so that
    // a failed start can clean up.
    if (state == State.CREATED || state == State.STOPPING || state == State.STOPPED) {
      return;
    }

    try {
      state = State.STOPPING;
      onStop(stopOptions);
      state = State.STOPPED;
    } catch (Exception e) {
      log.error(Messages.getMessage("DEVDERE0058", this), e);
      // If onStop fails, the state goes back to STARTED so stop can be called again. The MBean is
      // still unregistered by the finally block.
      state = State.STARTED;
      throw e;
    } finally {
      unregisterServiceMBean();
    }
  }

  /**
   * Returns the current state of the service.
   */
  @Override
  public State getState() {
    return this.state;
  }

  /**
   * Returns <em>true</em> if additional runs are possible.
   */
  public boolean isRunAllowed() {
    // This is true in CREATED, STARTING and STARTED.
    return state != State.STOPPING && state != State.STOPPED;
  }

  /**
   * Subclasses should include their initialization logic in this method.
   * This method is called from the <em>start</em> method of this class.
   *
   * @throws Exception if an error prevents proper initialization
   */
  public abstract void onStart() throws Exception;

  /**
   * Subclasses should include their release logic in this method.
   * This method is called from the <em>stop</em> method of this class.
   *
   * @param stopOptions the options governing the stop behavior
   *
   * @throws Exception if an error prevents proper release of resources
   */
  public abstract void onStop(StopOption...stopOptions) throws Exception;

  /**
   * Returns the service MBean that is associated with this service.
   *
   * @return the service MBean, or <em>null</em> if there is none
   */
  @Override
  public ServiceMBean getServiceMBean() {
    return serviceMBean;
  }

  /**
   * Sets the service MBean that is associated with this service.
   * Once the service is started it will register itself under the provided service MBean
   * (using <em>ServiceMBean.register</em>)
   * and once it is stopped it will unregister itself from the service MBean
   * (using <em>ServiceMBean.unregister</em>).
   *
   * @param serviceMBean the new service MBean, or <em>null</em> to remove any existing service MBean
   */
  @Override
  public final void setServiceMBean(ServiceMBean serviceMBean) {
    if (log.isDebugEnabled()) {
      log.debug("Setting service MBean {} to {}", serviceMBean, this);
    }

    this.serviceMBean = serviceMBean;
  }

  /**
   * Registers the service MBean with the service.
   */
  private void registerServiceMBean() {
    // register with the service bean
    if (serviceMBean != null && serviceMBean.register() == false) {
      // A rejected registration clears the reference, so stop will not call unregister on it.
      serviceMBean = null;
    }
  }

  /**
   * Unregisters the service MBean with the service.
   */
  private void unregisterServiceMBean() {
    if (serviceMBean != null) {
      serviceMBean.unregister();
      // The reference is cleared after unregistering. A later start only registers an MBean if
      // setServiceMBean is called again.
      serviceMBean = null;
    }
  }
}
