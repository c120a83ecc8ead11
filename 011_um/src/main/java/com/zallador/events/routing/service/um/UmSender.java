/*
 * Publishes events to a UM channel in transactions, either one event at a time on the caller's
 * thread or by queueing them into a batch that a background thread publishes as one transaction.
 * The asynchronous doSend adds pairs of converted event and completion handler to batchedEvents
 * under a shared lock, blocking while the batch is full. UmSenderThread swaps that list out,
 * publishes and commits it, then calls each handler's onSuccess. When a batch fails, pairs queued
 * without redelivery are failed at once and the rest are retried every redeliveryInterval until
 * they commit or the sender stops. A failed synchronous send may pass its event to a
 * UmSenderSynchronousThread that retries in the same way, while onStart reads the settings and
 * starts the sender thread, and startStopping and onStop set terminateOnFailure, stop the threads
 * and fail whatever is still queued.
 */
package com.zallador.events.routing.service.um;

import com.pcbsys.foundation.collections.Vector;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.pcbsys.nirvana.client.nTransaction;
import com.pcbsys.nirvana.client.nTransactionAttributes;
import com.pcbsys.nirvana.client.nTransactionFactory;
import com.zallador.events.Event;
import com.zallador.events.common.EventException;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.service.AbstractSender;
import com.zallador.events.routing.service.StopOption;
import com.zallador.events.routing.service.um.util.EventRoutingUmLoggingUtil;
import com.zallador.events.routing.service.um.util.UmUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UmSender extends AbstractSender {
	private static final Logger log = LoggerFactory.getLogger(UmSender.class);

  /**
   * Evaluated after the superclass constructor returns; counts calls, batched and single events,
   * and tried and failed transactions, and records event ids from commits, then logs them all in
   * onStop.
   */
  private UmSenderStatistics umSenderStatistics = new UmSenderStatistics(UmUtils.channelNameFromEventTypeName(getEventTypeName(), getStreamId()));

  /**
   * Read once when the class loads, so changing the logger level later does not switch these trace
   * messages on or off.
   */
  private static final boolean TRACE_ENABLED = log.isTraceEnabled();

	/**
	 * System property names that override the defaults below; each is read in onStart through
	 * UmUtils.getIntValueFromSystemProperty, with the matching constant passed as the fallback.
	 */
	public static final String PARAM_BATCH_SIZE = "com.zallador.events.routing.internal.testing.batch.size";
	public static final String PARAM_BATCH_TIMEOUT = "com.zallador.events.routing.internal.testing.batch.timeout";
	public static final String PARAM_SHUTDOWN_TIMEOUT = "com.zallador.events.routing.internal.testing.shutdown.timeout";
	public static final String PARAM_REDELIVERY_INTERVAL = "com.zallador.events.routing.internal.testing.ip.consumer.redelivery.interval";
  public static final String PARAM_IP_STORAGE_FILLING_WARNING_INTERVAL = "com.zallador.events.routing.internal.testing.ip.storage.filling.warning.interval";

  /**
   * Defaults: batch size in events, and times in milliseconds, as the debug messages in the read
   * methods state.
   */
  public static final int MAX_EVENTS_IN_BATCH = 100;
	public static final int BATCH_TIMEOUT = 250;
	public static final int SENDER_THREAD_SHUTDOWN_TIMEOUT = 10000;
	public static final int REDELIVERY_INTERVAL = 5000;
  private static final int IP_STORAGE_FILLING_WARNING_INTERVAL = 60000;

  /**
   * Passed unchanged to UmUtils.getUmChannel whenever the channel is looked up.
   */
  private static final int CHANNEL_TYPE = 3;

	private UmSenderThread senderThread;
	private UmSenderSynchronousThread syncSendThread;
	/**
	 * The lock guards batchedEvents. batchFilled wakes the sender thread once the batch reaches
	 * batchSize, and batchEmptied wakes producers blocked on a full batch after a swap or a
	 * failure.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private Condition batchEmptied = lock.newCondition(), batchFilled = lock.newCondition();

	private nChannel umChannel;
	/**
	 * Replaced by a new list each time the sender thread takes a batch, so producers never add to
	 * the list being published.
	 */
	private List<BatchedEventHandlerPair> batchedEvents;
	private int batchSize, batchTimeout, redeliveryInterval, shutdownTimeout, ipStorageFillingWarningInterval;
	/**
	 * Zero means no storage-filling warning has been logged since the last successful redelivery,
	 * so the next failure warns at once.
	 */
	private long lastLoggedIpStorageFillingWarningTime;
	private UmSessionManager sessionManager;
	/**
	 * terminateOnFailure makes every retry loop give up. Together with isRedelivering, which
	 * startStopping sets when a failure is pending, it makes both doSend methods refuse new
	 * events; both flags are read by other threads without the lock.
	 */
	private volatile boolean terminateOnFailure, isRedelivering;

	/**
	 * One converted event and the handler to call when its transaction commits or fails; when
	 * shouldBeRedelivered is false, the pair is failed on the first error instead of being
	 * retried.
	 */
	protected static class BatchedEventHandlerPair {
		private nConsumeEvent event;
		private DeliveryCompleteHandler deliveryCompleteHandler;
		private boolean shouldBeRedelivered;
		
		protected BatchedEventHandlerPair(nConsumeEvent event, DeliveryCompleteHandler deliveryCompleteHandler, boolean shouldBeRedelivered) {
			this.event = event;
			this.deliveryCompleteHandler = deliveryCompleteHandler;
			this.shouldBeRedelivered = shouldBeRedelivered;
		}
		
		private boolean shouldBeRedelivered() {
			return shouldBeRedelivered;
		}

		private nConsumeEvent getEvent() {
			return event;
		}

		private DeliveryCompleteHandler getDeliveryCompleteHandler() {
			return deliveryCompleteHandler;
		}
	}

	/**
	 * The single consumer of batchedEvents; eventsToSend holds the batch in flight and is only
	 * touched by this thread.
	 */
	protected class UmSenderThread extends Thread {

		private List<BatchedEventHandlerPair> eventsToSend;
		/**
		 * Set by stopThread. Unlike the thread's interrupt flag, it is not cleared when an
		 * InterruptedException is thrown, so the retry loop and sendBatchedEvents can still see
		 * that a stop was asked for.
		 */
		private volatile boolean isThreadInterrupted;

		public UmSenderThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			if (log.isDebugEnabled())
				log.debug("[start] UmSenderThread.run()");
			// Each round waits under the lock for at least one event and swaps the list out, then
			// publishes without the lock so producers can fill the new list during the
			// transaction.
			for (;;) {
				if (TRACE_ENABLED)
					log.trace("{} is waiting on lock in UmSenderThread.run()...", this);
				lock.lock();
				try {
					if (TRACE_ENABLED)
						log.trace("{} acquired the lock in UmSenderThread.run().", this);

					// False only when interrupted with nothing queued, which ends the thread.
					if (!waitForBatchedEvents())
						break;

					// hand the batched events over to the events to be sent
					eventsToSend = batchedEvents;
					// recreate the batched events
					batchedEvents = new ArrayList<BatchedEventHandlerPair>(batchSize + 1);
					signalBatchEmptied();
				} finally {
					lock.unlock();
				}
				try {
					sendBatchedEvents();
				} catch (Exception ex) {
					// The failure is recorded and blocked producers are woken so they re-check
					// getException; they throw only if terminateOnFailure is also set.
					log.error(Messages.getMessage("DEVDERUE0008"), ex);

					lock.lock();
					try {
						setException(ex);
						signalBatchEmptied();
					} finally {
						lock.unlock();
					}
					// the events at that point should all block
					eventsToSend = ackNonBlockableEvents(eventsToSend, ex);
					// If every pair was sent without redelivery, nothing is left to retry, so the
					// error is cleared and the loop takes the next batch. Otherwise the same batch
					// is retried, and when retrying gives up the thread exits.
					if (eventsToSend.isEmpty()) {
						clearException();
					} else if (!redeliverLastBatchUntilSucceeded(ex)) {
						signalBatchEmptied();
						break;
					}
				}
			}
			if (log.isDebugEnabled())
				log.debug("[end] UmSenderThread.run()");
		}

		/**
		 * Enables these which are to be sent with tryEmit to be acknowledged immediately.
		 */
		private List<BatchedEventHandlerPair> ackNonBlockableEvents(List<BatchedEventHandlerPair> eventsToSend, Exception e) {
			// Removes through the iterator, so the same list object is returned holding only pairs
			// with shouldBeRedelivered true. Each removed pair gets onFailure with the original
			// exception and is never published twice; for example, a batch flagged true, false,
			// true comes back with two pairs.
			Iterator<BatchedEventHandlerPair> iterator = eventsToSend.iterator();
			// make sure that there is no duplication for tryEmit
			while (iterator.hasNext()) {
				BatchedEventHandlerPair pair = iterator.next();
				if (!pair.shouldBeRedelivered()) {
					if (log.isDebugEnabled())
						log.debug("Calling onFailure() for event, as it has been sent with tryEmit.");
					pair.getDeliveryCompleteHandler().onFailure(e);
					iterator.remove();
				}
			}
			return eventsToSend;
		}

		public void stopThread() {
			// The flag is set before interrupting, so code that catches the interrupt already sees
			// the stop.
			isThreadInterrupted = true;
			interrupt();
		}

		/**
		 * Called with the lock held; await releases it while waiting. A timed-out wake with an
		 * empty list just waits again. Once any event is queued it returns true, so a batch may
		 * hold fewer than batchSize events. On interrupt it restores the flag and returns false
		 * only if nothing is queued, so queued events still go out first, and the next await fails
		 * at once and ends the loop.
		 */
		private boolean waitForBatchedEvents() {
			while (batchedEvents.isEmpty()) {
				if (TRACE_ENABLED)
					log.trace("No events for {} to process. Waiting for events...", this);
				try {
					batchFilled.await(batchTimeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ie) {
					if (log.isDebugEnabled())
						log.debug("{} was interrupted while waiting for events due to shutdown of {}.", this, UmSender.this);
					interrupt();
					if (batchedEvents.isEmpty()) {
						if (log.isDebugEnabled())
							log.debug("{} is terminating - no more events to process and {} is shutting down.", this, UmSender.this);
						return false;
					}
					break;
				}
			}
			return true;
		}

		/**
		 * Any exception leaves eventsToSend unchanged, so callers can retry the same list; only
		 * after the commit are the handlers told of success and the list cleared.
		 */
		private void sendBatchedEvents() throws Exception {
			if (log.isDebugEnabled())
				log.debug("Publishing a transaction consisting of {} events... ", eventsToSend.size());

			Vector<nConsumeEvent> events = new Vector<nConsumeEvent>(eventsToSend.size());
			for (BatchedEventHandlerPair batchedEventWrapper : eventsToSend) {
				events.add(batchedEventWrapper.getEvent());
			}
      umSenderStatistics.addBatchedEventsForTransactions(events.size());
			nTransaction transaction = createTransaction();
			publishTransaction(transaction, events);
			commitTransaction(transaction);

			if (log.isDebugEnabled())
				log.debug("Transaction committed");
			
			acknowledgeHandlersWithSuccess();
			setGreenStatusInServiceMBean();
			
			// Re-interrupts so the next await in run throws at once and the thread ends when no
			// events remain.
			if (isThreadInterrupted) {
				if (log.isDebugEnabled())
					log.debug("{} has been interupted while committing the transaction and will be re-interrupted", this);
				interrupt();
			}
		}

		/**
		 * Retries eventsToSend every redeliveryInterval until a commit or a stop. True only after
		 * a commit, which resets the warning time and clears the exception. Every false return
		 * first fails the remaining handlers, whether from terminateOnFailure, an interrupted
		 * sleep or isThreadInterrupted ending the loop.
		 */
		private boolean redeliverLastBatchUntilSucceeded(Exception ex) {
			logIpStorageFillingWarning();
			
			setException(ex);

			boolean transactionCommitted = false;
			// Checked before the first sleep so a sender that is already stopping does not wait a
			// full interval.
			if (!checkTerminatedOnFailure())
				return false;
			while (!isThreadInterrupted && !transactionCommitted) {
				if (!checkTerminatedOnFailure())
					return false;
				if (!sleepAfterFailure())
					return false;
				try {
					sendBatchedEvents();
					transactionCommitted = true;
					lastLoggedIpStorageFillingWarningTime = 0;
					clearException();
				} catch (Exception e) {
					log.error(Messages.getMessage("DEVDERUE0008"), e);
					logIpStorageFillingWarning();
					setException(e);
				}
			}
			if (!transactionCommitted) {
				acknowledgeHandlersWithFailure(eventsToSend, new EventRoutingException(Messages.getMessage("DEVDERUE0013", this)));
				return false;
			}
			return true;
		}

		private boolean checkTerminatedOnFailure() {
			if (terminateOnFailure) {
				if (log.isDebugEnabled())
					log.debug("No redeliveries will be performed due to shutdown of {}, nacking the events...", UmSender.this);
				acknowledgeHandlersWithFailure(eventsToSend, new EventRoutingException(Messages.getMessage("DEVDERUE0013", this)));
				return false;
			}
			return true;
		}

		/**
		 * On interrupt the batch is failed and the interrupt flag is restored, since catching the
		 * exception cleared it.
		 */
		protected boolean sleepAfterFailure() {
			if (log.isDebugEnabled())
				log.debug("Sleeping for {} milliseconds before retrying...", redeliveryInterval);
			try {
				Thread.sleep(redeliveryInterval);
			} catch (InterruptedException ie) {
				if (log.isDebugEnabled())
					log.debug(
							"{} was interrupted while sleeping between redelivery attempts due to shutdown of {}. Nacking the events...", this,
							UmSender.this);
				acknowledgeHandlersWithFailure(eventsToSend, new EventRoutingException(Messages.getMessage("DEVDERUE0013", this)));
				interrupt();
				return false;
			}
			return true;
		}

		private void logIpStorageFillingWarning() {
			// Warns on the first failure, then at most once per ipStorageFillingWarningInterval;
			// with 60000 ms and retries every 5000 ms, the next warning comes roughly twelve
			// retries later.
			if ((lastLoggedIpStorageFillingWarningTime == 0)
					|| (System.currentTimeMillis() - lastLoggedIpStorageFillingWarningTime >= ipStorageFillingWarningInterval)) {
				log.warn(Messages.getMessage("DEVDERUW0037", UmSender.this));
				lastLoggedIpStorageFillingWarningTime = System.currentTimeMillis();
			}
		}

		/**
		 * Called only after a commit; clearing the list means a later failure path finds nothing
		 * from this batch.
		 */
		private void acknowledgeHandlersWithSuccess() {
			Iterator<BatchedEventHandlerPair> iterator = eventsToSend.iterator();
			while (iterator.hasNext()) {
				BatchedEventHandlerPair pair = iterator.next();
				pair.getDeliveryCompleteHandler().onSuccess();
				if (log.isDebugEnabled())
					log.debug("Cached delivery complete handler invoked.");
			}
			eventsToSend.clear();
		}

		/**
		 * Takes the lock itself because signalAll requires holding it; the lock is reentrant, so
		 * run may call this while already holding it.
		 */
		private void signalBatchEmptied() {
			lock.lock();
			try {
				if (log.isDebugEnabled())
					log.debug("Signalling that the batched events list is empty");
				batchEmptied.signalAll();
			} finally {
				lock.unlock();
			}
		}
		
    @Override
    public String toString() {
      StreamId streamId = getStreamId();
      // The stream part is left out when there is no stream id.
      String streamSuffix = (streamId != null) ? ", streamId=" + streamId.getId() : "";
      return "UmSenderThread [name=" + this.getName() + ", eventtype=" + getEventTypeName() + streamSuffix + "]";
      
    }
	}

	/**
	 * Retries one event's transaction for a synchronous doSend until it commits, a stop is asked
	 * for, or terminateOnFailure is set. On commit it clears syncSendThread, which lets a later
	 * failed synchronous send start a new thread; while an uncommitted thread is still recorded,
	 * later failed sends rethrow instead.
	 */
	protected class UmSenderSynchronousThread extends Thread {

		private nConsumeEvent event;
		private volatile boolean isThreadInterrupted;
		private boolean isEventSent;

		public UmSenderSynchronousThread(String name, nConsumeEvent event) {
			super(name);
			this.event = event;
		}

		@Override
		public void run() {
			if (log.isDebugEnabled())
				log.debug("[start] UmSenderSynchronousThread.run()");

			boolean transactionIsCommited = false;
			try {
				while (!isThreadInterrupted && !terminateOnFailure && !transactionIsCommited) {
					if (log.isDebugEnabled())
						log.debug("Trying to publish a transaction for single event.");
					try {
						nTransaction transaction = createTransaction();
						publishTransaction(transaction, event);
						commitTransaction(transaction);

						transactionIsCommited = true;

						if (log.isDebugEnabled())
							log.debug("Transaction committed");
						isEventSent = true;
						setGreenStatusInServiceMBean();
						clearException();
						syncSendThread = null;
					} catch (Exception e) {
						log.error(Messages.getMessage("DEVDERUE0008"), e);
						setException(e);
						isEventSent = false;
						if (log.isDebugEnabled())
							log.debug("Sleeping for {} milliseconds before retrying...", redeliveryInterval);
						// An interrupted sleep jumps to the outer catch and ends the loop with
						// isEventSent false.
						Thread.sleep(redeliveryInterval);
					}
				}
			} catch (InterruptedException e) {
				if (log.isDebugEnabled())
					log.debug("{} was interrupted while waiting for events due to shutdown of {}.", this, UmSender.this);
				interrupt();
			}
			if (log.isDebugEnabled())
				log.debug("[end] UmSenderSynchronousThread.run()");
		}

		/**
		 * True only if the last attempt committed.
		 */
		public boolean isTransactionCommited() {
			return this.isEventSent;
		}

		public void stopThread() {
			isThreadInterrupted = true;
			interrupt();
		}
	}

	public UmSender(UmSessionManager sessionManager, UmConfiguration configuration, String eventTypeName) {
		super(configuration, eventTypeName);
		// Channel and threads are not created here; the channel is looked up on first use and the
		// sender thread is started in onStart.
		this.sessionManager = sessionManager;
		if (log.isDebugEnabled())
			log.debug("UmSender constructor");
	}

	@Override
	public void onStart() throws Exception {
		EventRoutingUmLoggingUtil.logStarting(log, this);
		readBatchSize();
		readBatchTimeout();
		readShutdownTimeout();
		readRedeliveryInterval();
		readIpStorageFillingInterval();
		terminateOnFailure = false;
		isRedelivering = false;
		lastLoggedIpStorageFillingWarningTime = 0;
		batchedEvents = new ArrayList<BatchedEventHandlerPair>(batchSize + 1);

		senderThread = createSenderThread();
		senderThread.start();

		EventRoutingUmLoggingUtil.logStarted(log, this);
	}

	@Override
	public void onStop(StopOption... stopOptions) throws Exception {
		EventRoutingUmLoggingUtil.logStopping(log, this);

		if (log.isDebugEnabled())
			log.debug("Interrupting the sender thread...");
		senderThread.stopThread();

		if (log.isDebugEnabled())
			log.debug("Waiting {} ms for the sender thread to complete...", shutdownTimeout);
		try {
			senderThread.join(shutdownTimeout);
		} catch (InterruptedException ie) {
			log.error(Messages.getMessage("DEVDERUE0002", this), ie);
			// Restore the interrupted status
			Thread.currentThread().interrupt();
		}
		acknowledgeHandlersWithFailure(batchedEvents, new EventRoutingException(Messages.getMessage("DEVDERUE0013", this)));
		stopSyncSendThreadIfNecessary();

		terminateOnFailure = true;
		umChannel = null;
		clearException();
    umSenderStatistics.logStatistics();
		EventRoutingUmLoggingUtil.logStopped(log, this);
	}

	@Override
	public void startStopping() {
		if (log.isDebugEnabled())
			log.debug("[start] UmSender.startStopping");
		terminateOnFailure = true;
		if (getException() != null) {
			isRedelivering = true;
		}
		clearException();// no need to try to redeliver
		if (log.isDebugEnabled())
			log.debug("[end] UmSender.startStopping");
	}

  @Override
  public void doSend(Event event, boolean reliable, boolean shouldRedeliver) throws Exception {
    if (terminateOnFailure && isRedelivering) {
      throw new Exception(Messages.getMessage("DEVDERUE0049", this));
    }
    if (reliable) {
      umSenderStatistics.incrementReliableSynchronousdoSendCalls();
    } else {
      umSenderStatistics.incrementBestEffortSynchronousDoSendCalls();
    }
    if (log.isDebugEnabled()) {
      log.debug("[start] UmSender.doSend sync");
    }

    nTransaction transaction = null;
    nConsumeEvent umEvent  = null;
    try {
      umSenderStatistics.incrementSingleEventsInTransactions();
      umEvent = UmUtils.convertDesEventToUmEvent(event, reliable);
      transaction = createTransaction();
      if (log.isDebugEnabled()) {
        log.debug("Publishing a transaction for single event.");
      }
      publishTransaction(transaction, umEvent);
      commitTransaction(transaction);
      if (transaction.isCommitted()) {
        if (log.isDebugEnabled()) {
          log.debug("Transaction committed");
        }
        if (reliable) {
          umSenderStatistics.incrementCommittedReliableSynchronousTransactions();
        } else {
          umSenderStatistics.incrementCommittedBestEffortSynchronousTransactions();
        }
      }
    } catch (EventException eventException) {
      log.error(Messages.getMessage("DEVDERUE0006", event), eventException);
      throw eventException;
    }
    catch (Exception e) {
      if (shouldRedeliver && syncSendThread == null) {
        setException(e);
        syncSendThread = new UmSenderSynchronousThread("UmSenderSynchronousThread" + System.currentTimeMillis(), umEvent);
        syncSendThread.start();
        waitForRedeliveryComplete();

        if (syncSendThread != null && !syncSendThread.isTransactionCommited()) {
          throw new EventRoutingException(Messages.getMessage("DEVDERUE0013", this));
        }
      } else {
        throw e;
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("[end] UmSender.doSend sync");
    }
  }

  @Override
	public void doSend(Event event, boolean reliable, DeliveryCompleteHandler deliveryCompleteHandler, boolean shouldRedeliver) {
		if (terminateOnFailure && isRedelivering) {
			throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERUE0049", this));
		}

		if (reliable) {
		  umSenderStatistics.incrementReliableAsynchronousDoSendCalls();
    } else {
      umSenderStatistics.incrementBestEffortAsynchronousDoSendCalls();
		}
		if (log.isDebugEnabled())
			log.debug("[start] UmSender.doSend async");

		for (;;) {

			waitForRedeliveryComplete();
			lock.lock();
			try {

				// Throws only when a failure is recorded and the sender is stopping; during normal
				// redelivery, producers keep queueing.
				throwRuntimeExceptionIfLastTransactionHasFailed("DEVDERUE0010");

				// block if batch is full
				while (batchedEvents.size() == batchSize && getException() == null) {
					try {
						batchEmptied.await();
						// If the batch is still full with no failure, the wait ends and, since
						// nothing is added, the outer loop releases the lock and starts over.
						if (batchedEvents.size() != batchSize || getException() != null) {
							throwRuntimeExceptionIfLastTransactionHasFailed("DEVDERUE0038");
						} else {
							break;
						}
					} catch (InterruptedException ie) {
						// Restore the interrupted status
						Thread.currentThread().interrupt();
						// The cause is whatever failure is recorded at the moment, which may be
						// null.
						throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERUE0039"), getException());
					}
				}
				if (batchedEvents.size() != batchSize) {
					batchedEvents.add(new BatchedEventHandlerPair(UmUtils.convertDesEventToUmEvent(event, reliable), deliveryCompleteHandler,
							shouldRedeliver));
          umSenderStatistics.incrementBatchedEvents();
					if (log.isDebugEnabled())
						log.debug("Batched events: {}", batchedEvents.size());
					// For example, with batchSize 100 and 99 queued, the 100th add signals
					// batchFilled so the sender thread does not wait out its batchTimeout.
					if (batchedEvents.size() >= batchSize) {
						if (log.isDebugEnabled())
							log.debug("Batch size reached, notifying the sender thread...");
						batchFilled.signalAll();
					}
					break;
				}
			} catch (EventException e) {
				// A conversion failure is reported through the handler and the event is never
				// queued.
				log.error(Messages.getMessage("DEVDERUE0006", event), e);
				deliveryCompleteHandler.onFailure(e);
				break;
			} finally {
				lock.unlock();
			}
		}
		if (log.isDebugEnabled())
			log.debug("[end] UmSender.doSend async");
	}

	/**
	 * Protected, so a subclass can supply its own thread; onStart starts whatever this returns.
	 */
	protected UmSenderThread createSenderThread() {
		return new UmSenderThread("UmSenderThread_" + System.currentTimeMillis());
	}

	private void stopSyncSendThreadIfNecessary() {
		if (syncSendThread != null) {
			if (log.isDebugEnabled())
				log.debug("Interrupting the synchronous sender thread...");
			syncSendThread.stopThread();

			if (log.isDebugEnabled())
				log.debug("Waiting {} ms for the synchronous sender thread to complete...", shutdownTimeout);
			try {
				// Bounded by shutdownTimeout, like the join on the sender thread.
				syncSendThread.join(shutdownTimeout);
			} catch (InterruptedException ie) {
				log.error(Messages.getMessage("DEVDERUE0002", this), ie);
				// Restore the interrupted status
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Used both for the sender thread's in-flight batch and, in onStop, for events still queued;
	 * the list is cleared so no handler is called twice.
	 */
	private void acknowledgeHandlersWithFailure(List<BatchedEventHandlerPair> events, Exception e) {
		Iterator<BatchedEventHandlerPair> iterator = events.iterator();
		while (iterator.hasNext()) {
			BatchedEventHandlerPair pair = iterator.next();
			pair.getDeliveryCompleteHandler().onFailure(e);
			if (log.isDebugEnabled())
				log.debug("Cached delivery complete handler invoked with failure.");
		}
		events.clear();
	}

	private nChannel getUmChannel() throws Exception {
		// The channel is cached and looked up again when it is null or its session is
		// disconnected; several catch blocks null it to force this.
		if (umChannel == null || !umChannel.getSession().isConnected()) {
			String umChannelName = UmUtils.channelNameFromEventTypeName(getEventTypeName(), getStreamId());
			umChannel = UmUtils.getUmChannel(sessionManager.getSession(), umChannelName, CHANNEL_TYPE);
		}
		return umChannel;
	}

	private void readBatchTimeout() {
		batchTimeout = UmUtils.getIntValueFromSystemProperty(PARAM_BATCH_TIMEOUT, BATCH_TIMEOUT);
		if (log.isDebugEnabled())
			log.debug("{} has been configured with events batch timeout of {} ms.", this, batchTimeout);
	}

	private void readBatchSize() {
		batchSize = UmUtils.getIntValueFromSystemProperty(PARAM_BATCH_SIZE, MAX_EVENTS_IN_BATCH);
		if (log.isDebugEnabled())
			log.debug("{} has been configured with events batch size of {} events.", this, batchSize);
	}

	private void readShutdownTimeout() {
		shutdownTimeout = UmUtils.getIntValueFromSystemProperty(PARAM_SHUTDOWN_TIMEOUT, SENDER_THREAD_SHUTDOWN_TIMEOUT);
		if (log.isDebugEnabled())
			log.debug("{} has been configured with shutdown timeout of {} ms.", this, shutdownTimeout);
	}

	private void readRedeliveryInterval() {
		redeliveryInterval = UmUtils.getIntValueFromSystemProperty(PARAM_REDELIVERY_INTERVAL, REDELIVERY_INTERVAL);
		if (log.isDebugEnabled())
			log.debug("{} has been configured with redelivery interval of {} ms.", this, redeliveryInterval);
	}

	private void readIpStorageFillingInterval() {
		ipStorageFillingWarningInterval = UmUtils.getIntValueFromSystemProperty(PARAM_IP_STORAGE_FILLING_WARNING_INTERVAL, IP_STORAGE_FILLING_WARNING_INTERVAL);
		if (log.isDebugEnabled())
			log.debug("{} has been configured with IP storage filling interval of {} ms.", this, ipStorageFillingWarningInterval);
	}

	/**
	 * Create a transaction.
	 * 
	 * @return created transaction
	 * @throws Exception
	 *           transaction could not be created
	 */
	protected nTransaction createTransaction() throws Exception {
		try {
      nTransactionAttributes transactionAttributes = new nTransactionAttributes(getUmChannel());
			nTransaction transaction = nTransactionFactory.create(transactionAttributes);
			// Reports success or failure through sendNotification; on failure the cached channel
			// is dropped so the next attempt looks it up again.
			sendNotification(true, null);
			return transaction;
		} catch (Exception e) {
			sendNotification(false, e);
			umChannel = null;
			throw e;
		}
	}

	/**
	 * Publish all events in a transaction.
	 * 
	 * @param transaction
	 *          a pre-existing transaction
	 * @param events
	 *          a list of events to publish
	 * @throws nBaseClientException
	 *           events could not be published
	 */
	private void publishTransaction(nTransaction transaction, Vector<nConsumeEvent> events) throws nBaseClientException {
		try {
			transaction.publish(events);
		} catch (nSessionNotConnectedException e) {
			umChannel = null;
			throw e;
		}
	}

	private void publishTransaction(nTransaction transaction, nConsumeEvent event) throws nBaseClientException {
		try {
			transaction.publish(event);
		} catch (nSessionNotConnectedException e) {
			umChannel = null;
			throw e;
		}
	}

	/**
	 * Commit a transaction.
	 * 
	 * @param transaction
	 *          a transaction to be committed.
	 * @throws nBaseClientException
	 *           transaction could not be committed
	 */
	protected void commitTransaction(nTransaction transaction) throws nBaseClientException {
	  try {
      // Each attempt is counted before committing. Channel-not-found and session-not-connected
      // drop the channel and count as failed; other exceptions propagate uncounted.
      umSenderStatistics.incrementTransactionsTried();;
      transaction.commit();
    } catch (nChannelNotFoundException | nSessionNotConnectedException e) {
      // forcing recreation of channel next time it is needed
      umChannel = null;
      umSenderStatistics.incrementFailedTransactions();
      throw e;
    }

	  // Event ids are recorded only for transactions that report a commit.
	  if (transaction.isCommitted()) {
      umSenderStatistics.setFirstUsedUid(transaction.getStartEID());
      umSenderStatistics.setHighestUsedEid(transaction.getEndEID());
    }
	}

	private void throwRuntimeExceptionIfLastTransactionHasFailed(String exceptionMessageId) {
		Exception exception = getException();
		if (exception != null && terminateOnFailure) {
			throw new EventRoutingRuntimeException(Messages.getMessage(exceptionMessageId), exception);
		}
	}

	@Override
	public String toString() {
    final String umServerUrl = UmConfiguration.class.cast(getConfiguration()).getProviderUrl();
    final String umChannelName = UmUtils.channelNameFromEventTypeName(getEventTypeName(), getStreamId());
    return "UmSender [UM server URL=" + umServerUrl + ", UM channel name=" + umChannelName + "] " + super.toString();
	}
}
