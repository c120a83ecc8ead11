/*
 * Keyed event storage shared by one or more readers. It offers first and last keys, lookup by key
 * and chunked reads. It also has a lock, wait and signal protocol for new events, reader
 * registration, and removal of destination entries once delivered. Its size and space figures
 * support monitoring.
 */
package com.zallador.events.routing.impl.ip;

import java.io.IOException;

public interface IpQueue
{

  public long getFirstKey() throws IOException;

  public long getLastKey() throws IOException;

  public Object getEvent(long key) throws IOException;

  public long size() throws IOException;

  public void cleanUpStorage(String readerId) throws IOException;

  /**
   * IpStorageReader calls waitForNewEvents only between lockNewEventsAdded and
   * unlockNewEventsAdded. It rechecks its own condition in a loop after each wake-up.
   */
  public void lockNewEventsAdded();

  public void unlockNewEventsAdded();

  public void signalNewEventAdded();

  public void waitForNewEvents() throws InterruptedException;

  public void addIpStorageReader(IpQueueReader ipStorageReader);

  public void removeIpStorageReader(IpQueueReader ipStorageReader);

  public void removeIpStorageReader(String consumerId);

  public void removeDestinationEvent(long destEventKey, long dataEventKey, boolean isPersistent, boolean removeDataEvent, boolean compact) throws IOException;

  public void signalStorageNotFull();

  public boolean isPersistentMode();

  public void setPersistentMode(boolean isPersistentMode);

  /**
   * IpStorageReader passes a 100-slot array and advances its key once for each of the returned
   * count of slots, null slots included.
   */
  public int getNextChunkOfEvents(Object[] events, long currentKey) throws IOException;

  public long getUsedMemorySize();

  public long getUsedDiskSpace();

  public long getFreeFileSpacePercentage();
}
