/*
 * Collects timing statistics for storage sync operations and writes them to a debug logger named
 * after IpStorage with a ".statistics" suffix. Each syncStarted must be followed by syncComplete
 * before the next start, because both share the single nanoStart field; overlapping calls would
 * mix their timings.
 */
package com.zallador.events.routing.impl.ip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpStorageStatisticsManager
{
  private static final Logger stat_log = LoggerFactory.getLogger(IpStorage.class.getName() + ".statistics");

  /**
   * Evaluated once, when the class is loaded.
   */
  public static final boolean STAT_DEBUG_ENABLED = stat_log.isDebugEnabled();

  private String ipStorageName;

  private long nanoStart;

  private double minSyncDuration = Long.MAX_VALUE;
  private double maxSyncDuration = Long.MIN_VALUE;
  private double sumSyncDuration;
  private long storageSyncCount;
  private long storageSyncCountGt1Ms;
  private int busyWaitCount;
  private int inlineCount = 0;

  public IpStorageStatisticsManager(String ipStorageName)
  {
    this.ipStorageName = ipStorageName;
  }

  void syncStarted(boolean timerThread)
  {
    if (!timerThread)
    {
      // Counts only syncs not started from the timer thread.
      inlineCount++;
    }
    nanoStart = System.nanoTime();
  }


  void syncComplete()
  {
    // Example: 2,500,000 ns elapsed gives 2500.0 microseconds, which also counts toward
    // storageSyncCountGt1Ms.
    double microsecElapsed = (System.nanoTime() - nanoStart) / 1000.0;
    // min and max start at extreme values, so the first sample replaces both.
    if (microsecElapsed < minSyncDuration)
      minSyncDuration = microsecElapsed;
    if (microsecElapsed > maxSyncDuration)
      maxSyncDuration = microsecElapsed;
    if (microsecElapsed > 1000)
      storageSyncCountGt1Ms++;
    sumSyncDuration += microsecElapsed;
    storageSyncCount++;
  }

  void logStatistics()
  {
    stat_log.debug("sync IO statistics for {}", ipStorageName);
    stat_log.debug("sync IO statistics: count = {}", storageSyncCount);
    stat_log.debug("sync IO statistics: count > 1ms = {}", storageSyncCountGt1Ms);
    // The average is the total microseconds divided by the number of completed syncs.
    stat_log.debug("sync IO statistics: avg duration = {} microsec", sumSyncDuration / storageSyncCount);
    stat_log.debug("sync IO statistics: min duration = {} microsec", minSyncDuration);
    stat_log.debug("sync IO statistics: max duration = {} microsec", maxSyncDuration);
    stat_log.debug("sync IO statistics: busy wait count = {}", busyWaitCount);
    stat_log.debug("sync IO statistics: inline call count = {}", inlineCount);
  }

  public void countBusyWait()
  {
    busyWaitCount++;
  }
}
