package com.zallador.events.routing.impl.ip;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.QueueFullException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.impl.EventRoutingInternal;
import com.zallador.events.routing.impl.EventRoutingLoggingUtil;
import com.zallador.events.routing.impl.EventSender;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.monitoring.QueueMBean;
import com.zallador.events.routing.service.AbstractLifeCycleImpl;
import com.zallador.events.routing.service.StopOption;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.um.storage.Event;
import com.zallador.um.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The In-Process store-and-forward queue of an event type (and stream). Each event sent is stored as one
 * {@link DestinationEvent} per registered {@link IpQueueReader}, followed by one {@link DataEvent}, under consecutive keys.
 * A reader forwards the data events that follow its destination events and removes its destination event once the event
 * is delivered; the data event goes with the last of them. Persistent events are also written to
 * {@code <type>[-<stream>].mem} in the storage location and are read back by the next storage of that name.
 */
public class IpStorage extends AbstractLifeCycleImpl implements IpQueue, EventSender
{
  private static final Logger log = LoggerFactory.getLogger(IpStorage.class);

  private static final String STORAGE_FILE_EXT = ".mem";

  private static final long DEFAULT_IN_MEMORY_CAPACITY = 1000;
  private static final long DEFAULT_ON_DISK_CAPACITY = 1000000;
  private static final long DEFAULT_SYNC_BATCH_SIZE = 100;
  private static final long DEFAULT_SYNC_TIMEOUT = 500;

  /** How long a sender waiting for free space waits before it checks again. */
  private static final long FREE_SPACE_WAIT_MILLIS = 100;

  private final String name;
  private final File storageFile;
  private final UmStorageEventFactory eventFactory;

  /** The lock of the event type usage, held by the senders. */
  private final Lock lock;
  private final Condition storageNotFull;

  private final Lock newEventsLock = new ReentrantLock();
  private final Condition newEventsAdded = newEventsLock.newCondition();

  private final Map<String, IpQueueReader> readers = new LinkedHashMap<>();

  /** The number of destination events still stored for each data event. */
  private final Map<Long, Integer> destinationEventCounts = new HashMap<>();

  private Storage storage;
  private boolean restored;
  private long inMemorySize;
  private long onDiskSize;

  private volatile boolean persistentMode;
  private volatile long inMemoryCapacity = DEFAULT_IN_MEMORY_CAPACITY;
  private volatile long onDiskCapacity = DEFAULT_ON_DISK_CAPACITY;
  private volatile long syncBatchSize = DEFAULT_SYNC_BATCH_SIZE;
  private volatile long syncTimeout = DEFAULT_SYNC_TIMEOUT;

  private final StorageSyncListenerImpl syncListener = new StorageSyncListenerImpl();
  private final IpStorageStatisticsManager statisticsManager;
  private final Object syncMonitor = new Object();
  private final Object syncLock = new Object();
  private SyncThread syncThread;

  private QueueMBean inMemoryQueueMBean;
  private QueueMBean onDiskQueueMBean;

  /**
   * @param location the storage directory
   * @param typeRepository the repository to rebuild the stored events from
   * @param eventTypeName the event type name
   * @param streamId the stream id, or null
   * @param persistent whether the events are stored persistently
   * @param lock the lock that the senders hold
   */
  public IpStorage(String location, TypeRepository typeRepository, String eventTypeName, StreamId streamId, boolean persistent, Lock lock)
  {
    this.name = StreamIdHelper.concat(eventTypeName, streamId);
    this.storageFile = new File(location, name + STORAGE_FILE_EXT);
    this.eventFactory = new UmStorageEventFactory(typeRepository, eventTypeName);
    this.persistentMode = persistent;
    this.lock = lock;
    this.storageNotFull = lock.newCondition();
    this.statisticsManager = new IpStorageStatisticsManager(name);
  }

  @Override
  public void onStart() throws Exception
  {
    EventRoutingLoggingUtil.logStarting(log, this);

    synchronized (this)
    {
      storage = new Storage(storageFile, eventFactory);
      countRestoredEvents();
    }
    if (EventRoutingInternal.isJmxEnabled())
    {
      inMemoryQueueMBean = registerQueueMBean(false);
      onDiskQueueMBean = registerQueueMBean(true);
    }
    syncThread = new SyncThread();
    syncThread.start();

    EventRoutingLoggingUtil.logStarted(log, this);
  }

  @Override
  public void onStop(StopOption... stopOptions) throws Exception
  {
    EventRoutingLoggingUtil.logStopping(log, this);

    if (syncThread != null)
    {
      syncThread.shutdown();
      sync(false);
    }
    if (storage != null)
    {
      synchronized (this)
      {
        storage.close();
      }
    }
    if (inMemoryQueueMBean != null)
    {
      inMemoryQueueMBean.unregister();
    }
    if (onDiskQueueMBean != null)
    {
      onDiskQueueMBean.unregister();
    }
    if (IpStorageStatisticsManager.STAT_DEBUG_ENABLED)
    {
      statisticsManager.logStatistics();
    }
    // wake up the readers and the senders still waiting
    signalNewEventAdded();
    signalStorageNotFull();

    EventRoutingLoggingUtil.logStopped(log, this);
  }

  /**
   * Applies new settings. Keys: {@code syncBatchSize}, {@code syncTimeout}, {@code inMemoryCapacity}, {@code onDiskCapacity}
   * (numbers; a missing or null value keeps the current one) and {@code reliableIpStorageReaders} (the ids of the readers that
   * come back after a restart). The first update after the start removes the destination events read back from the file
   * for any other reader.
   *
   * @param properties the settings
   */
  @SuppressWarnings("unchecked")
  public void update(Map<String, Object> properties)
  {
    syncBatchSize = getLong(properties, EventRoutingInternal.PARAM_SYNC_SIZE, syncBatchSize);
    syncTimeout = getLong(properties, EventRoutingInternal.PARAM_SYNC_TIMEOUT, syncTimeout);
    inMemoryCapacity = getLong(properties, EventRoutingInternal.PARAM_INM_CAP, inMemoryCapacity);
    onDiskCapacity = getLong(properties, EventRoutingInternal.PARAM_DISK_CAP, onDiskCapacity);

    synchronized (this)
    {
      if (restored)
      {
        restored = false;
        Collection<String> reliableReaders = (Collection<String>) properties.getOrDefault(
            EventRoutingInternal.PARAM_RELIABLE_IP_STORAGE_READERS, Collections.emptyList());
        try
        {
          removeDestinationEvents(readerId -> !reliableReaders.contains(readerId));
        }
        catch (IOException e)
        {
          log.warn("Failed to remove the stored events of readers that do not come back from " + this, e);
        }
      }
    }
    updateQueueMBeans();
    signalStorageNotFull();
  }

  private static long getLong(Map<String, Object> properties, String key, long currentValue)
  {
    Object value = properties.get(key);
    return value == null ? currentValue : ((Number) value).longValue();
  }

  @Override
  public void send(com.zallador.events.Event event, boolean shouldRedeliver) throws QueueFullException, EventRoutingException
  {
    store(event, shouldRedeliver);
  }

  @Override
  public void sendAsync(com.zallador.events.Event event, DeliveryCompleteHandler callback, boolean shouldRedeliver)
      throws QueueFullException, EventRoutingException
  {
    if (!store(event, shouldRedeliver))
    {
      callback.onSuccess();
      return;
    }
    // a persistent event is complete once the file is synced
    syncListener.addCallback(callback);
    if (syncListener.getCallbacksCount() >= syncBatchSize)
    {
      sync(false);
    }
    else
    {
      synchronized (syncMonitor)
      {
        syncMonitor.notifyAll();
      }
    }
  }

  /**
   * Stores the event for every registered reader. When the queue is full, waits for free space if the event should be
   * redelivered and throws {@link QueueFullException} otherwise.
   *
   * @return true if the event was written to the file; false if it is kept in memory only, or not stored because no reader
   *         is registered
   */
  private boolean store(com.zallador.events.Event event, boolean shouldRedeliver) throws EventRoutingException
  {
    boolean persistent = persistentMode;
    lock.lock();
    try
    {
      while (true)
      {
        synchronized (this)
        {
          if (!isRunAllowed())
          {
            throw new EventRoutingException(Messages.getMessage("DEVDERE0051", this));
          }
          if (readers.isEmpty())
          {
            if (log.isDebugEnabled())
            {
              log.debug("{} has no readers. The event is not stored.", this);
            }
            return false;
          }
          if (persistent ? onDiskSize < onDiskCapacity : inMemorySize < inMemoryCapacity)
          {
            append(event, persistent);
            break;
          }
        }
        if (!shouldRedeliver)
        {
          throw new QueueFullException();
        }
        storageNotFull.await(FREE_SPACE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
      }
    }
    catch (IOException e)
    {
      throw new EventRoutingException(e);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new EventRoutingException(e);
    }
    finally
    {
      lock.unlock();
    }
    updateQueueMBeans();
    signalNewEventAdded();
    return persistent;
  }

  private void append(com.zallador.events.Event event, boolean persistent) throws IOException
  {
    Event[] events = new Event[readers.size() + 1];
    int i = 0;
    for (String readerId : readers.keySet())
    {
      events[i++] = new DestinationEvent(readerId, persistent);
    }
    events[i] = new DataEvent(event, persistent);
    storage.add(events, persistent);
    destinationEventCounts.put(events[i].getKey(), readers.size());
    if (persistent)
    {
      onDiskSize++;
    }
    else
    {
      inMemorySize++;
    }
  }

  @Override
  public void removeDestinationEvent(long destEventKey, long dataEventKey, boolean isPersistent, boolean removeDataEvent, boolean compact)
      throws IOException
  {
    boolean dataEventRemoved;
    synchronized (this)
    {
      // acknowledgements that come after the stop leave the events for the next start
      if (!isRunAllowed())
      {
        return;
      }
      dataEventRemoved = removeEvents(destEventKey, dataEventKey, removeDataEvent, compact);
    }
    if (dataEventRemoved)
    {
      onDataEventsRemoved();
    }
  }

  /**
   * Removes all destination events of the reader, and the data events left without destination events.
   */
  @Override
  public void cleanUpStorage(String readerId) throws IOException
  {
    boolean dataEventsRemoved;
    synchronized (this)
    {
      if (!isRunAllowed())
      {
        return;
      }
      dataEventsRemoved = removeDestinationEvents(readerId::equals);
    }
    if (dataEventsRemoved)
    {
      onDataEventsRemoved();
    }
  }

  /**
   * Removes the destination events of the readers that match, and the data events left without destination events.
   *
   * @return true if a data event was removed
   */
  private boolean removeDestinationEvents(Predicate<String> readerIds) throws IOException
  {
    boolean dataEventsRemoved = false;
    List<Long> destEventKeys = new ArrayList<>();
    for (Event event : storage.getEvents())
    {
      if (event instanceof DestinationEvent)
      {
        if (readerIds.test(((DestinationEvent) event).getConsumerId()))
        {
          destEventKeys.add(event.getKey());
        }
      }
      else
      {
        for (long destEventKey : destEventKeys)
        {
          dataEventsRemoved |= removeEvents(destEventKey, event.getKey(), true, true);
        }
        destEventKeys.clear();
      }
    }
    return dataEventsRemoved;
  }

  /**
   * Removes a destination event and, if it was the last one of its data event and removeDataEvent is set, the data event.
   *
   * @return true if the data event was removed
   */
  private boolean removeEvents(long destEventKey, long dataEventKey, boolean removeDataEvent, boolean compact) throws IOException
  {
    if (storage.remove(destEventKey, compact) == null)
    {
      return false;
    }
    int count = destinationEventCounts.get(dataEventKey) - 1;
    if (count > 0)
    {
      destinationEventCounts.put(dataEventKey, count);
      return false;
    }
    destinationEventCounts.remove(dataEventKey);
    if (!removeDataEvent)
    {
      return false;
    }
    DataEvent dataEvent = (DataEvent) storage.remove(dataEventKey, compact);
    if (dataEvent.isPersistent())
    {
      onDiskSize--;
    }
    else
    {
      inMemorySize--;
    }
    return true;
  }

  private void onDataEventsRemoved()
  {
    updateQueueMBeans();
    signalStorageNotFull();
  }

  /**
   * Counts the destination events of each data event read back from the file. Destination events without their data event
   * (the last ones, when writing was cut short) and data events without destination events are removed.
   */
  private void countRestoredEvents() throws IOException
  {
    List<Long> destEventKeys = new ArrayList<>();
    for (Event event : storage.getEvents())
    {
      if (event instanceof DestinationEvent)
      {
        destEventKeys.add(event.getKey());
      }
      else if (destEventKeys.isEmpty())
      {
        storage.remove(event.getKey(), false);
      }
      else
      {
        destinationEventCounts.put(event.getKey(), destEventKeys.size());
        onDiskSize++;
        destEventKeys.clear();
      }
    }
    for (long destEventKey : destEventKeys)
    {
      storage.remove(destEventKey, false);
    }
    restored = storage.size() > 0;
    if (restored && log.isDebugEnabled())
    {
      log.debug("{} read back {} events from {}", this, onDiskSize, storageFile);
    }
  }

  /**
   * Returns the key of the last data event that is stored for the reader, or -1 if there is none.
   *
   * @param readerId the reader id
   * @return the data event key
   */
  public synchronized long getLastDataEventKey(String readerId)
  {
    List<Event> events = storage.getEvents();
    long dataEventKey = -1;
    for (int i = events.size() - 1; i >= 0; i--)
    {
      Event event = events.get(i);
      if (event instanceof DataEvent)
      {
        dataEventKey = event.getKey();
      }
      else if (dataEventKey != -1 && readerId.equals(((DestinationEvent) event).getConsumerId()))
      {
        return dataEventKey;
      }
    }
    return -1;
  }

  @Override
  public synchronized int getNextChunkOfEvents(Object[] events, long currentKey)
  {
    int count = (int) Math.max(0, Math.min(events.length, storage.getLastKey() - currentKey + 1));
    for (int i = 0; i < count; i++)
    {
      events[i] = storage.get(currentKey + i);
    }
    return count;
  }

  @Override
  public synchronized long getFirstKey()
  {
    return storage.getFirstKey();
  }

  @Override
  public synchronized long getLastKey()
  {
    return storage.getLastKey();
  }

  @Override
  public synchronized Object getEvent(long key)
  {
    return storage.get(key);
  }

  /**
   * Returns the number of stored events, destination and data events.
   */
  @Override
  public synchronized long size()
  {
    return storage.size();
  }

  /**
   * Returns the number of data events stored persistently (reliable) or in memory only.
   *
   * @param reliable which data events to count
   * @return the number of data events
   */
  public synchronized long getCurrentSize(boolean reliable)
  {
    return reliable ? onDiskSize : inMemorySize;
  }

  /**
   * Returns the capacity, in events, for persistent (reliable) or in-memory data events.
   *
   * @param reliable which capacity
   * @return the capacity
   */
  public long getCapacity(boolean reliable)
  {
    return reliable ? onDiskCapacity : inMemoryCapacity;
  }

  @Override
  public synchronized void addIpStorageReader(IpQueueReader ipStorageReader)
  {
    readers.put(ipStorageReader.getId(), ipStorageReader);
  }

  @Override
  public synchronized void removeIpStorageReader(IpQueueReader ipStorageReader)
  {
    readers.remove(ipStorageReader.getId(), ipStorageReader);
  }

  @Override
  public synchronized void removeIpStorageReader(String consumerId)
  {
    readers.remove(consumerId);
  }

  @Override
  public void lockNewEventsAdded()
  {
    newEventsLock.lock();
  }

  @Override
  public void unlockNewEventsAdded()
  {
    newEventsLock.unlock();
  }

  @Override
  public void signalNewEventAdded()
  {
    newEventsLock.lock();
    try
    {
      newEventsAdded.signalAll();
    }
    finally
    {
      newEventsLock.unlock();
    }
  }

  @Override
  public void waitForNewEvents() throws InterruptedException
  {
    newEventsAdded.await();
  }

  @Override
  public void signalStorageNotFull()
  {
    // A waiting sender checks again after a short time anyway, so a thread that holds other locks
    // (e.g. one acknowledging an event) does not wait here for the lock of the senders.
    if (lock.tryLock())
    {
      try
      {
        storageNotFull.signalAll();
      }
      finally
      {
        lock.unlock();
      }
    }
  }

  @Override
  public boolean isPersistentMode()
  {
    return persistentMode;
  }

  @Override
  public void setPersistentMode(boolean isPersistentMode)
  {
    this.persistentMode = isPersistentMode;
  }

  @Override
  public long getUsedMemorySize()
  {
    try
    {
      return storage.getUsedMemorySize();
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  @Override
  public long getUsedDiskSpace()
  {
    return storage.getFileSize();
  }

  @Override
  public long getFreeFileSpacePercentage()
  {
    return storage.getFreeSpacePercentage();
  }

  private QueueMBean registerQueueMBean(boolean persistent)
  {
    QueueMBean queueMBean = new QueueMBean(persistent, this);
    queueMBean.setEventTypeName(name);
    if (!queueMBean.register())
    {
      return null;
    }
    queueMBean.setCapacity(getCapacity(persistent));
    queueMBean.setCurrentSize(getCurrentSize(persistent));
    return queueMBean;
  }

  private void updateQueueMBeans()
  {
    if (inMemoryQueueMBean != null)
    {
      inMemoryQueueMBean.setCapacity(getCapacity(false));
      inMemoryQueueMBean.setCurrentSize(getCurrentSize(false));
    }
    if (onDiskQueueMBean != null)
    {
      onDiskQueueMBean.setCapacity(getCapacity(true));
      onDiskQueueMBean.setCurrentSize(getCurrentSize(true));
    }
  }

  /**
   * Syncs the file to the disk and then calls the handlers of the events it holds.
   *
   * @param timerThread whether the sync thread syncs, rather than a sender
   */
  private void sync(boolean timerThread)
  {
    synchronized (syncLock)
    {
      statisticsManager.syncStarted(timerThread);
      storage.sync(syncListener);
      statisticsManager.syncComplete();
    }
    syncListener.callHandlers();
  }

  /**
   * Syncs the file when handlers wait for it: once enough of them are waiting or the sync timeout has passed, if many
   * handlers come per sync, or else after a short busy wait.
   */
  private class SyncThread extends Thread
  {
    private volatile boolean running = true;

    SyncThread()
    {
      setName("IpStorageSyncThread_" + name);
      setDaemon(true);
    }

    @Override
    public void run()
    {
      try
      {
        while (running)
        {
          waitForHandlers();
          sync(true);
        }
      }
      catch (InterruptedException e)
      {
        interrupt();
      }
    }

    private void waitForHandlers() throws InterruptedException
    {
      synchronized (syncMonitor)
      {
        while (running && syncListener.getCallbacksCount() == 0)
        {
          syncMonitor.wait();
        }
        if (syncListener.isMultipleSync())
        {
          long end = System.currentTimeMillis() + syncTimeout;
          long remaining = syncTimeout;
          while (running && syncListener.getCallbacksCount() < syncBatchSize && remaining > 0)
          {
            syncMonitor.wait(remaining);
            remaining = end - System.currentTimeMillis();
          }
        }
        else
        {
          long end = System.nanoTime() + syncListener.getWaitTime();
          while (System.nanoTime() < end)
          {
            Thread.onSpinWait();
          }
          statisticsManager.countBusyWait();
        }
      }
    }

    void shutdown() throws InterruptedException
    {
      running = false;
      synchronized (syncMonitor)
      {
        syncMonitor.notifyAll();
      }
      join();
    }
  }

  @Override
  public String toString()
  {
    return "IpStorage [name=" + name + "]";
  }
}
