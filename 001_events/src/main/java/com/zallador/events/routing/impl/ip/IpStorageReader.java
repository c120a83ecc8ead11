/*
 * Forwards events from a shared IP queue to a Sender on a background thread, sending only the data
 * events that follow a destination event naming this reader's id. onStart registers with the queue
 * and starts the read thread, and onStop unregisters and shuts the thread down; the shutdown waits
 * a grace period so the thread can finish the last pending data event. Each send carries a
 * RemoveDestEventHandler, whose acknowledgement asks the queue to remove the destination event.
 * With a StorageEmptyHandler, the thread reads the queue once and stops, and the handler fires
 * when reading has stopped and no sends are left unacknowledged; the reader's monitor guards that
 * check.
 */
package com.zallador.events.routing.impl.ip;

import com.zallador.events.common.EventException;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.StorageEmptyHandler;
import com.zallador.events.routing.impl.EventRoutingLoggingUtil;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.service.AbstractLifeCycleImpl;
import com.zallador.events.routing.service.Sender;
import com.zallador.events.routing.service.StopOption;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpStorageReader extends AbstractLifeCycleImpl implements IpQueueReader
{
  private static final Logger log = LoggerFactory.getLogger(IpStorageReader.class);

  /**
   * Grace period in milliseconds, used when the system property is absent or does not parse as a
   * long.
   */
  public static final long DEFAULT_GRACE_PERIOD = 30000;

  protected IpQueue storage;

  private String id;

  private StorageEmptyHandler storageEmptyHandler;

  /**
   * Raised after each send that returns normally and lowered only in checkForNoMoreEvents, which
   * runs only when a StorageEmptyHandler is set.
   */
  private AtomicInteger unackedEventsCount = new AtomicInteger();

  protected IpStorageReaderReadThread readThread;

  private ServiceMBean serviceMBean;

  private Sender destinationServiceSender;

  /**
   * Key of the next queue slot the read thread will read; runEventReadingLoop sets it to the
   * queue's first key and adds one per slot.
   */
  private volatile long currentKey;

  /**
   * Without a StorageEmptyHandler, the read thread blocks at the end of the queue until new events
   * arrive, and stops only through shutdown.
   */
  public IpStorageReader(Sender destinationServiceSender, IpQueue storage)
  {
    this.destinationServiceSender = destinationServiceSender;
    this.storage = storage;
  }

  public IpStorageReader(Sender destinationServiceSender, IpQueue storage, StorageEmptyHandler storageEmptyHandler)
  {
    this(destinationServiceSender, storage);
    this.storageEmptyHandler = storageEmptyHandler;
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public void setId(String id)
  {
    this.id = id;
  }

  @Override
  public void onStart() throws EventRoutingException
  {
    EventRoutingLoggingUtil.logStarting(log, this);

    // The MBean may be null, so every use of it in the thread and the handlers is guarded by a
    // null check.
    serviceMBean = getServiceMBean();
    storage.addIpStorageReader(this);

    readThread = new IpStorageReaderReadThread();
    // The id must be set before onStart, since concat throws a NullPointerException on a null id.
    readThread.setName("IpStorageReaderReadThread_".concat(id));
    readThread.start();

    EventRoutingLoggingUtil.logStarted(log, this);
  }

  @Override
  public void onStop(StopOption... stopOption) throws Exception
  {
    EventRoutingLoggingUtil.logStopping(log, this);

    storage.removeIpStorageReader(this);
    if (readThread.isRunning())
    {
      // Blocks the caller for up to the grace period, plus up to one second in shutdownNow.
      readThread.shutdown();
    }

    EventRoutingLoggingUtil.logStopped(log, this);
  }

  public void cleanUpStorage() throws IOException
  {
    if (storage != null)
    {
      // The queue cleans up only the data kept under this reader's id; nothing happens when no
      // queue is set.
      storage.cleanUpStorage(id);
    }
  }

  class IpStorageReaderReadThread extends Thread
  {
    /**
     * A system property that overrides the shutdown grace period, in milliseconds.
     */
    private static final String PARAM_GRACE_PERIOD = "com.zallador.events.routing.internal.testing.grace.period";

    private static final long RETRY_INTERVAL = 1000;

    /**
     * When false, the outer loop and both wait loops end; it is cleared by shutdownNow, or by the
     * reading loop once the queue is drained with a StorageEmptyHandler set.
     */
    private volatile boolean running = true;

    /**
     * Set by shutdown to the key of the last data event still owed to this reader, or -1 if none;
     * once currentKey passes it, the thread stops.
     */
    private long lastDataEventKey = -1;
    private volatile boolean shuttingDown;

    /**
     * Key of the most recent data event handed to the sender, or -1 before the first; shutdown
     * compares it with lastDataEventKey.
     */
    private long lastProcessedDataEventKey = -1;

    @Override
    public void run()
    {
      if (log.isDebugEnabled())
      {
        log.debug("{} is reading events from {}", this, storage);
      }

      // Each pass waits for a non-empty queue, then reads from its first key; an
      // InterruptedException ends the thread, and any other exception leads to a retry after a
      // pause.
      while (running)
      {
        try
        {
          waitForEventsInStorage();

          runEventReadingLoop();

        }
        catch (InterruptedException ie)
        {
          if (log.isDebugEnabled())
          {
            log.debug("{} was interrupted while sleeping or waiting for new events due to shutdown of {}.", this, IpStorageReader.this);
          }
          // Restores the interrupt flag that the caught exception cleared, before the thread ends.
          interrupt();
          return;
        }
        catch (Exception e)
        {
          log.error(Messages.getMessage("DEVDERE0032", this, storage), e);
          // pause before reading again, so that a storage that keeps failing does not keep this thread busy
          try
          {
            sleep(RETRY_INTERVAL);
          }
          catch (InterruptedException ie)
          {
            interrupt();
            return;
          }
        }
      }

      if (log.isDebugEnabled())
      {
        log.debug("{} has been stopped", this);
      }
    }

    public boolean isRunning()
    {
      return running;
    }

    private void waitForEventsInStorage() throws Exception
    {
      if (log.isDebugEnabled())
      {
        log.debug("No events are available in the IP storage yet. Waiting for new events...");
      }

      // with an empty-storage handler the existing events are read without waiting
      if (storageEmptyHandler != null)
      {
        return;
      }

      // The wait repeats while the queue stays empty, so a wakeup that finds no events, including
      // the signal from shutdown, only waits again unless running was cleared.
      storage.lockNewEventsAdded();
      try
      {
        while (running && storage.size() == 0)
        {
          storage.waitForNewEvents();
        }
        if (log.isDebugEnabled())
        {
          log.debug("Done waiting for available events");
        }
      }
      finally
      {
        storage.unlockNewEventsAdded();
      }
    }

    private void runEventReadingLoop() throws Exception
    {
      currentKey = storage.getFirstKey();

      long destEventKey = -1;
      // Chunk buffer: getNextChunkOfEvents fills it from currentKey onward and returns how many
      // slots it filled, so at most 100 events are handled per call.
      Object[] events = new Object[100];
      int count = 0;
      while (running)
      {
        // Checked only at chunk boundaries, so a chunk that crosses lastDataEventKey is processed
        // in full before the thread stops.
        checkLastDataEvent(currentKey);

        count = storage.getNextChunkOfEvents(events, currentKey);

        if (count > 0)
        {
          for (int i = 0; i < count; i++)
          {
            Object event = events[i];
            // Null slots are skipped, but currentKey still advances past them.
            if (event != null)
            {
              if (DestinationEvent.class.isInstance(event))
              {
                DestinationEvent destEvent = DestinationEvent.class.cast(event);
                // Destination events for other ids leave destEventKey unchanged; with key 10
                // dest(this), 11 dest(other), 12 data, event 12 is sent with destEventKey 10.
                if (shouldProcessDestinationEvent(destEvent))
                {
                  destEventKey = destEvent.getKey();
                }
              }
              else if (DataEvent.class.isInstance(event))
              {
                sendEventToDestinationServiceSender(DataEvent.class.cast(event), destEventKey, currentKey);

                // Reset after every data event, so a data event with no matching destination event
                // since the previous data event is read but not sent.
                destEventKey = -1;
              }
              else
              {
                throw new IllegalStateException(Messages.getMessage("DEVDERE0033", event.getClass()));
              }
            }
            // Advanced for every slot, so currentKey always equals the key of the slot being read.
            currentKey++;
          }
        }
        else if (storageEmptyHandler == null)
        {
          waitForNewEvents();
        }
        else
        {
          // Locked with checkForNoMoreEvents, so the zero count and the cleared running flag are
          // seen together, and the handler fires here or on the last acknowledgement.
          synchronized (IpStorageReader.this)
          {
            // compareAndSet(0, 0) changes nothing; it only tests whether the count is zero.
            if (unackedEventsCount.compareAndSet(0, 0))
            {
              if (log.isDebugEnabled())
              {
                log.debug("There are no available events in the storage.");
              }
              storageEmptyHandler.onStorageEmpty();
            }
            else
            {
              if (log.isDebugEnabled())
              {
                log.debug("There are no available events in the storage. Waiting for handlers to be invoked.");
              }
            }
            running = false;
          }
          return;
        }
      }
    }

    private void checkLastDataEvent(long currentKey) throws InterruptedException
    {
      // When lastDataEventKey is -1, this check never fires; shutdown has already stopped the
      // thread through shutdownNow.
      if (shuttingDown && lastDataEventKey != -1 && currentKey > lastDataEventKey)
      {
        if (log.isDebugEnabled())
        {
          log.debug("Interrupting {} because {} is shutting down and there are no more events to process.", this, IpStorageReader.this);
        }
        throw new InterruptedException();
      }
    }

    private boolean shouldProcessDestinationEvent(DestinationEvent destEvent)
    {
      if (log.isDebugEnabled())
      {
        log.debug("{} read a destination event {}", this, destEvent);
      }

      boolean destEventIsForThisReader = false;
      // Only this reader's destination events count; the id must be non-null here.
      if (id.equals(destEvent.getConsumerId()))
      {
        destEventIsForThisReader = true;

        if (log.isDebugEnabled())
        {
          log.debug("{} next data event will be processed as its ID - {} matches the one of the read destination event.",
                    this,
                    IpStorageReader.this.id);
        }
      }
      return destEventIsForThisReader;
    }

    private void sendEventToDestinationServiceSender(DataEvent dataEvent, long destEventKey, long currentKey) throws InterruptedException,
                                                                                                                    EventRoutingException
    {
      if (log.isDebugEnabled())
      {
        log.debug("{} read a data event {}", this, dataEvent);
      }

      if (destEventKey != -1)
      {
        // The sending time is saved before send is attempted, so it is saved even when send then
        // fails.
        saveLastSendingTimeInServiceBean();

        // The handler keeps the destination key and this data event's key; the queue uses both on
        // acknowledgement.
        DeliveryCompleteHandler handler = new RemoveDestEventHandler(destEventKey, currentKey, dataEvent.isPersistent());

        try
        {
          destinationServiceSender.send(dataEvent.getErEvent(), dataEvent.isPersistent(), handler, true);
          updateSentEventsInServiceMBean();
          unackedEventsCount.incrementAndGet();

        }
        catch (EventRoutingRuntimeException erre)
        {
          if (log.isDebugEnabled())
          {
            log.debug("{} encountered an exception while trying to push events to the sender. Interrupting...", this, erre);
          }
          // A runtime failure from the sender becomes an InterruptedException, which makes run
          // return and ends the read thread.
          throw new InterruptedException();
        }
        // Updated only for events actually sent, so shutdown can tell whether the owed data event
        // was already delivered.
        lastProcessedDataEventKey = dataEvent.getKey();

        if (log.isDebugEnabled())
        {
          log.debug("lastProcessedDataEventKey = {}", lastProcessedDataEventKey);
          log.debug("{} delivered event with key {} to processor.", this, dataEvent.getKey());
        }
      }
    }

    private void saveLastSendingTimeInServiceBean()
    {
      if (serviceMBean != null)
      {
        serviceMBean.saveLastSendingTime();
      }
    }

    private void waitForNewEvents() throws IOException, InterruptedException
    {
      if (log.isDebugEnabled())
      {
        log.debug("Reached the end of the IP storage. Waiting for new events...");
      }
      storage.lockNewEventsAdded();
      try
      {
        // Waits until the queue's last key reaches currentKey, which is the next slot to read.
        while (running && currentKey > storage.getLastKey())
        {
          storage.waitForNewEvents();
        }
        if (log.isDebugEnabled())
        {
          log.debug("Done waiting for new events");
        }
      }
      finally
      {
        storage.unlockNewEventsAdded();
      }
    }

    public void shutdown() throws IOException
    {
      shuttingDown = true;
      // Computed from the queue at the moment of shutdown; data added afterwards is not waited
      // for.
      lastDataEventKey = getLastDataEventKey();
      try
      {
        // Stops at once when nothing is owed or the owed event was already sent; for example,
        // lastDataEventKey 12 with lastProcessedDataEventKey 12 goes straight to shutdownNow.
        if (lastDataEventKey == -1 || lastDataEventKey <= lastProcessedDataEventKey)
        {
          if (log.isDebugEnabled())
          {
            log.debug("lastDataEventKey = {}, lastProcessedDataEventKey = {}", lastDataEventKey, lastProcessedDataEventKey);
            log.debug("No events found which have not been processed by IP storage reader with id {}. Shutting down forcibly {} without a grace period.",
                      id,
                      this);
          }
          shutdownNow();
          return;
        }

        if (log.isDebugEnabled())
        {
          log.debug("Shutting down service with id {} gracefully as there are unread events in the storage...", id);
          log.debug("Signaling the read thread to stop waiting for new events if it is currently doing so.");
        }
        // Wakes the read thread if it is waiting, so it can recheck its wait condition.
        storage.signalNewEventAdded();

        long gracePeriod = readGracePeriod();

        if (log.isDebugEnabled())
        {
          log.debug("Waiting {} ms for {} to process the last data event with key {} and to terminate afterwards.", gracePeriod, this, lastDataEventKey);
        }

        // Waits for this read thread to stop; checkLastDataEvent ends it once it moves past
        // lastDataEventKey.
        join(gracePeriod);
        if (isAlive())
        {
          if (log.isDebugEnabled())
          {
            log.debug("{} is still alive after the grace period. Shutting down {} forcibly without a grace period.", this, this);
          }
          shutdownNow();
        }
      }
      catch (InterruptedException ie)
      {
        if (log.isDebugEnabled())
        {
          log.debug("Interrupted while waiting for {} to complete.", readThread);
        }
        Thread.currentThread().interrupt();
        return;
      }
    }

    public boolean isShuttingDown()
    {
      return shuttingDown;
    }

    /**
     * Scans backward and returns the data event closest after the latest destination event for
     * this id that has a data event after it. Example: 3 dest(this), 4 data, 5 dest(other), 6 data
     * gives 6, then 4 at key 4, and key 3 returns 4.
     */
    private long getLastDataEventKey() throws IOException
    {
      long firstKey = storage.getFirstKey();
      long lastKey = storage.getLastKey();

      long lastDataEventKey = -1;
      for (long key = lastKey; key >= firstKey; key--)
      {
        Object event = storage.getEvent(key);
        if (DestinationEvent.class.isInstance(event))
        {
          DestinationEvent destEvent = DestinationEvent.class.cast(event);
          log.debug("Destination event: {}", destEvent);
          if (id.equals(destEvent.getConsumerId()))
          {
            if (lastDataEventKey != -1)
            {
              return lastDataEventKey;
            }
          }
          continue;
        }
        if (DataEvent.class.isInstance(event))
        {
          lastDataEventKey = key;
        }
      }
      // Reached when no destination event for this id has a data event after it, even if other
      // data events exist.
      return -1;
    }

    private void shutdownNow() throws InterruptedException
    {
      // running is cleared first so that the wait loops stop after the interrupt wakes them; the
      // join then waits at most one second.
      running = false;
      interrupt();
      join(1000);
    }

    private long readGracePeriod()
    {
      long gracePeriod = DEFAULT_GRACE_PERIOD;
      String gracePeriodProperty = System.getProperty(PARAM_GRACE_PERIOD);
      if (gracePeriodProperty != null)
      {
        try
        {
          // Negative values are not rejected here; join throws IllegalArgumentException for them.
          gracePeriod = Long.parseLong(gracePeriodProperty);
        }
        catch (NumberFormatException nfe)
        {
          if (log.isDebugEnabled())
          {
            log.debug("Failed to read shutdown grace period through system property '{}'. Using the default one - {}.", PARAM_GRACE_PERIOD, DEFAULT_GRACE_PERIOD);
          }
        }
      }
      return gracePeriod;
    }

    private void updateSentEventsInServiceMBean()
    {
      if (serviceMBean != null)
      {
        serviceMBean.increaseSentEventsCount();
      }
    }

    @Override
    public String toString()
    {
      return "IpStorageReaderReadThread [" + IpStorageReader.this + "]";
    }
  }

  /**
   * One handler per sent data event, called back by the sender on acknowledgement.
   */
  public class RemoveDestEventHandler implements EventKeysAwareDeliveryCompleteHandler
  {
    private long destEventKey;
    private long dataEventKey;
    private boolean persistent;

    public RemoveDestEventHandler(long destEventKey, long dataEventKey, boolean persistent)
    {
      this.destEventKey = destEventKey;
      this.dataEventKey = dataEventKey;
      this.persistent = persistent;
    }

    @Override
    public void onSuccess()
    {
      try
      {
        saveLastCompletedAcknowledgementTimeInServiceBean();

        // The last argument becomes false once shutdown has begun on the read thread.
        storage.removeDestinationEvent(destEventKey, dataEventKey, persistent, true, !readThread.isShuttingDown());

        checkForNoMoreEvents();
      }
      catch (Exception ioe)
      {
        log.error(Messages.getMessage("DEVDERE0054", this, destEventKey), ioe);
      }
    }

    @Override
    public void onFailure(Exception exception)
    {
      // An EventException is handled like a success: the destination event is removed and the
      // count lowered. Other failures leave the destination event in the queue and the count
      // unchanged, so the empty-storage handler is not fired for them.
      if (exception instanceof EventException)
      {
        onSuccess();
      }

      if (log.isDebugEnabled())
      {
        log.debug("{} of {} has been acknowledged with an error. Destination event with key {} will not be removed from storage", this, IpStorageReader.this, destEventKey, exception);
      }
    }

    @Override
    public String toString()
    {
      return "RemoveDestEventHandler [destinationEventKey=" + destEventKey + ", dataEventKey=" + dataEventKey + ", persistent=" + persistent + "]";
    }

    private void saveLastCompletedAcknowledgementTimeInServiceBean()
    {
      if (serviceMBean != null)
      {
        serviceMBean.increaseAcknowledgedSentEventsCount();
      }
    }

    @Override
    public long getDestEventKey()
    {
      return destEventKey;
    }

    @Override
    public long getDataEventKey()
    {
      return dataEventKey;
    }
  }

  /**
   * Runs on acknowledgement threads. For example, with two sends outstanding and the read thread
   * stopped, the first acknowledgement leaves 1, and the second reaches 0 and fires the handler.
   */
  private void checkForNoMoreEvents()
  {
    if (storageEmptyHandler != null)
    {
      synchronized (this)
      {
        // Reads the thread's running flag directly; it is false only after the reading loop or
        // shutdownNow has cleared it.
        if (unackedEventsCount.decrementAndGet() <= 0 && !readThread.running)
        {
          if (log.isDebugEnabled())
          {
            log.debug("No more events. Signalling that storage is empty.");
          }
          storageEmptyHandler.onStorageEmpty();
        }
      }
    }
  }


  @Override
  public String toString()
  {
    return "IpStorageReader [id=" + id + "]";
  }
}
