package com.zallador.events.routing.service;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.monitoring.ServiceMBean;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for classes that send events.
 */
public abstract class AbstractSender extends AbstractLifeCycleImpl implements Sender {
  private static final Logger log = LoggerFactory.getLogger(AbstractSender.class);

  /**
   * Service configuration.
   */
  private Object configuration;

  /**
   * The base event type name of the sender.
   * Events that will be sent through this stream should be
   * of this event type, or of subtypes of it.
   */
  private String eventTypeName;

  /**
   * Service dependent exception.
   * While set, sends that may be redelivered wait until it is cleared.
   * It is set to null again by <em>clearException</em>.
   */
  private volatile Exception exception;

  /**
   * The stream-ID of the sender.
   */
  private StreamId streamId;

  /**
   * Lock guarding the wait for redelivery to complete.
   */
  private Lock externalLock;

  /**
   * Condition associated with <em>externalLock</em>. Used to wake up redelivering threads.
   */
  private Condition redeliveryComplete;

  /**
   * Service that originates this sender.
   */
  private AbstractServiceImpl service;

  /**
   * Constructs an object with the specified service configuration.
   * @param configuration service configuration
   * @param eventTypeName base event type name of sender
   */
  public AbstractSender(Object configuration, String eventTypeName) {
    this.configuration = configuration;
    this.eventTypeName = eventTypeName;
  }

  /**
   * Returns the stream-ID of the sender.
   * @return the stream-ID
   */
  protected StreamId getStreamId() {
    return streamId;
  }

  /**
   * Sets the stream-ID of the sender.
   * @param streamId the stream-ID
   */
  public void setStreamId(StreamId streamId) {
    this.streamId = streamId;
  }

  /**
   * Sends an event to the server.
   * @param event the event to be sent
   * @param reliable if <em>true</em> then blocks until response from server is received,
   * otherwise, event is sent and method call returns immediately
   * @param shouldRedeliver indicates whether the event can be redelivered to the server
   * in case of connection or server problems
   * @throws Exception if an error prevents the event from delivery
   */
  @Override
  public void send(Event event, boolean reliable, boolean shouldRedeliver) throws Exception {
    // A sender that is stopping or stopped fails at once instead of waiting for redelivery.
    checkForRunAllowed();

    // If the sender's connection is broken, it might wait for redelivery
    // to complete before issuing this regular delivery.
    // This is only relevant if the event should be redelivered in case of failure.
    if (getException() != null && shouldRedeliver) {
      // Only sends that allow redelivery wait for the outage to end. Other sends go straight to
      // doSend even while the exception is set. The sender may have begun stopping during the
      // wait, so the run check is repeated.
      waitForRedeliveryComplete();

      // After redelivery is complete, check again whether the run is allowed
      checkForRunAllowed();
    }

    doSend(event, reliable, shouldRedeliver);
  }

  /**
   * Sends an event to the server asynchronously.
   * @param event the event to be sent
   * @param reliable if <em>true</em> then automatic redelivery is performed in case of failure
   * (connection or server problems)
   * @param deliveryCompleteHandler the handler that is notified when message delivery is complete
   * @param shouldRedeliver indicates whether the event can be redelivered to the server
   * in case of connection or server problems
   */
  @Override
  public void send(Event event, boolean reliable, DeliveryCompleteHandler deliveryCompleteHandler,
      boolean shouldRedeliver) {
    // Unlike the blocking variant, this one reports a refusal through the handler's onFailure and
    // returns instead of throwing. The handler must not be null.
    if (!checkForRunAllowed(deliveryCompleteHandler)) {
      return;
    }

    // If the sender's connection is broken, it might wait for redelivery
    // to complete before issuing this regular delivery.
    // This is only relevant if the event should be redelivered in case of failure.
    if (getException() != null && shouldRedeliver) {
      waitForRedeliveryComplete();

      // After redelivery is complete, check again whether the run is allowed
      if (!checkForRunAllowed(deliveryCompleteHandler)) {
        return;
      }
    }

    doSend(event, reliable, deliveryCompleteHandler, shouldRedeliver);
  }

  /**
   * Returns the service configuration.
   */
  public Object getConfiguration() {
    return configuration;
  }

  /**
   * Returns the base event type name of the sender.
   */
  public String getEventTypeName() {
    return eventTypeName;
  }

  /**
   * Implementation of the actual logic for publishing to a server.
   *
   * @see #send(Event, boolean, boolean).
   */
  public abstract void doSend(Event event, boolean reliable, boolean shouldRedeliver) throws Exception;

  /**
   * Implementation of the actual logic for publishing to a server
   * asynchronously.
   *
   * @see #send(Event, boolean, DeliveryCompleteHandler, boolean).
   */
  public abstract void doSend(Event event, boolean reliable,
      DeliveryCompleteHandler deliveryCompleteHandler, boolean shouldRedeliver);

  /**
   * Returns the connection exception.
   */
  @Override
  public Exception getException() {
    return exception;
  }

  /**
   * Sets the service dependent exception and updates the service MBean.
   *
   * @param exception exception
   */
  protected void setException(Exception exception) {
    // The interruption count rises only when the sender moves from no exception to an exception.
    // For example, setException(a), setException(b), clearException, setException(c) increases the
    // count by 2, not 3.
    if (this.exception == null) {
      updateServiceBeanRedeliveryCount();
    }

    // The field is volatile, so send and waitForRedeliveryComplete see the new value without
    // taking the lock.
    this.exception = exception;
    updateServiceBeanSendingStatus();
  }

  /**
   * Clears the connection exception. This is done when the connection with
   * the server is reestablished.
   */
  protected void clearException() {
    // The field is cleared and waiters are signalled while holding the lock. A waiter that checked
    // the exception under the lock is therefore already in await when signalAll runs, and cannot
    // miss the wake-up. setExternalLock must have been called first.
    externalLock.lock();
    try {
      exception = null;
      redeliveryComplete.signalAll();
    } finally {
      externalLock.unlock();
    }

    // The MBean status is updated after the lock is released, so monitoring calls are never made
    // while holding it.
    updateServiceBeanSendingStatus();
  }

  /**
   * Sets a green (everything is OK) service status in the service MBean, if such exists.
   */
  protected void setGreenStatusInServiceMBean() {
    ServiceMBean serviceMBean = getServiceMBean();
    if (serviceMBean != null) {
      serviceMBean.setLastSendingStatus(ServiceMBean.SendingStatus.GREEN, null);
    }
  }

  /**
   * Sets a red (there is a problem) service status in the service MBean, if such exists.
   *
   * @param exception exception that caused the red status
   */
  protected void setRedStatusInServiceMBean(Exception exception) {
    ServiceMBean serviceMBean = getServiceMBean();
    if (serviceMBean != null) {
      serviceMBean.setLastSendingStatus(ServiceMBean.SendingStatus.RED, exception.getMessage());
    }
  }

  /**
   * Increases the regular delivery interruptions count.
   */
  private void updateServiceBeanRedeliveryCount() {
    ServiceMBean serviceMBean = getServiceMBean();
    if (serviceMBean != null) {
      serviceMBean.increaseRegularDeliveryInterruptionsCount();
    }
  }

  /**
   * Updates the sending status on the service bean.
   */
  private void updateServiceBeanSendingStatus() {
    ServiceMBean serviceMBean = getServiceMBean();
    if (serviceMBean != null) {
      if (exception == null) {
        serviceMBean.setLastSendingStatus(ServiceMBean.SendingStatus.GREEN, null);
      } else {
        serviceMBean.setLastSendingStatus(ServiceMBean.SendingStatus.RED, exception.getMessage());
      }
    }
  }

  /**
   * Checks whether the run is allowed in terms of the state of the service.
   * @see #isRunAllowed()
   */
  private void checkForRunAllowed() throws Exception {
    if (!isRunAllowed()) {
      throw new Exception(Messages.getMessage("DEVDERE0051", this));
    }
  }

  /**
   * Checks whether the run is allowed in terms of the state of the service.
   * Communicates the result to <em>deliveryCompleteHandler</em> if the run is not allowed.
   * @see #isRunAllowed()
   */
  private boolean checkForRunAllowed(DeliveryCompleteHandler deliveryCompleteHandler) {
    if (!isRunAllowed()) {
      deliveryCompleteHandler.onFailure(new Exception(Messages.getMessage("DEVDERE0051", this)));
      return false;
    }
    return true;
  }

  /**
   * Blocks until exception is cleared or current thread is interrupted.
   */
  public void waitForRedeliveryComplete() {
    // This is the fast path: with no exception set, the lock is never taken.
    if (exception != null) {
      externalLock.lock();
      try {
        // The condition is re-checked after every wake-up, which covers spurious wake-ups and a
        // new exception being set before this thread runs.
        while (exception != null) {
          try {
            redeliveryComplete.await();
          } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
              log.debug("Interrupted while waiting for redelivery to stop.");
            }
            // restore interrupt
            Thread.currentThread().interrupt();
            // After an interrupt the method returns even though the exception may still be set.
            // The interrupt flag is restored so the caller can see it.
            break;
          }
        }
      } finally {
        externalLock.unlock();
      }
    }
  }

  /**
   * Sets the lock used to wait for redelivery to complete and creates its condition.
   */
  public void setExternalLock(Lock externalLock) {
    this.externalLock = externalLock;
    // The condition belongs to the given lock. It must be set before any thread waits, since a
    // waiter on a replaced condition would not be signalled by clearException.
    redeliveryComplete = externalLock.newCondition();
  }

  /**
   * Sets the service that originates this sender.
   */
  public void setService(AbstractServiceImpl service) {
    this.service = service;
  }

  /**
   * Notifies service observers about the state of the connection.
   * @param isConnected indicates whether the sender is connected
   * @param exception the exception that is causing the problem
   */
  protected void sendNotification(boolean isConnected, Exception exception) {
    // Without an originating service, notifications are dropped.
    if (service != null) {
      service.sendNotificatiton(eventTypeName, isConnected, exception);
    }
  }

}
